/*
 * Runs screens as the launcher would and records what they show, rather than checking one
 * behaviour. startsScreens takes the screen named by the screen property, or else every launcher
 * activity in the manifest whose class is compiled in. start builds each activity together with an
 * AppServices helper, draws the decor view into a PNG under target/screens, and prints the visible
 * texts that collectTexts gathers. It then checks that the title is among those texts and tears
 * the screen down. Native graphics mode makes drawing the view produce real pixels in the bitmap.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the screen named by -Dscreen (e.g. Website764390) as the launcher
 * does, with the services it binds and starts running as on the device, writes
 * target/screens/&lt;Screen&gt;.png and prints the texts it shows. Without -Dscreen it starts every
 * launcher screen of the manifest that is in the build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void startsScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "");
        List<String> names = new ArrayList<>();
        if (!screen.isEmpty()) {
            // A name containing a dot is taken as fully qualified; otherwise the package is
            // prepended, so "Website764390" becomes the package name plus ".Website764390".
            names.add(screen.contains(".") ? screen : context.getPackageName() + "." + screen);
        } else {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
                try {
                    // Loading the class filters out manifest entries with no compiled class; those
                    // entries are skipped without a message.
                    Class.forName(info.activityInfo.name);
                    names.add(info.activityInfo.name);
                } catch (ClassNotFoundException notInBuildYet) {
                }
            }
        }
        // Fails when the property was empty and no launcher activity could be loaded.
        assertTrue("no launcher screen to start", !names.isEmpty());
        for (String name : names) {
            start(context, name);
        }
    }

    private static void start(Context context, String name) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The helper is created before the activity is set up, run once after setup and again
        // after the activity is destroyed, and destroyed last.
        AppServices services = new AppServices();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        services.run();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the size of the laid-out root; a width or height of 0 would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // The result of mkdirs is ignored because the folder may already exist from an earlier
        // screen or run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + name + " -> " + file);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The activity title must appear among the collected texts, for example as the text of the
        // action bar title.
        assertTrue(name + " shows no title", texts.contains(String.valueOf(activity.getTitle())));
        // Lifecycle steps are taken in the order the platform uses when a screen closes.
        controller.pause().stop().destroy();
        services.run();
        services.destroy();
    }

    /** The title of a page shipped in the assets, as the web view would show it. */
    private static String pageTitle(Context context, String url) {
        // Only asset URLs are read; any other URL, or null, gives an empty suffix, so the marker
        // shows just the URL.
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return "";
        }
        try (Scanner scanner = new Scanner(context.getAssets().open(url.substring(prefix.length())), "UTF-8")) {
            // A horizon of 0 searches the whole stream; group 1 is the text between the tags, so a
            // page with the title About gives ": About".
            String title = scanner.findWithinHorizon("<title>([^<]*)</title>", 0);
            return title == null ? "" : ": " + scanner.match().group(1);
        } catch (IOException e) {
            // A missing asset yields a marker text instead of failing the run.
            return ": not found";
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped together with everything below it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is itself a ViewGroup, so it is checked first and its children are never walked.
        if (view instanceof WebView) {
            String url = ((WebView) view).getUrl();
            texts.add("[web page " + url + pageTitle(view.getContext(), url) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
