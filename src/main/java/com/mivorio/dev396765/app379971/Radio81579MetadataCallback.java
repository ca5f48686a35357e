package com.mivorio.dev396765.app379971;

/**
 * Fills the track info fields from the loaded metadata and then shows dialog 2 in place of dialog
 * 3.
 */
final class Radio81579MetadataCallback
implements MetadataCallback
{
    final Radio81579 this$0;
    final AudioItem val$item;

    Radio81579MetadataCallback(Radio81579 radio81579, AudioItem audioitem)
    {
        this$0 = radio81579;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        // Reset happens first so no stale fields from an earlier track remain.
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With null metadata, artist, album and year are set to empty strings rather than null.
        // The title and description still come from the item.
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
