/*
 * Sets the track info of a Radio69272 from the AudioItem alone, keeping its title and description
 * and emptying artist, album, year and shoutcast. Dialog 3 is then replaced by dialog 2, and
 * "Error (AssetFileDescriptor)" is reported to Analytics.
 */
package com.mivorio.dev396765.app379971;

final class Radio69272ErrorRunnable implements Runnable {
	
    final Radio69272 radio;
    final AudioItem item;

	Radio69272ErrorRunnable(Radio69272 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, which is the reverse of the
		// metadata path.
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
