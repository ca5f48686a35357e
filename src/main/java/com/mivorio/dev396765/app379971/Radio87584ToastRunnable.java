/*
 * Removes dialog 3 from the Radio87584 screen, then shows a long toast, with that screen as the
 * Context, saying track info could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio87584ToastRunnable implements Runnable {
    private final Radio87584 radio;

    Radio87584ToastRunnable(Radio87584 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
