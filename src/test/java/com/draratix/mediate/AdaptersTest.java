/*
 * Robolectric tests of how the UnityAds and Vungle adapters report through HyprMediate to the
 * recording listener. They cover rejected configurations, finish outcomes turned into errors, and
 * callbacks from other threads arriving on the main thread.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest extends MediateTestBase {

    @Test
    public void adapterThatFailsToInitializeIsNotUsed() {
        // Each run gives one adapter a missing field and the other a numeric one, so all four init
        // failures reach the listener in the order the entries are listed.
        initialize("", "{\"name\": \"UnityAds\", \"weight\": 2.0, \"configuration\": {}}",
                "{\"name\": \"Vungle\", \"weight\": 1.0, \"configuration\": {\"appID\": 7}}");
        initialize("", "{\"name\": \"UnityAds\", \"weight\": 2.0, \"configuration\": {\"gameID\": 7}}",
                "{\"name\": \"Vungle\", \"weight\": 1.0, \"configuration\": {}}");

        assertEquals(Arrays.asList(
                "failedToInitialize: UnityAds_HyprAdapter could not initialize - appID is a required field",
                "failedToInitialize: Vungle_HyprAdapter could not initialize - app_id must be a string",
                "failedToInitialize: UnityAds_HyprAdapter could not initialize - appID must be a string",
                "failedToInitialize: Vungle_HyprAdapter could not initialize - app_id is a required field"),
                listener.calls);
        // Empty because the second initialize cleared the map and neither of its adapters
        // initialized.
        assertTrue(AppConfigManager.getInstance().getAdapterConfigs().isEmpty());
    }

    @Test
    public void unityAdsOutcomesBecomeErrorsBeforeFinished() {
        initialize("", UNITY);
        UnityAds_HyprAdapter unity = (UnityAds_HyprAdapter) adapter("UnityAds");

        // A skip and an SDK error each yield an error and then finished; onUnityAdsError yields
        // only an error, titled with the error's name.
        unity.onUnityAdsFinish("video", UnityAds.FinishState.SKIPPED);
        unity.onUnityAdsFinish("video", UnityAds.FinishState.ERROR);
        unity.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "video");

        assertEquals(Arrays.asList(
                "error REWARD_ERROR UnityAds: User skipped video", "finished",
                "error AD_ERROR UnityAds: An error occurred attempting to show an ad with Unity Ads", "finished",
                "error AD_ERROR SHOW_ERROR: SHOW_ERROR"), listener.calls);
    }

    @Test
    public void vungleCallbacksArriveOnMainThreadFinishedBeforeReward() throws Exception {
        initialize("", VUNGLE);

        HyprMediate.getInstance().showAd();
        // Runs the tasks queued on the main looper, so callbacks posted there reach the listener
        // before the check. This adapter reports finished before reward.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("started", "finished", "reward"), listener.calls);

        Vungle_HyprAdapter vungle = (Vungle_HyprAdapter) adapter("Vungle");
        // Calls the SDK listener from a background thread. After idling, the events must arrive in
        // order, and offMainThread must stay false.
        Thread sdkThread = new Thread(() -> vungle.vungleListener.onAdEnd(false, false));
        sdkThread.start();
        sdkThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("started", "finished", "reward", "finished",
                "error REWARD_ERROR onOfferCancelled: User cancelled offer for Vungle"), listener.calls);
        assertFalse(listener.offMainThread);
    }
}
