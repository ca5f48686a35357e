/*
 * Keeps an in-memory map of cached audio items (AudioCacheMap) inside an Android service, and
 * hands the slow work to other services by intent: downloads go to FileDownloader, and loading,
 * saving and updating cache files go to AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * Their results come back as LocalBroadcastManager broadcasts to four receivers, which are
 * registered in onCreate and unregistered in onDestroy. Those receivers update the current map,
 * the set of in-flight URIs and the active-download counter. Status changes in the adopted map
 * reach cacheListener, which stamps lastChangeTime and rebroadcasts them. The map is saved when
 * the counter falls to zero, when the service is destroyed or on a SAVE_CACHE command, but only if
 * lastChangeTime is later than lastSaveTime (SAVE_CACHE can skip that check). A static registry
 * maps cache filenames to maps, and startSave fills it before starting the saver with that
 * filename.
 */
package com.mivorio.dev396765.app379971;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients both as a bound service, through onBind, and as a started one, through
 * onStartCommand. Both routes reach the same public methods and act on whichever map cacheMap
 * holds at that moment.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

    // Constants
    static final String AUDIO_CACHE_SP_NAME = "AudioCacheService";
    /**
     * Prefix for the private SharedPreferences boolean keys that mark a cache file as not found.
     * markNotFound writes prefix plus filename, and mergeCacheFile reads it to skip that file. No
     * code here ever removes such a key.
     */
    private static final String AUDIO_CACHE_SP_NOTFOUND = "notfound_";

    // Resources
    private NotificationManager notificationManager = null;
    /**
     * Built once by getDownloadNotification and reused, so content text and progress set for one
     * download stay in later builds until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    // Broadcasting
    LocalBroadcastManager broadcastManager = null;
    /**
     * Each receiver field stays null until onCreate registers it and is nulled again in onDestroy;
     * the null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    // Current state
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    /**
     * Raised once by every startDownload call, through showForegroundNotification, and lowered by
     * downloadFinished or by the updater receiver. It is clamped at zero, and reaching zero
     * triggers a save and removes the foreground notification.
     */
    private int activeDownloads = 0;
    /**
     * URIs whose download this service started, or whose DOWNLOADING report it accepted. The set
     * is created on first use and reset to null when it empties, and isInFlight treats null as
     * empty.
     */
    private Set<String> inFlightUrls = null;

    /**
     * Handed to every AudioCacheMap that this service creates or adopts. It turns the map's delete
     * result into a DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String filename, String path, boolean result) {
            if (result) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(
                    filename,
                    getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    // Audio cache
    private String currentCacheFile = "";
    /**
     * When not empty, the saver receiver starts loading this file once the pending save ends,
     * whatever its outcome. startLoad clears it once that load has been started.
     */
    private String queuedCacheFile = "";
    /**
     * The one filename whose save result is awaited; the saver receiver ignores broadcasts for any
     * other name. It stays null until onCreate sets it to empty.
     */
    private String pendingSaveFile;
    /**
     * The filename of the plain, non-merge load that is awaited. startLoad refuses to start the
     * same name again while it is set, and the loader receiver clears it on every outcome.
     */
    private String loadingFilename;
    /**
     * Field initializers run in textual order, so deleteCallback is already set here.
     * cacheListener is declared further down and is still null at this point, which is why
     * onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * If set, it receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private TrackInfoLoader.StatusListener downstreamListener;
    /**
     * Shared by every instance of this service in the process and keyed by cache filename. It is
     * created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The size argument passed to every AudioCacheMap constructed in this class.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * The counter is raised before the notification is posted, so each call must be matched by
     * exactly one downloadFinished or one decrement in the updater receiver. Progress updates
     * reuse the same notification id, so they replace this notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing it,
     * because ConcurrentHashMap does not accept null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename == null ||
                filename.length() <= 0 ||
                cacheMaps == null ? null : cacheMaps.get(filename));
    }

    /**
     * Writes true under the prefix plus the filename. apply() commits asynchronously, so a read
     * that follows at once may still see the old value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SP_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean(AUDIO_CACHE_SP_NOTFOUND + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * The map is published under the filename before the saver service starts, and pendingSaveFile
     * is set before the start call. A second request for the name that is already pending is
     * dropped. A request for a different name replaces the pending one, and the saver receiver
     * then ignores the result for the earlier name.
     */
    private void startSave(String filename, AudioCacheMap cache_map) {
        if (filename != null && filename.length() > 0 && cache_map != null) {
            if (!filename.equals(pendingSaveFile)) {
                Intent load =  new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cache_map);
                load.putExtra("com.mivorio.dev396765.app379971.extra.FILENAME", filename);
                pendingSaveFile = filename;
                // ContextCompat uses startForegroundService on API 26 and later, and plain
                // startService on older versions.
                ContextCompat.startForegroundService(this, load);
            }
        }
    }

    /**
     * If no map is registered under the filename, a fresh empty map becomes current, is
     * registered, and a load is started to fill it; the old map's entries are not carried over. If
     * a map is registered, it is adopted with this service's callbacks, and with merge true the
     * previous current map is merged into it first, provided it is a different object.
     * currentCacheFile is updated after both branches.
     */
    private void selectCache(final String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.cacheListener = cacheListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.cacheListener = cacheListener;
            if (merge && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentCacheFile = filename;
    }

    /**
     * Saves the current map under currentCacheFile only when hasUnsavedChanges is true. If
     * currentCacheFile is empty, startSave ignores the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSave(currentCacheFile, cacheMap);
        }
    }

    /**
     * Sent when startDownload finds the file already on disk, so listeners get the path without a
     * download taking place.
     */
    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent broadcast_message = new Intent();
        broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", from_uri);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(broadcast_message);
    }

    /**
     * The comparison is strict, so with both times still at zero the map counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the audio_cache channel, which onCreate creates on API 26 and later. The builder is
     * ongoing, alerts only once, and hides its timestamp, so repeated progress updates stay
     * silent.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever filename it is given.
     */
    private void saveToCache(final String filename) {
        startSave(filename, cacheMap);
    }

    private void trackInFlight(String from_uri) {
        // An ArraySet suits the few URIs expected here. It is created on first use, and
        // untrackInFlight drops it again when it becomes empty.
        if (inFlightUrls == null) inFlightUrls = new ArraySet<String>();
        inFlightUrls.add(from_uri);
    }

    private void untrackInFlight(String from_uri) {
        if (inFlightUrls != null) {
            inFlightUrls.remove(from_uri);
            // Setting the set back to null keeps the invariant that an empty set is never stored.
            if (inFlightUrls.isEmpty()) inFlightUrls = null;
        }
    }

    /**
     * Decrements first, then clamps. For example, a count of 2 drops to 1 with no further action,
     * and 1 drops to 0, which saves any changes and removes the foreground notification. An extra
     * call at 0 goes to -1, is clamped back to 0, and repeats the save check and stopForeground,
     * so surplus calls do no harm.
     */
    private void downloadFinished() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Returns the part after the last '/' (or '\' if there is no '/')
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        // For example, "/a/b/c.mp3" gives index 4 and so "c.mp3". A path with no separator is
        // returned unchanged, and a path ending in a separator gives an empty string.
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    // Asks the updater to mark the item as downloaded in a cache file that is not the current one
    private void requestSetDownloaded(String cache_filename, String key, String path, Intent source) {
        // All three values must be non-empty; otherwise no update is requested, so a DOWNLOADED
        // report with no cache filename is dropped for other files.
        if (cache_filename != null && !cache_filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent update = new Intent("com.mivorio.dev396765.app379971.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // The downloader broadcast's extras, including any AUTOPLAY and AUTOPLAY_INTENT,
                // are copied in first. The three explicit extras are put afterwards, so they
                // overwrite any copied extras with the same names.
                update.putExtras(source.getExtras());
            }
            update.putExtra("com.mivorio.dev396765.app379971.extra.AUDIO_CACHE_FILENAME", cache_filename);
            update.putExtra("com.mivorio.dev396765.app379971.extra.KEY", key);
            update.putExtra("com.mivorio.dev396765.app379971.extra.PATH", path);
            ContextCompat.startForegroundService(this, update);
        }
    }

    /**
     * Handles FileDownloader reports. A report concerns the current map when its
     * AUDIO_CACHE_FILENAME equals currentCacheFile, or when the current map already contains the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String cache_filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.AUDIO_CACHE_FILENAME");
            // If the extra is missing, current_cache is false, and only membership in the current
            // map can make the report count.
            boolean current_cache = (cache_filename != null && cache_filename.equals(currentCacheFile));
            if ("com.mivorio.dev396765.app379971.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FROM_URI");
                // Marks the item DOWNLOADING, tracks it as in flight, and rebroadcasts the report
                // as the service's own DOWNLOADING action with the same URI and path.
                if (from_uri != null && from_uri.length() > 0 && (current_cache || cacheMap.contains(from_uri))) {
                    final String to_path = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.TO_PATH");
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                    trackInFlight(from_uri);
                    Intent broadcast_message = new Intent();
                    broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.DOWNLOADING");
                    broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", from_uri);
                    broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(broadcast_message);
                }
            } else if ("com.mivorio.dev396765.app379971.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // The flag is set to true here and set back to false by deleteCacheFile after
                    // the file has been removed.
                    if (current_cache || cacheMap.contains(from_uri)) {
                        final String to_path = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.TO_PATH");
                        cacheMap.setFlag(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
                        // A cancelled PendingIntent throws CanceledException. It is swallowed so
                        // that the in-flight and counter bookkeeping below still runs.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // was_in_flight must be read before untrackInFlight removes the URI. A
                        // report for the current file lowers the counter even when the URI was not
                        // tracked, and the clamp in downloadFinished keeps the count from going
                        // negative.
                        boolean was_in_flight = current_cache || isInFlight(from_uri);
                        untrackInFlight(from_uri);
                        broadcastDownloaded(from_uri, to_path);
                        if (was_in_flight) {
                            downloadFinished();
                        }
                    }
                    // A report for another cache file is passed on to the updater so that file
                    // records the download. If the current map also contains the URI, both
                    // branches run.
                    if (!current_cache) {
                        final String to_path = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.TO_PATH");
                        requestSetDownloaded(cache_filename, from_uri, to_path, intent);
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FROM_URI");
                // Updates the same notification id that startForeground used, so the ongoing
                // notification shows the file name and the progress, for example 512000 of 2048000
                // bytes as a quarter-full bar. The long byte counts are cast to int for
                // setProgress.
                if (from_uri != null && from_uri.length() > 0 && (current_cache || cacheMap.contains(from_uri))) {
                    long progress_bytes = intent.getLongExtra("com.mivorio.dev396765.app379971.extra.PROGRESS_BYTES", 0L);
                    long total_bytes = intent.getLongExtra("com.mivorio.dev396765.app379971.extra.TOTAL_BYTES", 0L);
                    final String to_path = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.TO_PATH");
                    String name = to_path != null ? getFileNameFromPath(to_path) : "";
                    Notification notif = getDownloadNotification()
                            .setContentText(name)
                            .setProgress((int) total_bytes, (int) progress_bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            } else if ("com.mivorio.dev396765.app379971.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FROM_URI");
                // Cancellation marks the item and lowers the counter under the same in-flight rule
                // as DOWNLOADED. Unlike DOWNLOADED, no broadcast is sent.
                if (from_uri != null && from_uri.length() > 0 && (current_cache || cacheMap.contains(from_uri))) {
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                    if (current_cache || isInFlight(from_uri)) {
                        untrackInFlight(from_uri);
                        downloadFinished();
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FROM_URI");
                // The downloader's message is passed on in the FILE extra of the service's ERROR
                // action. Without a message, broadcastError sends an empty FILE.
                if (from_uri != null && from_uri.length() > 0 && (current_cache || cacheMap.contains(from_uri))) {
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast_message = new Intent();
                        broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.ERROR");
                        broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FILE", message);
                        broadcastManager.sendBroadcast(broadcast_message);
                    } else {
                        broadcastError();
                    }
                    if (current_cache || isInFlight(from_uri)) {
                        untrackInFlight(from_uri);
                        downloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for pendingSaveFile. All three outcomes clear it, so the same name can
     * be saved again, and start any queued load; only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Uses the time the broadcast arrives, not the time the save started.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast_message = new Intent();
                    broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.SAVED");
                    broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast_message);
                    pendingSaveFile = "";
                    if (queuedCacheFile != null && queuedCacheFile.length() > 0) {
                        startLoad(queuedCacheFile);
                        queuedCacheFile = "";
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedCacheFile != null && queuedCacheFile.length() > 0) {
                        startLoad(queuedCacheFile);
                        queuedCacheFile = "";
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedCacheFile != null && queuedCacheFile.length() > 0) {
                        startLoad(queuedCacheFile);
                        queuedCacheFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED follows one of two paths. A merge load folds the current map into the loaded file's
     * map and then deletes that file. A normal load is accepted only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev396765.app379971.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // If the loader registered no map under this filename, the whole merge is
                        // skipped and nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentCacheFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.cacheListener = cacheListener;
                                    // The loaded map absorbs the current map, becomes current, and
                                    // is registered under currentCacheFile, so the current
                                    // filename now points at the combined data.
                                    if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);
                                    cacheMap = map;
                                    registerCacheMap(currentCacheFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously and its result
                                // is not used.
                                File file_ref = getFileStreamPath(filename);
                                final String path = file_ref.getAbsolutePath();
                                if (file_ref.exists()) {
                                    FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result of removing the merged cache file is not used
                                        }
                                    });
                                    t.execute(path);
                                }
                                // Marking the file not found makes later mergeCacheFile calls skip
                                // it, and removing it from the registry drops the stale map.
                                // Stamping lastChangeTime makes the next save write the combined
                                // map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain LOADED is honoured only for the current file. selectCache with
                        // merge true adopts the registered map, merging in the interim map if it
                        // is a different object. Clearing loadingFilename lets that file be loaded
                        // again.
                        if (filename.equals(currentCacheFile)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedCacheFile)) queuedCacheFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
                // Only the awaited load is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev396765.app379971.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is only marked, so future merges skip it and
                // no error is broadcast. For a plain load, an error is broadcast only if it was
                // the awaited one.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev396765.app379971.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored without any broadcast.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file. The
     * decrement-and-clamp steps here do the same work as downloadFinished, inline.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.PATH");
                    // The AUTOPLAY extras read here are the ones copied in by
                    // requestSetDownloaded, if the updater passed them on.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // DOWNLOADED is broadcast in both cases, but the counter is lowered only for a
                    // key this service counted as in flight.
                    if (isInFlight(key)) {
                        if (inFlightUrls != null) {
                            inFlightUrls.remove(key);
                            if (inFlightUrls.isEmpty()) inFlightUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.KEY");
                // Cancellation and error only settle the in-flight bookkeeping. No broadcast is
                // sent, and the map is left untouched.
                if (key != null && key.length() > 0 && isInFlight(key)) {
                    if (inFlightUrls != null) {
                        inFlightUrls.remove(key);
                        if (inFlightUrls.isEmpty()) inFlightUrls = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.KEY");
                if (key != null && key.length() > 0 && isInFlight(key)) {
                    if (inFlightUrls != null) {
                        inFlightUrls.remove(key);
                        if (inFlightUrls.isEmpty()) inFlightUrls = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A load for the name already awaited is dropped. Unlike the saver, the loader is started with
     * plain startService.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent load =  new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.mivorio.dev396765.app379971.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(load);
            // A queued request for the same file is met by this load, so the queue is cleared.
            if (filename.equals(queuedCacheFile)) queuedCacheFile = "";
        }
    }

    /**
     * These four setters forward to the current map and do nothing after onDestroy has set it to
     * null.
     */
    public final void updateProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void updateProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setProgressStatus(key, progress, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }

    /**
     * Every status change from the adopted map marks the map unsaved, then sends STATUS_CHANGE
     * with the state's enum name and the key in FILE.
     */
    private TrackInfoLoader.StatusListener cacheListener = new TrackInfoLoader.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast_message = new Intent();
            broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.STATUS_CHANGE");
            broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.STATUS", state.name());
            broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast_message);
            if (downstreamListener != null) downstreamListener.onStatusChanged(key, state);
        }
    };

    /**
     * Returns true when the URI is already in flight (the counter is left alone), when a download
     * starts, or when the file already exists. It returns false when offline, when there is no
     * map, or when the URI is null or empty.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        // Checked before the notification is posted, so a repeated request does not raise the
        // counter.
        if (isInFlight(from_uri)) return true;
        String filename = null;
        NotificationCompat.Builder builder = getDownloadNotification();
        Notification notif = builder
                .setContentText("")
                .build();
        // The foreground notification and the counter increment happen before any of the checks
        // below, so every path that starts no download calls downloadFinished before returning.
        showForegroundNotification(notif);
        if (cacheMap != null) {
            if (from_uri != null) {
                if (from_uri.length() > 0) {
                    // overwrite only decides whether the isCached check is bypassed. The
                    // downloader is sent OVERWRITE false in every case.
                    if (overwrite || !cacheMap.isCached(from_uri)) {
                        if (NetworkState.isOnline()) {
                            cacheMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                            // Creates the cache directory before a file path is built inside it.
                            // The result of mkdirs is not checked.
                            new File(cacheMap.getDirectory()).mkdirs();
                            filename = cacheMap.buildFilePath(from_uri);
                            // The item records its target path before the request is sent, so
                            // TO_PATH and later getFilePath calls agree.
                            cacheMap.setFilePath(from_uri, filename);
                            Intent download = new Intent(this, FileDownloader.class);
                            download.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", from_uri);
                            download.putExtra("com.mivorio.dev396765.app379971.extra.TO_PATH", cacheMap.getFilePath(from_uri));
                            download.putExtra("com.mivorio.dev396765.app379971.extra.ACCEPT_HEADER", "audio/*");
                            download.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", autoplay);
                            // Sending the current filename lets the receivers route the result. If
                            // the current file changes before the download finishes, the
                            // DOWNLOADED report goes to the updater for the old file.
                            download.putExtra("com.mivorio.dev396765.app379971.extra.AUDIO_CACHE_FILENAME", currentCacheFile);
                            download.putExtra("com.mivorio.dev396765.app379971.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplay_intent != null) {
                                download.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", autoplay_intent);
                            }
                            download.putExtra("com.mivorio.dev396765.app379971.extra.OVERWRITE", false);
                            ArrayList<String> disallowed_mime_types = new ArrayList<String>();
                            disallowed_mime_types.add("text/html");
                            // Responses typed text/html are excluded, so that an HTML page
                            // returned in place of audio is not accepted.
                            download.putStringArrayListExtra("com.mivorio.dev396765.app379971.extra.UNACCEPTABLE_MIME_TYPES", disallowed_mime_types);
                            startService(download);
                            // The URI is tracked after the start call, and the counter raised at
                            // the top stays raised until a DOWNLOADED, CANCELLED or ERROR report
                            // lowers it.
                            trackInFlight(from_uri);
                            return true;
                        } else {
                            downloadFinished();
                            return false;
                        }
                    } else {
                        final String path = cacheMap.getFilePath(from_uri);
                        final File file_ref = new File(path);
                        // An existing file is reported as already cached and marked READY without
                        // any download; it is not tracked as in flight and its count is lowered
                        // again at once.
                        if (file_ref.exists()) {
                            cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(from_uri, path);
                            downloadFinished();
                            return true;
                        } else {
                            // The entry is cached but its file is missing, so it is downloaded
                            // again with the same request as above.
                            if (NetworkState.isOnline()) {
                                cacheMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                                new File(cacheMap.getDirectory()).mkdirs();
                                filename = cacheMap.buildFilePath(from_uri);
                                cacheMap.setFilePath(from_uri, filename);
                                Intent download = new Intent(this, FileDownloader.class);
                                download.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", from_uri);
                                download.putExtra("com.mivorio.dev396765.app379971.extra.TO_PATH", cacheMap.getFilePath(from_uri));
                                download.putExtra("com.mivorio.dev396765.app379971.extra.ACCEPT_HEADER", "audio/*");
                                download.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", autoplay);
                                download.putExtra("com.mivorio.dev396765.app379971.extra.AUDIO_CACHE_FILENAME", currentCacheFile);
                                download.putExtra("com.mivorio.dev396765.app379971.extra.TIMESTAMP", System.currentTimeMillis());
                                if (autoplay_intent != null) {
                                    download.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", autoplay_intent);
                                }
                                download.putExtra("com.mivorio.dev396765.app379971.extra.OVERWRITE", false);
                                ArrayList<String> disallowed_mime_types = new ArrayList<String>();
                                disallowed_mime_types.add("text/html");
                                download.putStringArrayListExtra("com.mivorio.dev396765.app379971.extra.UNACCEPTABLE_MIME_TYPES", disallowed_mime_types);
                                startService(download);
                                trackInFlight(from_uri);
                                return true;
                            } else {
                                downloadFinished();
                                return false;
                            }
                        }
                    }
                } else {
                    downloadFinished();
                    return false;
                }
            } else {
                downloadFinished();
                return false;
            }
        } else {
            downloadFinished();
            return false;
        }
    }

    /**
     * Returns an empty string when no map is present.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    /**
     * These broadcast helpers send a fresh intent with CATEGORY_DEFAULT each time, which matches
     * receivers that filter on that category.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent broadcast_message = new Intent();
        broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.DOWNLOADED");
        broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", from_uri);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(broadcast_message);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast_message = new Intent();
        broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.LOADED");
        broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast_message);
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        Intent broadcast_message = new Intent();
        broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.DELETED");
        broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", from_uri);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(broadcast_message);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast_message = new Intent();
        broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.CANCELLED");
        broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast_message);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage uses the same
     * action and adds a message and the file.
     */
    final void broadcastError() {
        Intent broadcast_message = new Intent();
        broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.ERROR");
        broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast_message);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcast_message = new Intent();
        broadcast_message.setAction("com.mivorio.dev396765.app379971.AudioCache.broadcast.ERROR");
        broadcast_message.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE", message);
        broadcast_message.putExtra("com.mivorio.dev396765.app379971.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast_message);
    }

    /**
     * Files marked not found, and the current file, are skipped. The loader is started with
     * MERGE_AND_DELETE, and the outcome arrives in the loader receiver's merge branches.
     * loadingFilename is not set, so this load neither blocks nor is blocked by a plain load.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean previously_not_found = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_SP_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    previously_not_found = prefs.getBoolean(AUDIO_CACHE_SP_NOTFOUND + filename, false);
                }
            }
            if (!previously_not_found) {
                if (!filename.equals(currentCacheFile)) {
                    Intent load =  new Intent(this, AudioCacheLoader.class);
                    load.putExtra("com.mivorio.dev396765.app379971.extra.FILENAME", filename);
                    load.putExtra("com.mivorio.dev396765.app379971.extra.MERGE_AND_DELETE", true);
                    startService(load);
                }
            }
        }
    }

    /**
     * When a current file is set, its map is registered and saved, and the new file is then
     * selected without merging, so the two files' entries stay apart. The first switch, made while
     * the name is still empty, selects with merge true, so items gathered before any file was
     * chosen are merged in if the target's map is already registered.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentCacheFile)) {
                    return;
                } else {
                    if (currentCacheFile != null && currentCacheFile.length() > 0) {
                        registerCacheMap(currentCacheFile, cacheMap);
                        saveToCache(currentCacheFile);
                    } else {
                        selectCache(filename, true);
                        return;
                    }
                }
            }
            // Reached after a save has been requested, or when cacheMap is null because the
            // service was destroyed.
            selectCache(filename, false);
        }
    }

    /**
     * False for a null URI and whenever nothing is tracked.
     */
    final boolean isInFlight(String from_uri) {
        return (inFlightUrls != null && from_uri != null && inFlightUrls.contains(from_uri));
    }

    /**
     * The simple form: the cache check applies, autoplay is off, and no autoplay intent is given.
     */
    public final boolean download(String from_uri) {
        return startDownload(from_uri, false, false, null);
    }

    /**
     * A cancel is sent only for an item that is QUEUED or DOWNLOADING. The status is not changed
     * here; the CANCELLED branch of FileDownloaderReceiver sets it.
     */
    public final void cancelDownload(String from_uri) {
        if (cacheMap != null) {
            if (from_uri != null) {
                if (from_uri.length() > 0) {
                    CacheItem.CacheState status = cacheMap.getStatus(from_uri);
                    if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                        Intent cancel = new Intent("com.mivorio.dev396765.app379971.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        cancel.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", from_uri);
                        cancel.putExtra("com.mivorio.dev396765.app379971.extra.TIMESTAMP", System.currentTimeMillis());
                        cancel.putExtra("com.mivorio.dev396765.app379971.extra.AUDIO_CACHE_FILENAME", currentCacheFile);
                        startService(cancel);
                    }
                }
            }
        }
    }

    public final boolean deleteCacheFile(final String from_uri) {
        if (cacheMap != null) {
            if (from_uri != null && from_uri.length() > 0) {
                // Deletion requires both a network connection and a cached entry; otherwise it
                // returns false.
                if (NetworkState.isOnline() && cacheMap.isCached(from_uri)) {
                    final String path = cacheMap.getFilePath(from_uri);
                    if (path != null && path.length() > 0) {
                        File file_ref = new File(path);
                        // If the file is already gone, the item is reset at once without a DELETED
                        // broadcast. If the path is null or empty, nothing changes, yet the method
                        // still returns true.
                        if (file_ref.exists()) {
                            FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        // The callback runs after the asynchronous delete and
                                        // reads the cacheMap field at that moment, so if the
                                        // current file changed meanwhile it updates the newer map.
                                        final String filename = from_uri;
                                        cacheMap.setFlag(filename, false);
                                        cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        final String filename = from_uri;
                                        broadcastErrorMessage(
                                            filename,
                                            getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            });
                            t.execute(path);
                        } else {
                            final String filename = from_uri;
                            cacheMap.setFlag(filename, false);
                            cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                        }
                    }
                    // True means the delete was accepted, not that it has already succeeded.
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * These read-only lookups fall back to empty or false defaults when no map is present.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    public final boolean containsItem(String key) {
        return (cacheMap != null ? cacheMap.contains(key) : false);
    }

    public final boolean isCached(String key) {
        return (cacheMap != null ? cacheMap.isCached(key) : false);
    }

    public final String getCachePath(String key) {
        return (cacheMap != null ? cacheMap.getFilePath(key) : "");
    }

    public final String getCacheInfo(String key) {
        return (cacheMap != null ? cacheMap.getInfo(key) : "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered and before
        // any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, the channel must exist before the first download notification is
        // posted. It is low-importance, hidden on the lock screen, and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the EMPTY sentinel, so the listener can always be attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.cacheListener = cacheListener;
        if (downloaderReceiver == null) {
            IntentFilter receiver_filter = new IntentFilter("com.mivorio.dev396765.app379971.FileDownloader.broadcast.DOWNLOADED");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.FileDownloader.broadcast.DOWNLOADING");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.FileDownloader.broadcast.PROGRESS");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.FileDownloader.broadcast.CANCELLED");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.FileDownloader.broadcast.ERROR");
            receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, receiver_filter);
        }
        if (saverReceiver == null) {
            IntentFilter receiver_filter = new IntentFilter("com.mivorio.dev396765.app379971.AudioCacheSaver.broadcast.SAVED");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.AudioCacheSaver.broadcast.CANCELLED");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.AudioCacheSaver.broadcast.ERROR");
            receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiver_filter);
                // Set to empty only after registration, so that the equals checks in the saver
                // receiver and in startSave compare against a non-null value.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter receiver_filter = new IntentFilter("com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.LOADED");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.CANCELLED");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.ERROR");
            receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiver_filter);
                // Likewise makes loadingFilename non-null before the loader receiver can compare
                // against it.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter receiver_filter = new IntentFilter("com.mivorio.dev396765.app379971.AudioCacheUpdater.broadcast.SAVED");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.AudioCacheUpdater.broadcast.CANCELLED");
            receiver_filter.addAction("com.mivorio.dev396765.app379971.AudioCacheUpdater.broadcast.ERROR");
            receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiver_filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance never sees that
        // save's result. Detaching the callbacks stops a map that is still held in the static
        // registry from calling into the destroyed service, and the null map makes the public
        // methods fall back to their defaults.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.cacheListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only forwards to the superclass; no downloads or saves are touched here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only leave the service started and change
        // nothing.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev396765.app379971.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev396765.app379971.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
            // Falls back to the current file. If both names are empty, startSave ignores the
            // request.
            if (filename == null || filename.length() == 0) {
                if (currentCacheFile != null && currentCacheFile.length() > 0) filename = currentCacheFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later than
            // lastSaveTime.
            boolean save_if_changed = intent.getBooleanExtra("com.mivorio.dev396765.app379971.extra.ONLY_IF_CHANGED", false);
            if (!save_if_changed || hasUnsavedChanges()) saveToCache(filename);
        } else if (action.equals("com.mivorio.dev396765.app379971.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheFile != null && currentCacheFile.length() > 0) filename = currentCacheFile;
            }
            startLoad(filename);
        } else if (action.equals("com.mivorio.dev396765.app379971.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD")) {
            // Maps the intent's extras onto startDownload, so started callers get the same result
            // as bound ones.
            String from_uri = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev396765.app379971.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT");
            startDownload(from_uri, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.mivorio.dev396765.app379971.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.FROM_URI");
            deleteCacheFile(from_uri);
        }
        // START_NOT_STICKY: once killed, the service is not recreated unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Only forwards to the superclass; no cached data is released here.
        super.onLowMemory();
    }
}
