/*
 * Forwards a loaded StreamInfo, with its bound AudioItem, to Radio69299.showTrackInfo.
 */
package com.mivorio.dev396765.app379971;

final class Radio69299StreamInfoListener
  implements MediaLoader.MediaLoadListener
{
  final Radio69299 radio;
  final AudioItem item;

  Radio69299StreamInfoListener(Radio69299 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 store their text in lastBadTrackHtml, so a later match overwrites an
    // earlier one; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
    {
    	radio.lastBadTrackHtml = html;
    }
  }
}
