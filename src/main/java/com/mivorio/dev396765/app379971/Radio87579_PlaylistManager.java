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

public class Radio87579_PlaylistManager extends IntentService {

	// Constants
	private static final String PACKAGE_PREFIX = "com.mivorio.dev396765.app379971.";
	
	private static final String PREFS_FILE_NAME = PACKAGE_PREFIX + "Radio87579.PlaylistManager";
	private static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";
	
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "Radio87579.PlaylistManager.broadcast.";
	
	/**
	 * Broadcast action: Specified Playlist was loaded (includes file name and playlist id)
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast action: current Playlist's files have been expanded (includes playlist id)
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action: Playlist was saved (includes file name)
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast action: PlaylistManager encountered an error (includes status, and file name or playlist id, if applicable)
	 */
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Broadcast action: Playlist was not loaded, e.g. because it was not found or is older than maxAge (includes status and file name)
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	// Actions: In
	
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Radio87579.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	// Used with load, expand and save actions
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	// Used with load action
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Used only with Expand/Translate action:
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Broadcast extras: Out
	
	private static final String OUT_EXTRA_PREFIX = EXTRA_PREFIX;
	
	// Used with NotLoaded and Error broadcasts
	private static final String OUT_EXTRA_STATUS = OUT_EXTRA_PREFIX + "STATUS";
	
	// Used with Loaded, NotLoaded, Saved, Error (if error was loading or saving file)
	// (EXTRA_FILENAME)
	
	// Used with Loaded, Expanded, Error (if error was expanding files and titles)
	private static final String OUT_EXTRA_PLAYLIST_ID = OUT_EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Instance members
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * callers; it is replaced only on a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static method to create an intent to load a file
	 * @param context Context of caller
	 * @param filename Name of file containing Playlist
	 * @return Intent configured to load the file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87579_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist; intents built elsewhere without this extra
		// fall back to the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);		// 0 = any age
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(OUT_EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(OUT_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Load Playlist from file, if not older than maxAge.
	 * @param filename Name of file containing Playlist
	 * @param maxAge Maximum age in milliseconds, or 0 for no limit
	 * @return Playlist that was loaded, or null if it was stale or an error occurred
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// check for cancellation or failure
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				// check for older than max age - if 0, any age is fresh
				long loaded = loader.timestamp;
				// Example: load started at 1000000 and file stamped 400000 gives age 600000 ms,
				// stale if maxAge is 500000.
				long age = startTime - loaded;
				// A negative age means the file's timestamp is later than the load start, and is
				// treated as stale rather than fresh. With maxAge 0 no age check is made at all.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					Playlist playlist = loader.getPlaylist(this);
					// A fresh playlist is handed to AudioService here, before the caller
					// broadcasts PLAYLIST_LOADED or stores it as currentPlaylist.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Status is written to SharedPreferences as well as the field so other components can read it
	 * through getStatus without a reference to this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_PLAYLIST_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value as soon as this returns.
				ed.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing name is reported as a save error with a broadcast, not silently
		// ignored.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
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
	
	public Radio87579_PlaylistManager() {
		super("Radio87579_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads and expansions are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// intent can be null!
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			final long maxAgeMilliSecs = intent.getLongExtra(Radio87579_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked before the null result, so a load cut short by ACTION_CANCEL
			// reports an error broadcast rather than NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
		        broadcast.putExtra(OUT_EXTRA_STATUS, status.name());
		        broadcast.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					// Broadcast that new playlist was loaded
					Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(OUT_EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// use playlist already in memory
			Playlist source = currentPlaylist;
			Playlist expanded = null;
			if (source != null) {
				final String baseFileId = source.id;
				// Zero is not a valid resource id; getStringArray on it throws rather than
				// returning an empty array.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so savePlaylist then sees it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(source.id, source.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							expander.description = source.description;
							expander.artwork = source.artwork;
							expander.author = source.author;
							expander.category = source.category;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseFileId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Broadcast that current playlist was expanded
							Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(OUT_EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs only after the EXPANDED broadcast, so listeners may see the
						// expanded playlist before it is on disk.
						if (saveAfterExpanding) savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseFileId);
					}
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// ignore - see onStartCommand
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because IntentService queues intents on one worker thread;
		// waiting for onHandleIntent would run it only after the current job ends. The flag stays
		// set for this service instance, so later queued loads and expansions also report
		// cancellation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// stop any running load or expansion
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @return {@link PlaylistStatus} describing current status of PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_PLAYLIST_STATUS)) {
			// valueOf throws if the stored string is not a PlaylistStatus name.
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, since an expansion may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Common prefix of this service's actions and broadcasts
	 */
	public static String getPrefix() {
		return PACKAGE_PREFIX + "Radio87579.PlaylistManager.";	
	}
	
}
