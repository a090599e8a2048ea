/*
 * Stand-in for the Unity Ads SDK's metadata: keeps the values it is given, and commit makes them
 * the SDK's committed metadata.
 */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    static final Map<String, Object> committed = new HashMap<>();

    protected final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    protected void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        committed.putAll(values);
    }
}
