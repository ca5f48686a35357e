/*
 * Fills the radio's track-info fields from an item and its metadata, then opens dialog 2. After
 * dialog 3 is removed, resetTrackInfo runs, and then all six fields are assigned.
 * updateTrackInfoViews is called next, and the dialog is prepared and shown only after that.
 */
package com.mivorio.dev396765.app379971;

final class Radio69256MetadataCallback
  implements MetadataCallback
{
  final Radio69256 radio;
  final AudioItem item;

  Radio69256MetadataCallback(Radio69256 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // When metadata is null, artist, album and year become empty strings instead of causing a
    // failure.
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
