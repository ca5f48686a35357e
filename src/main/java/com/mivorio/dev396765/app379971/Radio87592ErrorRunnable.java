package com.mivorio.dev396765.app379971;

/**
 * Holds the radio screen and the track whose info could not be read.
 */
final class Radio87592ErrorRunnable implements Runnable {
    final AudioItem track;
    final Radio87592 owner;

    Radio87592ErrorRunnable(Radio87592 radio, AudioItem track) {
        this.owner = radio;
        this.track = track;
    }

    /**
     * Fallback used when no metadata can be read. It shows only the title and description captured
     * with the track.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled, and updateTrackInfoViews then
        // updates the views with the new values.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The error label separates this from the MediaMetadata event; both paths show the same
        // dialog 2.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
