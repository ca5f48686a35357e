/*
 * Robolectric test that opens Radio69297 through an AppHost and checks its rows, playback of row
 * 1, a refresh through the options menu, and the track info dialogs for the stream row and a file
 * row. Row titles are read through the shared AppHost.row lookup.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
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
public class Radio69297Test {
    @Test
    public void opensPlaysRefreshesAndShowsTrackInfo() throws Exception {
        AppHost host = new AppHost();
        Radio69297 radio = host.open(Radio69297.class).get();
        // Row 2 reads "Episode 1" as loaded at open, before any refresh.
        assertEquals("Episode 1", title(radio, 2));
        AudioService audio = host.play(radio, 1);
        assertTrue(audio.isPlaying());
        assertEquals("Track", audio.getCurrentItem().title);

        radio.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.settle();
        // After the refresh the current playlist holds 4 items, and row 3 shows "Episode 2".
        assertEquals(4, Radio69297_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Episode 2", title(radio, 3));

        List<String> stream = trackInfo(host, radio, 0);
        // For the stream row, the second visible text of the dialog must carry the song title that
        // StationServer reports.
        assertTrue(stream.toString(), stream.get(1).contains(StationServer.SONG_TITLE));
        List<String> file = trackInfo(host, radio, 1);
        assertTrue(file.toString(), file.contains("Station Band"));
    }

    private static String title(Radio69297 radio, int position) {
        return ((TextView) AppHost.row(radio, position).findViewById(R.id.title)).getText().toString();
    }

    /** Picks Track info in the row's context menu and returns the texts of the dialog it shows. */
    private static List<String> trackInfo(AppHost host, Radio69297 radio, int position) throws Exception {
        // The loop does not stop at a match, so it selects each entry whose title equals the
        // localized Track info text. It settles only once, after the loop, and then reads the
        // newest dialog.
        ContextMenu menu = new ContextMenuBuilder(radio);
        AppHost.row(radio, position).createContextMenu(menu);
        String title = radio.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) radio.onContextItemSelected(menu.getItem(i));
        }
        host.settle();
        return AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
