/*
 * When the track-info lookup fails, shows dialog 2 with the item's title and description and
 * blanks the other fields. The failure is recorded as the AssetFileDescriptor error event.
 */
package com.mivorio.dev396765.app379971;

final class Radio69259ErrorRunnable
        implements Runnable {
    final Radio69259 radio;
    final AudioItem item;

    Radio69259ErrorRunnable(Radio69259 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // The dialog is prepared before the fields are filled, the reverse of the order used in
        // the metadata callback.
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
