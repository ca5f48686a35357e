/*
 * Robolectric tests that drive one Radio69247 activity through an AppHost. They click rows and
 * buttons and choose options-menu and context-menu entries, then check the list, the host's
 * AudioService and AudioCacheService, dialogs, toasts and started intents. setUp builds a fresh
 * host for each test, but each test calls open() itself, so a test can prepare saved state before
 * the activity starts. Every helper that acts on the activity calls host.settle() afterwards, so
 * the effects are in place before the assertions run. The tests also read static playlist state
 * through Radio69247_PlaylistManager.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import radioserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio69247Test {

    private AppHost host;
    /**
     * Kept beside the activity so a test can step it through lifecycle callbacks, as the
     * mobile-data test does.
     */
    private ActivityController<Radio69247> controller;
    private Radio69247 radio;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /**
     * Must run before any helper below, since they all read radio. Tests that seed a saved
     * playlist do so before calling it, so the activity finds that playlist when it starts.
     */
    private void open() throws Exception {
        controller = host.open(Radio69247.class);
        radio = controller.get();
    }

    private View row(int position) {
        return AppHost.row(radio, position);
    }

    /**
     * Casts to TextView, so an id that names another view type throws ClassCastException, and an
     * id missing from the row makes findViewById return null and throws NullPointerException.
     */
    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a row's context menu and picks the entry with the title. */
    private void pick(int position, int titleId) throws Exception {
        // A real ContextMenuBuilder lets the row's own context-menu code fill the menu. Titles are
        // matched by their localized text with contentEquals because getTitle returns a
        // CharSequence. Only the first match is selected. If nothing matches, the AssertionError
        // fails the test instead of leaving it to check stale state.
        ContextMenu menu = new ContextMenuBuilder(radio);
        row(position).createContextMenu(menu);
        String title = radio.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                radio.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private void option(int id) throws Exception {
        // The RoboMenuItem carries only the id, so onOptionsItemSelected is tested purely on its
        // id switch.
        radio.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private void click(int id) throws Exception {
        radio.findViewById(id).performClick();
        host.settle();
    }

    private List<String> dialogTexts() {
        // Asserts that the newest dialog is still showing before its texts are collected, so a
        // dialog that was already dismissed cannot pass.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return AppHost.visibleTexts(dialog.getWindow().getDecorView());
    }

    @Test
    public void listShowsTheExpandedPlaylist() throws Exception {
        open();
        assertEquals("Live", text(row(0), R.id.title));
        assertEquals("Track", text(row(1), R.id.title));
        assertEquals("Episode 1", text(row(2), R.id.title));
        // Row 3 is checked by its description, not its title.
        assertEquals("The second show", text(row(3), R.id.description));
    }

    @Test
    public void controlsPlayPauseMoveAndStop() throws Exception {
        open();
        AudioService audio = host.audio.get();
        row(1).performClick();
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals("Track", text(radio.getWindow().getDecorView(), R.id.track_title));
        assertTrue(row(1).isActivated());

        // Advances the main looper clock by 2000 ms. That is 2 s, shown as minutes 0 and seconds
        // padded to two digits: "0:02".
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(radio.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());

        // From row 1 ("Track"), next moves to row 2 ("Episode 1"), and prev returns to "Track".
        click(R.id.next);
        assertEquals("Episode 1", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track", audio.getCurrentItem().title);

        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void menuSetsShuffleAndRepeat() throws Exception {
        open();
        row(0).performClick();
        host.settle();
        // Captured once. The menu options below must change this same object's modes, not swap in
        // a new playlist.
        Playlist playing = host.audio.get().getPlaylist();

        option(R.id.shuffle_mode_on);
        assertSame(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        option(R.id.repeat_mode_single);
        assertSame(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        option(R.id.repeat_mode_all);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        option(R.id.shuffle_mode_off);
        assertSame(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
    }

    @Test
    public void shuffleChoiceOutlastsARefresh() throws Exception {
        open();
        // Shuffle is chosen before the refresh, and the playlist that the refresh produces must
        // still be in SHUFFLE.
        option(R.id.shuffle_mode_on);
        option(R.id.refresh);
        assertSame(Playlist.ShuffleMode.SHUFFLE, Radio69247_PlaylistManager.getCurrentPlaylist().shuffleMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open();
        Playlist before = Radio69247_PlaylistManager.getCurrentPlaylist();
        option(R.id.refresh);

        Playlist after = Radio69247_PlaylistManager.getCurrentPlaylist();
        // Reference inequality shows that the refresh built a new Playlist rather than reloading
        // the old one in place.
        assertTrue(after != before);
        assertEquals(4, after.size());
        assertEquals(PlaylistStatus.SAVED, Radio69247_PlaylistManager.readStatus(radio));
        assertEquals("Episode 2", text(row(3), R.id.title));
    }

    @Test
    public void streamTrackInfoComesFromTheStatusPage() throws Exception {
        open();
        // Row 0 is the stream row "Live".
        pick(0, R.string.audio_context_menu_track_info);

        List<String> texts = dialogTexts();
        // The second visible text of the dialog must carry the song title that StationServer
        // reports.
        assertTrue(texts.toString(), texts.get(1).contains(StationServer.SONG_TITLE));
        // The five status lines are expected as one text joined with the platform line separator:
        // online, listeners 0 and 0, peak 0, max 100, bitrate 128.
        assertTrue(texts.toString(), texts.contains(radio.getString(R.string.metadata_status_online)
                + System.lineSeparator() + radio.getString(R.string.metadata_current_listeners, 0, 0)
                + System.lineSeparator() + radio.getString(R.string.metadata_peak_listeners, 0)
                + System.lineSeparator() + radio.getString(R.string.metadata_max_listeners, 100)
                + System.lineSeparator() + radio.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void fileTrackInfoShowsItsTags() throws Exception {
        open();
        // Row 1 is the file row. Its dialog lists the tags artist "Station Band", album "Live
        // Album" and year "2024".
        pick(1, R.string.audio_context_menu_track_info);

        List<String> texts = dialogTexts();
        assertTrue(texts.toString(), texts.contains("Station Band"));
        assertTrue(texts.contains("Live Album"));
        assertTrue(texts.contains("2024"));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        open();
        row(1).performClick();
        host.settle();
        option(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The options-menu share text is the formatted "listening to" string, then one space, then
        // AppHost.TRACK.
        assertEquals(radio.getString(R.string.listening_to, "Track") + " " + AppHost.TRACK,
                share.getStringExtra(Intent.EXTRA_TEXT));

        pick(0, R.string.audio_context_menu_share);
        // The row share puts both the title and AppHost.STREAM inside the format argument, with
        // nothing appended.
        assertEquals(radio.getString(R.string.listening_to, "Live " + AppHost.STREAM),
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadedCopyPlaysFromTheCacheAndIsDeleted() throws Exception {
        open();
        AudioCacheService cache = host.cache.get();
        // Downloads row 1 and plays it. The player must then use the cached copy and not stream.
        pick(1, R.string.audio_context_menu_download_and_play);

        assertTrue(cache.isCached(AppHost.TRACK));
        File copy = new File(cache.getCachePath(AppHost.TRACK));
        assertTrue(copy.exists());
        AudioService audio = host.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals("Track", audio.getCurrentItem().title);
        assertFalse(audio.isStreaming());

        // Deleting the download must remove both the file on disk and the cache entry.
        pick(1, R.string.audio_context_menu_delete_download);
        assertFalse(copy.exists());
        assertFalse(cache.isCached(AppHost.TRACK));
    }

    @Test
    public void downloadStaysCachedOnMobileData() throws Exception {
        open();
        pick(1, R.string.audio_context_menu_download_and_play);
        // Makes a connected mobile network the active one, then cycles the activity back to
        // resumed so the code that runs on restart sees it. The cached copy must survive.
        shadowOf(radio.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertTrue(host.cache.get().isCached(AppHost.TRACK));
    }

    @Test
    public void unreadableFileFallsBackToTitleAndDescription() throws Exception {
        // Seeds a saved playlist before open(). It has one "asset" track whose file is missing,
        // owned by Radio69247 and saved under the name "Radio69247_playlist.json", so the activity
        // loads it as row 0.
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(host.application);
        saved.ownerClassName = Radio69247.class.getName();
        saved.addTracks(new String[] {"missing.mp3"}, new String[] {"Jingle"}, new String[] {"The station jingle"},
                new String[] {"asset"});
        new Playlist.PlaylistLoader(saved.build()).save(host.application, "Radio69247_playlist.json");
        open();

        pick(0, R.string.audio_context_menu_track_info);
        List<String> texts = dialogTexts();
        assertTrue(texts.toString(), texts.contains("Jingle"));
        assertTrue(texts.contains("The station jingle"));
        // With no readable tags, the dialog shows only title and description, and no artist label.
        assertFalse(texts.contains(radio.getString(R.string.title_artist)));
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() throws Exception {
        open();
        // Nothing has been played yet, so there is no current track to jump to.
        option(R.id.goto_current_track);
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        open();
        // android.R.id.home starts LauncherActivity and finishes this activity.
        option(android.R.id.home);
        Intent up = shadowOf(radio).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(radio.isFinishing());
        assertNotNull(radio.getActionBar());
    }
}
