/*
 * Builds the track info of a Radio69261 from the AudioItem alone, with only its title and
 * description kept and the artist, album, year and shoutcast fields blanked. It then swaps dialog
 * 3 for dialog 2 and reports the outcome to Analytics as "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app379971;

final class Radio69261ErrorRunnable
    implements Runnable
{
    final Radio69261 radio;
    final AudioItem item;

    Radio69261ErrorRunnable(Radio69261 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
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
