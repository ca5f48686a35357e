/*
 * Sets the track info of a Radio69296 from the AudioItem alone, keeping title and description and
 * leaving the other fields empty. It then replaces dialog 3 with dialog 2 and reports "Error
 * (AssetFileDescriptor)" to Analytics.
 */
package com.mivorio.dev396765.app379971;

final class Radio69296ErrorRunnable implements Runnable {
  final Radio69296 radio;
  final AudioItem item;

  Radio69296ErrorRunnable(Radio69296 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
    public final void run() {
      radio.removeDialog(3);
      radio.resetTrackInfo();
      radio.prepareTrackInfoDialog();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.updateTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
