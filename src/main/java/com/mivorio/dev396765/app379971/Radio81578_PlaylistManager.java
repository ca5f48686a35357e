/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the rest of the app through local broadcasts. A load reads a saved file
 * through a Playlist.PlaylistLoader and accepts it only if it is young enough. An expand rebuilds
 * the current playlist with extra tracks taken from string-array resources. A save writes a
 * playlist through a loader. The static currentPlaylist and the status persisted in
 * SharedPreferences are shared state that other components read through the static helpers. A
 * CANCEL intent is handled in onStartCommand so it can interrupt the work already running on the
 * worker thread.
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

public class Radio81578_PlaylistManager extends IntentService
{

private static final String ACTION_CANCEL = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.action.CANCEL";
private static final String ACTION_LOAD = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.action.SAVE";
private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.ERROR";
public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
/**
 * Static, so the last loaded or expanded playlist outlives any one service instance and is
 * reachable through setPlaylist and getPlaylist. The expand and save actions both start from this
 * value.
 */
private static Playlist currentPlaylist = null;
private static final String prefsName = "com.mivorio.dev396765.app379971.Radio81578.PlaylistManager";
private static final String statusKey = "STATUS";
/**
 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile; once
 * set it stays true for the rest of this instance's life.
 */
private volatile boolean cancelled;
/**
 * In-memory copy of the last status; setStatus keeps it equal to the value stored under statusKey.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

private LocalBroadcastManager broadcastManager;
/**
 * Holds the loader for a load and is then replaced by the loader that savePlaylist creates, so
 * onDestroy and onStartCommand act on whichever one ran last.
 */
private volatile Playlist.PlaylistLoader playlistLoader;
private volatile Playlist.PlaylistBuilder playlistExpander;

public Radio81578_PlaylistManager() 
{
    // The name is used for the worker thread that runs onHandleIntent.
    super("Radio81578_PlaylistManager");
}

/**
 * Builds a load request that never rejects the saved file for its age, because loadPlaylist treats
 * a maximum age of zero or less as no limit.
 */
static Intent createLoadIntent(Context context, String fileName) 
{
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio81578_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  //0 = accept the saved file regardless of its age
    return intent;
}

/**
 * Reads the status persisted by setStatus, so callers outside the service can query progress
 * without binding to it. When no status has been stored yet, the result is UNKNOWN.
 */
static PlaylistStatus getStatus(ContextWrapper context) 
{
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (pref != null) 
    {
        if (pref.contains(statusKey)) status = PlaylistStatus.valueOf(pref.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
}

/**
 * Prefix built from the same name as the preferences file, for example prefsName plus a dot, that
 * keys can be formed from.
 */
public static String getKeyPrefix() 
{
    return prefsName + ".";
}

static void setPlaylist(Playlist playlist) 
{
    currentPlaylist = playlist;
}

static Playlist getPlaylist() 
{
    return currentPlaylist;
}

@Override
public void onCreate() 
{
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() 
{
    //Mark a loader that is still running as cancelled, so it stops the next time it checks its LoadState
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    
    //Cancel a builder that is still running
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
    
    super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) 
{
    if (intent != null) 
    {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) 
        {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; intents from
            // createLoadIntent always carry 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);   //default=24 hours
            if (fileName != null && !"".equals(fileName)) 
            {
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Any one of three signals counts as a cancellation: the service flag, the
                // loader's state or the builder's state. Any of them turns the result into
                // CANCELLED_LOADING, even when a playlist was read.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) 
                {
                    if (playlist != null) 
                    {
                        if (playlist != null) 
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publishing to the static field before broadcasting lets receivers
                            // call getPlaylist as soon as they get the message.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else 
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else 
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) 
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once into a local, so a concurrent setPlaylist call cannot swap the source
            // halfway through the expansion.
            final Playlist origPlaylist = currentPlaylist;
            final boolean saveAfterExpand;
            Playlist playlist = null;
            String origId = null;
            if (origPlaylist != null) 
            {
                origId = origPlaylist.id;
                // Each resource ID falls back to 0 when the intent lacks the extra.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final Resources res = getResources();
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A saving pass is allowed only when the filename is not empty. A null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING for it.
                saveAfterExpand = (!"".equals(playlistFileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                
                if (cancelled) 
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }
                else if (origPlaylist != null) 
                {
                    if (res != null) 
                    {
                        //Create the builder and copy the playlist's properties into it
                        playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                        if (playlistExpander != null) 
                        {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] description = res.getStringArray(descResId);
                            final String[] types = res.getStringArray(typesResId);
                            
                            playlistExpander.creator = origPlaylist.creator;
                            playlistExpander.image = origPlaylist.image;
                            playlistExpander.annotation = origPlaylist.annotation;
                            playlistExpander.info = origPlaylist.info;
                            
                            // The four arrays are handed together, in the order files, titles,
                            // descriptions, types, and build produces the new playlist.
                            playlist = playlistExpander.addTracks(files, titles, description, types).build();
                        }
                    }
                }
            }
            else 
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            // A builder cancelled by onStartCommand or onDestroy wins over a finished build, so a
            // playlist produced after cancellation is dropped.
            if (playlistExpander != null && playlistExpander.isCancelled()) 
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origId);
            }
            else if (playlist != null) 
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified with the expanded playlist, not the original one.
                AudioService.onPlaylistExpanded(playlist);
                
                if (playlist != null) 
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread right after the broadcast, so status
                // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpand) savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else 
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, origId);
            }
        }
        else if (ACTION_SAVE.equals(action)) 
        {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current at the moment this intent is handled. When it is
            // null, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) 
        {
            //Cancellation is handled in onStartCommand
        }
    }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) 
{
    // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
    // thread. Flagging the service, the loader and the builder here is what lets a running job see
    // the cancellation.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) 
    {
        cancelled = true;
        if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null) playlistExpander.cancel();
        stopSelf();
    }
    // Calling through keeps the CANCEL intent queued like any other, where onHandleIntent ignores
    // it.
    return super.onStartCommand(intent, flags, startId);
}

/**
 * Reports the current status, so setStatus must be called before this for receivers to see the
 * cause. The filename and playlist id are added only when known.
 */
private void broadcastError(String filename, String playlistId) 
{
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
}

private void broadcastPlaylistSaved(String filename) 
{
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
}

/**
 * Every status change is both kept in memory and persisted, which keeps the static query helpers
 * in step with the worker.
 */
private void setStatus(PlaylistStatus status)
{
    this.status = status;
    saveStatus(statusKey, status);
}

private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
{
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) 
    {
        try 
        {
            // The time is taken before loading, so a slow read does not add to the file's measured
            // age.
            final long pendTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) 
            {
                // For example, with pendTime 10,000 and a file timestamp of 4,000 the age is 6,000
                // ms, which a 24-hour limit of 86,400,000 accepts. A negative age, from a
                // timestamp later than pendTime, is rejected unless the limit is zero or less.
                final long fileAge = pendTime - playlistLoader.timestamp;
                if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) 
                {
                    // AudioService is told only about fresh playlists, and stale ones are never
                    // returned, so the caller sees null and broadcasts NOT_LOADED.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else setStatus(PlaylistStatus.STALE);
            }
            else if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException e) 
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }
    return playlist;
}

private void saveStatus(String key, PlaylistStatus value) 
{
    // Uses the same preferences file that getStatus reads.
    SharedPreferences pref = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (pref != null) 
    {
        SharedPreferences.Editor edit = pref.edit();
        if (edit != null) 
        {
            edit.putString(key, value.name());
            // commit writes synchronously, so the new status is stored before the worker moves on
            // to the next step or broadcast.
            edit.commit();
        }
    }
}
    
private void savePlaylist(Playlist playlist, String filename) 
{
    // A null playlist and a null or empty filename are treated alike and produce ERROR_SAVING with
    // an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) 
    {
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing. Storing it in the shared field lets
        // onStartCommand flag it, while onDestroy skips it because the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) 
        {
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
    }
    else 
    {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}

/**
 * Each of these helpers reads the persisted status and not the service fields, so they work from
 * any component holding a context.
 */
static boolean isExpanding(ContextWrapper context) 
{
    return (getStatus(context) == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper context) 
{
    PlaylistStatus status = getStatus(context);
    // True while a load or expand request is in progress according to the stored status.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper context) 
{
    PlaylistStatus status = getStatus(context);
    // True while a save or expand request is in progress, since an expand may be followed by a
    // save.
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

}
