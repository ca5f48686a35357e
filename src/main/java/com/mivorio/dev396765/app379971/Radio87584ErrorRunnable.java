/*
 * Shows the track-info dialog for one item using only what the item itself holds: its title and
 * description, with artist, album, year and Shoutcast left blank. Dialog 3 is removed first,
 * prepareTrackInfoDialog runs before the fields are set, and the event is logged under the
 * AssetFileDescriptor error label.
 */
package com.mivorio.dev396765.app379971;

final class Radio87584ErrorRunnable implements Runnable {
    private final Radio87584 radio;
    private final AudioItem item;

    Radio87584ErrorRunnable(Radio87584 radio, AudioItem item) {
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
