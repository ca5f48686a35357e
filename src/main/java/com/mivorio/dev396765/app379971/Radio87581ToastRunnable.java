/*
 * Closes dialog 3 on the Radio87581 screen, then shows a long toast saying track info could not be
 * got, using the screen as the Context.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio87581ToastRunnable implements Runnable {
	final Radio87581 owner;

	Radio87581ToastRunnable(Radio87581 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
