/*
 * Fills the track-info fields of a Radio69282 from a TrackMetadata result and the AudioItem, then
 * replaces dialog 3 with dialog 2 and reports "MediaMetadata" to Analytics.
 */
package com.mivorio.dev396765.app379971;

final class Radio69282MetadataCallback
	implements MetadataCallback
{

	final Radio69282 radio;
	
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, while the title and
		// description still come from the item.
		if(metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else
		{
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

	Radio69282MetadataCallback(Radio69282 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
}
