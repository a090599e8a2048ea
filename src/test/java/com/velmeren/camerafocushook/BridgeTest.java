/*
 * Robolectric tests that drive Bridge's static camera calls against two cameras set up before each
 * test: back camera 0 (rotation 90, auto and continuous-picture focus) and front camera 1
 * (rotation 270, auto focus only), both offering 640x480, 1920x1080 and 1280x720 in that order.
 * Each test starts a preview, then reaches the Camera that Bridge opened through bridgeCamera and
 * uses Robolectric's ShadowCamera to feed it frames and autofocus results or to read its state.
 * Bridge keeps that camera in a static field, so tearDown stops the preview after every test and
 * no camera stays open for the next one.
 */
package com.velmeren.camerafocushook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  @Before
  public void setUpDevice() {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90,
        new String[] {Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE});
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270,
        new String[] {Camera.Parameters.FOCUS_MODE_AUTO});
  }

  @After
  public void tearDown() {
    Bridge.StopPreview();
  }

  /** What the device reports: a camera, its preview sizes, focus modes and focal length. */
  static void addCamera(int id, int facing, int orientation, String[] focusModes) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(id, info);
    Camera camera = Camera.open(id);
    Camera.Parameters parameters = camera.getParameters();
    parameters.set("focal-length", "4.2");
    shadowOf(parameters).setSupportedFocusModes(focusModes);
    // Starts an empty list, so only the three sizes below are offered, in this order; the size
    // choices and the device text checked in the tests rely on that order.
    shadowOf(parameters).initSupportedPreviewSizes();
    shadowOf(parameters).addSupportedPreviewSize(640, 480);
    shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
    shadowOf(parameters).addSupportedPreviewSize(1280, 720);
    camera.release();
  }

  /** The camera that Bridge holds, as the device would hand it frames and focus results. */
  static Camera bridgeCamera() throws Exception {
    // Reads Bridge's private static field by reflection, so renaming that field breaks every test
    // that uses this helper.
    Field field = Bridge.class.getDeclaredField("camera");
    field.setAccessible(true);
    return (Camera) field.get(null);
  }

  @Test
  public void startPreviewPicksNarrowestWideEnoughSizeAndFocusMode() throws Exception {
    // Of widths 640, 1920 and 1280, the narrowest that reaches 1000 is 1280, so 1280x720 is
    // expected, with camera 0's rotation 90 as the third value.
    Bridge.StartPreview(0, 2, 1000);

    assertArrayEquals(new int[] {1280, 720, 90}, Bridge.GetCameraDimens());
    Camera camera = bridgeCamera();
    assertTrue(shadowOf(camera).isPreviewing());
    assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());

    // A second start while a preview runs keeps the camera already open instead of switching to
    // camera 1.
    Bridge.StartPreview(1, 0, 100);
    assertSame(camera, bridgeCamera());

    Bridge.StopPreview();
    assertTrue(shadowOf(camera).isReleased());
    // After stopping, two zeros come back instead of three values.
    assertArrayEquals(new int[2], Bridge.GetCameraDimens());
  }

  @Test
  public void startPreviewFallsBackToLargestSizeAutofocusAndClampedFacing() throws Exception {
    // Id 5 is past the last camera and ends up on front camera 1; no width reaches 4000, so the
    // widest size is used; camera 1 lacks continuous-picture focus, so auto focus is set.
    Bridge.StartPreview(5, 2, 4000);

    assertArrayEquals(new int[] {1920, 1080, 270}, Bridge.GetCameraDimens());
    assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, bridgeCamera().getParameters().getFocusMode());
    assertFalse(Bridge.IsCameraBackFacing());
  }

  @Test
  public void readsLastFrameAsRawBytesAndJpeg() throws Exception {
    Bridge.StartPreview(0, 0, 600);
    // NV21 takes 12 bits a pixel: 640*480 = 307200 luma bytes followed by 153600 bytes of
    // interleaved chroma.
    byte[] frame = new byte[640 * 480 * 3 / 2];
    for (int i = 0; i < 640 * 480; i++) {
      frame[i] = (byte) (i % 640 / 3);
    }
    Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
    shadowOf(bridgeCamera()).invokePreviewCallback(frame);

    // Bridge hands back the very array it received, not a copy.
    assertSame(frame, Bridge.GetRawColorBytes());
    assertEquals(12, Bridge.GetBitPerPixel());
    byte[] jpeg = Bridge.GetCameraTexture(80);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
    assertEquals(640, image.getWidth());
    assertEquals(480, image.getHeight());
    // Fewer bytes at a lower quality show that the argument reaches the JPEG encoder.
    assertTrue(Bridge.GetCameraTexture(10).length < jpeg.length);

    Bridge.StopPreview();
    // Stopping leaves the last frame readable but gives nothing to encode.
    assertSame(frame, Bridge.GetRawColorBytes());
    assertEquals(0, Bridge.GetCameraTexture(80).length);
  }

  @Test
  public void focusAreasRunOneAutofocusAtATime() throws Exception {
    Bridge.SetSizedAutofocusAreas(-10, -10, 10, 10);
    Bridge.StartPreview(0, 0, 600);
    Camera camera = bridgeCamera();

    Bridge.SetSizedAutofocusAreas(-100, -100, 100, 100);
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    // While the first autofocus is still pending this call changes nothing, so the area keeps its
    // left edge of -100.
    Bridge.SetSizedAutofocusAreas(0, 0, 200, 200);
    assertEquals(-100, camera.getParameters().getFocusAreas().get(0).rect.left);

    // Once the pending autofocus reports back, the next call is applied: right edge 200, weight
    // 1000.
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    Bridge.SetSizedAutofocusAreas(0, 0, 200, 200);
    Camera.Area area = camera.getParameters().getFocusAreas().get(0);
    assertEquals(200, area.rect.right);
    assertEquals(1000, area.weight);
  }

  @Test
  public void describesCameraAndDevice() {
    assertEquals("Camera not started", Bridge.GetDeviceInformation());
    Bridge.StartPreview(0, 0, 600);

    assertTrue(Bridge.IsCameraBackFacing());
    String info = Bridge.GetDeviceInformation();
    assertTrue(info, info.contains("Available cameras x:2"));
    assertTrue(info, info.contains("Camera[1]:  Frontfacing  rotation 270"));
    assertTrue(info, info.contains("640x480,1920x1080,1280x720,"));
    assertTrue(info, info.contains("ContinuousFocus: true"));
    assertTrue(info, info.contains("length 4.2"));
    // StartPreview(0, 0, 600) took 640x480, the narrowest size reaching 600, and the text ends
    // with the open camera's size and rotation.
    assertTrue(info, info.endsWith("Preview Size: 640x480\nCamera Rotation: 90"));
  }
}
