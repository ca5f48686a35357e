/*
 * Copies an item's title and description, plus any metadata found, into the radio's track-info
 * fields and opens dialog 2. The steps run in this order: remove dialog 3, reset, assign the
 * fields, update the views, set showingTrackInfo, prepare the dialog, show it.
 */
package com.mivorio.dev396765.app379971;

final class Radio69257MetadataCallback implements MetadataCallback {
    final Radio69257 radio;
    final AudioItem item;

    Radio69257MetadataCallback(Radio69257 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null metadata gives an empty artist, album and year, and the dialog still opens.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
