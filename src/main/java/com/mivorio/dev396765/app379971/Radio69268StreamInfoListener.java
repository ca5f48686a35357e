/*
 * Forwards stream info for an AudioItem to Radio69268.showTrackInfo. On errors, it stores the HTML
 * in lastBadHtml for codes -3 and -1 only and returns early for every other code.
 */
package com.mivorio.dev396765.app379971;

final class Radio69268StreamInfoListener implements MediaLoader.MediaLoadListener {
	final Radio69268 radio;
	final AudioItem item;

    Radio69268StreamInfoListener(Radio69268 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
      this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String badHtml, int error) {
      if ((error != -3) && (error != -1)) return;
      this.radio.lastBadHtml = badHtml;
    }
}
