/*
 * Shared setup for the Robolectric tests. Each test gets a fresh server and activity and builds a
 * full config JSON that points both analytics and error reporting at that server. Tests read
 * requests back by event name, and Recorder captures what the app listener receives. HyprMediate
 * and AppConfigManager remain singletons across tests, so each test must initialize before using
 * them.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An app's activity, and MockWebServer on 127.0.0.1 as the analytics and error-reporting endpoint.
 */
abstract class MediateTestBase {
    /**
     * Valid configurations; UnityAds outweighs Vungle, so it is tried first.
     */
    static final String UNITY = "{\"name\": \"UnityAds\", \"weight\": 2.0, \"configuration\": {\"gameID\": \"game-1\"}}";
    static final String VUNGLE = "{\"name\": \"Vungle\", \"weight\": 1.0, \"configuration\": {\"appID\": \"app-1\"}}";

    MockWebServer server;
    Activity activity;
    final Recorder listener = new Recorder();
    private final Map<String, RecordedRequest> received = new HashMap<>();

    @Before
    public void startEndpoint() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets the same success body, whatever its path.
                return new MockResponse().setBody("{\"created\":true}");
            }
        });
        // Port 0 lets the system pick a free port, which is read back through getPort().
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopEndpoint() throws Exception {
        server.shutdown();
    }

    /** Initializes HyprMediate as the app does, with the given providers and settings. */
    void initialize(String settings, String... providers) {
        String url = "http://127.0.0.1:" + server.getPort();
        // settings is spliced in as the object's first members. Example: "daily_view_limit": 1
        // gives {"daily_view_limit": 1, "app_id": "app", ...}, and an empty string adds no comma.
        HyprMediate.getInstance().initialize(activity, "{" + settings + (settings.isEmpty() ? "" : ", ")
                + "\"app_id\": \"app\", \"generation_number\": 1,"
                + " \"analytics\": {\"url\": \"" + url + "\", \"write_key\": \"analytics-key\"},"
                + " \"error_reporting\": {\"url\": \"" + url + "\", \"write_key\": \"error-key\"},"
                + " \"ad_providers\": [" + String.join(", ", providers) + "]}", "player-1", listener);
    }

    /** The event of that name that reached the endpoint, waiting for it to arrive. */
    RecordedRequest request(String event) throws InterruptedException {
        String path = "/events/" + event;
        // Requests for other events are kept in received, so tests may ask for events in any
        // order. Each wait lasts up to 5 seconds and fails the test if nothing comes. A later
        // request with the same path replaces an unread one.
        while (!received.containsKey(path)) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull("no " + event + " event arrived", request);
            received.put(request.getPath(), request);
        }
        // Removed so that asking for the same event again waits for a new request.
        return received.remove(path);
    }

    JsonObject event(String event) throws InterruptedException {
        return body(request(event));
    }

    static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getUtf8Body()).getAsJsonObject();
    }

    static HyprMediateAdapter adapter(String name) {
        // Throws NullPointerException if no adapter by that name initialized.
        return AppConfigManager.getInstance().getAdapterConfigs().get(name).getAdapter();
    }

    /** The app's listener: what reached it, in order, and whether all of it came on the main thread. */
    static class Recorder implements HyprMediateAdapterDelegate {
        final List<String> calls = new ArrayList<>();
        boolean offMainThread;

        private void record(String call) {
            // Sticky: one call off the main looper leaves this true for the rest of the test.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            calls.add(call);
        }

        @Override
        public void mediateAdapterFailedToInitializeWithError(HyprMediateAdapter adapter, String message) {
            record("failedToInitialize: " + message);
        }

        @Override
        public void mediateAdapterFailedToDisplay(HyprMediateAdapter adapter, HyprMediateError error) {
            record("failedToDisplay " + error.getErrorType() + ": " + error.getErrorDescription());
        }

        @Override
        public void mediateStartedDisplaying(HyprMediateAdapter adapter) {
            record("started");
        }

        @Override
        public void mediateAdapterRewardReceived(HyprMediateAdapter adapter) {
            record("reward");
        }

        @Override
        public void mediateAdapterErrorOccurred(HyprMediateAdapter adapter, HyprMediateError error) {
            record("error " + error.getErrorType() + " " + error.getErrorTitle() + ": " + error.getErrorDescription());
        }

        @Override
        public void mediateAdapterFinishedDisplaying(HyprMediateAdapter adapter) {
            record("finished");
        }
    }
}
