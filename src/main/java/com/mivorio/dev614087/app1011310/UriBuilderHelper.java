/*
 * Both methods return the very Uri object they are given, so a URI reaches the receiving app
 * exactly as the caller built it.
 */
package com.mivorio.dev614087.app1011310;

import android.net.Uri;

/**
 * Prepares the URIs handed to other apps. The int tags the callers pass (5432 for tel, sms and
 * market links, 5418 for mailto and geo, 5383 for vnd.youtube) only group the schemes; routing is
 * by scheme, so each URI goes out as given.
 */
public class UriBuilderHelper {

    public static Uri buildUri(Uri uri, int tag) {
        return uri;
    }

    /** The URI another app opens for a link the web view does not keep. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
