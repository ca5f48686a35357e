package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from its file and registers it under the file name; broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's file name and merge flag.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev396765.app379971.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.mivorio.dev396765.app379971.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only when it loads; after a failure nothing is registered
            // under the name.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Receivers match per result, e.g. the action ending in ".broadcast.LOADED".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag goes back unchanged, false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
