/*
 * Connects the Unity Ads SDK to the mediation delegate. init validates the gameID entry, records
 * the delegate and user ID, commits mediation metadata and starts the SDK with this object as its
 * listener. canShowAd and showAd both consult UnityAds.isReady, and showAd sets the player server
 * ID from the stored user ID just before showing. The SDK's start, finish and error callbacks are
 * then translated into delegate calls, so init must succeed before any ad is shown or any callback
 * arrives.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.PlayerMetaData;

public class UnityAds_HyprAdapter implements HyprMediateAdapter, IUnityAdsListener
{
    /**
     * Configuration key whose value must be a JSON string holding the game ID.
     */
    public static final String GAME_ID = "gameID";
    public static final String ADAPTER_NAME = "UnityAds";
    public static final int ADAPTER_VERSION = 8;
    public static final int REQUIRED_MEDIATION_API_VERSION = 2;
    /**
     * Name committed into the SDK's mediation metadata during init.
     */
    public static final String DRARATIX = "DraraTix";

    private static final String UNITYADS_ERROR_ON_SHOW_MESSAGE = "An error occurred attempting to show an ad with Unity Ads";
    private static final String UNITYADS_SKIPPED_VIDEO_MESSAGE = "User skipped video";

    /**
     * Set only after the configuration passes validation in init, so it stays null if init returns
     * early.
     */
    protected HyprMediateAdapterDelegate mHyprMediateAdapterDelegate;
    // Unity Ads doesn't have user IDs; they have "player IDs"
    private String mUserID = "";

    /**
     * Derived in init from the app's FLAG_DEBUGGABLE bit. Until then it is false, so the
     * main-thread assertion cannot throw.
     */
    private boolean mCanThrowException = false;

    /**
     * Throws only when the current looper is not the main looper and the app is debuggable. For a
     * non-debuggable app, a call from the wrong thread passes silently.
     */
    protected void assertMyLooperIsMainLooper() {
        if (!Looper.getMainLooper().equals(Looper.myLooper()) && mCanThrowException) {
            throw new RuntimeException("Expected to be on the main thread, but something went wrong. If you " +
                        "experience this error, please contact support@mediation.example.");
        }
    }

    @Override
    public HyprMediateAdapter init(Activity activity, JsonObject configuration, String userId, HyprMediateAdapterDelegate delegate)
    {
        // Masks the debuggable bit: flags containing FLAG_DEBUGGABLE give a nonzero AND and
        // therefore true, while flags without it give 0 and therefore false. This must run before
        // the assertion so the assertion is active.
        mCanThrowException = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        assertMyLooperIsMainLooper();

        // Enable/disable debug mode based on whether or not the application is being built for debugging
        UnityAds.setDebugMode(mCanThrowException);

        // Failure is reported through the delegate parameter, because the field is not yet set,
        // and init returns null instead of this adapter.
        if (!configuration.has(GAME_ID))
        {
            delegate.mediateAdapterFailedToInitializeWithError(this, "UnityAds_HyprAdapter could not initialize - appID is a required field");
            return null;
        }

        JsonElement appIdElement = configuration.get(GAME_ID);
        // Only a string primitive passes; numbers, booleans, objects, arrays and JSON null are
        // rejected.
        if (!appIdElement.isJsonPrimitive()|| !appIdElement.getAsJsonPrimitive().isString())
        {
            delegate.mediateAdapterFailedToInitializeWithError(this, "UnityAds_HyprAdapter could not initialize - appID must be a string");
            return null;
        }

        String gameId = appIdElement.getAsString();
        HyprMediateLog.i("UnityAds_HyprAdapter initializing with gameId=" + gameId);

        mHyprMediateAdapterDelegate = delegate;
        mUserID = userId;

        MediationMetaData mediationMetaData = new MediationMetaData(activity);
        mediationMetaData.setName(DRARATIX);
        mediationMetaData.setVersion(Integer.toString(HyprMediate.getInstance().version()));
        mediationMetaData.commit();

        // Registers this object as the IUnityAdsListener, so the onUnityAds methods below receive
        // the SDK's events.
        UnityAds.initialize(activity, gameId, this);

        return this;
    }

    @Override
    public void canShowAd(HyprMediate.CanShowAdCallback callback)
    {
        // Answers synchronously with the SDK's readiness and makes no main-thread assertion.
        callback.OnResult(unityAdsCanShowAd());
    }

    @Override
    public void showAd(Activity activity)
    {
        // Readiness is checked again at show time. If it is false, nothing is shown and the
        // delegate receives a display failure carrying the generic show-error message.
        if (unityAdsCanShowAd()) {
            unityAdsShowAd(activity);
        } else {
            mHyprMediateAdapterDelegate.mediateAdapterFailedToDisplay(this, new HyprMediateError(
                HyprMediateError.ErrorType.AD_ERROR, ADAPTER_NAME, UNITYADS_ERROR_ON_SHOW_MESSAGE));
        }
    }

    /**
     * Applies the current mUserID as the player server ID on every show, so a setUserId call takes
     * effect at the next ad.
     */
    protected void unityAdsShowAd(Activity activity) {
        PlayerMetaData playerMetaData = new PlayerMetaData(activity);
        playerMetaData.setServerId(mUserID);
        playerMetaData.commit();

        UnityAds.show(activity);
    }

    protected boolean unityAdsCanShowAd() {
        return UnityAds.isReady();
    }

    @Override
    public void setUserId(String userId)
    {
        // Only updates the field; the SDK receives the new ID at the next unityAdsShowAd.
        mUserID = userId;
    }

    @Override
    public void onPause(Activity activity) {
        // Nothing required
    }

    @Override
    public void onResume(Activity activity) {
        // Nothing required
    }

    @Override
    public int requiredAdapterAPIVersion()
    {
        return REQUIRED_MEDIATION_API_VERSION;
    }

    @Override
    public int version()
    {
        return ADAPTER_VERSION;
    }

    @Override
    public String adProviderSdkVersion() {
        // Queried from the SDK each time it is called.
        return UnityAds.getVersion();
    }

    // IUnityAdsListener methods
    @Override
    public void onUnityAdsReady(String placementId) {
        // Readiness is only logged here; callers learn it by polling canShowAd.
        HyprMediateLog.d("onUnityAdsReady - " + placementId);
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        HyprMediateLog.d("onUnityAdsStart - " + placementId);
        mHyprMediateAdapterDelegate.mediateStartedDisplaying(this);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        HyprMediateLog.d("onUnityAdsFinish - " + placementId);

        // COMPLETED sends a reward, SKIPPED sends a REWARD_ERROR and ERROR sends an AD_ERROR.
        // Every path, including any state not listed here, then ends with the finished-displaying
        // call below.
        switch (finishState)
        {
            case COMPLETED:
                // advertisement watched in full, user rewarded
                mHyprMediateAdapterDelegate.mediateAdapterRewardReceived(this);
                break;
            case SKIPPED:
                // user skipped advertisement
                mHyprMediateAdapterDelegate.mediateAdapterErrorOccurred(this, new HyprMediateError(
                    HyprMediateError.ErrorType.REWARD_ERROR, ADAPTER_NAME, UNITYADS_SKIPPED_VIDEO_MESSAGE));
                break;
            case ERROR:
                // Error occurred, user not eligible for reward
                mHyprMediateAdapterDelegate.mediateAdapterErrorOccurred(this, new HyprMediateError(
                    HyprMediateError.ErrorType.AD_ERROR, ADAPTER_NAME, UNITYADS_ERROR_ON_SHOW_MESSAGE));
                break;
        }

        mHyprMediateAdapterDelegate.mediateAdapterFinishedDisplaying(this);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String placementId) {
        HyprMediateLog.d("onUnityAdsError - " + placementId + " - " + unityAdsError.name() + " - " + unityAdsError.toString());

        // The SDK's error name is used as the error source and its toString as the message, unlike
        // the ADAPTER_NAME source used elsewhere. No finished-displaying call follows.
        mHyprMediateAdapterDelegate.mediateAdapterErrorOccurred(this, new HyprMediateError(
            HyprMediateError.ErrorType.AD_ERROR, unityAdsError.name(), unityAdsError.toString()));
    }
}
