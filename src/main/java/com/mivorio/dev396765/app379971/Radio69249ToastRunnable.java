package com.mivorio.dev396765.app379971;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Radio69249ToastRunnable implements Runnable {
    final Radio69249 outer;

    Radio69249ToastRunnable(Radio69249 outer) {
        this.outer = outer;
    }

    /**
     * Runs instead of dialog 2 when no track info can be shown; nothing is logged for analytics.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed here as well, so it does not stay on screen behind the message.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
