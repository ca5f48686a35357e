/*
 * Handles a TrackMetadata result by closing dialog 3 and refilling Radio69297's track info: title
 * and description come from the AudioItem, while artist, album and genre come from the metadata.
 */
package com.mivorio.dev396765.app379971;

/**
 * A null metadata turns artist, album and genre into empty strings, and the comment field is blank
 * either way; views are updated before the dialog is prepared and shown.
 */
final class Radio69297MetadataCallback implements MetadataCallback {		final Radio69297 radio;		final AudioItem item;																				Radio69297MetadataCallback(Radio69297 radio, AudioItem item) {this.radio = radio;this.item = item;}						@Override public final void onMetadata(TrackMetadata metadata) {this.radio.removeDialog(3);this.radio.resetTrackInfo();this.radio.infoTitle = this.item.title;if(metadata != null) {this.radio.infoArtist = metadata.artist;this.radio.infoAlbum = metadata.album;this.radio.infoGenre = metadata.genre;} else {this.radio.infoArtist = "";this.radio.infoAlbum = "";this.radio.infoGenre = "";}this.radio.infoComment = "";this.radio.infoDescription = this.item.description;this.radio.updateTrackInfoViews();this.radio.trackInfoShown = true;this.radio.prepareTrackInfoDialog();this.radio.showDialog(2);Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");}		}
