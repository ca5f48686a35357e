package com.mivorio.dev396765.app379971;

import android.content.Context;

/**
 * Facts about the app the screens show: the theme it runs in and its name.
 */
public final class AppUtils {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AppUtils() {
    }

    /** The theme the app runs in. */
    public static int getThemeId(Context context) {
        // Zero when the manifest sets no theme for the application.
        return context.getApplicationInfo().theme;
    }

    /** The app's name as shown under the given theme: the application's label. */
    public static String getAppName(Context context, int themeId) {
        // The theme id plays no part; the label is always the application's.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
