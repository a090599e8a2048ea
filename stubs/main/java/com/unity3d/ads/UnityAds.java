/*
 * Stand-in for the Unity Ads SDK: only the members that UnityAds_HyprAdapter calls. No ad service
 * is reached; once initialized, one placement is ready and show plays it through to the end.
 */
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
    public enum FinishState { COMPLETED, SKIPPED, ERROR }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, SHOW_ERROR, INTERNAL_ERROR }

    static final String PLACEMENT_ID = "rewardedVideo";

    private static IUnityAdsListener listener;
    private static boolean ready;
    private static boolean debugMode;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
        ready = true;
        listener.onUnityAdsReady(PLACEMENT_ID);
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        listener.onUnityAdsStart(PLACEMENT_ID);
        listener.onUnityAdsFinish(PLACEMENT_ID, FinishState.COMPLETED);
    }

    /**
     * A fixed string, unlike the SDK, which reports its own version.
     */
    public static String getVersion() {
        return "stand-in";
    }

    /**
     * Only stored and never read here, unlike the SDK, where it turns on debug logging.
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
