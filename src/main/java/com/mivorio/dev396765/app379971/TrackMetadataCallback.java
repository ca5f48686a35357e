/*
 * Fills the owner's track info from fetched metadata plus the item's title and description, then
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app379971;

final class TrackMetadataCallback implements MetadataCallback
{
    final Radio87586         owner;
    final AudioItem item;
    
     TrackMetadataCallback(final Radio87586 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackTitle = this.item.title;
        // Null metadata leaves the artist, album and year blank, so the dialog still opens with
        // the item's own text.
        if (metadata != null) {
            this.owner.trackArtist = metadata.artist;
            this.owner.trackAlbum = metadata.album;
            this.owner.trackYear = metadata.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated, the reverse of the order used
        // in TrackInfoFallback.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
