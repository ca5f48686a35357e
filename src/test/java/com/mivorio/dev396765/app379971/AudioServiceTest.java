/*
 * Runs AudioService on a two-track playlist against Robolectric's MediaPlayer shadow. Each command
 * is sent as a start intent, and the results are read both from the service and from its local
 * broadcasts. Both URIs are registered as 3-second media, so a track can be played to its end by
 * advancing the main looper's clock.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FIRST = "http://localhost:18069/one.mp3";
    private static final String SECOND = "http://localhost:18069/two.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // MediaInfo(3000, 0) gives the URI a duration of 3000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(3000, 0));
        broadcasts = new Broadcasts(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.ownerClassName = "test";
        // Parallel arrays, one entry per track: URI, title, description and type; here two plain
        // files titled One and Two.
        playlist = builder.addTracks(new String[] {FIRST, SECOND}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"file", "file"}).build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Set on the service before any command is sent, so every command in the tests acts on
        // these two tracks.
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index means the command carries no track index extra.
        if (index >= 0) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the work the command posted to the main looper, including the delivery of the local
        // broadcasts read afterwards.
        ShadowLooper.idleMainLooper();
    }

    private String lastState() {
        // Reads the state text of the newest state broadcast; this throws NullPointerException if
        // no state broadcast has arrived.
        return broadcasts.last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    /** Plays the current track to its end. */
    private void finishTrack() {
        // Advances 3100 ms, which is 100 ms past the 3000 ms duration registered in setUp, so the
        // end of the track has been reached.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsPausesMovesAndStops() {
        // Play with index 0 starts track One, and the now-playing text equals its title.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals("One", broadcasts.last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send(service.getNextAction(), -1);
        assertEquals(SECOND, service.getCurrentItem().uri);
        assertEquals("Playing", lastState());

        send(service.getPreviousAction(), -1);
        assertEquals(FIRST, service.getCurrentItem().uri);

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // The stop must also reach the playlist's own playback state, as the same enum constant.
        assertSame(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void repeatModesActAtTrackEnd() {
        // Starts the last track under the playlist's initial repeat mode, and the test expects
        // playback to stop at its end.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // With ALL_TRACKS, playback wraps from the last track at index 1 back to index 0 and keeps
        // playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // With ONE_TRACK, index 0 plays again instead of moving on to index 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void shufflePlaysEachTrackOnceWithoutRepeat() {
        // With two tracks, shuffling from index 0 can only move on to index 1; once both have
        // played, and with no repeat, the service stops.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 0);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void unplayableTrackReportsError() {
        // Makes setting SECOND as the data source throw IOException, so starting track 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("bad"));
        send(service.getPlayAction(), 1);

        // The error broadcast carries the app's unable-to-open-file message, and playback ends up
        // Stopped.
        assertEquals(context.getString(R.string.error_unable_to_open_file),
                broadcasts.last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
