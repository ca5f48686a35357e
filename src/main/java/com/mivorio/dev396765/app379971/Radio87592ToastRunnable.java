/*
 * Drops dialog 3 on the Radio87592 screen and shows a long toast, with that screen as the Context,
 * that track info is unavailable.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio87592ToastRunnable implements Runnable {
    final Radio87592 owner;

    Radio87592ToastRunnable(Radio87592 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
