package com.mivorio.dev396765.app379971;

/**
 * Fills the track info dialog with metadata for one audio item, then shows it.
 */
final class Radio69278MetadataCallback implements MetadataCallback {
   final Radio69278 this$0;
   final AudioItem val$audioItem;
   
   Radio69278MetadataCallback(Radio69278 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      // Null metadata shows the title and description with empty artist, album and year.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      // The fields are set and initialised before showDialog so the dialog opens with this track's
      // data.
      this.this$0.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
