/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info string; because it
 * touches the UI, it belongs on the main thread.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {

    final Radio69271 radio;

	TrackInfoUnavailableRunnable(Radio69271 radio) {
		this.radio = radio;
	}

    @Override
    public void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
