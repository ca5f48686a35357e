/*
 * Removes dialog 3 of Radio69285 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69285ToastRunnable implements Runnable {
	
	final Radio69285 radio;
	
	Radio69285ToastRunnable(Radio69285 radio) {
		this.radio = radio;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, 
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG)
									.show();
	}
}
