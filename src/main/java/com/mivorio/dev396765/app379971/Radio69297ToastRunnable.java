/*
 * Closes dialog 3 on Radio69297, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69297ToastRunnable implements Runnable {		final Radio69297 radio;		Radio69297ToastRunnable(Radio69297 radio) {this.radio = radio;}						@Override public final void run() {this.radio.removeDialog(3);Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();}	}
