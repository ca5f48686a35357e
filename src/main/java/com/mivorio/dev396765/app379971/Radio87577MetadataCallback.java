/*
 * Handles a TrackMetadata result for one AudioItem by closing dialog 3 on Radio87577 and refilling
 * its track info. Title and description come from the item, and artist, album and year come from
 * the metadata. It then updates the views, prepares and shows dialog 2, and logs the MediaMetadata
 * event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87577MetadataCallback implements com.mivorio.dev396765.app379971.MetadataCallback {
    final Radio87577 radio;
    final com.mivorio.dev396765.app379971.AudioItem item;

    Radio87577MetadataCallback(Radio87577 radio87577, com.mivorio.dev396765.app379971.AudioItem audioitem) {
        this.radio = radio87577;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(com.mivorio.dev396765.app379971.TrackMetadata metadata) {
        radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = item.title;
        // Null metadata gives empty strings for the three fields; non-null fields are copied
        // without any check.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is cleared on this path no matter what the metadata holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // The dialog is prepared only after the views have been updated and the info marked as
        // shown.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
        com.mivorio.dev396765.app379971.Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
