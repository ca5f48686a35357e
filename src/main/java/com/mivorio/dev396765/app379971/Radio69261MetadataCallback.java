package com.mivorio.dev396765.app379971;

final class Radio69261MetadataCallback
    implements MetadataCallback
{
    final Radio69261 this$0;
    final AudioItem val$item;

    Radio69261MetadataCallback(Radio69261 radio69261, AudioItem audioitem)
    {
        this.this$0 = radio69261;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Closes dialog 3 before dialog 2 is shown with the metadata results.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, artist, album and year are set to empty strings so earlier values are
        // not shown again.
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every call, so earlier stream text never appears alongside file metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
