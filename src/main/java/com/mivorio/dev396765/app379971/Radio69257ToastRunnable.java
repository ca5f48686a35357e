/*
 * Closes dialog 3 and shows a long toast from the unable_to_get_track_info resource, using the
 * radio as its Context.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69257ToastRunnable implements Runnable {
    final Radio69257 radio;

    Radio69257ToastRunnable(Radio69257 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
