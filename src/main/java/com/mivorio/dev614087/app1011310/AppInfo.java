/*
 * Reads build facts and the app's label from resources; getName(context, getNameIndex(context))
 * gives the label text.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;

/** Facts about the app the screens show or act on. */
public class AppInfo {

    /** The ad mode the app is built with (R.integer.ad_mode). */
    public static int getAdMode(Context context) {
        return context.getResources().getInteger(R.integer.ad_mode);
    }

    /** The index of the app's name among its strings: the string resource of its label. */
    public static int getNameIndex(Context context) {
        // labelRes is 0 when the manifest label is plain text rather than a string resource, and
        // getString then has no resource to find.
        return context.getApplicationInfo().labelRes;
    }

    /** The app name at an index from getNameIndex. */
    public static String getName(Context context, int index) {
        return context.getString(index);
    }
}
