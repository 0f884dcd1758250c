/*
 * Static helpers that build or start ACTION_VIEW or ACTION_SENDTO intents for a link; they differ
 * in how a missing handler is reported.
 */
package com.mivorio.dev614087.app1011310;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand a link to another app. */
public class IntentHelper {

    /** An intent for a link of the given scheme: sms and smsto compose a message, others view. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The scheme is compared exactly, so "SMS" or a null scheme gets a view intent.
        boolean isMessage = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(isMessage ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens a media URI in a player for its type; false when no app takes it. */
    public static boolean openUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Data and type are set in one call because setData and setType each clear the other.
        intent.setDataAndType(uri, UrlClassifier.getMimeType(uri));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens a URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
