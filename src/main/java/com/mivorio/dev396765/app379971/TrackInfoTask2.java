/*
 * doInBackground opens the address with MediaMetadataRetriever on the AsyncTask worker thread and
 * copies five tags through read. onPostExecute hands the result to the callback on the main
 * thread. read is static and package-visible, and works on any retriever that already has a
 * source.
 */
package com.mivorio.dev396765.app379971;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at an address; the callback gets them, or null.
 */
public class TrackInfoTask2 extends TrackInfoTask<String, TrackMetadata> {

    private final MetadataCallback callback;

    public TrackInfoTask2(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the network overload of setDataSource; a bad or
            // unreachable address throws a RuntimeException, which yields null.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release is wrapped because it can throw IOException; it runs after both success and
            // failure.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // extractMetadata returns null for a tag the file lacks, so any field of the result may be
        // null.
        metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread; a cancelled task skips it, so its callback is not called.
        callback.onMetadata(metadata);
    }
}
