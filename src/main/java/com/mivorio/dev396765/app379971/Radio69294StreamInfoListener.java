/*
 * Passes stream info for an AudioItem to Radio69294.showTrackInfo. An error with code -3 or -1
 * stores its HTML in lastBadTrackInfoHtml, and any other code leaves the owner unchanged.
 */
package com.mivorio.dev396765.app379971;

final class Radio69294StreamInfoListener implements MediaLoader.MediaLoadListener {
    final Radio69294 owner;
    final AudioItem item;

    Radio69294StreamInfoListener(Radio69294 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String trackInfoHtml, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastBadTrackInfoHtml = trackInfoHtml;
        }
    }
}
