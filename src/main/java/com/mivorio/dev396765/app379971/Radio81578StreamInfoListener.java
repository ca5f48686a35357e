/*
 * Bridges a MediaLoader load for one AudioItem back to Radio81578: a StreamInfo result goes to
 * showTrackInfo, and some load errors record their text.
 */
package com.mivorio.dev396765.app379971;

final class Radio81578StreamInfoListener implements MediaLoader.MediaLoadListener
{
	final  Radio81578    radio;
	final  AudioItem     item;

	Radio81578StreamInfoListener (Radio81578 radio, AudioItem item)
	{
		this.radio            = radio;
		this.item             = item;
	}

	@Override
	public final void onStreamInfo (StreamInfo streamInfo)
	{
		this.radio.showTrackInfo (this.item, streamInfo);
	}

	@Override
	public final void onError (String html, int error)
	{
		// Remember the response text for these two error codes
		if (error == -3 ||
			error == -1)
		{
			// Each matching error overwrites the previous lastBadHtml, and any other code leaves
			// it unchanged.
			this.radio.lastBadHtml = html;
		}
	}
}
