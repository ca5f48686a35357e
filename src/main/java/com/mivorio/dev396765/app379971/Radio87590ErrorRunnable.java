/*
 * Shows dialog 2 for one item on a Radio87590 screen, filled only from the item. Dialog 3 goes
 * first and the dialog is prepared before anything is set. Title and description are copied, the
 * tag fields and Shoutcast are blanked, and the views are updated before it is shown and logged as
 * an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app379971;

class Radio87590ErrorRunnable implements Runnable {
    private final Radio87590 radio;
    private final AudioItem item;

    Radio87590ErrorRunnable(Radio87590 radio, AudioItem item) {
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
