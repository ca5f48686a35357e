/*
 * Closes Radio69247's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69247ToastRunnable implements Runnable
{
	final Radio69247 radio;

	Radio69247ToastRunnable( Radio69247 radio )
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
