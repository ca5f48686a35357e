/*
 * Shows the Radio87598 track-info dialog for one item from the item alone, with title and
 * description set and the tag fields and Shoutcast blank. Dialog 3 is removed and the dialog is
 * prepared before the fields change; updateTrackInfoViews then refreshes the views, and dialog 2
 * opens with an AssetFileDescriptor error event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87598ErrorRunnable
	implements Runnable {

	Radio87598ErrorRunnable(final Radio87598 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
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

	/** The parent radio object. */
	private final Radio87598 radio;

	/** The associated item. */
	private final AudioItem item;
}
