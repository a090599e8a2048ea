/*
 * Stand-in for the Vungle publisher SDK: only the members that Vungle_HyprAdapter calls. No ad
 * service is reached; once initialized, an ad is playable and playAd plays it through to the end.
 */
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();

    private final AdConfig globalAdConfig = new AdConfig();
    private EventListener[] eventListeners = new EventListener[0];
    private boolean adPlayable;

    public static VunglePub getInstance() {
        return instance;
    }

    /**
     * Ignores both arguments and makes an ad playable at once, unlike the SDK, which must first
     * fetch an ad.
     */
    public void init(Context context, String appId) {
        adPlayable = true;
    }

    public void setEventListeners(EventListener... listeners) {
        eventListeners = listeners;
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public boolean isAdPlayable() {
        return adPlayable;
    }

    public void playAd() {
        for (EventListener listener : eventListeners) {
            if (!isAdPlayable()) {
                listener.onAdUnavailable("No ad is playable");
                continue;
            }
            listener.onAdStart();
            listener.onAdEnd(true, false);
        }
    }

    /* The stand-in plays each ad at once, so there is nothing to pause or resume */
    public void onPause() {
    }

    public void onResume() {
    }
}
