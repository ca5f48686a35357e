/*
 * Handles a TrackMetadata result by closing dialog 3 and resetting Radio69299's track info. It
 * refills the track info from the item and the metadata, then shows dialog 2 and logs the
 * MediaMetadata analytics event.
 */
package com.mivorio.dev396765.app379971;

final class Radio69299MetadataCallback
  implements MetadataCallback
{
  final Radio69299 radio;
  final AudioItem item;

  Radio69299MetadataCallback(Radio69299 radio, AudioItem item)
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
    // Null metadata leaves artist, album and year as empty strings, while the fields of non-null
    // metadata are copied without any check.
    if (metadata != null)
    {
    	radio.trackInfoArtist = metadata.artist;
    	radio.trackInfoAlbum = metadata.album;
    	radio.trackInfoYear = metadata.year;
    }
    else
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
