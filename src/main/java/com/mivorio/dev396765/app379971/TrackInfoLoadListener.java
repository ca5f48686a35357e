/*
 * Passes load results to the activity: stream info goes to showTrackInfo for the item. The
 * returned HTML is kept only for error codes -3 and -1, and other errors are ignored.
 */
package com.mivorio.dev396765.app379971;

final class TrackInfoLoadListener implements MediaLoader.MediaLoadListener {

	final Radio69271 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio69271 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public void onStreamInfo(StreamInfo si) {
		radio.showTrackInfo(item, si);
	}

    @Override
    public void onError(String html, int code) {
		if (code == -3 || code == -1)
		{
			radio.lastInvalidTrackHtml = html;
		}
	}

}
