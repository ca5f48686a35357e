/*
 * Removes dialog 3 from its Radio87598 screen and shows a long toast, with the screen as the
 * Context, saying track info could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio87598ToastRunnable
	implements Runnable {

	Radio87598ToastRunnable(final Radio87598 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/** The parent radio object. */
	private final Radio87598 radio;
}
