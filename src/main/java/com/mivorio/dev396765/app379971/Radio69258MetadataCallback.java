/*
 * Builds the track-info dialog for an item from its metadata, taking title and description from
 * the item itself. Dialog 3 is removed and the track info is reset before the fields are assigned.
 * The views are then updated and the dialog is prepared and shown as dialog 2.
 */
package com.mivorio.dev396765.app379971;

final class Radio69258MetadataCallback implements MetadataCallback {
  final Radio69258 radio;
  final AudioItem item;

  Radio69258MetadataCallback(Radio69258 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null metadata object blanks artist, album and year rather than failing.
    if (metadata != null) {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    } else {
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
