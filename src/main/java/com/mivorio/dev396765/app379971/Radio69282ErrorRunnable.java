/*
 * Sets the track info of a Radio69282 from the AudioItem alone, keeping title and description and
 * blanking the other fields. It then replaces dialog 3 with dialog 2 and reports "Error
 * (AssetFileDescriptor)" to Analytics.
 */
package com.mivorio.dev396765.app379971;

final class Radio69282ErrorRunnable
	implements Runnable
{

	final Radio69282 radio;

	final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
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
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio69282ErrorRunnable(Radio69282 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
}
