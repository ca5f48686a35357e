/*
 * Forwards stream info for an AudioItem to Radio69278.showTrackInfo. On error codes -3 and -1
 * only, the response text is stored in lastBadTrackHtml, and other codes are dropped.
 */
package com.mivorio.dev396765.app379971;

final class Radio69278StreamInfoListener implements MediaLoader.MediaLoadListener {
   final Radio69278 radio;
   final AudioItem item;
   
   Radio69278StreamInfoListener(Radio69278 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this.radio.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String response, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastBadTrackHtml = response;
      }

   }
}
