/*
 * Hands stream info for one AudioItem on to Radio69261.showTrackInfo. On an error, the returned
 * HTML is kept in lastBadHtml only for codes -3 and -1, and any other code is ignored.
 */
package com.mivorio.dev396765.app379971;

final class Radio69261StreamInfoListener
    implements MediaLoader.MediaLoadListener
{
    final Radio69261 radio;
    final AudioItem item;

    Radio69261StreamInfoListener(Radio69261 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }
}
