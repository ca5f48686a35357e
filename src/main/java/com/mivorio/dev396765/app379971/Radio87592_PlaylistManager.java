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

/**
 * IntentService that loads, expands and saves playlists on one worker thread, one intent at a
 * time, and reports each outcome through a local broadcast. Only cancel requests bypass the queue.
 */
public class Radio87592_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app379971.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_DATA = "com.mivorio.dev396765.app379971.Radio87592.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Shared between the service and the UI; a successful load or expand replaces it, and expand
     * and save read it as their input.
     */
    private static Playlist sCurrentPlaylist = null;

    /** The status of the manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Indicates if the current operation has been cancelled. */
    private volatile boolean cancelled;
    /** The loader object used to load/save playlists. */
    private volatile Playlist.PlaylistLoader loader;
    /** The builder object used to expand playlists. */
    private volatile Playlist.PlaylistBuilder builder;
    /** Broadcast manager used to report results. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Create an intent to load the locally cached copy a playlist, without an age limit.
     *
     * @param context The parent context.
     * @param filename The filename to read the playlist from.
     * @return An intent which can be used to start the IntentService.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 means no age limit, so this load accepts a cached copy however old it is.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio87592_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Load a playlist from the provided filename. If the stored version of the playlist is too
     * old, null is returned.
     *
     * @param filename The filename to load the playlist from.
     * @param maxAgeMillisecs If the playlist is more than this number of milliseconds old, it will
     *      not be loaded. Zero or less means no limit.
     * @return The loaded playlist object, or null if the playlist doesn't exist locally or is
     *      too old.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        // Assigned to the field before loading so that onStartCommand can mark this loader
        // cancelled while the load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before the load so that the time spent reading the file does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
    		if (!loader.isCancelled() && !loader.hasFailed()) {

    		    // With a positive max age, a playlist that is too old or has a negative age
    			// counts as stale.

                long age = now - loader.timestamp;
                // With maxAge 60000 and a file stamped 90000 ms ago, age is 90000 and the playlist
                // is stale. A timestamp in the future gives a negative age, which is also stale.
                boolean freshEnough = (maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs));
                if (freshEnough) {
	    			playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
	    			// The service is told only about fresh playlists; a stale load sets STALE and
	    			// returns null.
	    			AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
    		} else {
    			setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
    		}

        } catch (FileNotFoundException exception) {
            // A missing file is its own status so that callers can tell "not cached yet" apart
            // from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
	}

    /**
     * Get the prefix for actions supported by the service.
     *
     * @return A string indicating the prefix to use for action names in the service.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.";
    }

    /**
     * Update the current status of the service.
     *
     * @param status The current status of the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also persisted, so that other components can read the status through the static
        // getStatus without binding to the service.
        putStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Get the current status of the service.
     *
     * @return The current status of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_DATA, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREFS_KEY_STATUS)) {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Determine whether or not the specified context is expanding a playlist.
     *
     * @param contextWrapper The context to query for status information.
     * @return true if the service is actively expanding a playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether or not the specified context is loading/expanding a playlist.
     *
     * @param contextWrapper The context to query for status information.
     * @return true if the service is actively loading/expanding a playlist, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether or not the specified context is saving/expanding a playlist.
     *
     * @param contextWrapper The context to query for status information.
     * @return true if the service is actively saving/expanding a playlist, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set the current playlist instance.
     *
     * @param playlist The playlist associated with both this service and the calling UI.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Get the current Playlist instance.
     *
     * @return The current playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Creates the service with a named worker thread.
     */
    public Radio87592_PlaylistManager() {
        super("Radio87592_PlaylistManager");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A load intent without this extra gets a one-day limit (86400000 ms = 24 h).
            // createLoadIntent always passes 0 instead.
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation can come from the shared flag, the loader or a leftover builder. Any of
            // these turns the result into CANCELLED_LOADING, even if a playlist was read.
            boolean stopWork = cancelled || (loader != null && loader.isCancelled());
            stopWork = stopWork || (builder != null && builder.isCancelled());
            if (stopWork) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
            	// The NOT_LOADED broadcast carries the status (STALE, NOT_FOUND, ERROR_LOADING, or
            	// FRESH if the file held no playlist) so that receivers can decide whether to
            	// rebuild.
            	Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
            	resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            } else {
                broadcastLoaded(filename, playlist);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a snapshot, because broadcastExpanded later replaces sCurrentPlaylist with the
            // expanded playlist.
            Playlist templatePlaylist = sCurrentPlaylist;
            if (templatePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String templatePlaylistId = templatePlaylist.id;
            Playlist expandedPlaylist = null;
            // All four ids default to 0 when the extra is absent, and getStringArray then throws
            // for id 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still lets saveAfterExpanding be true; savePlaylist then reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templatePlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    builder = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
                    if (builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        builder.author = templatePlaylist.author;
                        builder.imageUrl = templatePlaylist.imageUrl;
                        builder.description = templatePlaylist.description;
                        builder.website = templatePlaylist.website;
                        // The new playlist keeps the template's id, title and metadata and gets
                        // its tracks from the four parallel resource arrays.
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templatePlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is passed the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                // The save runs only after the EXPANDED broadcast, so receivers see the expansion
                // before any save result.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templatePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = sCurrentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Writes the playlist to filename and broadcasts SAVED or ERROR. A null playlist or an empty
     * filename fails before any I/O.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that onStartCommand and onDestroy can reach the loader while the
        // save runs.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Handle cancel requests as soon as they arrive, before the queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives. A cancel can therefore reach work that
        // is already running on the worker thread, instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so every intent this service instance handles after a
                // cancel is treated as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancel running work (except saving) before the service goes away.
     */
    @Override
    public void onDestroy() {
        // An in-progress save is not cancelled on destroy, so the file is not left half-written by
        // a cancel.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Override superclass method to get the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(Radio87592_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the loaded playlist.
            sCurrentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void broadcastExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
        	Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sCurrentPlaylist = newPlaylist;
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        	broadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String filename, String playlist) {
    	Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure reason from the status name, so setStatus must run before
        // every broadcastError call.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
        	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        }
    	broadcastManager.sendBroadcast(resultIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_DATA, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // A synchronous commit, so the status is on disk before the next step or broadcast.
        editor.commit();
    }
}
