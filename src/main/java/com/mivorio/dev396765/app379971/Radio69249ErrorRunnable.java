/*
 * Rebuilds Radio69249's track info from the item alone. It resets the fields, then sets the item's
 * title and description and empty artist, album, year and stream-status text. It refreshes the
 * views and marks the info as showing before opening dialog 2. It logs the event under the
 * asset-file error label.
 */
package com.mivorio.dev396765.app379971;

/**
 * Shows the track info without metadata after a failed lookup.
 */
final class Radio69249ErrorRunnable implements Runnable {
    final Radio69249 outer;
    final AudioItem item;

    Radio69249ErrorRunnable(Radio69249 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();

        // Record track info
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);

        // Analytics
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
