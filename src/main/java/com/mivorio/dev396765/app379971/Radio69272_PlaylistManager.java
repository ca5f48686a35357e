/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Load reads a named file through a loader and checks how old it is. Expand adds tracks from four
 * string-array resources to the static current playlist. Save writes that playlist to a file.
 * Expand and save depend on currentPlaylist being set beforehand by a load, an expand or
 * setCurrentPlaylist. Each status change is stored in a private preferences file so that static
 * helpers such as getStatus can read it from other components.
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

public class Radio69272_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives each service instance between requests; it is replaced only by a
	 * successful load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status written to preferences; onDestroy and the EXTRA_STATUS of
	 * broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread; the load and expand branches check it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	
	private static final String PREFS_FILENAME = "com.mivorio.dev396765.app379971.Radio69272.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	protected static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Age limit for a cached file; a value of 0 or less turns the age check in loadPlaylist off.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	
	protected static final String PREF_STATUS = "STATUS";

	public Radio69272_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio69272_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because savePlaylist reuses the playlistLoader
		// field for the loader doing the save.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel the loader
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel(); // cancel the expander
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running loader or expander while the worker is busy. The intent is still passed to
		// super and later arrives in onHandleIntent, where its branch does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) { playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; } // cancel the loader
			if (playlistExpander != null) { playlistExpander.cancel(); } // cancel the expander
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcast;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				Playlist result = null;
				
				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the null result because a cancelled load also
					// returns null. The expander test sees a field left over from an earlier
					// expand by this same service instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					result = playlist;
				}
				
				// If we got to here then the intent was OK
				if (result != null) {
				    broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    currentPlaylist = result;
				    broadcast.putExtra(EXTRA_FILENAME, filename);
				    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
				    localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied into a local so that a setCurrentPlaylist call during expansion cannot
				// change the source midway.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist result = null;
				final String sourcePlaylistId = source.id;
				// All four ids are needed. An absent extra gives 0, which is not a valid resource
				// id, so getStringArray below would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. For example, with a null filename and the flag
				// true, autosave is true and savePlaylist then reports ERROR_SAVING.
				final boolean autosave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				if (cancelled) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, source.id);
	                return;
				} else if (source != null) {
					Resources resources = getResources();
				    if (resources != null) {
				        // Kept in the field rather than a local so that onStartCommand and
				        // onDestroy can cancel it while build runs.
				        playlistExpander = new Playlist.PlaylistBuilder(source.id, source.tracks);
				        if (playlistExpander != null) {
				            final String[] files = resources.getStringArray(filesResId);
				            final String[] titles = resources.getStringArray(titlesResId);
				            final String[] descriptions = resources.getStringArray(descriptionsResId);
				            final String[] trackTypes = resources.getStringArray(trackTypesResId);
				            
				            // Share playlist details
				            playlistExpander.title = source.title;
				            playlistExpander.image = source.image;
				            playlistExpander.description = source.description;
				            playlistExpander.video = source.video;
				            
				            // The four arrays are passed together as parallel lists of files,
				            // titles, descriptions and track types.
				            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				        }
				    }
				}
				
				// Checked after build, so a cancel that arrives during expansion is reported with
				// the source playlist id rather than as an expanded result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				
				// If we got to here then the intent was OK
				if (playlist != null) {
					result = playlist;
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded result, not the source playlist.
					AudioService.onPlaylistExpanded(result);
				} else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, sourcePlaylistId);
				    return;
				}
				
				if (result != null) {
				    broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    // From here on, a SAVE request writes the expanded playlist and not the
				    // source.
				    currentPlaylist = result;
				    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
				    localBroadcastManager.sendBroadcast(broadcast);
				}
				
				// The save runs after the EXPANDED broadcast, so receivers see the expansion first
				// and then a saved or error broadcast.
				if (autosave) {
	                savePlaylist(result, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at the time; a null playlist ends as ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the cache is fresh; in every other case
	 * it returns null and leaves the reason in status. A cancelled load changes no status here,
	 * leaving LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
	    playlistLoader = new Playlist.PlaylistLoader();
	    
	    if (playlistLoader != null) {
	        try {
	            final long startTime = System.currentTimeMillis();
	            playlistLoader.load(this, filename);
	            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	                if (playlistLoader.hasFailed()) {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	                return result;
	            }
	            // For example, with a limit of 86,400,000 and a file stamped 90,000,000 ms before
	            // startTime, age exceeds the limit and the result is STALE and null. A timestamp
	            // later than startTime gives a negative age, which is also treated as stale.
	            final long age = startTime - playlistLoader.timestamp;
	            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	                // cached Playlist is too old (or the device's clock is wrong)
	                setStatus(PlaylistStatus.STALE);
	            } else {
	                result = playlistLoader.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(result);
	            }
	        } catch (FileNotFoundException e) {
	            // A missing file ends as null with NOT_FOUND and not ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND); // this isn't necessarily an error condition
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    
	    return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects null or empty input before a loader is created, broadcasting ERROR_SAVING with
        // whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            // no playlist to save or the filename is invalid
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the playlistLoader field with a loader that wraps the playlist; onDestroy
            // checks for SAVING so that it does not cancel this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
	}
	
	/**
	 * Each status change goes to both the field and preferences, so in-process readers and
	 * getStatus agree.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the status before they broadcast.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio69272_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip its age test, so any readable file counts as
		// fresh.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load the Playlist from disk
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Counts expanding as loading, so a caller waiting for a load also waits while tracks are
	 * being added.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	private void writeStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
    			// commit writes synchronously, so a getStatus call made right after this returns
    			// sees the new value.
    			editor.commit(); // Use commit() instead of apply()
            }
        }
	}
}
