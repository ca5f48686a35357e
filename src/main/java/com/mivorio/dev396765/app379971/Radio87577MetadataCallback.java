package com.mivorio.dev396765.app379971;

final class Radio87577MetadataCallback implements com.mivorio.dev396765.app379971.MetadataCallback {
    final Radio87577 this$0;
    final com.mivorio.dev396765.app379971.AudioItem val$item;

    Radio87577MetadataCallback(Radio87577 radio87577, com.mivorio.dev396765.app379971.AudioItem audioitem) {
        this.this$0 = radio87577;
        val$item = audioitem;
    }

    /**
     * Fills the track info dialog from the metadata, or blanks it when there is none, then shows
     * dialog 2.
     */
    @Override
    public final void onMetadata(com.mivorio.dev396765.app379971.TrackMetadata metadata) {
        // Dialog 3 is closed before dialog 2 opens so the two do not stack.
        this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // The title and description always come from the item; only artist, album and year come
        // from the metadata.
        this.this$0.trackInfoTitle = val$item.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
        com.mivorio.dev396765.app379971.Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
