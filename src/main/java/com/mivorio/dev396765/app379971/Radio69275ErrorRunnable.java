/*
 * Fills the track info of a Radio69275, held in the activity field, from the AudioItem alone. Only
 * the title and description are kept, and artist, album, year and shoutcast are blank. It then
 * swaps dialog 3 for dialog 2 and reports "Error (AssetFileDescriptor)" to Analytics.
 */
package com.mivorio.dev396765.app379971;

final class Radio69275ErrorRunnable implements Runnable {
    final Radio69275 activity;
    final AudioItem item;

    Radio69275ErrorRunnable(Radio69275 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
