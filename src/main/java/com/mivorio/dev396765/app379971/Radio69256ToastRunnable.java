/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the radio as
 * its Context.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69256ToastRunnable
  implements Runnable
{
  final Radio69256 radio;

  Radio69256ToastRunnable(Radio69256 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
