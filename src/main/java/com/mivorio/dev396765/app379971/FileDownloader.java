/*
 * Downloads one URL per queued intent to a file and reports each stage through local broadcasts.
 * Cancel intents are handled on the main thread in onStartCommand, which sets volatile flags. The
 * worker thread checks those flags in onHandleIntent and, through ProgressListener, during the
 * transfer. onHandleIntent reads the request extras and calls downloadFile. downloadFile holds a
 * Wi-Fi lock while HttpHelper writes the file and feeds progress to the listener. onHandleIntent
 * then broadcasts CANCELLED or DOWNLOADED.
 */
package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Handled in onStartCommand; the same intent is still queued, and onHandleIntent drops it on
     * arrival.
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev396765.app379971.FileDownloader.action.CANCEL";
    public final static String BROADCAST_CANCELLED = "com.mivorio.dev396765.app379971.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev396765.app379971.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev396765.app379971.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev396765.app379971.FileDownloader.broadcast.ERROR";
    public final static String BROADCAST_PROGRESS = "com.mivorio.dev396765.app379971.FileDownloader.broadcast.PROGRESS";

    public final static String EXTRA_FROM_URI = "com.mivorio.dev396765.app379971.extra.FROM_URI";
    /**
     * Lets a cancel intent tell the current request apart from an earlier one for the same URI.
     */
    public final static String EXTRA_TIMESTAMP = "com.mivorio.dev396765.app379971.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev396765.app379971.extra.TO_PATH";
    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev396765.app379971.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev396765.app379971.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_OVERWRITE = "com.mivorio.dev396765.app379971.extra.OVERWRITE";
    public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev396765.app379971.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev396765.app379971.extra.TOTAL_BYTES";
    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread in onStartCommand and onDestroy and read on the worker thread, so
     * it must be volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, compared against incoming cancel intents.
     */
    private volatile String currentUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for every download; cancel paths set its own flag so that the running transfer sees
     * it.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false. Returns
     * null for null input or after an IOException, which is broadcast as an error first. If the
     * target is a directory, the file name is guessed from the URL; for example, a URL ending in
     * a.pdf with a directory /dl gives /dl/a.pdf.
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {
        if ((from == null) || (to == null)) return null;

        File file = new File(to);

        if (file.isDirectory()) {
            String name = URLUtil.guessFileName(from, null, null);
            if (name == null) {
                // This exception is not caught by the IOException handler below, so it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, name);
        }

        // An existing file is returned without a DOWNLOADING broadcast, and the caller still
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        // acquire WifiLock
        WifiManager wifi = (WifiManager)getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Acme-FileDownloader");
        try {
            if(wifiLock != null) {
                // With reference counting off, the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws, the download still goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // broadcast that the download is starting and initialize listener
            String path = file.getAbsolutePath();
            Intent broadcast;

            broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies the caller's extras first so receivers can match the broadcast to their
            // request; the URI and path below overwrite any same-named keys.
            if (request != null) broadcast.putExtras(request.getExtras());
            broadcast.putExtra(EXTRA_FROM_URI, from);
            broadcast.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(broadcast);

            // Gets a copy of the request so later changes to the original intent do not reach the
            // progress broadcasts.
            progressListener = new ProgressListener(from, new Intent(request));

            if (from == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // start downloading
            HttpURLConnection connection = HttpHelper.openConnection(from, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so it ends in the catch below: an
                    // error broadcast and a null result.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.download(connection,
                        file,
                        progressListener);
            }

            return file;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(from, e.getMessage(), request);
            return null;
        }
        finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri, Intent request) {
        Intent broadcast ;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) broadcast.putExtras(request.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent request) {
        Intent broadcast ;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) broadcast.putExtras(request.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onStartCommand or onHandleIntent call that
        // broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets an in-flight download stop at its next progress callback when the service is torn
        // down.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the queue through super.onStartCommand and are already handled.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the caller opts out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the success path, so a download cancelled midway never reports
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null file means an error broadcast has already been sent.
        if (file != null) {
            String path = file.getAbsolutePath();
            Intent broadcast;

            broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra(EXTRA_FROM_URI, currentUri);
            broadcast.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side matches anything. With a current timestamp of 1000, a
                // cancel stamped 900 is stale and ignored, while 1000 or 1200 cancels.
                boolean tsIsCurrent = (ts == 0 || timestamp == 0 || ts >= timestamp);
                // A null URI cancels whatever is running, and an empty URI cancels nothing. Any
                // other URI must equal the current one and pass the timestamp check.
                if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals(currentUri) && tsIsCurrent)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents still go to the queue; onHandleIntent ignores them after the current work.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a PROGRESS broadcast for each chunk HttpHelper reports, and returns the cancel flag to
     * it.
     */
    final class ProgressListener implements HttpHelper.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener (String from, Intent intent) {
            fromUri = from;
            requestIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer size is 5% of the total with a floor of 2 MiB. A 100,000,000-byte file
            // gives 5,000,000. A 10,000,000-byte file, or a total still at 0, gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled) {
                Intent broadcast;

                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) broadcast.putExtras(requestIntent.getExtras());
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }
}
