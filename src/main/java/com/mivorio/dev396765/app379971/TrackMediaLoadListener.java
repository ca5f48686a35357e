/*
 * Relays one item's media load results to the owner: stream info opens its track info, and certain
 * errors keep the returned HTML.
 */
package com.mivorio.dev396765.app379971;

final class TrackMediaLoadListener implements MediaLoader.MediaLoadListener
{
    final Radio87586             owner;
    final AudioItem     item;
    
     TrackMediaLoadListener(final Radio87586 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 store lastBadHtml; any other code is ignored and the previous value
        // is kept.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
