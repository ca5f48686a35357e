/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands the loaded
 * playlist with tracks from string-array resources, and saves it, one queued intent at a time on
 * the IntentService worker thread. Each step records a status in a volatile field and in private
 * shared preferences, so other components can poll it through the static readers. Results and
 * failures go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The current playlist sits in a static field that load and expand replace and that expand and
 * save read, so a load or setLoadedPlaylist must come before them. Cancel intents are acted on in
 * onStartCommand, before queueing, by flagging the loader and builder that the worker is using.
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

public class Radio69249_PlaylistManager extends IntentService {
    public Radio69249_PlaylistManager() {
        super("Radio69249_PlaylistManager");
    }

    /**
     * Loader for the current load or save, kept in a volatile field so onStartCommand and
     * onDestroy on the main thread can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder for the current expand, shared with the main thread for the same reason as
     * playlistFile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and checked by the worker before expanding and
     * after loading.
     */
    private volatile boolean cancelled;

    /**
     * Last status set; error and not-loaded broadcasts send its name, and onDestroy reads it to
     * spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance within the process; other components
     * read and replace it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Maximum age in milliseconds of the saved file; zero or less turns the staleness check off.
     */
    static final String PARAM_MAX_AGE = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String LOAD_ACTION = "com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Preferences file that holds only the STATUS key written by storeStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app379971.Radio69249.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    static final String PARAM_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of four parallel string arrays used by an expand; each defaults to 0 when the
     * extra is absent.
     */
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Save after expanding; honoured only when the filename extra is not empty.
     */
    private static final String PARAM_SAVE = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches the worker, so every broadcast method can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio69249_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a file with any timestamp is accepted.
        intent.putExtra(PARAM_MAX_AGE, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Without the extra a file older than one day counts as stale; createLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra(PARAM_MAX_AGE, android.text.format.DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancellation signals wins over the result: even when a playlist
                    // was read, it is not stored and an error with CANCELLED_LOADING is sent.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(Radio69249_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers that call
                                // getLoadedPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                i.putExtra(Radio69249_PlaylistManager.PARAM_FILENAME, filename);
                                i.putExtra(Radio69249_PlaylistManager.PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(Radio69249_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set inside loadPlaylist (NOT_FOUND, STALE or
                            // ERROR_LOADING) tells receivers why nothing was loaded.
                            i.putExtra(Radio69249_PlaylistManager.PARAM_STATUS, status.name());
                            i.putExtra(Radio69249_PlaylistManager.PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, since the static field can be replaced by setLoadedPlaylist from
                // another thread during the expand.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    // A missing id extra gives 0, which Resources.getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResource = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResource = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResource = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResource = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename also passes the empty-string test; savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE, false);

                    Playlist result = null;
                    // Captured before building so every later error broadcast can name the
                    // playlist.
                    String playlistId = playlist.id;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the id and title, takes the remaining
                            // metadata below and gets its tracks from the four arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] audioItems = resources.getStringArray(filesResource);
                                String[] audioTitles = resources.getStringArray(titlesResource);
                                String[] audioAuthors = resources.getStringArray(descriptionsResource);
                                String[] audioTypes = resources.getStringArray(trackTypesResource);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                result = expander.addTracks(audioItems, audioTitles, audioAuthors, audioTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during the build takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the static field
                        // changes and the broadcast goes out.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            {
                                Intent i = new Intent();
                                i.setAction(Radio69249_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = result;
                                i.putExtra(Radio69249_PlaylistManager.PARAM_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        // Saving runs on the same worker thread, so the SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Saves whatever playlist is currently held; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // For these inputs the error broadcast carries the status and, when not null, the
        // filename, but no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is stored, so onDestroy, which checks the status, leaves
        // this write alone.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // An IOException falls through to the ERROR_SAVING status and error broadcast
                // below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or raises an I/O error,
     * and sets a status for all but a cancelled read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before the read, so the age is measured from when loading started.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled())
                    return playlist;
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
                // currentTime, age exceeds maxAge and the result is STALE; a timestamp in the
                // future gives a negative age and is stale too.
                long age = currentTime - playlistFile.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is built only after the cancel, failure and age checks have passed.
                playlist = playlistFile.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent checks for cancellation, so
                // it can receive a playlist that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

        }
        return playlist;
    }

    /**
     * The field serves this instance's broadcasts and onDestroy; the preference serves other
     * components through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREFS_STATUS, newStatus);
    }

    private void storeStatus(String property, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(property, value.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that follows it.
                ed.commit();
            }
        }
    }

    /**
     * The status name is always sent; the filename and playlist id only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PARAM_STATUS, status.name());
        if (filename != null)
            i.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Each action and broadcast action constant that contains Radio69249 starts with this string,
     * so a receiver can match all of them by this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_STATUS)) {
                String statusString = sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Null until a load or expand succeeds or setLoadedPlaylist stores a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the stored status, not the field, so any component with a context can ask; it reflects
     * the last step written, even by a service that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            // Handled here rather than queued, so a running load or expand is stopped.
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Marks the loader CANCELLED, the same state onDestroy sets, so a load in
                    // progress ends early.
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                // The cancel intent is still passed to super below and queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

    @Override
    public void onDestroy() {
        // Don't stop saving a file.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            // Only a loader that is still pending or running is marked cancelled; one that has
            // finished keeps its state.
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled regardless of status, since the save check above guards only
        // the loader.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
}
