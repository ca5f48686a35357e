/*
 * Closes dialog 3 on Radio87576, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio87576ToastRunnable implements Runnable
{
  final Radio87576 owner;

  Radio87576ToastRunnable(Radio87576 radio)
  {
    this.owner = radio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
