/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks taken from four string-array resources,
 * and SAVE writes the current playlist back to a file. onHandleIntent picks the branch from the
 * intent action, drives Playlist.PlaylistLoader or Playlist.PlaylistBuilder, and reports each
 * outcome through a local broadcast. Every step records a PlaylistStatus both in a field and in
 * shared preferences, and the static readers use the stored copy. The static currentPlaylist is
 * shared across service instances, so EXPAND and SAVE need an earlier successful LOAD or EXPAND.
 * CANCEL is handled in onStartCommand on the main thread, where it can stop a loader or builder
 * that is running on the worker.
 */
package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87581_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read from the main thread in onDestroy; it is
     * volatile so both threads see the latest value, and broadcastError copies it into its error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so that onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist outlives a single service instance; successful LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    private static final String PACKAGE_NAME = "com.mivorio.dev396765.app379971";
    /**
     * Shared-preferences file that holds the persisted status; readStatus opens the same name, so
     * other components see what setStatus wrote.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".Radio87581.PlaylistManager";
    private static final String PREFS_PREFIX = PREFS_NAME + ".";

    /**
     * Each action string selects one branch of onHandleIntent, except CANCEL, which onStartCommand
     * acts on.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.broadcast." + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.broadcast." + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.broadcast." + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.broadcast." + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = PACKAGE_NAME + ".Radio87581" + ".PlaylistManager.broadcast." + "ERROR";

    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the string arrays handed to the builder during EXPAND; a missing extra reads
     * as 0.
     */
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * EXPAND saves its result only when this flag is true and a file name is given.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds an intent that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
        // the limit is above zero; without this extra, LOAD would fall back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87581_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts go only to receivers registered inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is cancelled on teardown, but while the status is SAVING the loader is
        // left to finish its write.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null
                && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Radio87581_PlaylistManager() {
        super("Radio87581_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // LOAD or EXPAND is still working; the CANCEL intent is still queued afterwards, and
        // onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String playlistId = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    // load the given file
                    playlist = loadPlaylist(fileName, MAX_AGE_MILLISECS);
                    // Cancellation is checked after the load returns, through the flag or the
                    // loader's or builder's own state, so a cancel that arrives during loading is
                    // reported as CANCELLED_LOADING even when a playlist came back.
                    if (!cancelled
                            && (fileLoader == null || !fileLoader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // successfully loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // failed to load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist last set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing was
                            // loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so setStatus must run before it.
                        broadcastError(fileName, null);
                    }
                } else {
                    // no file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    final String fileName;
                    final boolean savePlaylist;
                    // expand the list
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this emptiness test, so a null name with the flag
                    // set still calls savePlaylist, which then reports ERROR_SAVING.
                    savePlaylist = (!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the builder was created ends the expansion
                    // here, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        playlist = null;
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new builder is made for each expansion and stored in the field so
                            // a cancel can reach it while addTracks runs; metadata comes from the
                            // unexpanded playlist and tracks from the arrays.
                            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.category = unexpandedPlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is checked after build, so a cancel during addTracks discards the
                    // result: it is neither stored nor broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener gets the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING and a second broadcast follows.
                        if (savePlaylist) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // playlist couldn't be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // playlist wasn't loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; if there is no current playlist or no
                // file name, it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save the current playlist
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Only a successful save returns early, with SAVED and a saved broadcast; a null playlist, a
     * null or empty name, or an IOException from save all fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null
                || fileName == null
                || "".equals(fileName)) {
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field; because the status is SAVING, onDestroy will not cancel
            // this loader.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            } else {
                try {
                    fileLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                String st = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(st);
            }
        }
        return status;
    }

    /**
     * Updates the field and the preferences together, so in-process readers and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final String key = PREF_STATUS;
        putStatus(key, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, before the broadcast that
                // usually follows; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // Broadcast the intent.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The error broadcast always carries the current status name, which tells load, expand, save
     * and cancel failures apart; a file name or playlist id is added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads the file and checks its age. Example: with a limit of 86400000 and a file stamped two
     * days ago, age is 172800000, which exceeds the limit, so the status becomes STALE and null is
     * returned. A timestamp in the future gives a negative age and is treated as stale too.
     */
    private Playlist loadPlaylist(String fileName, long MAX_AGE_MILLISECS) {
        fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (fileLoader == null) {
        } else {
            try {
                // The current time is taken before loading, so the time spent loading does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                // A load that was cancelled but did not fail returns null and leaves the status at
                // LOADING; onHandleIntent then reports it as a cancellation.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // not loaded
                    if (fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - fileLoader.timestamp;
                    if (MAX_AGE_MILLISECS > 0
                            && (age < 0 || age > MAX_AGE_MILLISECS)) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // loaded ok
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND instead of ERROR_LOADING, and the LOAD
                // branch's NOT_LOADED broadcast passes that status on.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last value setStatus wrote, not
     * whether the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return (st == PlaylistStatus.LOADING
                || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return (st == PlaylistStatus.SAVING
                || st == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio87581_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getPrefix() {
        return PREFS_PREFIX;
    }

}
