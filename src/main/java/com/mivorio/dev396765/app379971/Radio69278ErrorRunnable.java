/*
 * Builds the track info of a Radio69278 from the AudioItem alone. Title and description are kept,
 * while artist, album, year and shoutcast are set to empty strings. Dialog 3 is removed,
 * showingTrackInfo is set, dialog 2 is shown and Analytics receives "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app379971;

final class Radio69278ErrorRunnable implements Runnable {
   final Radio69278 radio;
   final AudioItem item;
   
   Radio69278ErrorRunnable(Radio69278 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.resetTrackInfo();
      // prepareTrackInfoDialog runs here before the fields are filled; updateTrackInfoViews runs
      // after them.
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
