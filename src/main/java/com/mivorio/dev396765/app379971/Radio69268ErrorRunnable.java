/*
 * Fills the track info of a Radio69268 from the AudioItem alone: title and description are kept,
 * and artist, album, year and shoutcast are left empty. It then replaces dialog 3 with dialog 2
 * and reports "Error (AssetFileDescriptor)" to Analytics.
 */
package com.mivorio.dev396765.app379971;

final class Radio69268ErrorRunnable implements Runnable {
	final Radio69268 radio;
	final AudioItem item;

    Radio69268ErrorRunnable(Radio69268 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {
    	this.radio.removeDialog(3);
    	this.radio.resetTrackInfo();
    	this.radio.prepareTrackInfoDialog();
    	this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
    	this.radio.trackInfoShoutcast = "";
    	this.radio.trackInfoDescription = this.item.description;
  		this.radio.updateTrackInfoViews();
    	this.radio.showingTrackInfo = true;
  		this.radio.showDialog(2);
    	Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
