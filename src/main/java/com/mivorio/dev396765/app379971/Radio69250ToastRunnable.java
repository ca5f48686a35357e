/*
 * Closes Radio69250's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69250ToastRunnable implements Runnable {

    final Radio69250 radio;

    Radio69250ToastRunnable(Radio69250 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
