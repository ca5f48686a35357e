/*
 * Runnable for the error path: it resets Radio87574's track info, fills in only the AudioItem's
 * title and description, shows dialog 2 and logs an analytics event labelled as the
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app379971;

final class Radio87574ErrorRunnable implements Runnable
{
	final Radio87574 owner;
	final AudioItem item;

	Radio87574ErrorRunnable(Radio87574 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows retrieval progress, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The dialog is prepared before the fields are set, and updateTrackInfoViews below applies
		// them.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;				
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
