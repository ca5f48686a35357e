/*
 * Passes stream info for an AudioItem to Radio69296.showTrackInfo. Errors fall through the switch,
 * and only cases -3 and -1 store the HTML in lastInvalidHtml.
 */
package com.mivorio.dev396765.app379971;

final class Radio69296StreamInfoListener implements MediaLoader.MediaLoadListener {
  final Radio69296 radio;
  final AudioItem item;

  Radio69296StreamInfoListener(Radio69296 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String lastTrackInfoHtml, int errorType) {
    switch(errorType) {
      case -3:
      case -1:
        radio.lastInvalidHtml = lastTrackInfoHtml;
        break;
    }
  }
}
