/*
 * Passes one item's stream-status result to its Radio87598 screen. After a -1 or -3 failure it
 * keeps the first argument, which StreamInfoTask sets to the stream address, in lastBadHtml.
 */
package com.mivorio.dev396765.app379971;

final class Radio87598StreamInfoListener
	implements MediaLoader.MediaLoadListener {

	final AudioItem item;

	Radio87598StreamInfoListener(final Radio87598 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}

	/** The parent radio object. */
	private final Radio87598 radio;
}
