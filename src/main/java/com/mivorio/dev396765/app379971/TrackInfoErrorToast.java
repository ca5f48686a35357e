/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Radio87586 owner;
    
     TrackInfoErrorToast(final Radio87586 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
