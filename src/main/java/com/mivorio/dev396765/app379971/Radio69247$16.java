package com.mivorio.dev396765.app379971;

final class Radio69247$16 implements MetadataCallback
{
	final Radio69247 radio;

	final AudioItem        item;

	Radio69247$16( Radio69247 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded( TrackMetadata metadata )
	{
		// Dialog 3 is dismissed before the track info dialog (2) opens, and the fields are filled
		// first so the dialog can show them.
		radio.removeDialog( 3 );
		Radio69247.access$5200( radio );
		radio.trackInfoTitle = item.title;
		if ( metadata != null )
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			// With no metadata, the fields are cleared so values from an earlier track do not
			// appear.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio69247.access$5000( radio );
		radio.showingTrackInfo = true;
		Radio69247.access$5400( radio );
		radio.showDialog( 2 );

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
