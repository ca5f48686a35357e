package com.mivorio.dev396765.app379971;

final class Radio69282StreamInfoListener
    implements com.mivorio.dev396765.app379971.MediaLoader.MediaLoadListener
{

    final Radio69282 radio;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
    	radio.showStreamInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text; every other error is ignored.
        if(i != -3 && i != -1)
            return;
        // The text is kept on the activity so it can be used later.
        radio.lastBadHtml = s;
    }

    Radio69282StreamInfoListener(Radio69282 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
