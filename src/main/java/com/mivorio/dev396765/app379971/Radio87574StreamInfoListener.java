/*
 * Sends a loaded StreamInfo, with its AudioItem, to Radio87574.showTrackInfo.
 */
package com.mivorio.dev396765.app379971;

final class Radio87574StreamInfoListener implements MediaLoader.MediaLoadListener
{
	final Radio87574 owner;
	final AudioItem item;

	Radio87574StreamInfoListener(Radio87574 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int loadError)
	{
		// The html is kept in lastBadHtml only for codes -3 and -1, and each match overwrites the
		// last.
		if (loadError == -3 || loadError == -1)
		{
			owner.lastBadHtml = html;
		}
	}

}
