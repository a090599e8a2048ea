/*
 * Runs one scripted session as a game host would, printing each result instead of asserting it. It
 * registers the same two cameras as BridgeTest and takes the CAMERA permission from denied to
 * granted through PermissionBridge. It then starts Bridge's preview, feeds one frame and reads it
 * back raw and as JPEG, sets a focus area and stops. Last, it initializes HyprMediate with two ad
 * providers whose analytics and error reports go to a local MockWebServer, shows an ad, and prints
 * every event the server received.
 */
package com.velmeren.camerafocushook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.draratix.mediate.HyprMediate;
import com.draratix.mediate.HyprMediateAdapter;
import com.draratix.mediate.HyprMediateAdapterDelegate;
import com.draratix.mediate.HyprMediateError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.velmeren.permissions.PermissionBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The host example: plays the game engine's part on a Robolectric device, calling the permission
 * bridge, the camera bridge and the mediation SDK, and prints what each call returns. Started by
 * the README's command; left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  private static void print(String call, Object result) {
    System.out.println(call + " -> " + result);
  }

  @Test
  public void run() throws Exception {
    // setup() takes the activity through create, start and resume, so the permission calls get a
    // live activity.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BridgeTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, new String[] {
        Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE});
    BridgeTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270,
        new String[] {Camera.Parameters.FOCUS_MODE_AUTO});

    System.out.println("== PermissionBridge");
    print("CheckPermission(CAMERA)", PermissionBridge.CheckPermission(activity, "CAMERA"));
    PermissionBridge.RequestPermission(activity, "CAMERA");
    print("RequestPermission(CAMERA) asked for",
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Robolectric grants the permission directly, as a user accepting the request would, so the
    // next check prints true.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    System.out.println("(the user grants CAMERA)");
    print("CheckPermission(CAMERA)", PermissionBridge.CheckPermission(activity, "CAMERA"));

    System.out.println("== Bridge");
    // As in BridgeTest, this picks 1280x720 on back camera 0, so dimens reads [1280, 720, 90].
    Bridge.StartPreview(0, 2, 1000);
    int[] dimens = Bridge.GetCameraDimens();
    print("StartPreview(0, 2, 1000); GetCameraDimens()", Arrays.toString(dimens));
    // One NV21 frame: 1280*720 = 921600 luma bytes plus half as many chroma bytes, 1382400 in all.
    byte[] frame = new byte[dimens[0] * dimens[1] * 3 / 2];
    for (int i = 0; i < frame.length; i++) {
      // Luma is a horizontal ramp that wraps every 256 columns once cast to a byte; chroma 128
      // leaves the picture grey.
      frame[i] = (byte) (i < dimens[0] * dimens[1] ? i % dimens[0] : 128);
    }
    shadowOf(BridgeTest.bridgeCamera()).invokePreviewCallback(frame);
    System.out.println("(the camera delivers one NV21 frame of " + frame.length + " bytes)");
    print("GetRawColorBytes().length", Bridge.GetRawColorBytes().length);
    byte[] jpeg = Bridge.GetCameraTexture(80);
    // A JPEG stream begins with the bytes FF D8, so the first bytes printed show the frame was
    // encoded.
    print("GetCameraTexture(80)", jpeg.length + " bytes, starting "
        + String.format("%02X %02X %02X %02X", jpeg[0], jpeg[1], jpeg[2], jpeg[3]));
    print("GetBitPerPixel()", Bridge.GetBitPerPixel());
    print("IsCameraBackFacing()", Bridge.IsCameraBackFacing());
    Bridge.SetSizedAutofocusAreas(-100, -100, 100, 100);
    // Prints the raw focus-areas parameter string as the camera holds it.
    print("SetSizedAutofocusAreas(-100, -100, 100, 100); focus areas",
        BridgeTest.bridgeCamera().getParameters().get("focus-areas"));
    print("GetDeviceInformation()", "\n" + Bridge.GetDeviceInformation());
    Bridge.StopPreview();
    print("StopPreview(); GetCameraDimens()", Arrays.toString(Bridge.GetCameraDimens()));

    System.out.println("== HyprMediate");
    MockWebServer server = new MockWebServer();
    // Every request, whatever its path, gets the default 200 status and this body, so one server
    // can answer both endpoints.
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse().setBody("{\"created\":true}");
      }
    });
    // Port 0 lets the system choose a free port, which getPort reads back for the URL.
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    String url = "http://127.0.0.1:" + server.getPort();
    // Analytics and error reporting share the server's URL, so all their events arrive in the one
    // request queue read below.
    HyprMediate.getInstance().initialize(activity, "{\"app_id\": \"example-app\", \"daily_view_limit\": 3,"
        + " \"analytics\": {\"url\": \"" + url + "\", \"write_key\": \"analytics-key\"},"
        + " \"error_reporting\": {\"url\": \"" + url + "\", \"write_key\": \"error-key\"},"
        + " \"ad_providers\": [{\"name\": \"UnityAds\", \"weight\": 2.0, \"configuration\": {\"gameID\": \"1234\"}},"
        + " {\"name\": \"Vungle\", \"weight\": 1.0, \"configuration\": {\"appID\": \"example\"}}]}",
        "player-1", new PrintingListener());
    System.out.println("initialize(UnityAds, Vungle) done");
    // The answer arrives through the callback rather than as a return value.
    HyprMediate.getInstance().canShowAd(canShowAd -> print("canShowAd", canShowAd));
    System.out.println("showAd()");
    HyprMediate.getInstance().showAd();
    // Runs every task posted to the main looper, so callbacks queued there print before the events
    // are read.
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("== Events at the analytics endpoint");
    RecordedRequest request;
    // takeRequest gives null once no request arrives within two seconds, which ends the loop after
    // the last event.
    while ((request = server.takeRequest(2, TimeUnit.SECONDS)) != null) {
      // JsonObject.get gives null for a missing member, so absent fields print as null.
      JsonObject event = JsonParser.parseString(request.getUtf8Body()).getAsJsonObject();
      System.out.println(request.getPath() + " auth=" + request.getHeader("Authorization")
          + " context=" + event.get("context") + " ad_provider_name=" + event.get("ad_provider_name")
          + " user_id=" + event.get("user_id") + " bundle_id=" + event.get("bundle_id")
          + " daily_view_count=" + event.get("daily_view_count"));
    }
    server.shutdown();
  }

  /** The game's listener: prints each callback as it arrives. */
  private static class PrintingListener implements HyprMediateAdapterDelegate {
    @Override
    public void mediateAdapterFailedToInitializeWithError(HyprMediateAdapter adapter, String message) {
      print("listener: failed to initialize", message);
    }

    @Override
    public void mediateAdapterFailedToDisplay(HyprMediateAdapter adapter, HyprMediateError error) {
      print("listener: failed to display", error.getErrorDescription());
    }

    @Override
    public void mediateStartedDisplaying(HyprMediateAdapter adapter) {
      // The adapter's class name shows which provider the callback came from.
      print("listener: started displaying", adapter.getClass().getSimpleName());
    }

    @Override
    public void mediateAdapterRewardReceived(HyprMediateAdapter adapter) {
      print("listener: reward received", adapter.getClass().getSimpleName());
    }

    @Override
    public void mediateAdapterErrorOccurred(HyprMediateAdapter adapter, HyprMediateError error) {
      print("listener: error", error.getErrorType() + " " + error.getErrorDescription());
    }

    @Override
    public void mediateAdapterFinishedDisplaying(HyprMediateAdapter adapter) {
      print("listener: finished displaying", adapter.getClass().getSimpleName());
    }
  }
}
