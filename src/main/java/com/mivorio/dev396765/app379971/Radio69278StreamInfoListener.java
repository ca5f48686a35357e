package com.mivorio.dev396765.app379971;

/**
 * Listener for a stream load started for one audio item. On success it passes the item and stream
 * info back to Radio69278.
 */
final class Radio69278StreamInfoListener implements MediaLoader.MediaLoadListener {
   final Radio69278 this$0;
   final AudioItem val$audioItem;
   
   Radio69278StreamInfoListener(Radio69278 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this.this$0.showTrackInfo(this.val$audioItem, streamInfo);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only error codes -3 and -1 keep the response text. Other failures are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadTrackHtml = response;
      }

   }
}
