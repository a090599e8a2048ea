/*
 * Builds and sends analytics and error events over HTTP. Each public track method returns early in
 * test mode, seeds a JSON property object with call-specific values and, when an adapter is given,
 * its provider details via addProviderInfo, then hands the object to sendEvent. sendEvent appends
 * app, device, config and identifier fields through addValue, which never overwrites a key that is
 * already present, so values set earlier take precedence over the defaults. postToUrl then
 * serializes the object and posts it asynchronously with OkHttp, and only logs failures or
 * unexpected responses. Errors are logged locally even in test mode, then sent to a separate
 * error-reporting endpoint with its own key.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Holds no state of its own beyond the shared singleton; event properties travel only in the
 * JsonObject passed from method to method.
 */
class AnalyticsManager {
    /* Singleton pattern */
    protected static AnalyticsManager instance = null;

    /**
     * Lazily creates the single instance; synchronized so that two threads calling at the same
     * time cannot each construct one.
     */
    static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Renders the full stack trace and replaces newlines and tabs with spaces, so the trace
     * becomes one line that fits in a log entry or a single JSON string value.
     */
    private static String stackTraceToString(Exception exception) {
        StringWriter errors = new StringWriter();
        exception.printStackTrace(new PrintWriter(errors));
        return errors.toString().replaceAll("\n", " ").replaceAll("\t", " ");
    }

    /* Adds given information to the properties object to be sent alongside an event */
    protected JsonObject addProviderInfo(@Nullable JsonObject properties, @NonNull HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        // A null object is replaced with a new one, so callers must use the returned object rather
        // than the one they passed in.
        if (properties == null) {
            properties = new JsonObject();
        }
        String adapterName = AppConfigManager.getInstance().getAdapterName(adapter);

        addValue(properties, "ad_provider_name", adapterName);
        // Provider id and eCPM are added only when the config map holds state under the adapter's
        // name; the id reuses that name, and the eCPM is the state's weight.
        MediateAdapterState state = AppConfigManager.getInstance().getAdapterConfigs().get(adapterName);
        if (state != null) {
            addValue(properties, "ad_provider_id", adapterName);
            addValue(properties, "ad_provider_eCPM", state.getWeight());
        }
        // Version fields are added whether or not config state was found.
        addValue(properties, "ad_provider_adapter_version", adapter.version());
        addValue(properties, "ad_provider_sdk_version", adapter.adProviderSdkVersion());
        return properties;
    }

    protected void addValue(@NonNull JsonObject values, @NonNull String key, @NonNull Object value) {
        MainThreadChecker.getInstance().assertMainThread();
        // Existing keys are kept, not replaced: if the caller already set "context" or "platform",
        // later defaults for that key are skipped. Null values are silently dropped.
        if (values.get(key) == null && value != null) {
            // Only String, Number, Boolean and JsonElement are supported; any other type, such as
            // a Character, falls through to the exception below.
            if (value instanceof String) {
                values.addProperty(key, (String) value);
            } else if (value instanceof Number) {
                values.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                values.addProperty(key, (Boolean) value);
            } else if (value instanceof JsonElement) {
                values.add(key, (JsonElement) value);
            } else {
                throw new RuntimeException("Unexpected value type for analytics event");
            }
        }
    }

