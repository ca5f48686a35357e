/*
 * Handles a TrackMetadata result by closing dialog 3 and refilling Radio87579's track info from
 * the AudioItem and the metadata. It then shows dialog 2 and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87579MetadataCallback implements MetadataCallback {
	final Radio87579 radio;
	final AudioItem item;
	
	Radio87579MetadataCallback(Radio87579 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		
		// If metadata is null, artist, album and year are set to empty strings; otherwise they are
		// copied unchecked.
		if (metadata != null){
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else{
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
}
