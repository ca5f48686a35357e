package com.mivorio.dev396765.app379971;

/**
 * Fills the owner's track info fields from loaded metadata, then shows the info dialog.
 */
final class Radio69294$16 implements MetadataCallback {
    final Radio69294 owner;
    final AudioItem item;

    Radio69294$16(Radio69294 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Radio69294.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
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
        Radio69294.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio69294.access$5400(this.owner);
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
