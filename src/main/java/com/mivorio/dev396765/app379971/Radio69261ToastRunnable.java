package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69261ToastRunnable
    implements Runnable
{
    final Radio69261 this$0;

    Radio69261ToastRunnable(Radio69261 radio69261)
    {
        this.this$0 = radio69261;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and then shows a long toast (duration 1) instead of the track info
        // dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
