/*
 * Forwards one item's stream info to Radio69250.showTrackInfo. On an error it may keep the given
 * string in the screen's lastBadHtml, and otherwise drops the error.
 */
package com.mivorio.dev396765.app379971;

final class Radio69250StreamInfoListener implements MediaLoader.MediaLoadListener {

    final Radio69250 radio;
    final AudioItem item;

    Radio69250StreamInfoListener(Radio69250 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only result codes -3 and -1 keep the URL.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = url;
        }
    }
}
