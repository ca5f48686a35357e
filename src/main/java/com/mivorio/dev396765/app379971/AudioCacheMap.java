package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's items by key, most recently used last. Past its size limit the least
 * recently used item is dropped and its local copy deleted.
 */
public class AudioCacheMap {

    /** Told whether an item's local copy was deleted. */
    public interface DeleteCallback {
        /**
         * Called only for a file that existed; result is whether File.delete succeeded.
         */
        void onDelete(String filename, String path, boolean result);
    }

    /**
     * Its size limit is zero, so anything put into it is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public TrackInfoLoader.StatusListener cacheListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order: get moves an entry to the end, containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Each put adds at most one entry, so at most one is evicted. With maxSize 2, the
                // third key drops the least recently used.
                if (size() <= maxSize) return false;
                // The file is deleted during the put, while the caller still holds the map's lock.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        // An empty path means no local copy, so there is nothing to delete and no callback.
        if (item.path.length() == 0) return;
        File file = new File(item.path);
        if (!file.exists()) return;
        boolean deleted = file.delete();
        if (deleteCallback != null) deleteCallback.onDelete(item.fileName, item.path, deleted);
    }

    /** Where a track's local copy is kept. */
    static String filePathFor(String key) {
        // A name-based UUID, so the same key always gives the same file name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        int dot = key.lastIndexOf('.');
        String extension = dot > key.lastIndexOf('/') ? key.substring(dot) : "";
        return directory() + "/" + name + extension;
    }

    private static String directory() {
        // The folder is named after this class's package, not the context's.
        return Environment.getExternalStorageDirectory() + "/Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio";
    }

    public String getDirectory() {
        return directory();
    }

    public String buildFilePath(String key) {
        return filePathFor(key);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Unknown keys get CacheItem.empty() and are not added.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the lock. A new item can evict another and delete its file.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener runs after the lock is released.
        if (cacheListener != null) cacheListener.onStatusChanged(key, state);
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).cached = flag;
    }

    /** Kept in the cache, whether or not its file is still there. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /** The item's state and, when it has one, its local path. */
    public synchronized String getInfo(String key) {
        CacheItem item = items.get(key);
        if (item == null) return "";
        // E.g. "DOWNLOADED /path/to/file", or just "NONE" with no path.
        return item.path.length() > 0 ? item.state.name() + " " + item.path : item.state.name();
    }

    /** Adds the other map's items that this one lacks. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Takes this map's lock, then the other's. Entries already here win. The same item objects
        // are shared, and going over the limit evicts and deletes files.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the map to the file in the app's files. */
    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's previous contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Unwritable cache map " + filename, e);
        }
    }

    /** Reads a map from the file in the app's files; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
            // JSON errors come out as IOException, so callers handle one failure type.
            return fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
        } catch (JSONException e) {
            throw new IOException("Unreadable cache map " + filename, e);
        }
    }

    private synchronized JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (CacheItem item : items.values()) {
            // fileName is stored as "key", and fromJson uses it as the map key.
            list.put(new JSONObject().put("key", item.fileName).put("path", item.path)
                    .put("state", item.state.name()).put("cached", item.cached).put("progress", item.progress));
        }
        return new JSONObject().put("items", list);
    }

    private static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // Items come back in their saved order, least recently used first. Past the default size
        // the earliest are evicted and their files deleted, with no callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray list = json.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            CacheItem item = map.obtain(entry.getString("key"));
            // Missing fields default to an empty path, NONE, not cached, and progress 0.
            item.path = entry.optString("path", "");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
            item.cached = entry.optBoolean("cached");
            item.progress = entry.optInt("progress");
        }
        return map;
    }
}
