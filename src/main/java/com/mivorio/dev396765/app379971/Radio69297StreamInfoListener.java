/*
 * Passes a loaded StreamInfo, with the item it was built for, to Radio69297.showTrackInfo; of the
 * load errors, only codes -3 and -1 keep their message in streamMessage.
 */
package com.mivorio.dev396765.app379971;

final class Radio69297StreamInfoListener implements MediaLoader.MediaLoadListener {		final Radio69297 radio;		final AudioItem item;										Radio69297StreamInfoListener(Radio69297 radio, AudioItem item) {this.radio = radio;this.item = item;}				@Override public final void onStreamInfo(StreamInfo info) {this.radio.showTrackInfo(this.item, info);}				@Override public final void onError(String message, int code) {if(code == -3 || code == -1) {this.radio.streamMessage = message;}}	}
