/*
 * Sets up the ad providers listed in the JSON config and decides whether, and through which of
 * them, an ad can be shown. initialize parses the config into AppConfigManager and creates each
 * provider's adapter by reflection. It keeps only the adapters whose API version matches and whose
 * init succeeds, stored highest weight first. canShowAd and showAd both walk that order through
 * findAdapterWithAd, which stops early once the daily view limit is reached. Adapters report back
 * to this object as their delegate: each event is tracked and then passed to the app's listener,
 * so initialize must run before any other call.
 */
package com.draratix.mediate;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The mediation SDK's entry point. Creates the configured ad providers' adapters, picks the one that
 * shows an ad, and hands each adapter event on to the app's listener with its analytics.
 */
public class HyprMediate implements HyprMediateAdapterDelegate {
    public interface CanShowAdCallback {
        void OnResult(boolean canShowAd);
    }

    private static final int VERSION = 1;
    /* The adapter API version this SDK speaks, as analytics reports it */
    static final int ADAPTER_API_VERSION = 2;
    private static final String ADAPTER_PACKAGE = "com.draratix.mediate.";
    static final String ADAPTER_SUFFIX = "_HyprAdapter";

    /* Singleton pattern */
    private static HyprMediate instance = null;

    public static synchronized HyprMediate getInstance() {
        if (instance == null) {
            instance = new HyprMediate();
        }
        return instance;
    }

    private Activity activity;
    private HyprMediateAdapterDelegate listener;

    public int version() {
        return VERSION;
    }

    /**
     * @param config the JSON config: the ad providers with their weights and configurations, the
     *               analytics and error-reporting endpoints, and the app's settings
     */
    public void initialize(Activity activity, String config, String userId, HyprMediateAdapterDelegate listener) {
        // Debug mode must be set before the first assertMainThread, because the tests expect the
        // main-thread check to throw only when the app is debuggable.
        MainThreadChecker.getInstance().setDebugMode(MainThreadChecker.isDebuggable(activity));
        MainThreadChecker.getInstance().assertMainThread();
        this.activity = activity;
        this.listener = listener;
        // Input that is not a JSON object throws here, after activity and listener have already
        // been replaced.
        JsonObject configJson = new JsonParser().parse(config).getAsJsonObject();
        // This also empties the adapter map, so re-initializing replaces every adapter.
        AppConfigManager.getInstance().initialize(activity, configJson, userId);

        List<MediateAdapterState> states = new ArrayList<>();
        // Entries are read in config order. Weight and configuration are read only for adapters
        // that were created, so an entry that fails creation may leave them out.
        for (JsonElement element : configJson.getAsJsonArray("ad_providers")) {
            JsonObject provider = element.getAsJsonObject();
            String name = provider.get("name").getAsString();
            HyprMediateAdapter adapter;
            try {
                // The class name is built from the entry's name: UnityAds becomes
                // com.draratix.mediate.UnityAds_HyprAdapter, created through its no-argument
                // constructor. A missing class, a failing constructor, or a class that is not a
                // HyprMediateAdapter all land in the catch, because the cast is inside the try.
                adapter = (HyprMediateAdapter) Class.forName(ADAPTER_PACKAGE + name + ADAPTER_SUFFIX).newInstance();
            } catch (Exception e) {
                // Sent with the exception, whose stack trace reaches the error-reporting endpoint;
                // the listener is not told.
                AnalyticsManager.getInstance().trackError(
                        errorProperties("adapter_creation_error", name, "Could not create the adapter for " + name), null, e);
                continue;
            }
            // A version mismatch is only logged as a warning; neither analytics nor the listener
            // hears of it.
            if (adapter.requiredAdapterAPIVersion() != ADAPTER_API_VERSION) {
                HyprMediateLog.w(name + " adapter requires adapter API version " + adapter.requiredAdapterAPIVersion());
                continue;
            }
            JsonObject configuration = provider.getAsJsonObject("configuration");
            // A null return skips the adapter. Any message to the listener has to come from the
            // adapter calling mediateAdapterFailedToInitializeWithError itself.
            if (adapter.init(activity, configuration, userId, this) == null) {
                continue;
            }
            MediateAdapterState state = new MediateAdapterState();
            state.setWeight(provider.get("weight").getAsDouble());
            state.setLoadTime(System.currentTimeMillis());
            state.setAdapter(adapter);
            state.setConfiguration(configuration);
            states.add(state);
        }

        // Sorts highest weight first, because b is compared with a. Example: UnityAds 2.0 and
        // Vungle 1.0 sort as UnityAds, Vungle. Collections.sort is stable, so equal weights keep
        // their config order.
        Collections.sort(states, new Comparator<MediateAdapterState>() {
            @Override
            public int compare(MediateAdapterState a, MediateAdapterState b) {
                return Double.compare(b.getWeight(), a.getWeight());
            }
        });
        for (MediateAdapterState state : states) {
            // The LinkedHashMap keeps this insertion order, which is the order in which
            // findAdapterWithAd asks the adapters.
            AppConfigManager.getInstance().getAdapterConfigs().put(
                    AppConfigManager.getInstance().getAdapterName(state.getAdapter()), state);
        }
    }

    public void canShowAd(CanShowAdCallback callback) {
        MainThreadChecker.getInstance().assertMainThread();
        // The callback is always called exactly once, before this method returns.
        callback.OnResult(findAdapterWithAd("canShowAd") != null);
    }

