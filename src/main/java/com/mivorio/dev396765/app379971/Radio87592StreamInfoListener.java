/*
 * Sends one item's stream-status result to its Radio87592 screen, including the empty status that
 * follows an error.
 */
package com.mivorio.dev396765.app379971;

final class Radio87592StreamInfoListener implements MediaLoader.MediaLoadListener {
    final AudioItem track;
    final Radio87592 owner;

    Radio87592StreamInfoListener(Radio87592 radio, AudioItem track) {
        this.owner = radio;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.track, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // For StreamInfoTask's -1 and -3 the first argument is the stream address, and it is
        // stored in lastBadHtml.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
