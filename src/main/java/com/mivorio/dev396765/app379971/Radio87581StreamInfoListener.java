/*
 * Carries one item's stream-status result back to its Radio87581 screen, where showTrackInfo
 * displays it.
 */
package com.mivorio.dev396765.app379971;

final class Radio87581StreamInfoListener implements MediaLoader.MediaLoadListener {
	final Radio87581 owner;

	final AudioItem item;

	Radio87581StreamInfoListener(Radio87581 radio, AudioItem bTrack) {
		owner = radio;
		item = bTrack;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, int status) {
		// -1 (unreachable) and -3 (not a status) are StreamInfoTask's codes; that task passes the
		// stream address as the first argument.
		if (status == -3 || status == -1)
			owner.lastBadHtml = html;
	}

}
