package com.mivorio.dev396765.app379971;

/**
 * Forwards stream info for one item to the track info display. It keeps only some error messages.
 */
final class Radio81579StreamInfoListener
implements MediaLoader.MediaLoadListener
{
    final Radio81579 this$0;
    final AudioItem val$item;

    Radio81579StreamInfoListener(Radio81579 radio81579, AudioItem audioitem)
    {
        this$0 = radio81579;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this.this$0.showTrackInfo(val$item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store their message. Every other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
