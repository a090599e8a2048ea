/*
 * Lists what each ad provider's adapter must implement. HyprMediate creates an implementation by
 * reflection as <name>_HyprAdapter in this package. It requires requiredAdapterAPIVersion to equal
 * ADAPTER_API_VERSION and counts only canShowAd answers given synchronously.
 */
package com.draratix.mediate;

import android.app.Activity;

import com.google.gson.JsonObject;

/**
 * What HyprMediate calls on each ad provider's adapter.
 */
public interface HyprMediateAdapter {
    /**
     * Returns the adapter when it is ready for use, or null when it could not initialize.
     */
    HyprMediateAdapter init(Activity activity, JsonObject configuration, String userId, HyprMediateAdapterDelegate delegate);

    void canShowAd(HyprMediate.CanShowAdCallback callback);

    void showAd(Activity activity);

    void setUserId(String userId);

    void onPause(Activity activity);

    void onResume(Activity activity);

    int requiredAdapterAPIVersion();

    int version();

    String adProviderSdkVersion();
}
