/*
 * Connects a media load for one item to the radio. Stream info goes to showTrackInfo, while error
 * text is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app379971;

final class Radio69257StreamInfoListener implements MediaLoader.MediaLoadListener {
    final Radio69257 radio;
    final AudioItem item;

    Radio69257StreamInfoListener(Radio69257 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // For every other code the earlier lastBadHtml value stays in place.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
