/*
 * When run, removes dialog 3 from its Radio69272 and shows a long toast that track info could not
 * be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69272ToastRunnable implements Runnable {
	
    final Radio69272 radio;
    
	Radio69272ToastRunnable(Radio69272 radio) {
		super();
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
