package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio87577ToastRunnable implements Runnable {
    final Radio87577 this$0;

    Radio87577ToastRunnable(Radio87577 radio87577) {
        this.this$0 = radio87577;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
