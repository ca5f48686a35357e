/*
 * Hands stream info for an AudioItem to Radio69282.showStreamInfo. On an error, it returns at once
 * unless the code is -3 or -1, and in those two cases keeps the HTML in lastBadHtml.
 */
package com.mivorio.dev396765.app379971;

final class Radio69282StreamInfoListener
    implements com.mivorio.dev396765.app379971.MediaLoader.MediaLoadListener
{

    final Radio69282 radio;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
    	radio.showStreamInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode != -3 && errorCode != -1)
            return;
        radio.lastBadHtml = html;
    }

    Radio69282StreamInfoListener(Radio69282 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
