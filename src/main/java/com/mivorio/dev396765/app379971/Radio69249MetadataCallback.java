/*
 * Applies one item's metadata result to Radio69249's track-info fields. The title and description
 * come from the item, and artist, album and year are copied from the result. The stream-status
 * text is always empty here. Dialog 3 is removed before the fields change. The info is marked as
 * showing and the dialog prepared before dialog 2 opens, and a MediaMetadata event is logged.
 */
package com.mivorio.dev396765.app379971;

/**
 * Inner class used to receive the result of a metadata search.
 */
final class Radio69249MetadataCallback implements MetadataCallback {
    final Radio69249 outer;
    final AudioItem item;

    Radio69249MetadataCallback(Radio69249 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        outer.removeDialog(3);
        outer.resetTrackInfo();

        // Record track info; without a result the metadata stays empty.
        outer.trackInfoTitle = item.title;
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();

        outer.showDialog(2);

        // Analytics
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
