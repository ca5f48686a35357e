/*
 * Writes a TrackMetadata result into the track-info fields of a Radio69275, held in the activity
 * field. Dialog 3 is then swapped for dialog 2 and "MediaMetadata" is reported to Analytics. The
 * AudioItem supplies the title and description, the metadata supplies artist, album and year, and
 * shoutcast is cleared.
 */
package com.mivorio.dev396765.app379971;

final class Radio69275MetadataCallback implements MetadataCallback {
    final Radio69275 activity;
    final AudioItem item;

    Radio69275MetadataCallback(Radio69275 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // With null metadata the dialog still opens, showing empty artist, album and year.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
