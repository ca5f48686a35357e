/*
 * Shows the track-info dialog when reading the item fails. It removes dialog 3, resets and
 * prepares the track-info views, and fills in only the item's title and description, blanking the
 * other fields. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app379971;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio69271 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio69271 radio, AudioItem item) {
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
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
