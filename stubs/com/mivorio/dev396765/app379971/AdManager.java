/*
 * Stand-in for the ad network (not served here): takes the screens' ad calls and shows no ads.
 */
package com.mivorio.dev396765.app379971;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the layout; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would reload the ads when a screen comes back. */
    public static void reset() {
    }
}
