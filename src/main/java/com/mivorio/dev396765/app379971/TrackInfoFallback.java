/*
 * Fills the owner's track info from the audio item alone, blanking the artist, album, year and
 * shoutcast fields, then opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app379971;

// Shows the track info without any media metadata
final class TrackInfoFallback implements Runnable
{
    final Radio87586         owner;
    final AudioItem item;
    
     TrackInfoFallback(final Radio87586 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        // The fields are set after prepareTrackInfoDialog, and updateTrackInfoViews pushes them to
        // the views before the dialog opens.
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
