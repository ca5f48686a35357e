/*
 * Opens the Radio87590 screen through an AppHost under Robolectric, calls the host's play with
 * that screen and 1, and checks the returned AudioService is playing an item titled Track.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio87590Test {
    @Test
    public void opensFromItsLauncherRowAndPlaysATrack() throws Exception {
        AppHost host = new AppHost();
        Radio87590 radio = host.open(Radio87590.class).get();
        AudioService audio = host.play(radio, 1);
        assertTrue(audio.isPlaying());
        assertEquals("Track", audio.getCurrentItem().title);
    }
}
