/*
 * Sends stream info for an AudioItem on to Radio69275.showTrackInfo. When an error has code -3 or
 * -1, the returned HTML is kept in lastBadHtml, and other codes change nothing.
 */
package com.mivorio.dev396765.app379971;

final class Radio69275StreamInfoListener implements MediaLoader.MediaLoadListener {
    final Radio69275 activity;
    final AudioItem item;

    Radio69275StreamInfoListener(Radio69275 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
