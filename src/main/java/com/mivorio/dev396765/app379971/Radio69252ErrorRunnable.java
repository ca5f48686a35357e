/*
 * Handles the error path for a track-info request on the radio screen. It closes dialog 3, clears
 * the pending track, fills the track-info fields from the audio item alone and shows dialog 2,
 * then logs the error event to analytics.
 */
package com.mivorio.dev396765.app379971;

final class Radio69252ErrorRunnable implements Runnable
{
	final Radio69252 radio;
	
	Radio69252ErrorRunnable(Radio69252 radio, AudioItem track)
	{
	    this.radio = radio;
	    this.track = track;
	}
	
	final AudioItem track;
	
	@Override
	public final void run()
	{
	    this.radio.removeDialog(3);
	    
	    Radio69252.clearPendingTrack(radio);
	    
	    Radio69252.refreshTrackInfoDialog(this.radio);
	    
	    this.radio.trackInfoTitle = this.track.title;
	    // Artist, album, year and Shoutcast are blanked so that no values from an earlier track
	    // carry over.
	    this.radio.trackInfoArtist = "";
	    this.radio.trackInfoAlbum = "";
	    this.radio.trackInfoYear = "";
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.track.description;
	    
	    Radio69252.updateTrackInfoViews(this.radio);
	    
	    this.radio.showingTrackInfo = true;
	    this.radio.showDialog(2);
	    
	    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
