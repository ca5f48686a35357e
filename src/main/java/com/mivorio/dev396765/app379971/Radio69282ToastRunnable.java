/*
 * When run, removes dialog 3 from its Radio69282 and shows a long toast stating that the track
 * info could not be got.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69282ToastRunnable
        implements Runnable
{
    final Radio69282 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio69282ToastRunnable(Radio69282 radio)
    {
        this.radio = radio;
    }
}
