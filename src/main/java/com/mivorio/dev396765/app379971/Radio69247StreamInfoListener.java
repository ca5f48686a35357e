/*
 * Passes one item's stream info to Radio69247.showTrackInfo. On an error it may record the
 * response text in the screen's lastBadHtml, and otherwise ignores the error.
 */
package com.mivorio.dev396765.app379971;

final class Radio69247StreamInfoListener implements MediaLoader.MediaLoadListener
{
	final Radio69247 radio;

	final AudioItem        item;

	Radio69247StreamInfoListener( Radio69247 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo( StreamInfo info )
	{
		radio.showTrackInfo( item, info );
	}

	@Override
	public final void onError( String html, int errorCode )
	{
		// Remember the response only for error codes -3 and -1
		if ( errorCode == -3 ||
				errorCode == -1 )
		{
			radio.lastBadHtml = html;
		}
	}
}
