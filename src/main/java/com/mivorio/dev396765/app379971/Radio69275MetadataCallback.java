package com.mivorio.dev396765.app379971;

final class Radio69275MetadataCallback implements MetadataCallback {
    final Radio69275 activity;
    final AudioItem item;

    Radio69275MetadataCallback(Radio69275 radio69275, AudioItem audioitem) {
        activity = radio69275;
        item = audioitem;
    }

    /**
     * Runs when metadata has arrived: it closes the progress dialog, fills the track info fields
     * and shows dialog 2.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast info is always cleared, because it does not apply to metadata read from the
        // file.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
