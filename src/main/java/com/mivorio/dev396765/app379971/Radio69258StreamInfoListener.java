/*
 * Sends stream info for one item to the radio's showTrackInfo. On error, the text is stored in
 * lastBadTrackInfoHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app379971;

final class Radio69258StreamInfoListener implements MediaLoader.MediaLoadListener {
  final Radio69258 radio;
  final AudioItem item;

  Radio69258StreamInfoListener(Radio69258 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Other codes leave lastBadTrackInfoHtml as it was.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadTrackInfoHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
    this.radio.showTrackInfo(item, info);
  }
}
