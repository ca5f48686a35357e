/*
 * Runnable for the error path: it rebuilds Radio69299's track info from the AudioItem's title and
 * description only, shows dialog 2 and logs the error-labelled analytics event.
 */
package com.mivorio.dev396765.app379971;

final class Radio69299ErrorRunnable
  implements Runnable
{
  final Radio69299 radio;
  final AudioItem item;

  Radio69299ErrorRunnable(Radio69299 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    // The dialog is prepared before the fields are set, and updateTrackInfoViews at the end
    // carries the new values into the views.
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
