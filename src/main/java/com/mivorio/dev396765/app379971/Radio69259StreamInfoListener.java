/*
 * Forwards one item's stream info to the radio's showTrackInfo and keeps the error text in
 * lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app379971;

final class Radio69259StreamInfoListener
        implements MediaLoader.MediaLoadListener {
    final Radio69259 radio;
    final AudioItem item;

    Radio69259StreamInfoListener(Radio69259 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Any other code leaves the earlier lastBadHtml in place.
        if ((errorCode == -3) || (errorCode == -1)) {
            radio.lastBadHtml = message;
        }
    }
}
