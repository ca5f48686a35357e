/*
 * Runnable for the error path of the track info lookup on Radio87577. It closes dialog 3, resets
 * the track info and refills it with only the AudioItem's title and description, blanking artist,
 * album, year and shoutcast. It then updates the views, shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87577ErrorRunnable implements Runnable {
    final Radio87577 radio;
    final com.mivorio.dev396765.app379971.AudioItem item;

    Radio87577ErrorRunnable(Radio87577 radio87577, com.mivorio.dev396765.app379971.AudioItem audioitem) {
        this.radio = radio87577;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 appears.
        radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike the metadata path where
        // it runs after.
        this.radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The "Error (AssetFileDescriptor)" label separates this path from the MediaMetadata one
        // in analytics.
        com.mivorio.dev396765.app379971.Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
