/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader, keeps it only when it is recent enough, stores it in the static
 * currentPlaylist and tells AudioService. EXPAND builds a new playlist from currentPlaylist plus
 * string-array resources, switches currentPlaylist to it and can then save it. SAVE writes
 * currentPlaylist to a file. Each step's PlaylistStatus is written to private SharedPreferences,
 * so the static helpers can report progress without a reference to the running service. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the worker and cancels its active
 * loader or builder.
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

public class Radio69261_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. It holds the saving loader as well as the loading one, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so once a CANCEL arrives every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives any one service instance. Successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;

	public Radio69261_PlaylistManager() {
		super("Radio69261_PlaylistManager");
	}
	
    static public String getActionPrefix() {
        return "com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.";
    }

    /**
     * Names this class as the component, so the LOAD action reaches this service.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.LOAD", null, context,
                Radio69261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", playlistFilename);
		// Set playlist age to zero so any existing playlist is always used.
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Reads the same preferences file and STATUS key that putStatus writes, returning UNKNOWN when
     * nothing has been stored. PlaylistStatus.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev396765.app379971.Radio69261.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", status.name()));
            }
        }
    
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio69261_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as busy for both loading and saving in the helpers below, since an expand
     * can end in a save.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the read playlist, or null when the file is missing, stale, unreadable or the loader
     * reports cancelled or failed; the status is set to match each case.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        // None of these locals is read unless load succeeds without cancellation.
        long now;
        long lastModified;
        long expiredForMillis;
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age test measures against the moment
                // the load began.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastModified = loader.timestamp;
                    expiredForMillis = now - lastModified;
                    // Any age is accepted when the limit is zero or less. With the one-day default
                    // of 86,400,000 ms, a file written 2 hours earlier gives 7,200,000 and is
                    // FRESH. One written 25 hours earlier gives 90,000,000 and is STALE. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxPlaylistAgeMillis <= 0 ||
                            (expiredForMillis >= 0 &&
                             expiredForMillis <= maxPlaylistAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name or a missing playlist fails at once with ERROR_SAVING and an error
        // broadcast. The broadcast carries no filename extra when the name is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader goes into the shared loader field, so CANCEL can reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The field is updated before the preferences write, so a broadcast sent right after sees the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev396765.app379971.Radio69261.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pref_editor = prefs.edit();
            if (pref_editor != null) {
                pref_editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the worker moves on
                // and getStatus callers see it.
                pref_editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever status the caller set just before, such as NOT_FOUND, ERROR_SAVING or
        // CANCELLED_EXPANDING.
        localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent localIntent;
        
        if (intent != null) {
            String action = intent.getAction();
            // LOAD is marked LOADING before the filename is checked, so even a bad request briefly
            // shows as busy.
            if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent
                        .getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
                // Accept default playlist update period (i.e. 1 day)
                long maxPlaylistAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    // A null result covers NOT_FOUND, STALE, ERROR_LOADING and a cancelled loader,
                    // and the status field tells them apart.
                    Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
                    // A loader that reports itself cancelled is routed here as cancelled, as is a
                    // cancel from either the flag or the expander.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                localIntent = new Intent();
                                localIntent.setAction("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist gets the new one.
                                Radio69261_PlaylistManager.currentPlaylist = playlist;
                                localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", playlistFilename);
                                localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                
                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else {
                            localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Forwards the status loadPlaylist set, so receivers can tell a
                            // missing file from a stale or unreadable one.
                            localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", playlistFilename);

                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing resource extras default to 0.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent
                            .getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedPlaylistFilename = intent
                            .getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty name turns saving off. A null name still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(expandedPlaylistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    String[] fileNames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    Playlist expandedPlaylist = null;
                    // Cancellation is checked once before building. The return skips the later
                    // status checks and leaves CANCELLED_EXPANDING as the final state.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before the arrays are read, so
                            // CANCEL can reach it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, 
                                    playlist.fileName);
                            if (expander != null) {
                                fileNames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources
                                    .getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                // The new builder starts from the current playlist's entries, and
                                // addTracks adds the resource arrays to them.
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.types = playlist.types;
                                expandedPlaylist = expander
                                    .addTracks(fileNames, titles,
                                            descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during building is seen through the builder's own
                    // state, because the cancelled flag is not checked again.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Passes the expanded playlist; currentPlaylist is switched to it only
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after AudioService has been told, and
                            // before the broadcast that carries the new id.
                            Radio69261_PlaylistManager.currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // A save moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both error extras are
                    // left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist then sets SAVING again on success or ERROR_SAVING on bad input, so
                // this first write only marks the request as started.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.CANCEL".equals(action)) {
                ;   // This should get handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first, so a worker that has not yet created its loader or
                // builder still sees the cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy. The CANCEL intent is still
                // passed to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is not cancelled, so a save in progress can finish. A loading
        // loader is cancelled only while it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // Called last, after the worker objects have been marked cancelled.
        super.onDestroy();
    }
}
