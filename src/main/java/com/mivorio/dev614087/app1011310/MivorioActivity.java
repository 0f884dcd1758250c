/*
 * Base activity that sets up the platform action bar, Up navigation and a delayed ad hook, with
 * hooks that subclasses override. onCreate sets the layout and configures the bar, and
 * onPostCreate applies the theme's toolbar colour. onResume posts a one-second callback that
 * onPause withdraws. Up looks up a parent by class name through findParent. Most hooks return
 * neutral defaults, so a subclass overrides only what it needs.
 */
package com.mivorio.dev614087.app1011310;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's layout through {@link #setContentView()} and
 * sets up the toolbar, which is the platform action bar: hidden unless {@link #isToolbarEnabled()},
 * with Up for detail screens and screens whose parent is reachable.
 */
public abstract class MivorioActivity extends FragmentActivity {
    /** The delay after onResume before {@link #onDelayedAdLoad()} runs. */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * A single Runnable instance, so removeCallbacks in onPause withdraws every pending post of
     * it.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * A helper for the parent hooks. A parent is reachable when the screen names, in
     * getParentClassNamesArray, a screen other than itself that this app declares.
     */
    public static class ActivityHelper {
        /**
         * style is the screen's navigation style tag ("material" in every screen); it does not
         * change the answer.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    /**
     * Returns the first listed name that is not the screen's own class and that the package
     * manager resolves within this app. A screen that is not a MivorioActivity, or that lists
     * nothing, gets null. With names {own class, A, B} where A is declared, the answer is A.
     */
    static String findParent(Activity activity) {
        if (activity instanceof MivorioActivity) {
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (!name.equals(activity.getClass().getName())
                        && activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return name;
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow follows the isParentReachable hook, not findParent. A screen with a
                // declared parent but no override of that hook shows no Up arrow.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Once the screen has built its views, hands it the toolbar's colours: the toolbar theme's
     * colour and the text colour that reads on it. The window's status bar takes the same colour
     * when the screen asks for it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A style of 0 means no toolbar style was resolved, and then no colour is handed out at
        // all.
        int style = ThemeAttributes.resolveStyle(this, R.attr.toolbar_theme);
        if (isToolbarEnabled() && style != 0) {
            int color = ThemeAttributes.getToolbarColor(this, style);
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(color);
            }
            onToolbarSwatchReady(color, ThemeAttributes.getContrastColor(color));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the main thread after the delay. Because onPause removes it, a screen left
        // within a second never loads its ad.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
    }

    /** Up finishes a detail screen; any other screen goes to its parent. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // On a detail screen Up only finishes, revealing the screen that started it. Otherwise
            // a found parent is started with CLEAR_TOP, which clears the screens above an existing
            // instance of it, and this screen finishes. With no parent, Up just finishes.
            String parent = findParent(this);
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its items with inflater. Every
     * screen passes false for tintIcons and keeps its icons' own colours.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // inflater and tintIcons are unused; the answer is the activity's own
        // onCreateOptionsMenu(menu).
        return super.onCreateOptionsMenu(menu);
    }

    /** Called with the toolbar's background and text colours; -1 is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called a moment after the screen resumes, for the screen to load its ad banner. */
    public void onDelayedAdLoad() {
    }

    /** Analytics hooks: declared for the screens, nothing is sent. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    /**
     * Used only for the Up arrow in onCreate; onOptionsItemSelected calls findParent directly.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens Up may lead to, in order of preference. */
    public String[] getParentClassNamesArray() {
        // An empty array makes findParent return null.
        return new String[0];
    }

    /** A detail screen's Up returns to the screen that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** When true, the status bar takes the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
