/*
 * Passes stream info for an AudioItem to Radio69272.showTrackInfo. On error codes -3 or -1 only,
 * the message is stored in lastBad7Html.
 */
package com.mivorio.dev396765.app379971;

final class Radio69272StreamInfoListener implements MediaLoader.MediaLoadListener {
	
    final Radio69272 radio;
    final AudioItem item;
	
	Radio69272StreamInfoListener(Radio69272 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			radio.lastBad7Html = message;
		}
	}
	
}
