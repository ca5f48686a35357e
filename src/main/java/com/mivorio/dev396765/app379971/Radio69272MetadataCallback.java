/*
 * Maps a TrackMetadata result onto the track-info fields of a Radio69272, then removes dialog 3,
 * shows dialog 2 and reports "MediaMetadata" to Analytics. Title and description are taken from
 * the AudioItem, and artist, album and year from the metadata.
 */
package com.mivorio.dev396765.app379971;

final class Radio69272MetadataCallback implements MetadataCallback {
	
    final Radio69272 radio;
    final AudioItem item;
    
	Radio69272MetadataCallback(Radio69272 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (meta != null) {
			radio.trackInfoArtist = meta.artist;
			radio.trackInfoAlbum = meta.album;
			radio.trackInfoYear = meta.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after updateTrackInfoViews and the field assignments.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
