package com.mivorio.dev396765.app379971;

/**
 * Passes loaded stream info to the radio screen and keeps the raw HTML for error types -1 and -3
 * only.
 */
class TrackInfoLoadListener implements MediaLoader.MediaLoadListener {
    private final Radio87590 radio;
    private final AudioItem item;

    TrackInfoLoadListener(Radio87590 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        radio.displayTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String rawHtml, int errorType) {
        // Other error types are ignored, leaving the last stored HTML unchanged.
        if (errorType == -3
                || errorType == -1) {
            radio.lastBadTrackInfoHtml = rawHtml;
        }
    }
}
