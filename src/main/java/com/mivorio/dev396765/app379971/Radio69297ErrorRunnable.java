package com.mivorio.dev396765.app379971;

/**
 * Shows the info dialog with only the title and description when the item's metadata could not be
 * read.
 */
final class Radio69297ErrorRunnable implements Runnable {		final Radio69297 this$0;		final AudioItem val$a;																								Radio69297ErrorRunnable(Radio69297 radio, AudioItem item) {this.this$0 = radio;this.val$a = item;}						@Override public final void run() {this.this$0.removeDialog(3);this.this$0.resetTrackInfo();this.this$0.prepareTrackInfoDialog();this.this$0.infoTitle = this.val$a.title;this.this$0.infoArtist = "";this.this$0.infoAlbum = "";this.this$0.infoGenre = "";this.this$0.infoComment = "";this.this$0.infoDescription = this.val$a.description;this.this$0.updateTrackInfoViews();this.this$0.trackInfoShown = true;this.this$0.showDialog(2);Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");}		}
