/*
 * Turns the metadata read for one item into the radio's track-info dialog. Dialog 3 is closed and
 * the info is reset first. Title and description come from the item, while artist, album and year
 * come from the metadata. The views are updated before the dialog is prepared and shown.
 */
package com.mivorio.dev396765.app379971;

final class Radio69259MetadataCallback
        implements MetadataCallback {
    final Radio69259 radio;
    final AudioItem item;

    Radio69259MetadataCallback(Radio69259 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings.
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
