/*
 * Runs as an AsyncTask. doInBackground builds the status page address from the stream address,
 * downloads the page and parses it, and leaves the address and an error code in fields.
 * onPostExecute then reports to the listener on the main thread.
 */
package com.mivorio.dev396765.app379971;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads the 7.html status page of the Shoutcast server a stream comes from. The listener hears
 * the status, or an error and then the empty status.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * With ERROR_NOT_A_STATUS, these are the only codes this task reports; the screens' listeners
     * check for both.
     */
    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_NOT_A_STATUS = -3;

    private final MediaLoader.MediaLoadListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the first's writes visible
     * to the second, so no locking is used.
     */
    private String address;
    /**
     * Stays 0 unless doInBackground returns null.
     */
    private int errorCode;

    public StreamInfoTask(MediaLoader.MediaLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        address = uris[0];
        Uri stream = Uri.parse(address);
        String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            // Shoutcast serves its status page to browsers only.
            HttpURLConnection connection = HttpHelper.openConnection(page, "text/html", "Mozilla/5.0", 15000, 15000);
            if (connection == null) {
                errorCode = ERROR_UNREACHABLE;
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1 && !isCancelled()) bytes.write(buffer, 0, read);
                // A page without a body holding seven comma fields parses to null and becomes code
                // -3.
                StreamInfo info = StreamInfo.parse(bytes.toString(StandardCharsets.UTF_8.name()));
                if (info == null) errorCode = ERROR_NOT_A_STATUS;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Each completed task ends with exactly one onStreamInfo call, preceded by onError when
        // nothing was parsed.
        if (info == null) listener.onError(address, errorCode);
        listener.onStreamInfo(info != null ? info : StreamInfo.empty());
    }
}
