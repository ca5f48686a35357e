/*
 * Fills the Radio69285 track-info fields with the item's title and description plus the artist,
 * album and year from the delivered metadata. It then replaces dialog 3 with dialog 2 and records
 * an analytics event.
 */
package com.mivorio.dev396765.app379971;

final class Radio69285MetadataCallback implements MetadataCallback {
	
	final Radio69285 radio;
	final AudioItem item;
	
	Radio69285MetadataCallback(Radio69285 radio,
								AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null metadata still shows the dialog, with artist, album and year left blank.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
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
		Analytics.trackEvent(
						"Radio", 
						"Show Track Info", 
						"MediaMetadata");
	}
}
