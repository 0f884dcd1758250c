/*
 * Stand-in for the ad network's banner manager, which this project does not have: the screens call
 * it to fill their ad layout, and it leaves the layout empty.
 */
package com.mivorio.dev614087.app1011310;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdBannerManager {

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdPlacement.AdPlacementSize size) {
    }

    public static void reset() {
    }
}
