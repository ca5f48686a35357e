/*
 * Runs playlist work as an IntentService. Load, expand, save and cancel requests arrive as
 * Intents; onStartCommand sees each one first on the main thread, and onHandleIntent then handles
 * them one at a time on a worker thread. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isSaving can query progress from another component. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name. The static currentPlaylist links the steps: a
 * successful load stores it, expand reads and replaces it, and save writes it out.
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

/**
 * This service is responsible for:
 * (IntentService)  - loading, expanding and saving playlists
 */
public class Radio69247_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers through getCurrentPlaylist and
     * setCurrentPlaylist; the EXPAND and SAVE actions work on whatever it holds when they run.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * sendErrorBroadcast and the not-loaded broadcast report its name, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so a later load with a filename, or an expand
	 * with a current playlist, handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio69247_PlaylistManager() {
        super("Radio69247_PlaylistManager");
    }

    /**
     * Utility method to be called on the main thread (i.e. from an Activity)
     * to construct an Intent that triggers a load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string is the one onHandleIntent tests for a load.
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.LOAD", null, context,
                Radio69247_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; an intent without this extra gets the one-day default instead.
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Loads a playlist from a file. Returns null if it is missing, too old,
     * cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    ret = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with maxAgeMillis 86400000 and a timestamp 90,000,000 ms before
                    // now, loaderMillis is 90,000,000 and the playlist is marked STALE; a
                    // timestamp after now gives a negative age, which is also STALE.
                    long loaderMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (loaderMillis < 0 || loaderMillis > maxAgeMillis)) {
                        ret = null;

                        // Too old: mark as stale instead of loading it
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // On success the status becomes FRESH and the audio service receives the
                        // playlist before onHandleIntent broadcasts it.
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException ignore) {
                // A missing file leaves ret null, so onHandleIntent sends the not-loaded broadcast
                // with status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status that setStatus stored, from any context; before the first write it returns
     * UNKNOWN. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusName);
        }
        return ret;
    }

    /**
     * Matches the start of the action and broadcast names built here, but not the extra keys,
     * which leave out the Radio69247 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING; a successful save returns early, so the error status and broadcast are reached
     * only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Writes the field and commits the preference, so readStatus in another component sees the
     * same value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, which here is the worker
                // thread, because setStatus is only called from the load, save and intent-handling
                // code.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the cause from the status name, which is read from the field at send time;
     * the filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading; isSaving also counts EXPANDING, so during an expand
     * isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread, possibly while onHandleIntent is in the middle of a task; the
        // volatile fields let these writes reach the worker.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            // Don't kill a save initiated by us
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                // We have a playlist to load.
                String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
                // Without the extra the max age defaults to 86400000 ms, one day; createLoadIntent
                // always sends 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
				} else {
                    // Load the playlist.
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and wins over the result, so a
					// playlist loaded just before a CANCEL is discarded and not stored as current.
					if (cancelled || ((this.loader != null
                            && this.loader.isCancelled()))
                            || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (p == null) {
                        // The STATUS extra carries the reason loadPlaylist recorded, such as STALE
                        // or NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = p;
                        broadcast.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            else if ("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so a load or setCurrentPlaylist must come
                // first; with none it ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    // The id is kept here so that the error broadcasts below report the original
                    // playlist.
                    String playlistID = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0, which names no resource, so getStringArray
                    // throws Resources.NotFoundException unless the caller supplies all four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the save flag set savePlaylist is
                    // still called and reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)) {
                        saveAfterExpanding = true;
                    }

                    // Build the full playlist from the resource arrays.
                    Playlist expanded = null;
                    // A CANCEL already seen before building returns at once, without creating the
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expander = this.expander;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.website = playlist.website;
                                // The metadata copied from the loaded playlist is set on the
                                // builder before addTracks and build produce the expanded
                                // playlist.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during the build takes precedence over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    } else if (expanded != null) {
                        // The order is: status EXPANDED, audio service notified, current playlist
                        // replaced and broadcast, then the optional save, which moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when nothing was built, for example when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                }
            }

            else if ("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and saves whatever currentPlaylist holds; with
                // none it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME"));
            }

            // Cancelling is handled in onStartCommand.
            else if ("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.CANCEL".equals(action)) { }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as each intent arrives, before the intent is queued, so
            // a CANCEL takes effect while an earlier task is still running on the worker instead
            // of waiting its turn.
            if ("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // Causes onDestroy to be called
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
