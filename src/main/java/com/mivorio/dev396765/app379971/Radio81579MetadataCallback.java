/*
 * Handles a TrackMetadata result for one AudioItem by closing dialog 3, resetting Radio81579's
 * track info and refilling it. It then updates the views, prepares and shows dialog 2, and logs
 * the MediaMetadata analytics event.
 */
package com.mivorio.dev396765.app379971;

final class Radio81579MetadataCallback
implements MetadataCallback
{
    final Radio81579 radio;
    final AudioItem item;

    Radio81579MetadataCallback(Radio81579 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year become empty strings; otherwise they are
        // copied from the metadata as they are.
        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // The dialog is prepared only after the fields and views are updated.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
