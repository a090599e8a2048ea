/*
 * Holds, for the whole process, what HyprMediate.initialize sets up: the Activity, the parsed JSON
 * config, the user id and the adapters that initialized, kept highest weight first. HyprMediate
 * fills the adapter map and walks it for every availability check. The getters read device facts
 * through the Activity and settings from the config. initialize must run first: until then
 * activity is null, so every device getter throws NullPointerException, and the config getters
 * return null or false from the empty default object.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide single instance: the config HyprMediate was initialized with, the adapters in use,
 * and what analytics reads of the device.
 */
class AppConfigManager {
    /* Singleton pattern */
    private static AppConfigManager instance = null;

    /**
     * Created lazily on the first call; synchronized so two threads racing on that first call
     * still share one instance.
     */
    static synchronized AppConfigManager getInstance() {
        if (instance == null) {
            instance = new AppConfigManager();
        }
        return instance;
    }

    final OkHttpClient httpClient = new OkHttpClient();

    private Activity activity;
    /**
     * Starts as an empty object so the config getters return null instead of throwing before
     * initialize.
     */
    private JsonObject config = new JsonObject();
    private String userId;
    /* Keyed by ad provider name, highest weight first */
    private final Map<String, MediateAdapterState> adapterConfigs = new LinkedHashMap<>();

    void initialize(Activity activity, JsonObject config, String userId) {
        this.activity = activity;
        this.config = config;
        this.userId = userId;
        // Clearing here lets HyprMediate.initialize rebuild the adapter list from scratch:
        // adapters from an earlier config are dropped, not merged.
        adapterConfigs.clear();
    }

    Activity getActivity() {
        return activity;
    }

    SharedPreferences getPreferences() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    boolean isDebuggable() {
        return MainThreadChecker.isDebuggable(activity);
    }

    String getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives "none"; otherwise this is the type name the platform reports,
        // such as WIFI or MOBILE.
        return (network == null) ? "none" : network.getTypeName();
    }

    String getDeviceLocale() {
        return Locale.getDefault().toString();
    }

    String getDeviceUniqueId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /* Null where the device has no advertising id */
    String getAdvertisingId() {
        return Settings.Secure.getString(getContentResolver(), "advertising_id");
    }

    boolean isAdvertisingTrackingLimited() {
        // A missing setting defaults to 0, so tracking counts as limited only when the setting is
        // nonzero.
        return Settings.Secure.getInt(getContentResolver(), "limit_ad_tracking", 0) != 0;
    }

    private ContentResolver getContentResolver() {
        return activity.getContentResolver();
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    /* The name the adapter was created under: its class is <name>_HyprAdapter */
    String getAdapterName(HyprMediateAdapter adapter) {
        // Example: UnityAds_HyprAdapter gives UnityAds, the key the adapter is stored under in
        // adapterConfigs.
        return adapter.getClass().getSimpleName().replace(HyprMediate.ADAPTER_SUFFIX, "");
    }

    Map<String, MediateAdapterState> getAdapterConfigs() {
        // Returns the live map, not a copy, and HyprMediate.initialize writes into it. In a
        // LinkedHashMap, putting a name that is already present replaces its state but keeps its
        // first position.
        return adapterConfigs;
    }

    /* The adapters in use, in the config's form */
    JsonObject buildConfigJson() {
        JsonArray providers = new JsonArray();
        // Walks the map in its weight order, so the array lists the highest weight first and holds
        // only adapters that initialized.
        for (Map.Entry<String, MediateAdapterState> entry : adapterConfigs.entrySet()) {
            JsonObject provider = new JsonObject();
            provider.addProperty("name", entry.getKey());
            provider.addProperty("weight", entry.getValue().getWeight());
            provider.add("configuration", entry.getValue().getConfiguration());
            providers.add(provider);
        }
        JsonObject generated = new JsonObject();
        generated.add("ad_providers", providers);
        return generated;
    }

    JsonObject getResponseConfig() {
        return config;
    }

    String getAppId() {
        return getString(config, "app_id");
    }

    String getAppName() {
        return getString(config, "app_name");
    }

    String getDistributorId() {
        return getString(config, "distributor_id");
    }

    String getDistributorName() {
        return getString(config, "distributor_name");
    }

    Number getGenerationNumber() {
        JsonElement value = get(config, "generation_number");
        return (value == null) ? null : value.getAsNumber();
    }

    boolean isTestMode() {
        JsonElement value = get(config, "test_mode");
        return value != null && value.getAsBoolean();
    }

    boolean isLogFullConfig() {
        JsonElement value = get(config, "log_full_config");
        return value != null && value.getAsBoolean();
    }

    /* Null when the config sets no limit */
    Number getDailyViewLimit() {
        JsonElement value = get(config, "daily_view_limit");
        return (value == null) ? null : value.getAsNumber();
    }

    JsonElement getConfigElement() {
        return get(config, "custom_info");
    }

    String getAnalyticsPostUrl() {
        // When the config has no analytics object, getAsJsonObject gives null, and get() turns
        // that into a null result instead of an exception.
        return getString(config.getAsJsonObject("analytics"), "url");
    }

    String getAnalyticsWriteKey() {
        return getString(config.getAsJsonObject("analytics"), "write_key");
    }

    String getErrorReportingPostUrl() {
        return getString(config.getAsJsonObject("error_reporting"), "url");
    }

    String getErrorReportingWriteKey() {
        return getString(config.getAsJsonObject("error_reporting"), "write_key");
    }

    private static JsonElement get(JsonObject object, String key) {
        JsonElement value = (object == null) ? null : object.get(key);
        // Folds an absent key, a JSON null and a null object into one null, so each getter needs
        // only a single null check.
        return (value == null || value.isJsonNull()) ? null : value;
    }

    private static String getString(JsonObject object, String key) {
        JsonElement value = get(object, key);
        return (value == null) ? null : value.getAsString();
    }
}
