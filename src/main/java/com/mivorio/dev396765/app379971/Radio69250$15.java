package com.mivorio.dev396765.app379971;

final class Radio69250$15 implements StreamInfoTask.DownloadListener {

    final Radio69250 radio;
    final AudioItem item;

    Radio69250$15(Radio69250 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio69250.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onResult(String url, int responseCode) {
        // Only result codes -3 and -1 keep the URL.
        if (responseCode == -3 || responseCode == -1) {
            radio.streamUrl = url;
        }
    }
}
