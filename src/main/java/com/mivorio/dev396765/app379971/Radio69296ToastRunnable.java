/*
 * When run, removes dialog 3 from its Radio69296 and shows a long toast that the track info could
 * not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69296ToastRunnable implements Runnable {
  final Radio69296 radio;

  Radio69296ToastRunnable(Radio69296 radio) {
    this.radio = radio;
  }

  @Override
    public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
