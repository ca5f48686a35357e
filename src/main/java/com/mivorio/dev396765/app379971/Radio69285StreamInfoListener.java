/*
 * Passes stream info for the item to Radio69285.showTrackInfo; on error, only reasons -3 and -1
 * store the message in lastBadHtml, and other reasons are ignored.
 */
package com.mivorio.dev396765.app379971;

final class Radio69285StreamInfoListener implements MediaLoader.MediaLoadListener {
	
	final Radio69285 radio;
	final AudioItem item;
	
	Radio69285StreamInfoListener(Radio69285 radio,
								AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onError(String errorMessage, int reason) {
		if (reason == -3 ||
				reason == -1) {
			radio.lastBadHtml = errorMessage;
		}
	}
	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
