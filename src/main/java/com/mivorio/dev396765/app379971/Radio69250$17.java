package com.mivorio.dev396765.app379971;

final class Radio69250$17 implements Runnable {

    final Radio69250 radio;
    final AudioItem item;

    Radio69250$17(Radio69250 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio69250.access$5200(radio);
        Radio69250.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoGenre = "";
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;
        Radio69250.access$5000(radio);
        radio.trackInfoReady = true;
        radio.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
