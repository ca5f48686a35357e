package com.mivorio.dev396765.app379971;

/**
 * Fields missing from the metadata are shown as empty strings. The loading dialog 3 is removed
 * before the info dialog 2 is shown.
 */
final class Radio69297MetadataCallback implements MetadataCallback {		final Radio69297 this$0;		final AudioItem val$a;																				Radio69297MetadataCallback(Radio69297 radio, AudioItem item) {this.this$0 = radio;this.val$a = item;}						@Override public final void onMetadata(TrackMetadata metadata) {this.this$0.removeDialog(3);this.this$0.resetTrackInfo();this.this$0.infoTitle = this.val$a.title;if(metadata != null) {this.this$0.infoArtist = metadata.artist;this.this$0.infoAlbum = metadata.album;this.this$0.infoGenre = metadata.genre;} else {this.this$0.infoArtist = "";this.this$0.infoAlbum = "";this.this$0.infoGenre = "";}this.this$0.infoComment = "";this.this$0.infoDescription = this.val$a.description;this.this$0.updateTrackInfoViews();this.this$0.trackInfoShown = true;this.this$0.prepareTrackInfoDialog();this.this$0.showDialog(2);Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");}		}
