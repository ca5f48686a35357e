package com.mivorio.dev396765.app379971;

final class Radio87579StreamInfoListener implements MediaLoader.MediaLoadListener {
	final Radio87579 radio;
	final AudioItem item;
	
	 Radio87579StreamInfoListener(Radio87579 radio, AudioItem animeltem) {
		this.radio = radio;
		this.item = animeltem;
	}

	@Override
	public final void onStreamInfo(StreamInfo tm) {
		radio.showTrackInfo(item, tm);
	}

	@Override
	public final void onError(String string, int macert) {	
		// Only error codes -3 and -1 keep the message text; every other code is ignored.
		if (macert == -3 || macert == -1) {
			radio.lastBadHtml = string;
		}
	}
}
