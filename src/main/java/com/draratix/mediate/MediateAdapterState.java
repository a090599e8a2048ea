/*
 * Bundles one mediated adapter with its JSON configuration, a weight and a load time. Every getter
 * and setter calls MainThreadChecker's assertMainThread before it touches its field, so callers
 * are expected to use this state from the main thread. Until they are set, the fields hold 0, 0,
 * null and null.
 */
package com.draratix.mediate;

import com.google.gson.JsonObject;

/**
 * Holds a mediated adapter together with its configuration
 */
class MediateAdapterState {
    /**
     * Stored exactly as given, with no range enforced here, so zero or negative weights are
     * accepted.
     */
    protected double weight;
    protected long loadTime;
    protected HyprMediateAdapter adapter;
    /**
     * The setter keeps the reference it is given; this class makes no copy of the JsonObject.
     */
    protected JsonObject configuration;

    public double getWeight() {
        MainThreadChecker.getInstance().assertMainThread();
        return weight;
    }

    public void setWeight(double weight) {
        MainThreadChecker.getInstance().assertMainThread();
        this.weight = weight;
    }

    public long getLoadTime() {
        MainThreadChecker.getInstance().assertMainThread();
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        MainThreadChecker.getInstance().assertMainThread();
        this.loadTime = loadTime;
    }

    public HyprMediateAdapter getAdapter() {
        MainThreadChecker.getInstance().assertMainThread();
        return adapter;
    }

    public void setAdapter(HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        this.adapter = adapter;
    }

    public JsonObject getConfiguration() {
        MainThreadChecker.getInstance().assertMainThread();
        return configuration;
    }

    public void setConfiguration(JsonObject configuration) {
        MainThreadChecker.getInstance().assertMainThread();
        this.configuration = configuration;
    }
}
