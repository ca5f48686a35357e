/*
 * Error fallback for track info: removes dialog 3, resets, prepares the dialog, fills it from the
 * item alone and shows dialog 2, then logs the AssetFileDescriptor error event.
 */
package com.mivorio.dev396765.app379971;

final class Radio69258ErrorRunnable implements Runnable {
  final Radio69258 radio;
  final AudioItem item;

  Radio69258ErrorRunnable(Radio69258 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    // In this path preparation comes first, before any field is assigned.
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
