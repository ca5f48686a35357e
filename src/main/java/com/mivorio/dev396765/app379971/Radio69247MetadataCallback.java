/*
 * Turns one item's metadata result into Radio69247's track-info fields. The title and description
 * come from the item, and artist, album and year come from the result. A null result sets those
 * three to empty strings rather than leaving them unset. It closes dialog 3 first and ends by
 * showing dialog 2 and logging a MediaMetadata event.
 */
package com.mivorio.dev396765.app379971;

final class Radio69247MetadataCallback implements MetadataCallback
{
	final Radio69247 radio;

	final AudioItem        item;

	Radio69247MetadataCallback( Radio69247 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata( TrackMetadata metadata )
	{
		radio.removeDialog( 3 );
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if ( metadata != null )
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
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
		radio.showDialog( 2 );

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
