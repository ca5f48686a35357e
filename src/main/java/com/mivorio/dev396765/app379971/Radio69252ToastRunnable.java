/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast, with the radio
 * activity as the toast's Context.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69252ToastRunnable implements Runnable
{
	final Radio69252 radio;
	
	Radio69252ToastRunnable(Radio69252 radio)
	{
	    this.radio = radio;
	}
	
	@Override
	public final void run()
	{
	    this.radio.removeDialog(3);
	    
	    Toast toast = Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
	    toast.show();
	}
}
