/*
 * Fills the track info of a Radio69294, held in the owner field, from the AudioItem alone. Only
 * the title and description are kept, and artist, album, year and shoutcast are set empty. It then
 * swaps dialog 3 for dialog 2 and reports "Error (AssetFileDescriptor)" to Analytics.
 */
package com.mivorio.dev396765.app379971;

final class Radio69294ErrorRunnable implements Runnable {
    final Radio69294 owner;
    final AudioItem item;

    Radio69294ErrorRunnable(Radio69294 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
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
