package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads themes: the resource a theme attribute names, and a theme's text colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the context's theme gives the attribute, or 0 when it gives none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; an attribute holding
        // a plain value rather than a resource gives resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context in the given theme, applied on top of the context's own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context themed) {
        // Opaque black (0xff000000) when the theme has no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // The TypedArray must be recycled after use, even when getColor throws.
            values.recycle();
        }
    }
}
