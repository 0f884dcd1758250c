/*
 * Exercises the Website764390 screen through Robolectric's shadow web view, which records loads,
 * history and the installed clients without rendering. Each test starts the screen, takes the
 * clients from the shadow, and calls their methods directly as the web view would. Outcomes are
 * read from the last loaded URL, started intents, toasts, dialogs and permission requests. Tests
 * use the screen's webView field directly, and one sets the private geolocationEnabled flag by
 * reflection.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Stripping this prefix gives the path that AssetManager.open takes; open throws IOException
     * for a missing asset, which is how the tests check that a page exists.
     */
    private static final String ASSETS = "file:///android_asset/";

    private static Website764390 start(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // web view is already loaded.
        return Robolectric.buildActivity(Website764390.class, intent).setup().get();
    }

    private static ShadowWebView web(Website764390 activity) {
        return shadowOf(activity.webView);
    }

    private static void pressBack(Website764390 activity) {
        // Down and up are both sent, as in a real key press, so the screen sees a complete press
        // whichever event it acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startLoadsTheContentPageUnderItsTitle() throws Exception {
        Website764390 activity = start(null);
        String url = activity.getString(R.string.Website764390_webview_content);
        assertEquals(url, web(activity).getLastLoadedUrl());
        activity.getAssets().open(url.substring(ASSETS.length())).close();
        assertEquals("Website", activity.getActionBar().getTitle());

        // The extra is a path inside the screen's asset folder: "/about.html" gives the
        // Website764390/about.html asset.
        Intent intent = new Intent().putExtra("com.mivorio.dev614087.app1011310.NAVIGATION_PAGE", "/about.html");
        url = web(start(intent)).getLastLoadedUrl();
        assertEquals(ASSETS + "Website764390/about.html", url);
        activity.getAssets().open(url.substring(ASSETS.length())).close();
    }

    @Test
    public void appLinksStartTheirAppOrToastWhenNoneTakesThem() {
        String[][] links = {
                // link, action, data handed on, toast when no app takes it
                {"tel:555-0100", Intent.ACTION_DIAL, "tel:5550100", "No phone dialer is available."},
                {"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100", "No app found to open this link."},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "No email app is set up."},
                {"geo:0,0?q=park", Intent.ACTION_VIEW, "geo:0,0?q=park", "No app found to show this map location."},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app store found to open this link."},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open this link."},
        };
        Website764390 activity = start(null);
        WebViewClient client = web(activity).getWebViewClient();
        for (String[] link : links) {
            // true means the screen took the link itself; with activity checks off, startActivity
            // succeeds even if no app is installed.
            assertTrue(link[0], client.shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        // An asset URL gives false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, ASSETS + "Website764390/about.html"));

        // With checks on, startActivity throws ActivityNotFoundException when nothing resolves,
        // and no app is installed, so every link falls back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            client.shouldOverrideUrlLoading(activity.webView, link[0]);
            assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedMainPageShowsRetryAndRetryReloadsIt() {
        Website764390 activity = start(null);
        WebViewClient client = web(activity).getWebViewClient();
        String page = ASSETS + "Website764390/about.html";
        // Marks this URL as the page being loaded, so only errors for this URL count as a failed
        // page.
        client.onPageStarted(activity.webView, page, null);

        // A failed image or script leaves the page alone.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://127.0.0.1/x.png");
        // An error for a URL other than the started page shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", page);
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload is only checked after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, web(activity).getLastLoadedUrl());
    }

    @Test
    public void refreshSpinsWhileLoadingAndReloadsTheCurrentPage() {
        Website764390 activity = start(null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        WebViewClient client = web(activity).getWebViewClient();
        String page = ASSETS + "Website764390/about.html";
        client.onPageStarted(activity.webView, page, null);
        // An expanded action view on the refresh item is the spinner shown while a page loads.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(activity.webView, page);
        assertFalse(refresh.isActionViewExpanded());

        // The web view was last told to load about:blank, yet refresh loads the page reported by
        // onPageStarted.
        activity.webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(page, web(activity).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughThePageHistoryFirst() {
        Website764390 activity = start(null);
        // With two entries the first Back steps back once; after that the shadow is at its first
        // entry, so the second Back finishes the screen.
        web(activity).pushEntryToHistory(ASSETS + "Website764390/index.html");
        web(activity).pushEntryToHistory(ASSETS + "Website764390/about.html");
        pressBack(activity);
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());

        // After the page renderer dies the web view is gone, and Back leaves the screen.
        activity = start(null);
        web(activity).pushEntryToHistory(ASSETS + "Website764390/index.html");
        web(activity).pushEntryToHistory(ASSETS + "Website764390/about.html");
        // A crashed renderer makes the screen drop its web view, so Back finishes even though
        // history entries remain.
        web(activity).getWebViewClient().onRenderProcessGone(activity.webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        assertNull(activity.webView);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void geolocationPromptIsAnswered() throws Exception {
        final List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow + " " + retain);
            }
        };
        Website764390 activity = start(null);
        WebChromeClient chrome = web(activity).getWebChromeClient();
        // The screen ships with geolocation off: a prompt is denied at once.
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        // Denied and not retained, and no permission is requested.
        assertEquals("http://127.0.0.1 false false", answers.remove(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With geolocation on, the prompt waits for the answer to the location permission request.
        Field enabled = Website764390.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.setBoolean(activity, true);
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        assertTrue(answers.isEmpty());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant array has one entry for each permission the screen requested, two here, all
        // granted.
        activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granted answers allow the origin but still do not retain the choice.
        assertEquals("http://127.0.0.1 true false", answers.remove(0));
    }
}
