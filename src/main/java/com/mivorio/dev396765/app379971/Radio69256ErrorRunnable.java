/*
 * Opens the track-info dialog with only the item's title and description when the lookup fails,
 * and logs the failure as the AssetFileDescriptor error event.
 */
package com.mivorio.dev396765.app379971;

final class Radio69256ErrorRunnable
  implements Runnable
{
  final Radio69256 radio;
  final AudioItem item;

  Radio69256ErrorRunnable(Radio69256 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    // Here the dialog is prepared before the fields are assigned, whereas the metadata callback
    // prepares it after updating the views.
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
