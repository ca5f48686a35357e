package com.mivorio.dev396765.app379971;

/**
 * Callback that passes stream info for a track on to Radio69249.
 */
final class Radio69249StreamInfoListener implements MediaLoader.MediaLoadListener {

    final Radio69249 outer;
    final AudioItem item;

    Radio69249StreamInfoListener(Radio69249 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The result is passed on as given, whatever it holds.
        outer.showTrackInfo(item, result);
    }

    /**
     * No message is shown on error, and other codes are ignored.
     */
    @Override
    public final void onError(String badHtml, int errorCode) {
        // Keep the failing input for these error codes.
        if (errorCode == -3
                || errorCode == -1) {
            outer.lastBadHtml = badHtml;
        }
    }
}
