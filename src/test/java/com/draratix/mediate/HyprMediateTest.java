/*
 * End-to-end Robolectric tests of HyprMediate against the mock endpoint. They cover adapter choice
 * by weight, the daily view limit, the outcome the listener sees, the fields every analytics event
 * carries, test mode, and main-thread checks that throw only for debuggable apps. Each test
 * initializes through MediateTestBase and then reads events back by name.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HyprMediateTest extends MediateTestBase {

    private boolean canShowAd() {
        // Works only because HyprMediate.canShowAd calls back before returning; otherwise this
        // would read false.
        final boolean[] result = new boolean[1];
        HyprMediate.getInstance().canShowAd(new HyprMediate.CanShowAdCallback() {
            @Override
            public void OnResult(boolean canShowAd) {
                result[0] = canShowAd;
            }
        });
        return result[0];
    }

    @Test
    public void initializeUsesListedAdaptersByWeightAndReportsUnknownOne() throws Exception {
        // Listed as Vungle 1.0, Missing 3.0, UnityAds 2.0. Missing has no class and is dropped;
        // the rest come out highest weight first.
        initialize("", VUNGLE, "{\"name\": \"Missing\", \"weight\": 3.0, \"configuration\": {}}", UNITY);

        assertArrayEquals(new String[] {"UnityAds", "Vungle"},
                AppConfigManager.getInstance().getAdapterConfigs().keySet().toArray());
        RecordedRequest request = request("error");
        assertEquals("error-key", request.getHeader("Authorization"));
        JsonObject error = body(request);
        // The creation failure reaches error reporting with the ClassNotFoundException stack trace
        // and the provider name as title.
        assertTrue(error.get("stack_trace").getAsString().contains("ClassNotFoundException"));
        assertEquals("Missing", error.get("error_title").getAsString());
    }

    @Test
    public void canShowAdUntilDailyLimitIsReached() throws Exception {
        initialize("\"daily_view_limit\": 1", UNITY);

        assertTrue(canShowAd());
        assertEquals("canShowAd", event("mediate_availability_requested").get("context").getAsString());
        assertEquals("UnityAds", event("mediate_availability_response_true").get("ad_provider_name").getAsString());
        // showAd starts the ad and counts one view, which meets the limit of 1, so the next check
        // answers false.
        HyprMediate.getInstance().showAd();
        assertFalse(canShowAd());

        // Overwriting the VIEW_DAY preference lifts the limit, as the next assertion shows.
        AppConfigManager.getInstance().getPreferences().edit().putString("VIEW_DAY", "010100").apply();
        assertTrue(canShowAd());
    }

    @Test
    public void showAdDeliversOutcomeAndTracksEachStep() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // UnityAds outweighs Vungle, so it shows the ad; custom_info from the config is copied
        // into every event.
        initialize("\"custom_info\": {\"level\": 3}", UNITY, VUNGLE);

        HyprMediate.getInstance().showAd();

        assertEquals(Arrays.asList("started", "reward", "finished"), listener.calls);
        assertEquals(1, DailyViewTracker.getTodayViewCount());
        assertEquals("showAd", event("availability_response_true").get("context").getAsString());
        // Each event carries the app, user, provider and device fields. With no advertising_id
        // setting, it has device_unique_id and no advertising_id.
        for (String name : new String[] {"ad_displayed", "ad_started", "reward_delivered", "ad_finished"}) {
            RecordedRequest request = request(name);
            assertEquals("analytics-key", request.getHeader("Authorization"));
            JsonObject event = body(request);
            assertEquals("com.velmeren.shopkinschefclub", event.get("bundle_id").getAsString());
            assertEquals("1.0", event.get("application_version_name").getAsString());
            assertEquals("player-1", event.get("user_id").getAsString());
            assertEquals("UnityAds", event.get("ad_provider_name").getAsString());
            assertEquals("UnityAds", event.get("ad_provider_id").getAsString());
            assertEquals(8, event.get("ad_provider_adapter_version").getAsInt());
            assertEquals(3, event.getAsJsonObject("custom_info").get("level").getAsInt());
            assertEquals("keen:ip_to_geo",
                    event.getAsJsonObject("keen").getAsJsonArray("addons").get(0).getAsJsonObject().get("name").getAsString());
            assertEquals("device-1", event.get("device_unique_id").getAsString());
            assertNull(event.get("advertising_id"));
        }
    }

    @Test
    public void showAdWithoutAnAdTellsTheListener() {
        // An empty configuration makes UnityAds fail init, leaving no adapters. Clearing the calls
        // drops that init failure, so only the display failure remains.
        initialize("", "{\"name\": \"UnityAds\", \"weight\": 1.0, \"configuration\": {}}");
        listener.calls.clear();

        HyprMediate.getInstance().showAd();

        assertEquals(Arrays.asList("failedToDisplay AD_ERROR: No ad available to show"), listener.calls);
    }

    @Test
    public void advertisingIdReplacesDeviceIdWithTrackingFlag() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // With an advertising id present, events carry it in place of device_unique_id, and
        // limit_ad_tracking 1 reads as tracking not enabled.
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ad-1");
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
        initialize("", UNITY);

        canShowAd();

        JsonObject event = event("mediate_availability_requested");
        assertEquals("ad-1", event.get("advertising_id").getAsString());
        assertFalse(event.get("advertising_tracking_enabled").getAsBoolean());
        assertNull(event.get("device_unique_id"));
    }

    @Test
    public void testModeSendsNothingAndAdapterErrorsGoToErrorReporting() throws Exception {
        // In test mode nothing reaches the endpoint within half a second, not even the Missing
        // creation error.
        initialize("\"test_mode\": true", VUNGLE, "{\"name\": \"Missing\", \"weight\": 3.0}");
        assertTrue(canShowAd());
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));

        // Without test mode, an adapter error is reported with its type and description but no
        // stack_trace, since no exception is involved.
        initialize("", UNITY);
        ((UnityAds_HyprAdapter) adapter("UnityAds")).onUnityAdsFinish("video", UnityAds.FinishState.SKIPPED);
        RecordedRequest request = request("error");
        assertEquals("error-key", request.getHeader("Authorization"));
        JsonObject error = body(request);
        assertEquals("REWARD_ERROR", error.get("error_type").getAsString());
        assertEquals("User skipped video", error.get("error_description").getAsString());
        assertNull(error.get("stack_trace"));
    }

    @Test
    public void mainThreadChecksThrowOnlyInDebuggableApps() throws Exception {
        initialize("", VUNGLE);
        // The app is not debuggable yet, so the off-main-thread call raises nothing.
        assertNull(offMainThread(() -> HyprMediate.getInstance().canShowAd(result -> { })));

        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Initializes again after setting FLAG_DEBUGGABLE, because debug mode is read only in
        // initialize.
        initialize("", VUNGLE);
        assertEquals("expected myLooper to be mainLooper",
                offMainThread(() -> HyprMediate.getInstance().canShowAd(result -> { })).getMessage());
        HyprMediateAdapter vungle = adapter("Vungle");
        // The adapter runs its own main-thread check, with a different message.
        assertTrue(offMainThread(() -> vungle.canShowAd(result -> { }))
                .getMessage().startsWith("Expected to be on the main thread"));
    }

    /**
     * Runs the call on a new thread and waits for it, returning the RuntimeException it threw or
     * null; other Throwables are not caught.
     */
    private static Throwable offMainThread(Runnable call) throws InterruptedException {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                thrown.set(e);
            }
        });
        thread.start();
        thread.join();
        return thrown.get();
    }
}
