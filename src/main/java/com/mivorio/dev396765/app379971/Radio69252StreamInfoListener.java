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
	public final void onStreamInfo(StreamInfo to)
	{
	    Radio69252.showTrackInfo(radio, this.track, to);
	}
	
	/**
	 * attemptNumber acts as a result code. Other values leave lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String badHtml, int attemptNumber)
	{
	    // only result codes -3 and -1 keep the returned text
	    if(attemptNumber == -3 || attemptNumber == -1) {
	        this.radio.lastBadHtml = badHtml;
	    }
	}
}
