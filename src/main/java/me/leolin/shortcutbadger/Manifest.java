/*
 * Repeats the same messaging permission name as a constant within this package.
 */
package me.leolin.shortcutbadger;

/** The AndroidManifest.xml class.
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.velmeren.shopkinschefclub.permission.C2D_MESSAGE";
    }
}
