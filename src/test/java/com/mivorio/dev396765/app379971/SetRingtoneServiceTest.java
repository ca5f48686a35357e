/*
 * Starts SetRingtoneService with an intent naming a track and a sound type, then waits through
 * Broadcasts for its success or error action. On success, the reported URI must become that type's
 * system default and must hold the bytes StationServer served. A failed download must leave
 * exactly one content URI deleted.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import radioserver.StationServer;

/** Ringtone, notification and alarm sounds are set the way a station asks for them. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET,
            SetRingtoneService.BROADCAST_ERROR);

    private void set(AudioItem track, int type) {
        Intent service = new Intent(context, SetRingtoneService.class);
        service.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, track);
        // The cast picks putExtra's String overload; a bare null matches several overloads and
        // does not compile.
        service.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) null);
        service.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void trackBecomesEachKindOfSound() throws Exception {
        StationServer.start();
        AudioItem track = new AudioItem("Track", "", StationServer.BASE + "/track.mp3", AudioItem.Type.FILE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Emptied on each pass so that a broadcast left from the previous type cannot answer
            // this pass's wait.
            broadcasts.received.clear();
            set(track, types[i]);
            Intent done = broadcasts.await(SetRingtoneService.BROADCAST_RINGTONE_SET);
            Uri sound = done.getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            try (InputStream copy = context.getContentResolver().openInputStream(sound)) {
                // StationServer answers any .mp3 path with fileBytes of that name, so the copy
                // must equal those 64 KiB exactly.
                assertArrayEquals(StationServer.fileBytes("track.mp3"), copy.readAllBytes());
            }
        }
    }

    @Test
    public void unreachableTrackReportsAnError() throws Exception {
        set(new AudioItem("Gone", "", "http://localhost:1/gone.mp3", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE);
        broadcasts.await(SetRingtoneService.BROADCAST_ERROR);
        // Robolectric's shadow resolver records each delete, so this expects exactly one delete
        // during the failed attempt.
        assertEquals(1, shadowOf(context.getContentResolver()).getDeletedUris().size());
    }
}
