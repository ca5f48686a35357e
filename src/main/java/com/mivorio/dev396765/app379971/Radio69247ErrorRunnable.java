/*
 * Sets Radio69247's track-info fields to the item's title and description, with artist, album,
 * year and stream-status text left empty. It then closes dialog 3, shows dialog 2 and logs the
 * event under the asset-file error label.
 */
package com.mivorio.dev396765.app379971;

final class Radio69247ErrorRunnable implements Runnable
{
	final Radio69247 radio;
	final AudioItem        item;

	Radio69247ErrorRunnable( Radio69247 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );

		Analytics.trackEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
