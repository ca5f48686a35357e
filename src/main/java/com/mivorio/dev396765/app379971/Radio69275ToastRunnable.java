/*
 * When run, removes dialog 3 from its Radio69275 and shows a long toast saying the track info
 * could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69275ToastRunnable implements Runnable {
    final Radio69275 activity;

    Radio69275ToastRunnable(Radio69275 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
