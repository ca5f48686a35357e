package com.mivorio.dev396765.app379971;

final class Radio87577StreamInfoListener implements com.mivorio.dev396765.app379971.MediaLoader.MediaLoadListener {
    final Radio87577 this$0;
    final com.mivorio.dev396765.app379971.AudioItem val$item;

    Radio87577StreamInfoListener(Radio87577 radio87577, com.mivorio.dev396765.app379971.AudioItem audioitem) {
        this.this$0 = radio87577;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(com.mivorio.dev396765.app379971.StreamInfo streaminfo) {
        this.this$0.showTrackInfo(val$item, streaminfo);
    }

    /**
     * Only codes -3 and -1 keep the response text; other errors are ignored.
     */
    @Override
    public final void onError(String s, int i) {
        // Keep the raw response for these error codes
        if (i == -3 || i == -1) {
            // Stored on the activity so it can be examined after the callback returns.
            this$0.lastBadHtml = s;
        }
    }
}
