/*
 * Runs playlist work on a background worker thread: it loads a playlist file and checks its age,
 * rebuilds the current playlist from four string-array resources, and saves a playlist to a file.
 * Each result is reported through local broadcasts and through a status name stored in private
 * SharedPreferences. onHandleIntent picks the branch from the intent's action and drives
 * Playlist.PlaylistLoader and Playlist.PlaylistBuilder. The loaded or expanded playlist goes into
 * a static field that other code reads and replaces through static accessors. Cancel requests
 * arrive on the main thread through onStartCommand, which flags whichever loader or builder is
 * running. Static helpers read the stored status, so callers can ask whether work is in progress
 * without binding to the service.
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

public class Radio69256_PlaylistManager extends IntentService {
    public static final String ACTION_BASE = "com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.action.";
    public static final String BROADCAST_BASE = "com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.";
    static final String EXTRA_BASE = "com.mivorio.dev396765.app379971.PlaylistManager.extra.";
    private static final String PREFS_BASE = "com.mivorio.dev396765.app379971.Radio69256.PlaylistManager";
    /**
     * Spelled out in full, but equal to ACTION_BASE + "LOAD", so every action shares one prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives service instances. LOAD, EXPAND and setCurrentPlaylist write it;
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the same value as the stored status, because setStatus writes both. onDestroy reads it
     * so a save in progress is not interrupted.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset here, so once set it stays true for every intent
     * this instance still handles.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread. During a save it holds the saving loader, not a reading one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Radio69256_PlaylistManager() {
        super("Radio69256_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit. This replaces the one-day
     * default that applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio69256_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and the file is young
     * enough. Every other case returns null and leaves a status behind: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the file's age is measured from the start of the load,
                // not from its end.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves status at LOADING and returns null; the caller then
                // reports cancellation. A failed load sets ERROR_LOADING.
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
                    long fileAge = currentTime - playlistLoader.timestamp;
                    // Example: max age 86400000 and a timestamp two days old gives fileAge
                    // 172800000, which is too old, so the status is STALE and the result null. A
                    // timestamp later than currentTime also counts as STALE whenever the limit is
                    // positive.
                    if ((maxAgeMilliSecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMilliSecs))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller publishes the playlist to the
                        // static field.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else if (!playlistLoader.isCancelled()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the value last committed by any instance. It gives UNKNOWN when the key is absent.
     * valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                cw.getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && (sharedPrefs.contains(KEY_STATUS))) {
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * A prefix shared by ACTION_BASE and BROADCAST_BASE, so a receiver can match both actions and
     * broadcasts with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as busy too, so callers treat a rebuild the same as a load.
     */
    static boolean isBusyLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader is the saving loader, so it is left alone. A builder is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // Sets the state field directly rather than calling a method, the same way
                    // onStartCommand does.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Updates the in-memory copy and the stored copy together, so readStatus in other components
     * agrees with this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    private void putStatus(String entryName, PlaylistStatus newValue) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(entryName, newValue.name());
                // commit() writes synchronously on the worker thread, so the new status is on disk
                // before the broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. A null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();

        // pass the status back to the receiver (so it can inform the user)
        broadcastIntent.setAction(BROADCAST_BASE + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age: one day
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checks three sources of cancellation. A builder left cancelled by an earlier
                // EXPAND in this instance also makes this load report CANCELLED_LOADING.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // tell the original context that the playlist has been loaded
                    // or wasn't found and thus we couldn't load it. Note: in either case
                    // we have a status (which could be FRESH,NOT_FOUND, ERROR, etc.)
                    boolean success = playlist != null;
                    if (success) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        //noinspection ConstantConditions
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();

                        // pass the status back to the receiver (so it can inform the user)
                        broadcastIntent.setAction(Radio69256_PlaylistManager.BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Radio69256_PlaylistManager.EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(Radio69256_PlaylistManager.EXTRA_FILENAME, filename);
                        //noinspection ConstantConditions
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = Radio69256_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                String expandingPlaylistId = currentPlaylist.id;
                // The resource ids default to 0, which is not a valid resource id, so callers must
                // supply all four for getStringArray to succeed.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String batchFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. With the flag set, savePlaylist then rejects
                // the null name and reports ERROR_SAVING.
                boolean save_after_expanding = !"".equals(batchFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before expansion started ends it here without building
                // anything.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                // Runs at most once because of the unconditional break. It acts as a block that a
                // missing Resources object can leave early.
                while ((!cancelled) && (currentPlaylist != null)) {
                    Resources resources = getResources();
                    if (resources == null) {
                        break;
                    }
                    playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                    if (playlistBuilder != null) {
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);
                        playlistBuilder.description = currentPlaylist.description;
                        playlistBuilder.author = currentPlaylist.author;
                        playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                        playlistBuilder.copyright = currentPlaylist.copyright;
                        expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, track_types).build();
                    }
                    break;
                }
                // Catches a cancel from onStartCommand that arrived while build() was running. The
                // partly built result is then dropped.
                if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // expanded successfully
                    setStatus(PlaylistStatus.EXPANDED);
                    // This gets expandedPlaylist; the static field is replaced only after this
                    // call.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio69256_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        //noinspection ConstantConditions
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving happens within this same intent, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, batchFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist the static field holds; a null playlist ends in ERROR_SAVING
            // inside savePlaylist.
            Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // noop
        }
    }

    /**
     * Replaces playlistLoader with a loader that wraps the given playlist. A null playlist, a null
     * or empty filename, or an IOException all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared error path below, which is reached only on a
                    // failure.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // builder while the worker is still busy with them.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // IntentService's onDestroy stops its worker looper, so intents still queued behind
            // the running one may never be handled.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
