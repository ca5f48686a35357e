/*
 * Applies a TrackMetadata result to the track-info fields of a Radio69278, then removes dialog 3,
 * shows dialog 2 and reports "MediaMetadata" to Analytics. The title and description come from the
 * AudioItem, artist, album and year come from the metadata, and shoutcast is cleared.
 */
package com.mivorio.dev396765.app379971;

final class Radio69278MetadataCallback implements MetadataCallback {
   final Radio69278 radio;
   final AudioItem item;
   
   Radio69278MetadataCallback(Radio69278 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.radio.removeDialog(3);
      this.radio.resetTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      // A null result keeps the flow going, with those three fields empty.
      if(metadata != null) {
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
