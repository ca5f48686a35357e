package com.mivorio.dev396765.app379971;

/**
 * Holds the activity and the track the stream info was requested for.
 */
final class Radio69252StreamInfoListener implements MediaLoader.MediaLoadListener
{
	final Radio69252 radio;
	
	Radio69252StreamInfoListener(Radio69252 radio, AudioItem track)
	{
	    this.radio = radio;
	    this.track = track;
	}
	
	final AudioItem track;
	
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
	    // The result is shown for the track captured at creation, which is passed along with the
	    // stream info.
	    Radio69252.showTrackInfo(radio, this.track, info);
	}
	
	/**
	 * Codes other than -3 and -1 leave lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String badHtml, int errorCode)
	{
	    // only result codes -3 and -1 keep the returned text
	    if(errorCode == -3 || errorCode == -1) {
	        // A later -3 or -1 error overwrites any text stored earlier.
	        this.radio.lastBadHtml = badHtml;
	    }
	}
}
