/*
 * Fills the track-info dialog from metadata. It removes dialog 3 and resets the fields, then takes
 * the title and description from the item and the artist, album and year from the metadata. Last,
 * it prepares and shows dialog 2 and logs an event.
 */
package com.mivorio.dev396765.app379971;

final class TrackInfoMetadataCallback implements MetadataCallback {

	final Radio69271 radio;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Radio69271 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public void onMetadata(TrackMetadata md)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null metadata leaves the artist, album and year blank instead of keeping earlier values.
        if (md != null)
        {
            radio.trackInfoArtist = md.artist;
            radio.trackInfoAlbum = md.album;
            radio.trackInfoYear = md.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Unlike the error runnable, this prepares the dialog after the views are filled.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
