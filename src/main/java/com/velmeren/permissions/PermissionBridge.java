/*
 * Static helpers that check and request Android runtime permissions, each taking a short name that
 * is prefixed with the platform permission namespace.
 */
package com.velmeren.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionBridge
{
    // Returns true if the permission is granted
    public static boolean CheckPermission(Context context, String permission)
    {
        // Passes if either the calling process or this app holds the permission.
        int res = context.checkCallingOrSelfPermission("android.permission." + permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    // Returns true if user rejects the permission before
    public static boolean HasRequestedPermission(Context context, String permission)
    {
        // The context must be an Activity, or this cast throws.
        return ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, "android.permission." + permission);
    }

    // Actually requests the permission
    public static void RequestPermission(Context context, String permission)
    {
        if (!CheckPermission(context, permission))
        {
            // Request code 0; the user's answer arrives later through the activity's
            // permission-result callback, not here.
            ActivityCompat.requestPermissions((Activity)context, new String[] {"android.permission." + permission}, 0);
        }
    }
}
