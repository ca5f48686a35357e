/*
 * Runnable for the error path of the track info lookup on Radio87581. It closes dialog 3, resets
 * the info and refills it, then shows dialog 2 and logs an analytics event labelled as the
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app379971;

final class Radio87581ErrorRunnable implements Runnable {
	final Radio87581 owner;
	
	final AudioItem item;

	Radio87581ErrorRunnable(Radio87581 radio, AudioItem track) {
		owner = radio;
		item = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The dialog is prepared before the fields are set; the updateTrackInfoViews call further
		// down brings the views in line.
		owner.prepareTrackInfoDialog();
		// if all else fails, populate track info dialog
		// with values from the track alone
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
