/*
 * Robolectric test that opens Radio69252 through an AppHost and, in one pass, checks the loaded
 * rows, playback of row 1, a refresh from the options menu, and the track info dialogs of a stream
 * row and a file row.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import radioserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio69252Test {
    @Test
    public void opensFromItsLauncherRowPlaysRefreshesAndShowsTrackInfo() throws Exception {
        AppHost host = new AppHost();
        Radio69252 radio = host.open(Radio69252.class).get();
        // Row 3 already shows "Episode 2" right after opening, before any refresh.
        assertEquals("Episode 2", ((TextView) AppHost.row(radio, 3).findViewById(R.id.title)).getText().toString());

        AudioService audio = host.play(radio, 1);
        assertTrue(audio.isPlaying());
        assertEquals("Track", audio.getCurrentItem().title);

        // Captured so the reference check below proves the refresh replaced the loaded Playlist
        // instead of changing it in place.
        Playlist before = Radio69252_PlaylistManager.getLoadedPlaylist();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.settle();
        Playlist after = Radio69252_PlaylistManager.getLoadedPlaylist();
        assertTrue(after != before);
        assertEquals(4, after.size());
        assertEquals(PlaylistStatus.SAVED, Radio69252_PlaylistManager.readStatus(radio));
        assertEquals("Episode 1", ((TextView) AppHost.row(radio, 2).findViewById(R.id.title)).getText().toString());

        // Stream row 0 is checked against all dialog texts joined together, and file row 1 by the
        // exact text "Station Band".
        assertTrue(trackInfo(host, radio, 0).toString().contains(StationServer.SONG_TITLE));
        assertTrue(trackInfo(host, radio, 1).contains("Station Band"));
    }

    private static List<String> trackInfo(AppHost host, Radio69252 radio, int position) throws Exception {
        // Relies on Track info being the first context-menu entry, at index 0. The title assertion
        // makes a reordered menu fail here instead of selecting another action. Settling before
        // reading the newest dialog makes sure it has been shown.
        ContextMenu menu = new ContextMenuBuilder(radio);
        AppHost.row(radio, position).createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals(radio.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
        radio.onContextItemSelected(trackInfo);
        host.settle();
        return AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
