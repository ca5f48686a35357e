/*
 * Closes dialog 3 on Radio81578, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio81578ToastRunnable implements Runnable
{
	final  Radio81578   radio;

	Radio81578ToastRunnable (Radio81578 radio)
	{
		this.radio            = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog (3);
		Toast.makeText (this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
