package com.mivorio.dev396765.app379971;

final class Radio69268$16 implements MetadataCallback {
	final Radio69268 radio;
	final AudioItem item;

    Radio69268$16(Radio69268 paramRadio, AudioItem paramAudioItem) {
      this.radio = paramRadio;
      this.item = paramAudioItem;
    }

    /**
     * Shows the track info dialog from the item's own title and description, with artist, album
     * and year taken from the metadata when present.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
    	// Dialog 3 is closed before dialog 2 is shown with the new info.
    	this.radio.removeDialog(3);
    	Radio69268.resetTrackInfo(this.radio);
    	this.radio.trackTitle = this.item.title;
    	if (metadata != null) {
    		this.radio.trackArtist = metadata.artist;
    		this.radio.trackAlbum = metadata.album;
    		this.radio.trackYear = metadata.year;
    	} else {
    		// Null metadata clears these fields to empty strings so values from an earlier track
    		// are not shown.
    		this.radio.trackArtist = "";
    		this.radio.trackAlbum = "";
    		this.radio.trackYear = "";
    	}
    	this.radio.trackShoutcast = "";
    	this.radio.trackDescription = this.item.description;
    	
    	Radio69268.updateTrackInfoViews(this.radio);
    	this.radio.showingTrackInfo = true;
    	Radio69268.updateTrackInfoDialog(this.radio);
  		this.radio.showDialog(2);
    	Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
