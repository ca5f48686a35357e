/*
 * Copies a TrackMetadata result into the track-info fields of a Radio69268 and then replaces
 * dialog 3 with dialog 2, reporting "MediaMetadata" to Analytics. Title and description come from
 * the AudioItem, and artist, album and year come from the metadata.
 */
package com.mivorio.dev396765.app379971;

final class Radio69268MetadataCallback implements MetadataCallback {
	final Radio69268 radio;
	final AudioItem item;

    Radio69268MetadataCallback(Radio69268 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
    	this.radio.removeDialog(3);
    	this.radio.resetTrackInfo();
    	this.radio.trackInfoTitle = this.item.title;
    	// When metadata is null the dialog still appears, with those three fields empty.
    	if (metadata != null) {
    		this.radio.trackInfoArtist = metadata.artist;
    		this.radio.trackInfoAlbum = metadata.album;
    		this.radio.trackInfoYear = metadata.year;
    	} else {
    		this.radio.trackInfoArtist = "";
    		this.radio.trackInfoAlbum = "";
    		this.radio.trackInfoYear = "";
    	}
    	this.radio.trackInfoShoutcast = "";
    	this.radio.trackInfoDescription = this.item.description;
    	
    	this.radio.updateTrackInfoViews();
    	this.radio.showingTrackInfo = true;
    	this.radio.prepareTrackInfoDialog();
  		this.radio.showDialog(2);
    	Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