    /**
     * Posts the given event properties to the given URL.
     *
     * @param eventProperties properties describing the event to be sent to the analytics endpoint
     */
    protected void postToUrl(@NonNull final String url, @NonNull final JsonObject eventProperties, @NonNull final String auth) {
        MainThreadChecker.getInstance().assertMainThread();
        // Fallback body, sent if serializing the properties throws an AssertionError; it reports
        // the serialization failure in place of the event.
        String bodyString = "{error_type:\"analyticsJsonSerializationError\",error_title:\"HYPRMediateAnalyticsManager postToURL\",error_description:\"JSON toString failed\"}";
        try {
            bodyString = eventProperties.toString();
        } catch (AssertionError e) {
            // intentionally left blank
        }

        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, bodyString);
        // The Authorization header carries the key passed in, so analytics and error events can go
        // to different endpoints with different keys.
        final Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", auth)
                .header("Content-Length", String.valueOf(bodyString.length()))
                .post(body)
                .build();
        // Final copy so the callback can include the body that was sent in its log message.
        final String finalBody = bodyString;
        // enqueue returns at once and OkHttp runs the call on its own threads, so the callbacks
        // below run off the main thread and do not call the main-thread check.
        AppConfigManager.getInstance().httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network failures are only logged as warnings; the event is not retried or
                // queued.
                HyprMediateLog.w("Analytics error: " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) {
                String responseString = "";
                try {
                    responseString = response.body().string();
                    // A response whose JSON object has a "created" key counts as success and ends
                    // the callback silently.
                    JsonObject result = new JsonParser().parse(responseString).getAsJsonObject();
                    if (result.has("created")) {
                        return;
                    }
                } catch (Exception e) {
                    // A non-JSON or non-object body, or a read failure, is logged here and then
                    // falls through to the debug log below, which prints the request body and
                    // whatever response text was read (empty if reading failed).
                    HyprMediateLog.e("Exception getting body of analytics endpoint response.", e);
                }
                HyprMediateLog.d("Error: Given a POST of\n" + finalBody + "\nanalytics endpoint returned \n + " + responseString);
            }
        });
    }

    protected void sendEvent(@NonNull HyprMediateAnalyticsEvent event, @NonNull JsonObject eventProperties, @NonNull String endpointUrl, @NonNull String authHeader){
        MainThreadChecker.getInstance().assertMainThread();
        // With no endpoint, the event is dropped after logging and nothing is posted.
        if(endpointUrl == null) {
            HyprMediateLog.e("Error: Reporting endpoint unavailable.");
        } else {
            AppConfigManager config = AppConfigManager.getInstance();
            // Full server and generated config are attached only when the config asks for full
            // logging.
            if (config.isLogFullConfig()) {
                addValue(eventProperties, "config_from_server", config.getResponseConfig());
                addValue(eventProperties, "generated_config", config.buildConfigJson());
            }
            addValue(eventProperties, "generation_number", config.getGenerationNumber());
            addValue(eventProperties, "daily_view_count", DailyViewTracker.getTodayViewCount());
            // The concatenation turns a missing os.name property into the text "null" rather than
            // a null that addValue would skip.
            addValue(eventProperties, "platform", "" + System.getProperty("os.name"));
            addValue(eventProperties, "platform_name", "Android");
            addValue(eventProperties, "platform_version", android.os.Build.VERSION.RELEASE);
            addValue(eventProperties, "device_type", android.os.Build.MODEL);
            // A literal placeholder string sent unchanged; the addons block from createAddons
            // names this ip_address property as its input.
            addValue(eventProperties, "ip_address", "${keen.ip}");

            addValue(eventProperties, "connection_type", config.getConnectionType());
            addValue(eventProperties, "device_locale", config.getDeviceLocale());
            addValue(eventProperties, "app_id", config.getAppId());
            addValue(eventProperties, "app_name", config.getAppName());
            addValue(eventProperties, "distributor_id", config.getDistributorId());
            addValue(eventProperties, "distributor_name", config.getDistributorName());
            addValue(eventProperties, "sdk_version", HyprMediate.getInstance().version());
            addValue(eventProperties, "adapter_api_version", HyprMediate.ADAPTER_API_VERSION);
            // is_production is the inverse of the config's debuggable flag.
            addValue(eventProperties, "is_production", !config.isDebuggable());
            addValue(eventProperties, "user_id", config.getUserId());
            addValue(eventProperties, "custom_info", config.getConfigElement());


            // Exactly one identifier is sent: the device unique id when no advertising id is
            // known, otherwise the advertising id together with the tracking flag.
            if (config.getAdvertisingId() == null) {
                // add the device_unique_id
                addValue(eventProperties, "device_unique_id", config.getDeviceUniqueId());
            } else {
                // add the advertising id
                addValue(eventProperties, "advertising_id", config.getAdvertisingId());

                // Tracking is reported as enabled unless the config says it is limited.
                boolean isAdvertisingTrackingEnabled = true;
                if (config.isAdvertisingTrackingLimited()) {
                    isAdvertisingTrackingEnabled = false;
                }
                addValue(eventProperties, "advertising_tracking_enabled", isAdvertisingTrackingEnabled);
            }

            // getActivity must return a non-null activity here; its package name becomes
            // bundle_id.
            Activity activity = config.getActivity();
            String packagename = activity.getPackageName();
            addValue(eventProperties, "bundle_id", packagename);

            // If either package manager lookup throws, the installer and version fields are left
            // out, but the event is still sent.
            try {
                String installerPackageName = activity.getPackageManager().getInstallerPackageName(packagename);
                PackageInfo info = activity.getPackageManager().getPackageInfo(packagename, 0);
                String appVersionName = info.versionName;
                int appVersionInt = info.versionCode;
                // A null installer name is dropped by addValue rather than sent.
                addValue(eventProperties, "installer_package_name", installerPackageName);
                addValue(eventProperties, "application_version_name", appVersionName);
                addValue(eventProperties, "application_version_code", appVersionInt);
            } catch (Exception e) {
                HyprMediateLog.e("Exception parsing package name", e);
            }

            JsonObject keen = createAddons();
            // Added with add, not addValue, so any "keen" entry the caller supplied is replaced.
            eventProperties.add("keen", keen);
            // The event name is appended to the endpoint as a path segment: base URL, then
            // "/events/", then the name.
            postToUrl(endpointUrl + "/events/" + event.getEventName(), eventProperties, authHeader);
        }
    }

    /**
     * Builds
     * {"addons":[{"name":"keen:ip_to_geo","input":{"ip":"ip_address"},"output":"ip_geo_info"}]},
     * mapping the addon's ip input to the event's ip_address property and naming ip_geo_info as
     * its output property.
     */
    protected JsonObject createAddons() {
        MainThreadChecker.getInstance().assertMainThread();
        JsonObject keen = new JsonObject();
        JsonObject geoInput = new JsonObject();
        geoInput.addProperty("ip", "ip_address");

        JsonArray addons = new JsonArray();
        JsonObject geoEntry = new JsonObject();
        geoEntry.addProperty("name", "keen:ip_to_geo");
        geoEntry.add("input", geoInput);
        geoEntry.addProperty("output", "ip_geo_info");
        addons.add(geoEntry);
        keen.add("addons", addons);
        return keen;
    }

    /**
     * Tracks a HYPRMediateAnalyticsEventMediateAvailabilityRequested event
     */
    public void trackMediateAvailabilityRequested(String context) {
        MainThreadChecker.getInstance().assertMainThread();
        // Test mode suppresses the event entirely; only the context is set here before sendEvent
        // adds the common fields.
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        JsonObject eventProperties = new JsonObject();
        addValue(eventProperties, "context", context);

        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventMediateAvailabilityRequested, eventProperties,
                AppConfigManager.getInstance().getAnalyticsPostUrl(),
                AppConfigManager.getInstance().getAnalyticsWriteKey());
    }

    /**
     * Tracks a HYPRMediateAnalyticsEventMediateAvailabilityResponseTrue event
     */
    public void trackMediateAvailabilityResponseTrue(JsonObject eventProperties,
                                                     HyprMediateAdapter adapter,
                                                     String context) {
        MainThreadChecker.getInstance().assertMainThread();
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        if (eventProperties == null) {
            eventProperties = new JsonObject();
        }
        // Context is set before provider info, and because addValue keeps existing keys, a context
        // already in the caller's properties is not replaced.
        addValue(eventProperties, "context", context);

        // Reassigned because addProviderInfo returns the object it filled.
        eventProperties = addProviderInfo(eventProperties, adapter);

        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventMediateAvailabilityResponseTrue, eventProperties,
                AppConfigManager.getInstance().getAnalyticsPostUrl(),
                AppConfigManager.getInstance().getAnalyticsWriteKey());
    }

    /**
     * Tracks a HYPRMediateAnalyticsEventAvailabilityRequested event
     */
    public void trackAvailabilityRequested(JsonObject eventProperties,
                                           HyprMediateAdapter adapter,
                                           String context) {
        // Same sequence as the other availability methods: test-mode exit, context, provider info,
        // then the analytics endpoint.
        MainThreadChecker.getInstance().assertMainThread();
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        if (eventProperties == null) {
            eventProperties = new JsonObject();
        }
        addValue(eventProperties, "context", context);

        eventProperties = addProviderInfo(eventProperties, adapter);

        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventAvailabilityRequested, eventProperties,
                AppConfigManager.getInstance().getAnalyticsPostUrl(),
                AppConfigManager.getInstance().getAnalyticsWriteKey());
    }

    /**
     * Tracks a HYPRMediateAnalyticsEventAvailabilityResponseTrue event
     */
    public void trackAvailabilityResponseTrue(JsonObject eventProperties,
                                              HyprMediateAdapter adapter,
                                              String context) {
        MainThreadChecker.getInstance().assertMainThread();
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        if (eventProperties == null) {
            eventProperties = new JsonObject();
        }
        // As in the other availability methods, the caller's own keys win over the context and
        // provider fields.
        addValue(eventProperties, "context", context);

        eventProperties = addProviderInfo(eventProperties, adapter);

        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventAvailabilityResponseTrue, eventProperties,
                AppConfigManager.getInstance().getAnalyticsPostUrl(),
                AppConfigManager.getInstance().getAnalyticsWriteKey());
    }

    /**
     * Tracks a HYPRMediateAnalyticsEventAdDisplayed event
     *
     * @param eventProperties properties describing the event to be sent to the analytics endpoint
     * @param adapter         the adapter the event is about
     */
    public void trackAdDisplayed(@Nullable JsonObject eventProperties,
                                 @NonNull HyprMediateAdapter adapter) {
        // Ad lifecycle events carry no context; they send the caller's properties plus provider
        // info.
        MainThreadChecker.getInstance().assertMainThread();
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        if (eventProperties == null) {
            eventProperties = new JsonObject();
        }

        eventProperties = addProviderInfo(eventProperties, adapter);

        // The caller's object is changed in place before sending, so a properties object reused
        // across calls keeps the fields added here and by sendEvent.
        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdDisplayed, eventProperties,
                AppConfigManager.getInstance().getAnalyticsPostUrl(),
                AppConfigManager.getInstance().getAnalyticsWriteKey());
    }

    /**
     * Tracks a HYPRMediateAnalyticsEventAdStarted event
     *
     * @param eventProperties properties describing the event to be sent to the analytics endpoint
     * @param adapter         the adapter the event is about
     */
    public void trackAdStarted(@Nullable JsonObject eventProperties,
                               @NonNull HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        if (eventProperties == null) {
            eventProperties = new JsonObject();
        }

        eventProperties = addProviderInfo(eventProperties, adapter);

        // Provider info is required; a null adapter would fail inside addProviderInfo.
        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdStarted, eventProperties,
                AppConfigManager.getInstance().getAnalyticsPostUrl(),
                AppConfigManager.getInstance().getAnalyticsWriteKey());
    }

    /**
     * Tracks a HYPRMediateAnalyticsEventAdFinished event
     *
     * @param eventProperties properties describing the event to be sent to the analytics endpoint
     * @param adapter         the adapter the event is about
     */
    public void trackAdFinished(@Nullable JsonObject eventProperties,
                                @NonNull HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        if (eventProperties == null) {
            eventProperties = new JsonObject();
        }

        eventProperties = addProviderInfo(eventProperties, adapter);

        // Uses the analytics URL and write key, like every track method except trackError.
        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdFinished, eventProperties,
                AppConfigManager.getInstance().getAnalyticsPostUrl(),
                AppConfigManager.getInstance().getAnalyticsWriteKey());
    }

    /**
     * Tracks a HYPRMediateAnalyticsEventRewardDelivered event
     *
     * @param eventProperties properties describing the event to be sent to the analytics endpoint
     * @param adapter         the adapter the event is about
     */
    public void trackRewardDelivered(@Nullable JsonObject eventProperties,
                                     @NonNull HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        if (eventProperties == null) {
            eventProperties = new JsonObject();
        }

        eventProperties = addProviderInfo(eventProperties, adapter);

        // Reward events follow the same path as the other ad lifecycle events.
        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventRewardDelivered, eventProperties,
                AppConfigManager.getInstance().getAnalyticsPostUrl(),
                AppConfigManager.getInstance().getAnalyticsWriteKey());
    }

    /**
     * Logs locally only: an adapter prefix when present, then error_type and error_description,
     * then the flattened stack trace. A missing key or a null properties object prints as "null";
     * Gson elements print with their JSON quoting, so a string type appears in quotes.
     */
    public void logError(@Nullable JsonObject eventProperties,
                         @Nullable HyprMediateAdapter adapter,
                         @Nullable Exception exception) {
        MainThreadChecker.getInstance().assertMainThread();
        if (adapter == null) {
            HyprMediateLog.e(
                    ((eventProperties == null) ? "null" : eventProperties.get("error_type")) +
                            " - " + ((eventProperties == null) ? "null" : eventProperties.get("error_description")) +
                            ((exception == null) ? "" : " - " + stackTraceToString(exception)));
        } else {
            HyprMediateLog.e("[" + adapter + "] " +
                            ((eventProperties == null) ? "null" : eventProperties.get("error_type")) +
                            " - " + ((eventProperties == null) ? "null" : eventProperties.get("error_description")) +
                            ((exception == null) ? "" : " - " + stackTraceToString(exception)));
        }
    }

    public void trackError(@Nullable JsonObject eventProperties,
                           @Nullable HyprMediateAdapter adapter,
                           @Nullable Exception exception) {
        MainThreadChecker.getInstance().assertMainThread();
        // Logged before the test-mode check, so errors still reach the local log in test mode even
        // though nothing is posted.
        logError(eventProperties, adapter, exception);
        if (AppConfigManager.getInstance().isTestMode()) {
            return;
        }

        if (eventProperties == null) {
            eventProperties = new JsonObject();
        }

        // The adapter is optional here, unlike in the track methods; without one, no provider
        // fields are added.
        if (adapter != null) {
            eventProperties = addProviderInfo(eventProperties, adapter);
        }

        if (exception != null) {
            // addProperty overwrites any stack_trace the caller set, unlike addValue.
            eventProperties.addProperty("stack_trace", stackTraceToString(exception));
        }

        // Errors go to the error-reporting URL and key, not the analytics ones.
        sendEvent(HyprMediateAnalyticsEvent.HYPRMediateAnalyticsEventError, eventProperties, AppConfigManager.getInstance().getErrorReportingPostUrl(), AppConfigManager.getInstance().getErrorReportingWriteKey());
    }

    /**
     * Reports an error event to the Error Reporting endpoint.
     *
     * @param eventProperties error properties specific to this error report. Should include error_type and
     *                        error_description at minimum
     * @param adapter         which reported this error
     */
    public void reportError(@Nullable JsonObject eventProperties, @Nullable HyprMediateAdapter adapter) {
        MainThreadChecker.getInstance().assertMainThread();
        // Same as trackError with no exception, so no stack_trace is attached and the log line has
        // no trace suffix.
        trackError(eventProperties, adapter, null);
    }
}