    public void showAd() {
        MainThreadChecker.getInstance().assertMainThread();
        HyprMediateAdapter adapter = findAdapterWithAd("showAd");
        if (adapter == null) {
            // Goes straight to the app's listener with a null adapter, not through this object's
            // mediateAdapterFailedToDisplay, so no error report is sent.
            listener.mediateAdapterFailedToDisplay(null, new HyprMediateError(
                    HyprMediateError.ErrorType.AD_ERROR, "HyprMediate", "No ad available to show"));
            return;
        }
        // ad_displayed is tracked before the adapter starts; started, reward and finished arrive
        // later through the delegate methods below.
        AnalyticsManager.getInstance().trackAdDisplayed(null, adapter);
        adapter.showAd(activity);
    }

    /**
     * The first adapter, by weight, that can show an ad now; null when there is none or the daily
     * limit is reached. The context is the name of the call that asked.
     */
    private HyprMediateAdapter findAdapterWithAd(String context) {
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        // Tracked on every call, including calls stopped by the daily limit.
        analytics.trackMediateAvailabilityRequested(context);
        if (DailyViewTracker.isDailyLimitReached()) {
            return null;
        }
        for (MediateAdapterState state : AppConfigManager.getInstance().getAdapterConfigs().values()) {
            HyprMediateAdapter adapter = state.getAdapter();
            analytics.trackAvailabilityRequested(null, adapter, context);
            // A one-element array, because the anonymous callback can only capture an effectively
            // final variable. Only an answer given before adapter.canShowAd returns is read; a
            // later callback changes nothing for this call.
            final boolean[] canShowAd = {false};
            adapter.canShowAd(new CanShowAdCallback() {
                @Override
                public void OnResult(boolean result) {
                    canShowAd[0] = result;
                }
            });
            if (canShowAd[0]) {
                analytics.trackAvailabilityResponseTrue(null, adapter, context);
                analytics.trackMediateAvailabilityResponseTrue(null, adapter, context);
                // Adapters after the first one with an ad are not asked, so they get no
                // availability events.
                return adapter;
            }
        }
        return null;
    }

    public void setUserId(String userId) {
        MainThreadChecker.getInstance().assertMainThread();
        AppConfigManager.getInstance().setUserId(userId);
        for (MediateAdapterState state : AppConfigManager.getInstance().getAdapterConfigs().values()) {
            state.getAdapter().setUserId(userId);
        }
    }

    public void onPause(Activity activity) {
        MainThreadChecker.getInstance().assertMainThread();
        for (MediateAdapterState state : AppConfigManager.getInstance().getAdapterConfigs().values()) {
            state.getAdapter().onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        MainThreadChecker.getInstance().assertMainThread();
        for (MediateAdapterState state : AppConfigManager.getInstance().getAdapterConfigs().values()) {
            state.getAdapter().onResume(activity);
        }
    }

    private static JsonObject errorProperties(String type, String title, String description) {
        JsonObject properties = new JsonObject();
        properties.addProperty("error_type", type);
        properties.addProperty("error_title", title);
        properties.addProperty("error_description", description);
        return properties;
    }

    private static void reportError(HyprMediateAdapter adapter, HyprMediateError error) {
        // The enum constant's name becomes error_type, for example REWARD_ERROR.
        AnalyticsManager.getInstance().reportError(errorProperties(error.getErrorType().name(),
                error.getErrorTitle(), error.getErrorDescription()), adapter);
    }

    // HyprMediateAdapterDelegate: each event is tracked, then handed on to the app's listener

    @Override
    public void mediateAdapterFailedToInitializeWithError(HyprMediateAdapter adapter, String message) {
        // Every delegate callback asserts the main thread, so adapters must deliver their events
        // there.
        MainThreadChecker.getInstance().assertMainThread();
        AnalyticsManager.getInstance().reportError(errorProperties("adapter_initialization_error",
                AppConfigManager.getInstance().getAdapterName(adapter), message), adapter);
        listener.mediateAdapterFailedToInitializeWithError(adapter, message);
    }

    @Override
    public void mediateAdapterFailedToDisplay(HyprMediateAdapter adapter, HyprMediateError error) {
        MainThreadChecker.getInstance().assertMainThread();
        reportError(adapter, error);
        listener.mediateAdapterFailedToDisplay(adapter, error);
    }

    @Override
    public void mediateStartedDisplaying(HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        // Counted when display starts, not when it finishes, so the daily limit applies as soon as
        // an ad has started.
        DailyViewTracker.incrementViewCount();
        AnalyticsManager.getInstance().trackAdStarted(null, adapter);
        listener.mediateStartedDisplaying(adapter);
    }

    @Override
    public void mediateAdapterRewardReceived(HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        AnalyticsManager.getInstance().trackRewardDelivered(null, adapter);
        listener.mediateAdapterRewardReceived(adapter);
    }

    @Override
    public void mediateAdapterErrorOccurred(HyprMediateAdapter adapter, HyprMediateError error) {
        MainThreadChecker.getInstance().assertMainThread();
        reportError(adapter, error);
        listener.mediateAdapterErrorOccurred(adapter, error);
    }

    @Override
    public void mediateAdapterFinishedDisplaying(HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        AnalyticsManager.getInstance().trackAdFinished(null, adapter);
        listener.mediateAdapterFinishedDisplaying(adapter);
    }
}
