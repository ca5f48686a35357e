package com.mivorio.dev396765.app379971;

final class Radio69258StreamInfoListener implements MediaLoader.MediaLoadListener {
  final Radio69258 radio;
  final AudioItem item;

  Radio69258StreamInfoListener(Radio69258 paramRadio69258, AudioItem paramAudioItem) {
    radio = paramRadio69258;
    item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only the codes -3 and -1 keep the response text; every other code leaves the stored HTML as
    // it was.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadTrackInfoHtml = paramString;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo) {
    this.radio.showTrackInfo(item, paramStreamInfo);
  }
}
