/*
 * Handles a TrackMetadata result by closing dialog 3 and rebuilding Radio87581's track info. It
 * takes the title and description from the AudioItem and artist, album and year from the metadata,
 * then prepares and shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87581MetadataCallback implements MetadataCallback {
	final Radio87581 owner;

	final AudioItem item;

	Radio87581MetadataCallback(Radio87581 radio, AudioItem track) {
		owner = radio;
		item = track;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;

		// Null metadata leaves the three fields as empty strings, while non-null values are copied
		// as they are.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}		

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();
		owner.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
