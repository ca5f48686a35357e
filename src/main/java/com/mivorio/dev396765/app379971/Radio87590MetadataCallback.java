/*
 * Puts one item's tags from TrackInfoTask2 into the Radio87590 track-info dialog and shows it. The
 * item supplies title and description, and Shoutcast is cleared. Views are updated from the new
 * fields before prepareTrackInfoDialog, and only then does dialog 2 replace dialog 3.
 */
package com.mivorio.dev396765.app379971;

class Radio87590MetadataCallback implements MetadataCallback {
    private final Radio87590 radio;
    private final AudioItem item;

    Radio87590MetadataCallback(Radio87590 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);

        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null arrives when the retriever failed, and then all three tag fields are blanked; tags
        // missing from the file reach here as null.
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
