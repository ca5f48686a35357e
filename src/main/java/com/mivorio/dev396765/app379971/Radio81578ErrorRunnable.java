/*
 * Runnable for the error path of the track info lookup: it resets Radio81578's track info and
 * fills in only the AudioItem's title and description. It then shows dialog 2 and logs the
 * analytics event labelled for the AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app379971;

final class Radio81578ErrorRunnable implements Runnable
{
	final  Radio81578   radio;
	final  AudioItem    item;

	Radio81578ErrorRunnable (Radio81578 radio, AudioItem item)
	{
		this.radio            = radio;
		this.item             = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog (3);
		this.radio.resetTrackInfo ();
		// Here the dialog is prepared before the fields change, and the later updateTrackInfoViews
		// call pushes the values into it.
		this.radio.prepareTrackInfoDialog ();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist      = "";
		this.radio.trackInfoAlbum       = "";
		this.radio.trackInfoYear        = "";
		this.radio.trackInfoShoutcast  = "";
		this.radio.trackInfoDescription     = this.item.description;
		this.radio.updateTrackInfoViews ();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog (2);
		Analytics.trackEvent ("Radio",
						"Show Track Info",
						"Error (AssetFileDescriptor)");
	}
}
