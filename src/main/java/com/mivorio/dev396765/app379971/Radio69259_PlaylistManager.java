/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports results to in-process listeners through local broadcasts. Callers start it with
 * intents whose actions are built from a shared prefix. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it sets flags that the worker checks after loading or
 * expanding. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can query progress through the static helpers. The latest
 * loaded or expanded playlist is kept in a static field that EXPAND reads and SAVE writes out.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio69259_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL start command and never cleared in this class, so it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Preference file holding the "STATUS" key, written by the running service and read by the
     * static status helpers.
     */
    private static final String prefsName = "com.mivorio.dev396765.app379971.Radio69259.PlaylistManager";
    /**
     * Actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL, and broadcasts are the next
     * prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or
     * ERROR; extras use their own prefix.
     */
    private static final String prefixAction = Radio69259_PlaylistManager.getActionPrefix() + "action.";
    private static final String prefixBroadcast = Radio69259_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String prefixExtra = "com.mivorio.dev396765.app379971.PlaylistManager.extra.";

    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on every load and every save, so it always refers to the most recent of either
     * operation.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio69259_PlaylistManager()
    {
        super("Radio69259_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts too, since an EXPAND request with SAVE_AFTER_EXPANDING goes on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Plain static assignment with no locking; the EXPAND handler takes one snapshot of this field
     * before using it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio69259_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast below goes through this manager, so it must be set before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start, even while an earlier request is still being handled
     * on the worker thread, which is why CANCEL is intercepted here rather than in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        String action = intent.getAction();
        if ((prefixAction + "CANCEL").equals(action)) {
            // The loader state is written directly to CANCELLED, while the builder is told through
            // cancel(); both are checked by onHandleIntent once the current step returns.
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf without a start id asks for the whole service to stop, not only this
            // request.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress keeps its loader uncancelled so the file write can finish; the
        // builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only to
     * positive limits; without this extra the default would be one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(prefixAction + "LOAD", null, context, Radio69259_PlaylistManager.class);
        intent.putExtra(prefixExtra + "FILENAME", filename);
        intent.putExtra(prefixExtra + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((prefixAction + "LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                long maxAgeMillisecs;
                final String filename = intent.getStringExtra(prefixExtra + "FILENAME");
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms; the trailing L makes the
                // last multiplication long.
                maxAgeMillisecs = intent.getLongExtra(prefixExtra + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24L);
                // A missing or empty filename ends the request with ERROR_LOADING, and the error
                // broadcast then carries no FILENAME extra when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns
                // null on every failure.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading returns; a builder left cancelled by an earlier EXPAND
                // also makes this load report CANCELLED_LOADING.
                if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(prefixBroadcast + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(prefixExtra + "FILENAME", filename);
                        broadcastIntent.putExtra(prefixExtra + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(prefixBroadcast + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, so a receiver can tell STALE from
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(prefixExtra + "STATUS", status.name());
                    broadcastIntent.putExtra(prefixExtra + "FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((prefixAction + "EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Radio69259_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    final String currentPlaylistId = currentPlaylist.id;
                    // All four resource ids default to 0 and are passed to getStringArray exactly
                    // as received, so callers must supply each one.
                    final int filesResId = intent.getIntExtra(prefixExtra + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(prefixExtra + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(prefixExtra + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(prefixExtra + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(prefixExtra + "FILENAME");
                    // An empty filename disables saving; a null filename with the flag set still
                    // yields true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(prefixExtra + "SAVE_AFTER_EXPANDING", false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new playlist keeps the current id and base directory and copies
                            // name, folder, path and mode; the four resource arrays are passed to
                            // addTracks together.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.baseDir);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.name = currentPlaylist.name;
                                playlistExpander.folder = currentPlaylist.folder;
                                playlistExpander.path = currentPlaylist.path;
                                playlistExpander.mode = currentPlaylist.mode;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while the builder was running.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        // Status becomes EXPANDED before AudioService and listeners are told.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist; it is published
                        // afterwards through the field and the broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(prefixBroadcast + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            Radio69259_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(prefixExtra + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the broadcast and moves the status on to SAVING,
                        // then SAVED or ERROR_SAVING, replacing EXPANDED.
                        if (saveAfter)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                    {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((prefixAction + "SAVE").equals(action))
            {
                // SAVE writes whatever the static current playlist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(prefixExtra + "FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ((prefixAction + "CANCEL").equals(action))
            {
                // Cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Example: with the one-day default and a file timestamped two hours before now, age is
     * 7,200,000 ms and the playlist is kept; a timestamp later than now gives a negative age and
     * counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
        {
            return null;
        }

        try
        {
            // Taken before load so the file's age is measured against the request start.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancel without failure returns null but leaves the status at LOADING; the caller
            // then sets CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
            {
                if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillisecs > 0
                && (age < 0
                || age > maxAgeMillisecs
                ))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified only for playlists that passed the staleness check.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so its handler has to come
            // before the general one to be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The new loader wraps the playlist and replaces playlistLoader; because the status is SAVING,
     * onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * STATUS is always included, taken from the field as the last setStatus left it; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(prefixBroadcast + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(prefixExtra + "STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra(prefixExtra + "FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra(prefixExtra + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(prefixBroadcast + "PLAYLIST_SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(prefixExtra + "FILENAME", filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Field and preference are updated together; commit writes synchronously, so getStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Public so that callers outside the class can build action strings matching prefixAction and
     * prefixBroadcast.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.";
    }
}
