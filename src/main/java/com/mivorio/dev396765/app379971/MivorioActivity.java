package com.mivorio.dev396765.app379971;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of every station screen: it sets the screen's layout through the setContentView() hook,
 * sets up the toolbar in the toolbar_theme and its Up navigation to the parent screen, reports the
 * screen to analytics and schedules the delayed ad load.
 */
public abstract class MivorioActivity extends Activity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /** Finds out whether a screen's parent screen is part of the app, so Up can go there. */
    public static class ParentChecker {
        /**
         * Whether one of the screen's parent class names is an activity of the app. The style
         * names the kind of navigation the caller shows; every style navigates the same way.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The same lookup Up navigation uses: the first name that resolves within the app
            // counts.
            for (String name : activity.getParentClassNamesArray()) {
                Intent parent = new Intent().setClassName(activity, name);
                if (parent.resolveActivity(activity.getPackageManager()) != null) return true;
            }
            return false;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the window takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screens Up may go to, first choice first. */
    public String[] getParentClassNamesArray() {
        // No parents by default, so Up finds nowhere to go and gets the default handling.
        return new String[0];
    }

    protected boolean isParentReachable() {
        // Defaults to false; a screen returning true shows Up toward its parents.
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen always offers Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Told the toolbar's colour and the text colour that reads on it, once the toolbar is set up. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a moment after the screen shows, to load ads then. */
    public void onDelayedAdLoad() {
    }

    /** What a screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so screens keep state across a configuration change only through
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First, so NetworkState answers while the layout and its views are being created.
        NetworkState.init(this);
        // The layout must be set before the toolbar lookup; a layout without R.id.toolbar gets no
        // toolbar handling at all.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setActionBar(toolbar);
                // A detail screen shows Up even when no parent resolves.
                getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            int swatchColor = -1;
            int textColor = -1;
            // Without a toolbar theme, or without colorPrimary in it, the swatch stays -1 and the
            // toolbar keeps its own colours.
            if (toolbarTheme != 0) {
                Context theme = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryColor(theme);
                TypedValue value = new TypedValue();
                if (theme.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) swatchColor = value.data;
            }
            if (swatchColor != -1) {
                toolbar.setBackgroundColor(swatchColor);
                toolbar.setTitleTextColor(textColor);
                if (getHandleCustomWindowColor()) getWindow().setStatusBarColor(swatchColor);
            }
            // Called even then, with -1 for colours that were not found.
            onToolbarSwatchReady(swatchColor, textColor);
        }
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (toolbar != null) toolbar.setTitle(titleResId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to a stopped screen is reported again.
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules a new load one second later; onPause removes it, so a screen left
        // within that second loads no ads.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Finishes a screen's options menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when the base class agrees and the screen asks for it.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                Intent parent = new Intent().setClassName(this, name);
                if (parent.resolveActivity(getPackageManager()) != null) {
                    // CLEAR_TOP brings back an existing parent instance and drops the screens
                    // above it instead of stacking a new one; this screen then finishes.
                    startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }
        // Other items, and Up with no resolvable parent, get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
