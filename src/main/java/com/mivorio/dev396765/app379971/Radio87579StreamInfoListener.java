/*
 * Passes a loaded StreamInfo, with its AudioItem, to Radio87579.showTrackInfo.
 */
package com.mivorio.dev396765.app379971;

final class Radio87579StreamInfoListener implements MediaLoader.MediaLoadListener {
	final Radio87579 radio;
	final AudioItem item;
	
	 Radio87579StreamInfoListener(Radio87579 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {	
		// Only codes -3 and -1 save the html to lastBadHtml, replacing any earlier value.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
