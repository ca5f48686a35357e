/*
 * Turns a TrackMetadata result into the track-info fields of a Radio69296, then replaces dialog 3
 * with dialog 2 and reports "MediaMetadata" to Analytics. The title and description come from the
 * AudioItem, and artist, album and year from the metadata.
 */
package com.mivorio.dev396765.app379971;

final class Radio69296MetadataCallback implements MetadataCallback {
  final Radio69296 radio;
  final AudioItem item;

  Radio69296MetadataCallback(Radio69296 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null result leaves those three fields empty.
    if(metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    } else {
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
