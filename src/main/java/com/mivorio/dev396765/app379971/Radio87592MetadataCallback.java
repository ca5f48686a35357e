/*
 * Shows the Radio87592 track-info dialog for one item, with the tags TrackInfoTask2 read for it.
 * Dialog 3 is removed first. Title and description come from the item, Shoutcast is blanked, and
 * artist, album and year come from the tags. The views are refreshed before prepareTrackInfoDialog
 * and showDialog(2), and the event is logged with the MediaMetadata label.
 */
package com.mivorio.dev396765.app379971;

final class Radio87592MetadataCallback implements MetadataCallback {
    final AudioItem track;
    final Radio87592 owner;

    Radio87592MetadataCallback(Radio87592 radio, AudioItem track) {
        this.owner = radio;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.track.title;
        // A null result, from a failed read, blanks the three tag fields.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // In this path the dialog is prepared after the views already carry the new values.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
