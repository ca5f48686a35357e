/*
 * Handles a TrackMetadata result by refilling Radio87574's track info from the AudioItem and the
 * metadata. It then updates the views, marks the info as shown, prepares and shows dialog 2, and
 * logs the MediaMetadata event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87574MetadataCallback implements MetadataCallback
{
	final Radio87574 owner;
	final AudioItem item;

	Radio87574MetadataCallback(Radio87574 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 shows retrieval progress, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// With null metadata, artist, album and year fall back to empty strings; non-null metadata
		// fields are copied unchecked.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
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
