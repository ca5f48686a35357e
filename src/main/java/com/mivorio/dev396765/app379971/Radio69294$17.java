package com.mivorio.dev396765.app379971;

/**
 * Fallback that shows the track info dialog with only the item's title and description. The other
 * fields are cleared so no earlier values remain.
 */
final class Radio69294$17 implements Runnable {
    final Radio69294 owner;
    final AudioItem item;

    Radio69294$17(Radio69294 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio69294.access$5200(this.owner);
        Radio69294.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio69294.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
