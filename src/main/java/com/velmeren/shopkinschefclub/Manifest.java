/*
 * Holds the app's cloud-to-device messaging permission name as a string constant.
 */
package com.velmeren.shopkinschefclub;

/** The AndroidManifest.xml class.
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.velmeren.shopkinschefclub.permission.C2D_MESSAGE";
    }
}
