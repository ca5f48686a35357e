/*
 * Runnable for the error path: it resets Radio87579's track info, keeps only the AudioItem's title
 * and description, shows dialog 2 and logs the error-labelled analytics event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87579ErrorRunnable implements Runnable {
	final Radio87579 radio;
	final AudioItem item;
	
	 Radio87579ErrorRunnable(Radio87579 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Here the dialog is prepared before the fields change, and updateTrackInfoViews then
		// applies them.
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
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
