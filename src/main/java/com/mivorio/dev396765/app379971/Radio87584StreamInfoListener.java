/*
 * Routes one item's stream-status result to its Radio87584 screen. StreamInfoTask calls onError
 * first and then onStreamInfo with the empty status, so showTrackInfo also runs after a failure.
 */
package com.mivorio.dev396765.app379971;

/**
 * Handles the results of loading a stream for an audio item.
 */
final class Radio87584StreamInfoListener implements MediaLoader.MediaLoadListener {
    private final Radio87584 radio;
    private final AudioItem item;

    Radio87584StreamInfoListener(Radio87584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // With StreamInfoTask, the first argument here is the stream address.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
