/*
 * Events an adapter reports while initializing and showing ads. HyprMediate implements this to
 * track each event and then calls the same method on the app's listener, which implements it too.
 */
package com.draratix.mediate;

/**
 * The callbacks through which an adapter reports, and which HyprMediate hands on to the app.
 */
public interface HyprMediateAdapterDelegate {
    void mediateAdapterFailedToInitializeWithError(HyprMediateAdapter adapter, String message);

    void mediateAdapterFailedToDisplay(HyprMediateAdapter adapter, HyprMediateError error);

    void mediateStartedDisplaying(HyprMediateAdapter adapter);

    void mediateAdapterRewardReceived(HyprMediateAdapter adapter);

    void mediateAdapterErrorOccurred(HyprMediateAdapter adapter, HyprMediateError error);

    void mediateAdapterFinishedDisplaying(HyprMediateAdapter adapter);
}
