package com.mivorio.dev396765.app379971;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: opening a connection, checking its content type and copying its
 * body to a file with progress callbacks.
 */
public final class HttpHelper {

    public interface ProgressCallback {
        /** Bytes between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long bytes);

        /** Returns true to stop the transfer. */
        boolean onProgress(long bytes);
    }

    private HttpHelper() {
    }

    /** Opens an HTTP(S) connection, or returns null for an address that is not HTTP. */
    public static HttpURLConnection openConnection(String from, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(from).openConnection();
        // A well-formed address of another scheme gives a non-HTTP connection and so null; a
        // malformed address throws instead.
        if (!(connection instanceof HttpURLConnection)) return null;
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        // HttpURLConnection follows redirects only within one protocol, so an http to https
        // redirect is not followed.
        http.setInstanceFollowRedirects(true);
        if (acceptHeader != null) http.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) http.setRequestProperty("User-Agent", userAgent);
        return http;
    }

    /** True when the response's MIME type is one of the unacceptable ones. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> unacceptableMimeTypes) throws IOException {
        String contentType = connection.getContentType();
        // A response without a content type counts as acceptable.
        if (contentType == null) return false;
        // Drops parameters: "audio/mpeg; charset=UTF-8" compares as "audio/mpeg".
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) return true;
        }
        return false;
    }

    /**
     * Copies the response body to the file, reporting progress; the file appears only once it is
     * whole, and a transfer stopped by the callback or failing leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        // The body goes to a ".part" sibling, so a file already at the target stays untouched
        // until the rename.
        File part = new File(file.getPath() + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            // -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                bytes += read;
                // Reports come every getBufferSize() bytes; with 65536 and full 8192-byte reads,
                // after every eighth read.
                if (bytes - reported >= callback.getBufferSize()) {
                    reported = bytes;
                    // The return still runs the finally block, which deletes the partial file.
                    if (callback.onProgress(bytes)) return;
                }
            }
            // The last report always carries the total and can still stop the transfer.
            complete = !callback.onProgress(bytes);
        } finally {
            connection.disconnect();
            if (!complete) part.delete();
        }
        // A failed rename discards the copy and throws; a stop at the final report only discards
        // it.
        if (!complete || !part.renameTo(file)) {
            part.delete();
            if (complete) throw new IOException("Unable to write " + file);
        }
    }
}
