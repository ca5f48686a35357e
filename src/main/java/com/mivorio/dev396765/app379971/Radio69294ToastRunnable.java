/*
 * When run, removes dialog 3 from its Radio69294 and shows a long toast saying the track info
 * could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69294ToastRunnable implements Runnable {
    final Radio69294 owner;

    Radio69294ToastRunnable(Radio69294 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
