/*
 * Shows the metadata read for one audio item in the radio's track-info dialog. It closes dialog 3
 * and clears the pending track. It then takes title and description from the item and artist,
 * album and year from the metadata. Finally it refreshes the views and the dialog before showing
 * dialog 2.
 */
package com.mivorio.dev396765.app379971;

final class Radio69252MetadataCallback implements MetadataCallback
{
	final Radio69252 radio;
	
	Radio69252MetadataCallback(Radio69252 radio, AudioItem track)
	{
    this.radio = radio;
    this.track = track;
	}
	
	final AudioItem track;
	
	@Override
	public final void onMetadata(TrackMetadata info)
	{
    this.radio.removeDialog(3);
    
    Radio69252.clearPendingTrack(radio);
    
    this.radio.trackInfoTitle = this.track.title;
    // Null metadata still opens the dialog, with artist, album and year left blank.
    if(info != null)
    {
	    this.radio.trackInfoArtist = info.artist;
	    this.radio.trackInfoAlbum = info.album;
	    this.radio.trackInfoYear = info.year;
    }
    else
    {
	    this.radio.trackInfoArtist = "";
	    this.radio.trackInfoAlbum = "";
	    this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    
    Radio69252.updateTrackInfoViews(this.radio);
    
    this.radio.showingTrackInfo = true;
    Radio69252.refreshTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
    
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
