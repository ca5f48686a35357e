/*
 * When run, removes dialog 3 from its Radio69268 and shows a long toast saying the track info
 * could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69268ToastRunnable implements Runnable {
	final Radio69268 radio;

    Radio69268ToastRunnable(Radio69268 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
    	this.radio.removeDialog(3);
  		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
