/*
 * Fills the Radio69285 track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank. It then shows dialog 2 in place of dialog 3 and records an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app379971;

final class Radio69285ErrorRunnable implements Runnable {
	
	final Radio69285 radio;
	final AudioItem item;
	
	Radio69285ErrorRunnable(Radio69285 radio,
								AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent(
						"Radio", 
						"Show Track Info", 
						"Error (AssetFileDescriptor)");
	}
}
