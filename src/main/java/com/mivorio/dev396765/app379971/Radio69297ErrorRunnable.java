/*
 * Runnable for the error path of the track info lookup: it rebuilds Radio69297's track info from
 * the AudioItem's title and description alone, leaves every other field blank, shows dialog 2 and
 * logs an analytics event labelled as the error case.
 */
package com.mivorio.dev396765.app379971;

final class Radio69297ErrorRunnable implements Runnable {		final Radio69297 radio;		final AudioItem item;																								Radio69297ErrorRunnable(Radio69297 radio, AudioItem item) {this.radio = radio;this.item = item;}						@Override public final void run() {this.radio.removeDialog(3);this.radio.resetTrackInfo();this.radio.prepareTrackInfoDialog();this.radio.infoTitle = this.item.title;this.radio.infoArtist = "";this.radio.infoAlbum = "";this.radio.infoGenre = "";this.radio.infoComment = "";this.radio.infoDescription = this.item.description;this.radio.updateTrackInfoViews();this.radio.trackInfoShown = true;this.radio.showDialog(2);Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");}		}
