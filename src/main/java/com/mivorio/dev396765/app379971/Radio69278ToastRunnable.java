/*
 * When run, removes dialog 3 from its Radio69278 and shows a long toast saying the track info
 * could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69278ToastRunnable implements Runnable {
   final Radio69278 radio;
   
   Radio69278ToastRunnable(Radio69278 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
