/*
 * Runs playlist load, expand and save requests one at a time on a background worker; the intent's
 * action picks the job. Loading reads a named file and keeps it only if it is recent enough.
 * Expanding rebuilds the current playlist from four string-array resources, and saving writes the
 * current playlist to a file. Every status change is written to private shared preferences, so
 * other components can poll it through the static checks, and results go out as local broadcasts.
 * A cancel intent is caught before it reaches the work queue, so it can stop work that is already
 * running.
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

public class Radio69285_PlaylistManager extends IntentService {

    /**
     * Sent through the local broadcast manager, so only receivers registered in this app's process
     * get them; receivers read the filename, playlist id and status name from the extras declared
     * below.
     */
    private static final String BROADCAST_LOADED_PLAYLIST =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_EXPANDED_PLAYLIST =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_SAVED_PLAYLIST =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions matched in onHandleIntent; the cancel action is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key under which the status enum name is stored in the preferences file named below.
     */
    private static final String PREFS_STATUS = "STATUS";

    private static final String PREFS_NAME =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager";

    private static String preferencesPrefix =
        "com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.";

    /**
     * Created in onCreate, and every broadcast helper uses it, so they rely on onCreate having
     * run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancel arrives on the main thread in onStartCommand while the work runs on the IntentService
     * thread, so these are volatile for the worker to see a cancel promptly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset, so later loads handled by this same instance
     * report CANCELLED_LOADING, and expands with a current playlist report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is what the static getter returns;
     * replaced after a successful load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Radio69285_PlaylistManager() {
        super("Radio69285_PlaylistManager");
    }

    /**
     * Passes a max age of zero, which loadPlaylist treats as accepting any age, rather than the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent rv = new Intent(ACTION_LOAD, null, context, Radio69285_PlaylistManager.class);
        rv.putExtra(EXTRA_FILENAME, filename);
        rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return rv;

    }

    /**
     * Returns the playlist only when the load ends without cancel or failure and passes the age
     * test. Other paths return null after recording the reason in the status, except a cancel,
     * which leaves the status for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rv = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before loading, so age is measured from the start of the load, not from
                // when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedAge = now - loader.timestamp;
                    // A max age of zero or less turns the check off; otherwise the stored
                    // timestamp must not lie in the future. Example: now 10,000 and timestamp
                    // 4,000 give age 6,000, which passes with max 8,000 but is STALE with max
                    // 5,000, leaving rv null.
                    if ((maxAgeMillis <= 0L) || ((loadedAge >= 0) && (loadedAge <= maxAgeMillis))) {
                        rv = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(rv);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return rv;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }
        return rv;
    }

    /**
     * Reads the status last saved by any instance and falls back to UNKNOWN when none was stored;
     * the stored string must be the name of a PlaylistStatus constant for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_STATUS)) {
                rv = PlaylistStatus.valueOf(
                    sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rv;
    }

    public static String getPreferencesPrefix() {
        return preferencesPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching the loader, reporting
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from an earlier load, so onDestroy and a cancel now act on this
        // one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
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
     * Keeps the field and the saved copy in step; commit writes synchronously, so a readStatus
     * from another component straight afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writePreference(PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED_PLAYLIST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writePreference(String prefName, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed, for example ERROR_SAVING
        // versus CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the saved status, not the field, so they work from any component without a
     * service instance; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(Radio69285_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so the write can finish; only a pending or running
        // load is marked cancelled, while any pending or running expand is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status becomes LOADING before the filename is checked, so an empty name moves it
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24L * 60 * 60 * 1000);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a cancel that lands during the load wins over
                // any result; the loader check also covers a cancel set on the loader directly.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED_PLAYLIST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Covers a stale file, a missing file and load errors; the status extra says
                    // which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; a missing filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        (!"".equals(filename))
                        &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Resource ids default to 0 when an extra is missing, so callers must
                        // supply all four array ids for getStringArray to find them.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Id and name go to the builder's constructor, and description, album,
                            // artist and image URL are copied over, so the expanded playlist keeps
                            // the original's details with the new tracks.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filePatternsArray = resources.getStringArray(filesId);
                                String[] titlePatternsArray = resources.getStringArray(titlesId);
                                String[] descriptionPatternsArray = resources.getStringArray(descriptionsId);
                                String[] trackTypePatternsArray = resources.getStringArray(trackTypesId);

                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(filePatternsArray, titlePatternsArray,
                                    descriptionPatternsArray, trackTypePatternsArray).build();
                            }
                        }
                    }
                    // Uses playlistId captured earlier, so the error names the playlist that was
                    // being expanded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED_PLAYLIST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before the broadcast and before the
                            // optional save, which writes the expanded playlist it is given.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or
                // the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents in order on one worker thread, so a queued cancel
        // would wait for the running job to finish; catching it here on the main thread marks the
        // live loader and expander cancelled at once. The intent still goes to super and later
        // reaches onHandleIntent, which ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
