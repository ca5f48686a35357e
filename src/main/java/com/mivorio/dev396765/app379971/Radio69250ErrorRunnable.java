/*
 * Fills Radio69250's track info from the item alone. It keeps the title and description and sets
 * album, artist, year and stream-status text to empty. It then swaps dialog 3 for dialog 2 and
 * logs the asset-file error event.
 */
package com.mivorio.dev396765.app379971;

final class Radio69250ErrorRunnable implements Runnable {

    final Radio69250 radio;
    final AudioItem item;

    Radio69250ErrorRunnable(Radio69250 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
