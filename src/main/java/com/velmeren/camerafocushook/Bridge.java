/*
 * Wraps the legacy android.hardware.Camera API in static methods: StartPreview opens a camera,
 * applies a focus mode, picks a preview size, and attaches an offscreen SurfaceTexture plus a
 * callback that stores each preview frame in shared static state, and StopPreview releases the
 * camera and texture. The getters read that shared state to return the latest raw frame, the
 * cached preview size with sensor orientation, or a JPEG of the frame. Because all state is static
 * and StartPreview refuses to run while a camera is held, only one camera is open at a time, and
 * StopPreview must come before StartPreview can run again. The macro and continuous focus helpers
 * fall back to plain autofocus, and SetSizedAutofocusAreas allows only one focus pass at a time.
 */
package com.velmeren.camerafocushook;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Bridge {

  /**
   * The open camera, or null when stopped; many methods test it for null to decide whether a
   * preview is running.
   */
  private static Camera camera;
  /**
   * Offscreen texture created on texture name 0, so the preview can run without a visible surface;
   * StopPreview releases and nulls it.
   */
  private static SurfaceTexture surfaceTexture;
  private static Camera.PreviewCallback previewCallback;
  /**
   * Latest preview frame, replaced by the preview callback on every frame; StopPreview does not
   * clear it, so a frame from an earlier session stays readable.
   */
  private static byte[] colorBytes;
  /**
   * Lazily filled {width, height, orientation} cache; StartPreview nulls it so the next
   * GetCameraDimens reads the newly chosen size.
   */
  private static int[] cameraDimens;
  /**
   * Clamped to 0 or 1 and used as the camera id for Camera.open and getCameraInfo.
   */
  private static int desiredCameraFacing;

  /**
   * -1 until a focus helper succeeds, then 0 for auto, 1 for macro or 2 for continuous; it is only
   * logged and is not reset by StopPreview.
   */
  private static int focusMode = -1;
  private static int focusFrames = 0;
  /**
   * True from an autoFocus request until its callback runs; blocks overlapping focus requests.
   */
  private static boolean isFocusing = false;

  /**
   * OPENS THE CAMERA, SETS THE FOCUS MODE AND STARTS THE PREVIEW
   */
  public static void StartPreview(int cameraFacingDirection, int cameraFocusMode, int desiredWidth) {
    // A second start while a camera is held returns without changes.
    if (camera != null) {

      Log.d("bridge", "Camera has already been initialized! " +
          "Called StopPreview before calling start preview again");
      return;
    }

    // The clamped value is a camera index, not a facing constant: 5 becomes 1 and -3 becomes 0, so
    // the first or second camera is opened whichever way it faces.
    desiredCameraFacing = cameraFacingDirection;
    if (desiredCameraFacing > 1)
      desiredCameraFacing = 1;
    if (desiredCameraFacing < 0)
      desiredCameraFacing = 0;

    //We open up the camera with the desired direction
    camera = Camera.open(desiredCameraFacing);

    int numberOfCameras = Camera.getNumberOfCameras();
    Log.d("bridge",
        "Using: " + camera.toString() + ". Found " + numberOfCameras + " cameras");

    // Focus codes other than 0, 1 or 2 leave the camera's default focus mode and focusMode
    // untouched.
    if (cameraFocusMode == 0) {
      EnableAutofocus();
    } else if (cameraFocusMode == 1) {
      EnableMacroAutofocus();
    } else if (cameraFocusMode == 2) {
      EnableContinuousAutofocus();
    }

    // The texture survives only between calls that skip StopPreview; after StopPreview a new one
    // is made.
    if (surfaceTexture == null) {
      Log.d("bridge", "setting surface texture");
      surfaceTexture = new SurfaceTexture(0);
    }

    final Camera.Parameters cameraParams = camera.getParameters();
    final List<Camera.Size> supportedSizes = cameraParams.getSupportedPreviewSizes();
    int[] dimens = null;
    // Reset so GetCameraDimens rereads the preview size chosen below instead of a previous
    // session's.
    cameraDimens = null;
    // Keeps the narrowest size at least desiredWidth wide, writing parameters at each better
    // candidate so the last write wins; with widths 640, 1280 and 1920 and desiredWidth 1000, 1280
    // is chosen, and for equal widths the first listed stays.
    for (Camera.Size size : supportedSizes) {
      Log.d("bridge", "Support size: " + size.width + ":" + size.height);
      if (size.width >= desiredWidth) {
        if (dimens == null || size.width < dimens[0]) {
          cameraParams.setPreviewSize(size.width, size.height);
          dimens = new int[]{size.width, size.height};
          camera.setParameters(cameraParams);
        }
      }
    }

    //if the user selected a size that is too small, just get the
    //largest possible camera resolution
    if (dimens == null) {
      Log.d("bridge",
          "Support sizes all smaller than minSize. Using largest size");

      // The size with the most pixels wins. Of sizes with equal pixel counts, the first listed wins.
      for (Camera.Size size : supportedSizes) {
        // For example, 640x480 gives 307200 pixels and 1280x720 gives 921600, so 1280x720 replaces
        // 640x480.
        if (dimens == null || size.width * size.height > dimens[0] * dimens[1]) {
          cameraParams.setPreviewSize(size.width, size.height);
          dimens = new int[]{size.width, size.height};
          camera.setParameters(cameraParams);
        }
      }
    }

    //need to set the preview texture
    try {
      Log.d("bridge", "setting preview...");
      camera.setPreviewTexture(surfaceTexture);
      // The callback only swaps the reference, so a caller holding an older array keeps that
      // frame.
      previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
          colorBytes = data;
        }
      };
      camera.setPreviewCallback(previewCallback);
      Log.d("bridge", "starting preview...");
      camera.startPreview();
      // Calling GetCameraDimens here also fills the dimension cache for the new session.
      Log.d("bridge", "set preview successfully. Dimens: " +
          GetCameraDimens()[0] + "x" + GetCameraDimens()[1]);

    } catch (IOException ioe) {
      Log.d("bridge", "set preview texture failed | surface null? " + (surfaceTexture == null));
      ioe.printStackTrace();
    }

    Log.d("bridge", "Focus mode is " + focusMode);
  }

  /**
   * STOPS THE PREVIEW FROM RUNNING
   */
  public static void StopPreview() {
    if (camera == null) {
      Log.d("bridge", "Camera has already been released. No preview to stop");
      return;
    }
    Log.d("bridge", "Preview stopped, camera released");
    // Preview and callback are stopped before release so no frame is delivered to a released
    // camera; isFocusing is cleared so focus requests are not blocked on the next camera.
    camera.stopPreview();
    camera.setPreviewCallback(null);
    camera.cancelAutoFocus();
    camera.release();
    isFocusing = false;
    camera = null;

    if (surfaceTexture != null) {
      surfaceTexture.release();
    }
    surfaceTexture = null;
  }

  /**
   * GET THE BYTES FROM THE CAMERA
   *
   * @return the last preview frame
   */

  public static byte[] GetRawColorBytes() {
    // Returns the shared array itself: null before any frame, an empty array after
    // GetCameraTexture found no frame, or possibly a frame from an earlier session.
    return colorBytes;
  }


  /**
   * GET THE CAMERA DIMENSIONS
   *
   * @return width, height and orientation of the preview
   */

  public static int[] GetCameraDimens() {
    // The placeholder has only two zeros, with no orientation entry, so index 2 must not be read
    // without a started camera.
    if (camera == null) {
      Log.d("bridge", "Camera NULL!");
      return new int[2];
    }

    // The cached array is returned itself, so a caller that changes it changes later results too.
    if (cameraDimens == null) {
      Camera.Size camDimens = camera.getParameters().getPreviewSize();
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(desiredCameraFacing, info);
      cameraDimens = new int[]{camDimens.width, camDimens.height, info.orientation};
    }

    return cameraDimens;
  }

  /**
   * GET THE TEXTURE BYTES
   *
   * @return the last preview frame compressed as JPEG, or no bytes when the started camera has
   * delivered no frame of its preview size
   */

  public static byte[] GetCameraTexture(int quality) {
    // A missing frame becomes an empty array so the length check below can run.
    if (colorBytes == null) {
      Log.d("bridge", "Colours NULL!");
      colorBytes = new byte[0];
    }
    // An NV21 frame needs width*height*3/2 bytes, for example 640*480*3/2 = 460800; a shorter
    // buffer, such as no frame or a smaller earlier session's frame, yields an empty result.
    if (camera == null || colorBytes.length < GetCameraDimens()[0] * GetCameraDimens()[1] * 3 / 2) {
      Log.d("bridge", "No frame of the preview size to compress");
      return new byte[0];
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The frame is read as NV21 with null strides, meaning tightly packed rows; quality goes to
    // compressToJpeg on its 0 to 100 scale.
    YuvImage yuv =
        new YuvImage(colorBytes, ImageFormat.NV21, GetCameraDimens()[0], GetCameraDimens()[1], null);
    yuv.compressToJpeg(new Rect(0, 0, GetCameraDimens()[0], GetCameraDimens()[1]), quality, out);
    return out.toByteArray();
  }


  /**
   * Gets the current camera's bits per pixel
   *
   * @return bits per pixel of the preview format
   */
  public static int GetBitPerPixel() {
    // Requires a started camera, since camera is dereferenced directly.
    int currentFormat = camera.getParameters().getPreviewFormat();
    return ImageFormat.getBitsPerPixel(currentFormat);
  }


  /**
   * SETUP FOR AUTOFOCUS
   */
  private static void EnableAutofocus() {
    Log.d("bridge", "Camera autoFocus begin");
    // Needs camera already opened by StartPreview; if auto is unsupported, focusMode is left as it
    // was.
    Camera.Parameters parameters = camera.getParameters();

    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      camera.setParameters(parameters);
      focusMode = 0;
      Log.d("bridge", "Focus mode " + parameters.getFocusMode());
      Log.d("bridge", "Focus length " + parameters.getFocalLength());
      Log.d("bridge", "Camera autoFocus complete");
    } else {
      Log.d("bridge", "Camera autoFocus failed. " +
          ((focusModes == null) ? "focusModes null!" : "AutoFocus not supported "));
    }
  }

  /**
   * SETUP FOR MACRO AUTOFOCUS
   */
  private static void EnableMacroAutofocus() {
    Log.d("bridge", "Camera macroFocus begin");
    Camera.Parameters parameters = camera.getParameters();

    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
      camera.setParameters(parameters);
      focusMode = 1;
      Log.d("bridge", "Focus mode " + parameters.getFocusMode());
      Log.d("bridge", "Focus length " + parameters.getFocalLength());
      Log.d("bridge", "Camera macroFocus complete");
    } else {
      Log.d("bridge", "Camera macroFocus failed. " +
          ((focusModes == null) ? "focusModes null!" : "macroFocus Focus not supported "));
      // Macro unsupported: falls back to plain autofocus, which may itself leave focus unchanged.
      EnableAutofocus();
    }

  }


  /**
   * SETUP FOR CONTINUOUS AUTOFOCUS
   */
  private static void EnableContinuousAutofocus() {
    Log.d("bridge", "Camera continuous-focus begin");
    Camera.Parameters parameters = camera.getParameters();

    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      camera.setParameters(parameters);
      focusMode = 2;
      Log.d("bridge", "Focus mode " + parameters.getFocusMode());
      Log.d("bridge", "Focus length " + parameters.getFocalLength());
      Log.d("bridge", "Camera continuous-focus complete");
    } else {
      Log.d("bridge", "Camera continuous-focus failed. " +
          ((focusModes == null) ? "focusModes null!" : "Continuous Focus not supported "));
      // Continuous unsupported: falls back to plain autofocus.
      EnableAutofocus();
    }
  }


  /**
   * MANUALLY SETUP AUTOFOCUS WITH DESIRED SIZE AREA
   */
  public static void SetSizedAutofocusAreas(int left, int top, int right, int bottom) {
    if (camera == null) {
      Log.d("bridge", "Camera null on SizedFocus");
      return;
    }

    if (isFocusing) {
      Log.d("bridge", "AutoFocus already in progress");
      return;
    }

    isFocusing = true;

    Camera.Parameters parameters = camera.getParameters();
    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
      //cancel the previous autofocus
      camera.cancelAutoFocus();

      //set the autofocus
      Camera.Area area1 = new Camera.Area(new Rect(left, top, right, bottom), 1000);
      List<Camera.Area> areaList = new ArrayList<Camera.Area>();
      areaList.add(area1);

      parameters.setFocusAreas(areaList);
      camera.setParameters(parameters);
      // Only this callback clears isFocusing besides StopPreview.
      camera.autoFocus(new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
          isFocusing = false;
          Log.d("bridge", "onAutoFocus: " + success);
        }
      });
    } else {
      Log.d("bridge", "onAutoFocus: not supported");
    }
  }


  /**
   * Focus distance is not applied; only logs when the camera is not started
   */
  public static void SetFocusDistance(float focusDistance) {
    if (camera == null) {
      Log.d("bridge", "Camera null on SizedFocus");
    }
  }


  /**
   * Check if this camera is actually facing the back
   *
   * @return true if the selected camera faces the back
   */
  public static boolean IsCameraBackFacing() {
    boolean back = false;
    int numberOfCameras = Camera.getNumberOfCameras();
    // With zero cameras this returns false; otherwise the first pass breaks, and it reads the
    // camera id last requested (0 by default) rather than i.
    for (int i = 0; i < numberOfCameras; i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(desiredCameraFacing, info);
      if (info != null) {
        back = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        break;
      }
    }
    return back;
  }


  /**
   * Gets device camera information to determine device
   *
   * @return a readable description of the device and its cameras
   */
  public static String GetDeviceInformation() {
    // Returning early here also keeps the orientation read further down from indexing the
    // two-element placeholder.
    if (camera == null) return "Camera not started";

    StringBuilder info = new StringBuilder();

    //device information
    info.append("Device Information"
        + "\nProduct: " + Build.PRODUCT
        + "\nBrand: " + Build.BRAND
        + "\nManufacturer: " + Build.MANUFACTURER
        + "\nModel: " + Build.MODEL + "\n");

    //android OS information
    info.append("Android Version: " + Build.VERSION.RELEASE + "\n");

    //cameras available
    int numberOfCameras = Camera.getNumberOfCameras();
    info.append("Available cameras x:" + numberOfCameras + "\n");
    for (int i = 0; i < numberOfCameras; i++) {
      Camera.CameraInfo temp = new Camera.CameraInfo();
      Camera.getCameraInfo(i, temp);
      if (temp != null) {
        info.append("Camera[" + i + "]: " +
            ((temp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ?
                (" Backfacing ") : (" Frontfacing ")) + " rotation " + temp.orientation + "\n");
      }
    }

    //device supported preview resolutions
    final Camera.Parameters cameraParams = camera.getParameters();
    final List<Camera.Size> supportedSizes = cameraParams.getSupportedPreviewSizes();
    info.append("\nSupported Preview Resolutions:\n");
    for (Camera.Size size : supportedSizes) {
      // Each size is followed by a comma, including the last.
      info.append(size.width + "x" + size.height + ",");
    }

    //device supported focus modes
    info.append("\nSupported Focus Modes:");
    info.append("\nAutoFocus: " + cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO));
    info.append("\nContinuousFocus: " + cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));
    info.append("\nFixedFocus: " + cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED) + ": length " + cameraParams.getFocalLength());
    info.append("\nMacroFocus: " + cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO));

    //selected preview resolution
    info.append("\nPreview Size: " + GetCameraDimens()[0] + "x" + GetCameraDimens()[1] + "\n");
    // The camera is known non-null here, so the cache holds three entries and index 2 is the
    // sensor orientation.
    info.append("Camera Rotation: " + GetCameraDimens()[2]);

    return info.toString();
  }

}
