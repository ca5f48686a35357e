/*
 * Connects a MediaLoader load for one AudioItem to Radio87577: a StreamInfo result is shown
 * through showTrackInfo, and some error codes record the response.
 */
package com.mivorio.dev396765.app379971;

final class Radio87577StreamInfoListener implements com.mivorio.dev396765.app379971.MediaLoader.MediaLoadListener {
    final Radio87577 radio;
    final com.mivorio.dev396765.app379971.AudioItem item;

    Radio87577StreamInfoListener(Radio87577 radio87577, com.mivorio.dev396765.app379971.AudioItem audioitem) {
        this.radio = radio87577;
        this.item = audioitem;
    }

    @Override
    public final void onStreamInfo(com.mivorio.dev396765.app379971.StreamInfo info) {
        // The item bound at construction is passed along, so the result is matched to the track
        // that started the load.
        this.radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the raw response for these error codes
        if (errorCode == -3 || errorCode == -1) {
            // A later -3 or -1 error overwrites the html stored by an earlier one.
            radio.lastBadHtml = html;
        }
    }
}
