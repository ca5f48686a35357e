/*
 * Fills the Radio87598 track-info fields from the item and from TrackInfoTask2's tags, refreshes
 * the views, then prepares and shows dialog 2 in place of dialog 3 and logs a MediaMetadata event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87598MetadataCallback
	implements MetadataCallback {

	Radio87598MetadataCallback(final Radio87598 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null from a failed read leaves artist, album and year empty strings rather than null.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	/** The parent radio object. */
	private final Radio87598 radio;

	/** The associated item. */
	private final AudioItem item;
}
