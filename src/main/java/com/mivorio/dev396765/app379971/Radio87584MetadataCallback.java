/*
 * Takes the tags TrackInfoTask2 read for an item and shows them in the Radio87584 track-info
 * dialog, after dialog 3 is removed. Title and description come from the item and Shoutcast is
 * blanked. The fields are set and pushed to the views before prepareTrackInfoDialog and
 * showDialog(2) run.
 */
package com.mivorio.dev396765.app379971;

final class Radio87584MetadataCallback implements MetadataCallback {
    private final Radio87584 radio;
    private final AudioItem item;

    Radio87584MetadataCallback(Radio87584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null means reading failed; a non-null result can still hold null tags the file lacks.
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
