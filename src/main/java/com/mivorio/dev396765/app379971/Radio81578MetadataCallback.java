/*
 * Turns a TrackMetadata result into Radio81578's track info display. It closes dialog 3, resets
 * the fields, and takes the title from the item and artist, album and year from the metadata. It
 * then updates the views, prepares and shows dialog 2, and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev396765.app379971;

final class Radio81578MetadataCallback implements MetadataCallback
{
	final  Radio81578    radio;
	final  AudioItem     item;

	Radio81578MetadataCallback (Radio81578 radio, AudioItem item)
	{
		this.radio            = radio;
		this.item             = item;
	}

	@Override
	public final void onMetadata (TrackMetadata trackMetadata)
	{
		this.radio.removeDialog (3);
		this.radio.resetTrackInfo ();
		this.radio.trackInfoTitle = this.item.title;
		if (trackMetadata != null)
		{
			this.radio.trackInfoArtist      = trackMetadata.artist;
			this.radio.trackInfoAlbum       = trackMetadata.album;
			this.radio.trackInfoYear        = trackMetadata.year;
		}
		else
		{
			// With null metadata, empty strings are stored instead of null before
			// updateTrackInfoViews runs.
			this.radio.trackInfoArtist      = "";
			this.radio.trackInfoAlbum       = "";
			this.radio.trackInfoYear        = "";
		}
		// Shoutcast is blanked and the description comes from the item, whatever the metadata
		// holds.
		this.radio.trackInfoShoutcast  = "";
		this.radio.trackInfoDescription     = this.item.description;
		this.radio.updateTrackInfoViews ();
		this.radio.showingTrackInfo = true;
		// Preparing the dialog after the views are updated is the reverse of the error runnable's
		// order.
		this.radio.prepareTrackInfoDialog ();
		this.radio.showDialog (2);
		Analytics.trackEvent ("Radio",
						"Show Track Info",
						"MediaMetadata");
	}
}
