/*
 * Closes dialog 3 on Radio87574, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio87574ToastRunnable implements Runnable
{
	final Radio87574 owner;

	Radio87574ToastRunnable(Radio87574 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows track info retrieval progress
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
