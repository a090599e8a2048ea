/*
 * Robolectric tests for PermissionBridge, which takes short names such as "CAMERA" and acts on the
 * matching android.permission constant: checking it, requesting it with request code 0, and
 * reporting whether a rationale should be shown. The second test grants the permission first and
 * shows that a request is then not made.
 */
package com.velmeren.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionBridgeTest {

  @Test
  public void checksRequestsAndSeesRationaleByShortName() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertFalse(PermissionBridge.CheckPermission(activity, "CAMERA"));
    assertFalse(PermissionBridge.HasRequestedPermission(activity, "CAMERA"));

    PermissionBridge.RequestPermission(activity, "CAMERA");
    assertEquals(Manifest.permission.CAMERA,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

    // HasRequestedPermission follows the rationale flag: false before it is set, true once
    // Robolectric reports that a rationale should be shown.
    shadowOf(activity.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    assertTrue(PermissionBridge.HasRequestedPermission(activity, "CAMERA"));
  }

  @Test
  public void grantedPermissionIsNotRequestedAgain() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

    assertTrue(PermissionBridge.CheckPermission(activity, "CAMERA"));
    PermissionBridge.RequestPermission(activity, "CAMERA");
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }
}
