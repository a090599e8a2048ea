/*
 * Connects the Vungle publisher SDK singleton to the mediation delegate. init stores the delegate,
 * validates the appID string, initializes the SDK, registers an inner VungleListener, and sets the
 * user ID and incentivized flag on the SDK's global ad config. canShowAd and showAd ask the SDK
 * whether an ad is playable, and pause and resume are forwarded to it. The listener reposts each
 * SDK event onto the main looper before turning it into delegate calls, so delegate notifications
 * arrive asynchronously on the main thread.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

@SuppressWarnings("unused")
public class Vungle_HyprAdapter implements HyprMediateAdapter {
    //the vungle publisher singleton
    VunglePub mVunglePub = VunglePub.getInstance();

    //the delegate given to us via our intialize call
    HyprMediateAdapterDelegate mHyprMediateAdapterDelegate;

    //inner class that forwards Vungle's callbacks to the delegate
    VungleListener vungleListener;

    //the name of our provider and the configuration key for its app id
    static final String AD_PROVIDER = "Vungle";

    /**
     * Key whose string value is passed to VunglePub.init as the app ID.
     */
    static final String HYPR_MEDIATE_APP_CONFIG_KEY_VUNGLE_APP_ID = "appID";

    private static final String ERROR_NO_AD_AVAILABLE_TO_PLAY = "No ad available to play";

    /**
     * Returned by requiredAdapterAPIVersion, while ADAPTER_VERSION is returned by version.
     */
    private static final int REQUIRED_MEDIATION_API_VERSION = 2;
    private static final int ADAPTER_VERSION = 7;
    /**
     * Derived in init from FLAG_DEBUGGABLE. While it is false, assertMyLooperIsMainLooper never
     * throws.
     */
    private boolean mCanThrowException = false;

    /**
     * Throws only when the call is off the main looper and the app is debuggable.
     */
    protected void assertMyLooperIsMainLooper() {
        if (!Looper.getMainLooper().equals(Looper.myLooper()) && mCanThrowException) {
            throw new RuntimeException("Expected to be on the main thread, but something went wrong. If you " +
                "experience this error, please contact support@mediation.example.");
        }
    }

    /**
     *
     * @param activity the activity from which all initialization should be performed
     * @param adSettings the JsonObject of settings from the JSON
     * @param userId the userId as configured on the Settings object in HyprMediate
     * @param hyprMediateAdapterDelegate the callback object as a HyprMediateAdapterDelegate
     * */
    @Override
    public HyprMediateAdapter init(Activity activity, JsonObject adSettings, String userId,
                                   HyprMediateAdapterDelegate hyprMediateAdapterDelegate) {
        // Computed before the assertion so the assertion is enabled for debuggable apps; an app
        // with the bit clear leaves it false.
        mCanThrowException = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        assertMyLooperIsMainLooper();

        // Stored before validation, so the failure reports below go through the field and the
        // adapter keeps the delegate even when init returns null.
        mHyprMediateAdapterDelegate = hyprMediateAdapterDelegate;

        if(!adSettings.has(HYPR_MEDIATE_APP_CONFIG_KEY_VUNGLE_APP_ID)) {
            mHyprMediateAdapterDelegate.mediateAdapterFailedToInitializeWithError(
                this, AD_PROVIDER + "_HyprAdapter could not initialize - app_id is a required field");
            return null;
        }

        JsonElement appIdElement = adSettings.get(HYPR_MEDIATE_APP_CONFIG_KEY_VUNGLE_APP_ID);
        // Only a JSON string primitive is accepted; JSON null, numbers and objects fail here.
        if(!appIdElement.isJsonPrimitive()|| !appIdElement.getAsJsonPrimitive().isString()) {
            mHyprMediateAdapterDelegate.mediateAdapterFailedToInitializeWithError(
                this, AD_PROVIDER + "_HyprAdapter could not initialize - app_id must be a string");
            return null;
        }

        String appId = appIdElement.getAsString();

        // initialize the SDK
        mVunglePub.init(activity, appId);
        // Created after VunglePub.init and kept in a field. Because it is an inner class, its
        // callbacks reach this adapter's delegate and assertion.
        vungleListener = new VungleListener();
        mVunglePub.setEventListeners(vungleListener);
        // set up userId in the Vungle playAdConfig
        mVunglePub.getGlobalAdConfig().setIncentivizedUserId(userId);
        // Every ad played through the global config is marked incentivized, using the user ID set
        // just above; a later setUserId changes only that ID.
        mVunglePub.getGlobalAdConfig().setIncentivized(true);

        return this;
    }

    @Override
    public void canShowAd(HyprMediate.CanShowAdCallback callback)
    {
        assertMyLooperIsMainLooper();
        // Answers synchronously from the SDK's current playable state.
        callback.OnResult(mVunglePub.isAdPlayable());
    }

    @Override
    public void showAd(Activity activity) {
        assertMyLooperIsMainLooper();
        // Checked again at play time because availability can change after canShowAd. When no ad
        // is playable, the delegate receives a display failure instead of playAd being called.
        if (mVunglePub.isAdPlayable()) {
            mVunglePub.playAd();
        } else {
            mHyprMediateAdapterDelegate.mediateAdapterFailedToDisplay(this, new HyprMediateError(
                HyprMediateError.ErrorType.AD_ERROR,
                AD_PROVIDER,
                "Vungle stopped having an ad available just before attempting to play an ad."
            ));
        }
    }

    @Override
    public void setUserId(String userID) {
        // Updates the global config directly, so the new ID applies to ads played afterwards.
        assertMyLooperIsMainLooper();
        // make sure the user ID is set up in the play config
        mVunglePub.getGlobalAdConfig().setIncentivizedUserId(userID);
    }

    @Override
    public int version() {
        return ADAPTER_VERSION;
    }

    @Override
    public String adProviderSdkVersion() {
        // Returns a fixed string; the SDK is not queried.
        return "VungleDroid/4.0.2";
    }

    @Override
    public int requiredAdapterAPIVersion() { return REQUIRED_MEDIATION_API_VERSION; }

    @Override
    public void onPause(Activity activity) {
        assertMyLooperIsMainLooper();
        // Forwards the lifecycle event to the SDK; the activity argument is not used.
        mVunglePub.onPause();
    }

    @Override
    public void onResume(Activity activity) {
        assertMyLooperIsMainLooper();
        mVunglePub.onResume();
    }

    /**
     * needs to intercept Vungle's EventListener stuff and forward them onto the HyprMediateAdapterDelegate
     * */
    public class VungleListener implements EventListener {

        @Override
        public void onAdEnd(final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {
            // Posting through a main-looper Handler moves the delegate calls onto the main thread,
            // and the final parameters let the Runnable capture them. The delegate hears finished
            // displaying first, then a reward for a successful view or a REWARD_ERROR otherwise.
            // wasCallToActionClicked is ignored.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs inside the posted Runnable, so in a debuggable app it confirms that the
                    // post landed on the main looper.
                    assertMyLooperIsMainLooper();
                    mHyprMediateAdapterDelegate.mediateAdapterFinishedDisplaying(Vungle_HyprAdapter.this);
                    if (wasSuccessfulView) {
                        //successful
                        mHyprMediateAdapterDelegate.mediateAdapterRewardReceived(Vungle_HyprAdapter.this);
                    } else {
                        //unsuccessful
                        mHyprMediateAdapterDelegate.mediateAdapterErrorOccurred(Vungle_HyprAdapter.this,
                            new HyprMediateError(
                                HyprMediateError.ErrorType.REWARD_ERROR,
                                "onOfferCancelled",
                                "User cancelled offer for " + AD_PROVIDER)
                        );
                    }
                }
            });
        }

        /**
         * Not forwarded; completion is taken from the wasSuccessfulView flag of onAdEnd instead.
         */
        @Override
        @Deprecated
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            //implementation intentionally blank
        }

        /**
         * Not forwarded; playability is read on demand by canShowAd and showAd.
         */
        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            //implementation intentionally blank
        }

        @Override
        public void onAdStart() {
            // Reposted to the main looper like the other callbacks, so mediateStartedDisplaying
            // runs after the current main-thread work instead of inside the SDK's call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    assertMyLooperIsMainLooper();
                    mHyprMediateAdapterDelegate.mediateStartedDisplaying(Vungle_HyprAdapter.this);
                }
            });
        }

        @Override
        public void onAdUnavailable(final String reason) {
            // Reported as a display failure whose message appends the SDK's reason after " : ".
            // The reason is final so the Runnable can capture it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    assertMyLooperIsMainLooper();
                    mHyprMediateAdapterDelegate.mediateAdapterFailedToDisplay(Vungle_HyprAdapter.this,
                        new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR,
                            AD_PROVIDER,
                            ERROR_NO_AD_AVAILABLE_TO_PLAY + " : " + reason)
                    );
                }
            });
        }
    }
}
