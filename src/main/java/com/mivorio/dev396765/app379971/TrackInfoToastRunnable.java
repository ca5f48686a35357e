/*
 * When run, removes dialog 3 from the given Radio87590 and shows a long toast saying track info
 * could not be retrieved.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

class TrackInfoToastRunnable implements Runnable {
    private final Radio87590 radio;

    TrackInfoToastRunnable(Radio87590 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
