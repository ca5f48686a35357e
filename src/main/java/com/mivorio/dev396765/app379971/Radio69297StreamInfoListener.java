package com.mivorio.dev396765.app379971;

/**
 * Only codes -3 and -1 keep the message; the fetched stream info is handed to Radio69297 together
 * with the item.
 */
final class Radio69297StreamInfoListener implements MediaLoader.MediaLoadListener {		final Radio69297 this$0;		final AudioItem val$a;										Radio69297StreamInfoListener(Radio69297 radio, AudioItem item) {this.this$0 = radio;this.val$a = item;}				@Override public final void onStreamInfo(StreamInfo info) {this.this$0.showTrackInfo(this.val$a, info);}				@Override public final void onError(String message, int code) {if(code == -3 || code == -1) {this.this$0.streamMessage = message;}}	}
