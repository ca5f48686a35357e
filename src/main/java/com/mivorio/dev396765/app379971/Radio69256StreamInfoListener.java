/*
 * Passes stream info for one item on to the radio's showTrackInfo, and on error stores the
 * returned text only for codes -3 and -1.
 */
package com.mivorio.dev396765.app379971;

final class Radio69256StreamInfoListener
  implements MediaLoader.MediaLoadListener
{
  final Radio69256 radio;
  final AudioItem item;

  Radio69256StreamInfoListener(Radio69256 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Any other code leaves lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = message;
  }
}
