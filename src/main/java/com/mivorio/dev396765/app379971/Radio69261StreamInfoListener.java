package com.mivorio.dev396765.app379971;

final class Radio69261StreamInfoListener
    implements MediaLoader.MediaLoadListener
{
    final Radio69261 this$0;
    final AudioItem val$item;

    Radio69261StreamInfoListener(Radio69261 radio69261, AudioItem audioitem)
    {
        this.this$0 = radio69261;
        this.val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the returned text; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(val$item, streaminfo);
    }
}
