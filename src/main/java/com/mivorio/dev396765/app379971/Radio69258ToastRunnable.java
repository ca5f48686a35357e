/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, with the radio
 * as its Context.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69258ToastRunnable implements Runnable {
  final Radio69258 radio;

  Radio69258ToastRunnable(Radio69258 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
