/*
 * Exercises the save, load and expand actions of Radio69247_PlaylistManager by starting the
 * service with built intents and waiting on its station-specific local broadcasts. Tests hand a
 * playlist in and read the result back through the manager's static setter and getter, and check
 * the persisted status with readStatus. The expand test also runs an AudioService on the same
 * playlist, to check that it follows the expanded items.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import radioserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio69247PlaylistManagerTest {

    private static final String ACTION = "com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.";
    /**
     * Extra keys use a prefix without the station name, unlike the action and broadcast prefixes
     * above.
     */
    private static final String EXTRA = "com.mivorio.dev396765.app379971.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");

    private void start(String action, String filename, long maxAge) {
        Intent intent = new Intent(ACTION + action, null, context, Radio69247_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Each call builds a fresh service instance and starts it with start id 1.
        Robolectric.buildService(Radio69247_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private Playlist stationPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).addTracks(
                new String[] {StationServer.BASE + "/stream", StationServer.BASE + "/track.mp3", "jingle.mp3"},
                new String[] {"Live", "Track", "Jingle"}, new String[] {"", "", ""}, new String[] {"stream", "file", "asset"});
        builder.ownerClassName = "com.mivorio.dev396765.app379971.Radio69247";
        return builder.build();
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist playlist = stationPlaylist();
        // The current index, 1, is saved with the playlist and must survive the round trip.
        playlist.setCurrentIndex(1);
        Radio69247_PlaylistManager.setCurrentPlaylist(playlist);
        start("SAVE", "saved.json", 0);
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Radio69247_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // Clearing the shared playlist means the getter's result afterwards can only come from the
        // loaded file.
        Radio69247_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of 86400000 ms, one day, keeps the file just saved fresh.
        start("LOAD", "saved.json", 86400000L);
        Intent loaded = broadcasts.await(BROADCAST + "PLAYLIST_LOADED");
        Playlist back = Radio69247_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(back.matches(playlist));
        assertEquals(1, back.getCurrentIndex());
        // The asset type string comes back as AudioItem.Type.ASSET.
        assertEquals(AudioItem.Type.ASSET, back.getItem(2).type);
    }

    @Test
    public void oldOrMissingPlaylistIsNotLoaded() throws Exception {
        Radio69247_PlaylistManager.setCurrentPlaylist(stationPlaylist());
        start("SAVE", "old.json", 0);
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
        Thread.sleep(20);
        // After the 20 ms sleep the file is older than the 5 ms maximum age, so the load reports
        // STALE.
        start("LOAD", "old.json", 5);
        assertEquals("STALE", broadcasts.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        broadcasts.received.clear();

        // A file that was never saved reports NOT_FOUND.
        start("LOAD", "missing.json", 0);
        assertEquals("NOT_FOUND", broadcasts.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void feedTrackIsExpandedIntoItsEpisodes() throws Exception {
        StationServer.start();
        Playlist.PlaylistBuilder bare = new Playlist.PlaylistBuilder(context);
        bare.ownerClassName = "com.mivorio.dev396765.app379971.Radio69247";
        // A playlist owned by the station with no tracks of its own, to be filled by the expand
        // action.
        Playlist unexpanded = bare.build();
        Radio69247_PlaylistManager.setCurrentPlaylist(unexpanded);
        // Registered so the shadow player can play the first episode's URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StationServer.BASE + "/episode1.mp3"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, unexpanded.id);
        // The audio service is started on this playlist at index 2 before any expansion.
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        audio.withIntent(play).startCommand(0, 1);
        Intent intent = new Intent(ACTION + "EXPAND", null, context, Radio69247_PlaylistManager.class);
        // The expand action receives the station's track arrays by resource id.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio69247_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio69247_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio69247_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio69247_track_types);
        Robolectric.buildService(Radio69247_PlaylistManager.class, intent).create().startCommand(0, 1);

        broadcasts.await(BROADCAST + "PLAYLIST_EXPANDED");
        Playlist expanded = Radio69247_PlaylistManager.getCurrentPlaylist();
        // Expansion yields four items, with the two episodes at indexes 2 and 3, and takes the
        // author from the feed.
        assertEquals(4, expanded.size());
        assertEquals("Episode 1", expanded.getItem(2).title);
        assertEquals(StationServer.BASE + "/episode2.mp3", expanded.getUri(3));
        assertEquals("Station Team", expanded.author);
        assertEquals(PlaylistStatus.EXPANDED, Radio69247_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        // Runs pending main-looper work before checking that the audio service's current item is
        // now the first episode.
        ShadowLooper.idleMainLooper();
        assertEquals("Episode 1", audio.get().getCurrentItem().title);
        audio.destroy();
    }
}
