/*
 * Routes a MediaLoader result for one AudioItem to Radio81579: StreamInfo goes on to
 * showTrackInfo.
 */
package com.mivorio.dev396765.app379971;

final class Radio81579StreamInfoListener
implements MediaLoader.MediaLoadListener
{
    final Radio81579 radio;
    final AudioItem item;

    Radio81579StreamInfoListener(Radio81579 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        this.radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 save the html into lastBadHtml, replacing any earlier value; other
        // codes are dropped.
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
