/*
 * After an error, shows the track-info dialog with only the item's title and description. Artist,
 * album, year and Shoutcast are cleared, and the AssetFileDescriptor error event is recorded.
 */
package com.mivorio.dev396765.app379971;

final class Radio69257ErrorRunnable implements Runnable {
    final Radio69257 radio;
    final AudioItem item;

    Radio69257ErrorRunnable(Radio69257 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Unlike the metadata path, prepareTrackInfoDialog runs here before the fields are filled, not
        // after updateTrackInfoViews.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The views are refreshed only after all six fields have been assigned, and
        // showingTrackInfo is set before dialog 2 is shown.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
