/*
 * Applies one item's metadata result to Radio69250's track-info fields. The title and description
 * come from the item, and artist, album and year come from the result. A null result sets those
 * three to empty strings. The stream-status text is always cleared. After dialog 3 is removed and
 * the views updated, dialog 2 is shown and a MediaMetadata event is logged.
 */
package com.mivorio.dev396765.app379971;

final class Radio69250MetadataCallback implements MetadataCallback {

    final Radio69250 radio;
    final AudioItem item;

    Radio69250MetadataCallback(Radio69250 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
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
