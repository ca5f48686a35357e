/*
 * Copies a TrackMetadata result into the track-info fields of a Radio69294, held in the owner
 * field, then swaps dialog 3 for dialog 2 and reports "MediaMetadata" to Analytics. The title and
 * description always come from the AudioItem, and artist, album and year come from the metadata
 * when it is present.
 */
package com.mivorio.dev396765.app379971;

final class Radio69294MetadataCallback implements MetadataCallback {
    final Radio69294 owner;
    final AudioItem item;

    Radio69294MetadataCallback(Radio69294 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows dialog 2, with artist, album and year empty.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
