/*
 * Closes dialog 3 on Radio87579, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio87579ToastRunnable implements Runnable {
	final Radio87579 radio;
	
	 Radio87579ToastRunnable(Radio87579 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
