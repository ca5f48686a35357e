/*
 * When run, removes dialog 3 from its Radio69259 and shows a long toast saying the track info
 * could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69259ToastRunnable
        implements Runnable {
    final Radio69259 radio;

    Radio69259ToastRunnable(Radio69259 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
