/*
 * Forwards a loaded StreamInfo for the bound AudioItem to Radio87576.showTrackInfo.
 */
package com.mivorio.dev396765.app379971;

final class Radio87576StreamInfoListener implements MediaLoader.MediaLoadListener
{
  final Radio87576 owner;
  final AudioItem item;

  Radio87576StreamInfoListener(Radio87576 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.owner.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message in lastBad7Html, and each match overwrites the last;
    // all other codes are ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastBad7Html = message;
  }
}
