package com.mivorio.dev396765.app379971;

final class Radio87577ErrorRunnable implements Runnable {
    final Radio87577 this$0;
    final com.mivorio.dev396765.app379971.AudioItem val$item;

    Radio87577ErrorRunnable(Radio87577 radio87577, com.mivorio.dev396765.app379971.AudioItem audioitem) {
        this.this$0 = radio87577;
        val$item = audioitem;
    }

    /**
     * Fallback when no metadata could be read: shows only the item's title and description.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike the metadata path where
        // it runs after.
        this.this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        com.mivorio.dev396765.app379971.Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
