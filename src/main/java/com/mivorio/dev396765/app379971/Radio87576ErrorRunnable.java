/*
 * Runnable for the error path of the track info lookup: it resets Radio87576's track info and sets
 * only the AudioItem's title and description. It then shows dialog 2 and logs an analytics event
 * labelled for the AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app379971;

final class Radio87576ErrorRunnable implements Runnable
{
  final Radio87576 owner;
  final AudioItem item;

  Radio87576ErrorRunnable(Radio87576 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    // The dialog is prepared before the fields are filled, and updateTrackInfoViews afterwards
    // writes them to the views.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
