/*
 * Turns a TrackMetadata result into the track-info fields of a Radio69261, then swaps dialog 3 for
 * dialog 2 and reports "MediaMetadata" to Analytics. The title and description always come from
 * the AudioItem. Artist, album and year come from the metadata, and the shoutcast field is
 * cleared.
 */
package com.mivorio.dev396765.app379971;

final class Radio69261MetadataCallback
    implements MetadataCallback
{
    final Radio69261 radio;
    final AudioItem item;

    Radio69261MetadataCallback(Radio69261 radio, AudioItem item)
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
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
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
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
