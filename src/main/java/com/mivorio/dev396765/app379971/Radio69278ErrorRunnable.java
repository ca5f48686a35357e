package com.mivorio.dev396765.app379971;

/**
 * Fallback that shows track info with only the title and description, when no metadata could be
 * read.
 */
final class Radio69278ErrorRunnable implements Runnable {
   final Radio69278 this$0;
   final AudioItem val$audioItem;
   
   Radio69278ErrorRunnable(Radio69278 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      // prepareTrackInfoDialog runs here before the fields are filled; updateTrackInfoViews runs
      // after them.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
