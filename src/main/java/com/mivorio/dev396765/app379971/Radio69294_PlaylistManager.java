/*
 * Runs playlist loading, expanding and saving as queued background work, persisting each status
 * change to shared preferences and reporting outcomes through local broadcasts. Callers send
 * ACTION_* intents, and onHandleIntent handles them one at a time on the worker thread, calling
 * loadPlaylist, the expand branch or savePlaylist. The static currentPlaylist carries the last
 * loaded or expanded playlist between intents and service instances. Every status change goes
 * through setStatus, so the static is* helpers can read progress from any context. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through the volatile
 * cancelled, loader and expander fields.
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

public class Radio69294_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
  private static final String PREFS_NAME = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";
  /**
   * Shared by every instance and by the static accessors; it is replaced only after a successful
   * load or expansion, so a failed or stale load leaves the previous playlist in place.
   */
  private static Playlist currentPlaylist;
  /**
   * Mirrors the value persisted under PREFS_KEY_STATUS; broadcastError and the NOT_LOADED
   * broadcast report it, so it must be set before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark these while the
   * worker thread is inside onHandleIntent.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by ACTION_CANCEL in onStartCommand and not cleared here, so once set, later loads in
   * this instance report CANCELLED_LOADING and expansions stop before building.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every broadcast helper assumes onCreate has already run.
   */
  private LocalBroadcastManager broadcaster;

  public Radio69294_PlaylistManager() {
    super(Radio69294_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 disables the staleness check in loadPlaylist, so a load started this way
   * accepts a saved playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio69294_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the load neither failed nor was cancelled and passed the age
   * check; otherwise it returns null with the reason left in status. A cancelled load sets no
   * status here, leaving LOADING for onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null) {
      try {
        long loadStartTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if(!loader.isCancelled() && !loader.hasFailed()) {  //Loading was neither cancelled nor failed
          // Example: a load starting at 10,000 ms with a file timestamp of 4,000 and a max age of
          // 5,000 gives an age of 6,000, which exceeds the limit, so the result is STALE and null.
          // A negative age, meaning a timestamp after the start, also counts as stale.
          long ageMillis = loadStartTimeMillis - loader.timestamp;
          if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service receives the playlist before onHandleIntent publishes it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if(loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch(FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than a live field, so any component can query progress
   * without a service instance; with nothing stored it returns UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() {
    return PREFS_NAME + '.';
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reports a missing playlist or a null or empty filename as ERROR_SAVING with an error broadcast
   * and writes nothing. Otherwise it wraps the playlist in a new loader stored in the loader
   * field; while status is SAVING, onDestroy leaves that loader alone.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null) {
        return;
      } else {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch(IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Writes the field and the preference together; commit is synchronous, so readStatus in another
   * component sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(PREFS_KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every error uses the same action, so the status name is what tells receivers which failure
    // or cancellation happened.
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
    public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
    }

  @Override
    public void onDestroy() {
      // A save in progress is not marked cancelled; only a pending or running load is.
      if(status != PlaylistStatus.SAVING) {
        if(loader != null && (loader.isPending() || loader.isRunning())) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
      // An expansion is cancelled whatever the status is.
      if(expander != null) {
        if(expander.isPending() || expander.isRunning()) {
          expander.cancel();
        }
      }
      super.onDestroy();
    }

  @Override
    protected void onHandleIntent(Intent intent) {
      Playlist playlist;
      if(intent != null) {
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Without the extra, the load accepts a saved playlist up to 86,400,000 ms (24 hours)
          // old.
          final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
          if(filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          } else {
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading because loadPlaylist does not report it; any
            // of the three flags turns the result into CANCELLED_LOADING, even if a playlist came
            // back.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            } else if(playlist != null) {
              if(playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
            } else {
              // Covers STALE, NOT_FOUND and ERROR_LOADING, with EXTRA_STATUS carrying which one.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        } else if(ACTION_EXPAND.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          playlist = null;
          // Reads the static once, so the whole expansion works on the same playlist object.
          final Playlist current = currentPlaylist;
          final String currentPlaylistId;
          final String filename;
          boolean save = false;
          if(current != null) {
            currentPlaylistId = current.id;
            // Resource ids default to 0 when the extra is missing and are passed straight to
            // getStringArray.
            final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is allowed only for a non-empty filename; a null filename still passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            if(!"".equals(filename)) {
              save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if(cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, current.id);
              return;
            } else if(current != null) {
              final Resources resources = getResources();
              if(resources != null) {
                // The builder takes the id and title, then currentTrack, shuffle, position and
                // repeat, so the expanded playlist keeps the current playback state with the
                // resource tracks added.
                expander = new Playlist.PlaylistBuilder(current.id, current.title);
                if(expander != null) {
                  final String[] fileNames = resources.getStringArray(fileNamesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.currentTrack = current.currentTrack;
                  expander.shuffle = current.shuffle;
                  expander.position = current.position;
                  expander.repeat = current.repeat;
                  playlist = expander
                    .addTracks(fileNames, titles, descriptions, trackTypes)
                    .build();
                }
              }
            }
          } else {
            // Expansion needs a loaded playlist; with none, the error broadcast carries neither a
            // filename nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          // Checked after building, so a cancel from onStartCommand during addTracks or build wins
          // over a finished playlist.
          if((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if(playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is handed the expanded playlist, and the static is only replaced
            // afterwards.
            AudioService.onPlaylistExpanded(playlist);
            if(playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the EXPANDED broadcast and overwrites the status with SAVED or
            // ERROR_SAVING.
            if(save) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else if(ACTION_SAVE.equals(action)) {
          // With no current playlist, savePlaylist turns this into ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
        }
      }
    }

  @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
        final String action = intent.getAction();
        if(ACTION_CANCEL.equals(action)) {
          cancelled = true;
          if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
          if(expander != null) expander.cancel();
          stopSelf();
        }
      }
      return super.onStartCommand(intent, flags, startId);
    }
}
