/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each chosen by the intent's action and driven by its extras. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can query progress through the
 * static readStatus helpers. Results go out as local broadcasts that carry only a filename,
 * playlist id or status name. The playlist object itself passes through the static lastPlaylist,
 * which a successful load or expand sets and expand and save read. Cancel intents are handled on
 * the main thread in onStartCommand by flagging the active loader or builder, because queued
 * intents wait behind the one being handled.
 */
package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87574_PlaylistManager extends IntentService {

    /**
     * Shared prefix for every action, broadcast and the preferences file name; getActionPrefix
     * exposes it so receivers can match these strings.
     */
    private static final String ACTION_BASE = "com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Drops the trailing dot, so a prefix ending "...PlaylistManager." yields a file named
     * "...PlaylistManager".
     */
    private static final String PREF_FILE_NAME = ACTION_BASE.substring(0, ACTION_BASE.length()-1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Holds the playlist across service instances, since each IntentService instance is destroyed
     * once its queue empties.
     */
    private static Playlist lastPlaylist; // shared by all service instances
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this flag stays set for this service instance, so every later load handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    public Radio87574_PlaylistManager() {
        super(Radio87574_PlaylistManager.class.getSimpleName());
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
     * file is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistRelativePath) {
        // create intent to load playlist
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87574_PlaylistManager.class);
        intent.putExtra(Radio87574_PlaylistManager.EXTRA_FILENAME, playlistRelativePath);
        intent.putExtra(Radio87574_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper sharedPrefsProvider) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = sharedPrefsProvider.getSharedPreferences(PREF_FILE_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper sharedPrefsProvider) {
        PlaylistStatus status = readStatus(sharedPrefsProvider);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper sharedPrefsProvider) {
        PlaylistStatus status = readStatus(sharedPrefsProvider);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper sharedPrefsProvider) {
        PlaylistStatus status = readStatus(sharedPrefsProvider);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone to let
        // the save finish; a builder is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // process cancel requests in onStartCommand, all other requests in onHandleIntent
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, so it can flag work that the worker thread is in the middle
            // of; the cancel intent is still queued by super.onStartCommand and later reaches the
            // empty branch in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // it is ok to set volatile field from different threads
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                // stopSelf stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String actionReq = intent.getAction();

        if (ACTION_LOAD.equals(actionReq)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age is one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // On failure loadPlaylist returns null and has already set the status (STALE,
                // NOT_FOUND or ERROR_LOADING); the not-loaded broadcast sends that status to
                // listeners.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // check if thread got signal to quit
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // The check covers the flag and both workers, because a cancel can reach
                    // whichever object was active; CANCELLED_LOADING replaces the LOADING status
                    // that a cancelled load leaves behind.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }

        } else if (ACTION_EXPAND.equals(actionReq)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            Playlist lastPlaylist = getLastPlaylist();
            if (lastPlaylist != null) {
                final String sourcePlaylistId = lastPlaylist.id;


                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save runs only when the extra is true and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // check if thread got signal to quit
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (lastPlaylist != null) {
                    // expand last playlist
                    Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist keeps the source playlist's id and name, so
                        // listeners see the same id before and after expansion.
                        expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                        if (expander != null) {
                            // Each of the four extras must name a string array resource; the
                            // arrays are passed together to addTracks.
                            final String[] defaultSoundFiles = res.getStringArray(filesResId);
                            final String[] defaultTitles = res.getStringArray(titlesResId);
                            final String[] defaultDescriptions = res.getStringArray(descriptionsResId);
                            final String[] defaultTrackTypes = res.getStringArray(trackTypesResId);
                            // copy properties of the last playlist to the expander
                            expander.title = lastPlaylist.title;
                            expander.description = lastPlaylist.description;
                            expander.subtitle = lastPlaylist.subtitle;
                            expander.imageName = lastPlaylist.imageName;
                            playlist = expander.addTracks(defaultSoundFiles, defaultTitles, defaultDescriptions, defaultTrackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else {
                    if (playlist != null) {
                        // The order matters: AudioService gets the playlist first, then
                        // broadcastPlaylistExpanded stores it as lastPlaylist before listeners are
                        // told, and only then is it saved.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService and listeners both get the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }

            } else {
                // With nothing loaded there is no source to expand, so the error carries neither a
                // filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(actionReq)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static lastPlaylist currently holds; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);

        } else if (ACTION_CANCEL.equals(actionReq)) {
            // cancel processed in onStartCommand because onHandleIntent is not processed if loading is in progress
        }
    }

    /**
     * Returns the playlist only when the load succeeds and the file passes the age check. Every
     * other outcome returns null with the status set to explain why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        try {
            if (loader != null) {
                // The time is taken before the load, so the time spent reading does not count
                // toward the file's age.
                long utcTimeMillisecs = System.currentTimeMillis();

                // A cancelled load leaves status at LOADING and returns null, so the caller
                // broadcasts cancellation; a failed load sets ERROR_LOADING and returns null.
                loader.load(this, filename);

                if (loader.isCancelled()) {
                    // operation canceled
                } else if (loader.hasFailed()) {
                    // error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // the file is stale if it was created more than max age ago or in the future
                    long ageMillisecs = utcTimeMillisecs - loader.timestamp;
                    // With max age 86400000, a file stamped 90000000 ms ago is stale, and so is a
                    // file stamped 1000 ms in the future (age -1000). With max age 0 neither case
                    // applies.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // let AudioService know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it, so a
            // missing file gets NOT_FOUND and not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Success or failure is always broadcast. The save counts as done only when loader.save
     * returns without throwing IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save goes through the shared loader field, so onDestroy sees it and, with status
            // SAVING, leaves it to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the status extra in broadcasts and the check in onDestroy; the preference
     * serves readers outside this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the id goes into the intent; receivers get the playlist object through
        // getLastPlaylist.
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        lastPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is always present; the filename and id are added only when known, so
        // receivers must handle their absence.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so once setStatus returns,
        // readStatus on any thread sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
