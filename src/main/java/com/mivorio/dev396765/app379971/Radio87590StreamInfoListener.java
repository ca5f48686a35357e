/*
 * Forwards one item's stream status to its Radio87590 screen; after a failure StreamInfoTask still
 * follows onError with the empty status.
 */
package com.mivorio.dev396765.app379971;

class Radio87590StreamInfoListener implements MediaLoader.MediaLoadListener {
    private final Radio87590 radio;
    private final AudioItem item;

    Radio87590StreamInfoListener(Radio87590 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String rawHtml, int errorType) {
        // Codes -1 and -3 keep the first argument, which StreamInfoTask fills with the stream
        // address, in lastBadTrackInfoHtml; any other code is ignored.
        if (errorType == -3
                || errorType == -1) {
            radio.lastBadTrackInfoHtml = rawHtml;
        }
    }
}
