package com.mivorio.dev396765.app379971;

/**
 * Callback from loading stream info for one track; the result goes back to the enclosing activity.
 */
final class Radio69299StreamInfoListener
  implements MediaLoader.MediaLoadListener
{
  final Radio69299 this$0;
  final AudioItem val$a;

  Radio69299StreamInfoListener(Radio69299 paramRadio69299, AudioItem paramAudioItem)
  {
    this$0 = paramRadio69299;
    val$a = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    this$0.showTrackInfo(val$a, paramStreamInfo);
  }

  @Override
  public final void onError(String html, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned HTML; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
    	this$0.lastBadTrackHtml = html;
    }
  }
}
