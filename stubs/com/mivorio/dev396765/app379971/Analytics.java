/*
 * Stand-in for the analytics service (not reachable here): logs each event it is given.
 */
package com.mivorio.dev396765.app379971;

import android.util.Log;

public final class Analytics {

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
