/*
 * Static helpers on link URIs. A MIME type looked up from the file extension decides isMediaUri,
 * and the scheme decides shouldLoadInWebView. The other helpers rewrite a link or its text for
 * display.
 */
package com.mivorio.dev614087.app1011310;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.webkit.MimeTypeMap;

/** Sorts the links a page opens and formats them for messages. */
public class UrlClassifier {
    private static final int MAX_SHORT_LENGTH = 40;

    /** True for a link to an audio or video file, by its file extension. */
    public static boolean isMediaUri(Uri uri) {
        String type = getMimeType(uri);
        return type != null && (type.startsWith("audio/") || type.startsWith("video/"));
    }

    static String getMimeType(Uri uri) {
        // getFileExtensionFromUrl gives an empty string for a link with no extension; the type
        // lookup then gives null, and isMediaUri gives false.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // Lower-casing lets chime.OGG match just as chime.ogg does.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /** The URL as a person reads it, with escapes decoded. */
    public static String displayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A tel link with the spaces, dashes and brackets of its number taken out. */
    public static Uri normalizeTelUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** True for the links the web view shows itself: web, file and about pages. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // A link with no scheme has a null scheme and so gives false.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    /** The URL cut to MAX_SHORT_LENGTH characters, ending in an ellipsis when cut. */
    public static String shortenUrl(String url) {
        // A 41-character URL becomes its first 39 characters plus the ellipsis, 40 characters in
        // all.
        return url.length() <= MAX_SHORT_LENGTH ? url : url.substring(0, MAX_SHORT_LENGTH - 1) + "\u2026";
    }
}
