package com.mivorio.dev396765.app379971;

final class Radio87579$16 implements MetadataCallback {
	final Radio87579 radio;
	final AudioItem item;
	
	Radio87579$16(Radio87579 radio, AudioItem animeltem) {
		this.radio = radio;
		this.item = animeltem;
	}

	@Override
	public final void onMetadata(TrackMetadata tm)
	{
		// Dialog 3 is dismissed before dialog 2 shows the track info. Missing metadata leaves
		// artist, album and year as empty strings rather than null.
		radio.removeDialog(3);
		Radio87579.access$5200(radio);
		radio.trackTitle = item.title;
		
		if (tm != null){
			radio.trackArtist = tm.artist;
			radio.trackAlbum = tm.album;
			radio.trackYear = tm.year;
		}
		else{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio87579.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio87579.access$5400(radio);
			
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
