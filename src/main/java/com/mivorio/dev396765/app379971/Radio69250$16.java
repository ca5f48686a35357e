package com.mivorio.dev396765.app379971;

final class Radio69250$16 implements MetadataCallback {

    final Radio69250 radio;
    final AudioItem item;

    Radio69250$16(Radio69250 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is taken down before dialog 2 is shown with the fields filled in below.
        radio.removeDialog(3);
        Radio69250.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoGenre = metadata.genre;
        } else {
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
            radio.trackInfoGenre = "";
        }
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;
        Radio69250.access$5000(radio);
        // The flag is set before dialog 2 is shown, so the dialog builds from the fields just set.
        radio.trackInfoReady = true;
        Radio69250.access$5400(radio);
        radio.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
