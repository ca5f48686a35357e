/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader and checks its age, an EXPAND intent rebuilds the current
 * playlist with tracks from four resource string arrays, and a SAVE intent writes the current
 * playlist to a file. Each step records its PlaylistStatus both in a field and in private shared
 * preferences, so other components can read it through the static isLoading-style helpers without
 * binding to the service. Results go out as local broadcasts carrying the filename, the playlist
 * id or the status name. The resulting playlist is kept in a static field shared by all callers. A
 * CANCEL intent is acted on in onStartCommand on the main thread, without waiting behind queued
 * intents, and marks the running loader and builder as cancelled.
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

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Radio87598_PlaylistManager extends IntentService {

    /**
     * Intent actions dispatched in onHandleIntent; ACTION_CANCEL is also acted on early in
     * onStartCommand.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent to listeners, each with CATEGORY_DEFAULT; the error and
     * not-loaded broadcasts carry EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both in request intents and in the result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Long value in milliseconds; zero or less turns the age check off, and a LOAD intent without
     * this extra uses 86400000, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Boolean; when true and the filename extra is not the empty string, EXPAND also saves the
     * expanded playlist to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the shared preferences file that holds the persisted status.
     */
    public static final String PLAYLIST_MANAGER = "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager";
    /**
     * Preference key under which putStatus stores the status name.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it belongs to the process rather than to one service instance and outlives the
     * service, which IntentService stops once its queue is empty; replaced by a successful load or
     * expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the builder
     * and loader while the worker thread is using them.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Last value passed to setStatus; the persisted copy in preferences is what the static helpers
     * read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // Cancelled flag
    private volatile boolean cancelled;

    /**
     * The name passed to super becomes the name of the worker thread.
     */
    public Radio87598_PlaylistManager() {
        super("Radio87598_PlaylistManager");
    }
	
	/* Playlist loading API */

    /**
     * Creates an intent that makes this service load the given playlist file
     * without an age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 falls into the maxAgeMilliSecs <= 0 branch of loadPlaylist, so the file's
        // timestamp is never compared.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87598_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the preferences are null or
     * hold no status key. The stored text is expected to be a PlaylistStatus constant name, as
     * putStatus writes it, for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context
                .getSharedPreferences(PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(KEY_STATUS)))
            newStatus =
                    PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        return newStatus;
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER + ".";
    }

    /**
     * Static accessor for the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for both LOADING and EXPANDING, so a playlist being expanded also reads as
     * loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as well, since an expand can be followed by a save within the same intent.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Static setter for the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The broadcast manager is obtained here, before any intent reaches onHandleIntent, because
     * every result path sends through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending load is marked cancelled unless the status is SAVING, because
     * savePlaylist reuses the same loader field for writing; the builder is cancelled whenever it
     * is pending or running.
     */
    @Override
    public void onDestroy() {
        // Stop any long-running operations.
        if ((status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
                && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
            this.playlistLoader.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (this.playlistBuilder != null
                && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))
            this.playlistBuilder.cancel();
        super.onDestroy();
    }

    /**
     * Handles queued intents one at a time on the worker thread; a null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so readers see it even when the filename
                // then turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms are rejected as STALE.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends as ERROR_LOADING; for null the error broadcast
                // carries no filename extra, for the empty string it carries "".
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Handle load playlist
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes precedence over any result: the flag set in
                    // onStartCommand or a cancelled loader or builder turns even a loaded playlist
                    // into CANCELLED_LOADING.
                    if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null; the status it left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, goes out as EXTRA_STATUS.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static playlist, so a replacement made during the expand
                // does not change which playlist is being rebuilt.
                final Playlist currentPlaylist = Radio87598_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // Resource IDs of four parallel string arrays; each must be a valid
                    // string-array resource for getStringArray below.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename as well as the flag; for example, an empty
                    // filename with the flag true expands without saving.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the expand without building
                    // anything.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the current playlist's id and title, and the
                            // remaining metadata is copied below, so the expanded playlist keeps
                            // them while its tracks come from the arrays passed to addTracks.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (this.playlistBuilder != null) {
                                final String[] filenames = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] types = resources.getStringArray(typeResId);
                                this.playlistBuilder.description = currentPlaylist.description;
                                this.playlistBuilder.author = currentPlaylist.author;
                                this.playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                                this.playlistBuilder.category = currentPlaylist.category;
                                expandedPlaylist = this.playlistBuilder.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after build because onStartCommand can cancel the builder while
                    // addTracks or build is running on this thread.
                    if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast and
                        // before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio87598_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        // Not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // No operation: cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread for every start request before the intent is queued, so a CANCEL
     * takes effect while an earlier intent is still being handled. The flag, the loader state and
     * the builder are all marked, and stopSelf leads to onDestroy. The CANCEL intent is still
     * passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null)
                    this.playlistLoader.state =
                            Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.playlistBuilder != null)
                    this.playlistBuilder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads a playlist from file.
     * NB: If the out-of-date check is turned on, the maximum age
     * must be set to a value greater than 0.
     * If it is not, the check is simply ignored.
     *
     * @param filename        The file to load.
     * @param maxAgeMilliSecs The maximum age in milliseconds allowed for the
     *                        data.
     * @return The new playlist, or null if it's too old or not loadable.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it while
        // it loads.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the data's age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled()
                        && !this.playlistLoader.hasFailed()) {
                    // Example: with maxAgeMilliSecs 86400000 and a timestamp 3600000 ms before
                    // now, the age of 3600000 passes and the status becomes FRESH; a timestamp
                    // later than now gives a negative age and STALE; a maxAgeMilliSecs of 0
                    // accepts any age.
                    long dataAgeMilliSecs = currentTimeMilliSecs
                            - this.playlistLoader.timestamp;
                    if ((maxAgeMilliSecs <= 0)
                            || ((dataAgeMilliSecs >= 0)
                            && (dataAgeMilliSecs <= maxAgeMilliSecs))) {
                        // FRESH is set only here. A cancelled loader leaves the status unchanged
                        // and a failed one sets ERROR_LOADING; null is returned.
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here on the worker thread,
                        // before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to file.
     *
     * @param playlist The playlist to save.
     * @param filename The file to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
        // without writing anything.
        if ((playlist == null) || (filename == null) || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; holding it in the field lets
            // onStartCommand mark it cancelled, while onDestroy leaves it alone during SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) return;
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Just pass it through to the error status
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Notify listening activity(/ies)
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first and the preferences second: broadcastError reads the field, while
        // readStatus in other components reads the preferences.
        this.status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    /**
     * Broadcasts that the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Stores the given status under the key in the shared preferences.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously on the calling worker thread, so the status is
                // stored before the broadcast that follows it is sent.
                spe.commit();
            }
        }
    }

    /**
     * Broadcasts an error, including the current (failure) status and playlist
     * ID (if it exists) and/or file name.
     */
    private void broadcastError(String filename, String id) {
        // The status extra is always present; callers pass null for whichever of filename or id
        // they lack, and that extra is then left out.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
