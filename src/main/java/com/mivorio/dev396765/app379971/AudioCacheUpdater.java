package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded item in a cache file that is not the current one and saves that file;
 * broadcasts SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev396765.app379971.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev396765.app379971.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev396765.app379971.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev396765.app379971.extra.PATH";
    private static final String BROADCAST = "com.mivorio.dev396765.app379971.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        // Notification id 3 differs from the player's 1 and the saver's 2, so none replaces
        // another.
        super.onCreate();
        // Started as a foreground service, so it shows a notification while it works.
        startForeground(3, new Notification.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            // A registered map is updated in place, so its holders see the change. Otherwise the
            // file is loaded, and a missing file starts an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A new map has the default size and no delete callback.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFlag(key, true);
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            // The status comes last, so a listener sees the flag and path already set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Saving through the named file writes the whole map, not just this item.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras go along, so receivers get the file name, key and path back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
