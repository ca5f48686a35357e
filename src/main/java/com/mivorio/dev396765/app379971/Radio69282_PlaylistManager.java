/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each step records a PlaylistStatus both in a
 * field and in private shared preferences. Callers build intents, for example with
 * createLoadIntent, and poll isLoading, isSaving or getStatus, which read those preferences. The
 * loaded or expanded playlist is kept in the static currentPlaylist. A CANCEL intent is acted on
 * at once in onStartCommand on the main thread, flagging the instance and the active loader or
 * builder so the running request can stop.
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

public class Radio69282_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.action";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast";
	
	private static final String PREFS_NAME = "com.mivorio.dev396765.app379971.Radio69282.PlaylistManager";
								   
	private static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app379971.PlaylistManager.extra";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	
	/**
	 * Shared between the service and its callers: broadcastLoaded and broadcastExpanded set it,
	 * the EXPAND and SAVE requests read it, and setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist = null;
	
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent result = new Intent(ACTION_LOAD, null, context, Radio69282_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		
		// A zero limit makes loadPlaylist accept a stored playlist of any age, because it skips
		// the age check when the limit is zero or less.
		long appVersionExpiryMilliSecs = 0; // 0 hours
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, appVersionExpiryMilliSecs);
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, since an expand request can end by writing the
	 * playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
											PREFS_NAME,
											Context.MODE_PRIVATE);
		// With no stored status the result stays UNKNOWN; a stored string is turned back into the
		// enum by the name that putStatus wrote.
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	public Radio69282_PlaylistManager() {
		super("Radio69282_PlaylistManager");
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent because queued intents wait
			// until the current request finishes, and setting the flags now lets the running load
			// or expand see them; the cancel intent still goes to super and reaches
			// onHandleIntent, where no branch matches it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is running while the status is SAVING is left alone, so a write in
		// progress is not cut short; any other running or pending load, and any running or pending
		// build, is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning()
						|| loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isRunning() ||
						expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				PlaylistStatus localStatus = PlaylistStatus.LOADING;
				setStatus(localStatus);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sets this extra to 0, so the default applies only to
				// intents built some other way.
				final long appVersionExpiryMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default 24 hours
				
				Playlist result = null;
				if (filename != null && !"".equals(filename)) { // Load
					
					result = loadPlaylist(filename, appVersionExpiryMilliSecs);
				}
				else {
					// A null or empty filename ends the request with ERROR_LOADING before any
					// loader is created.
					localStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(localStatus);

					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked after the load returns, so even a playlist that loaded
				// is reported as CANCELLED_LOADING and currentPlaylist is not updated, although
				// loadPlaylist may already have passed the playlist to
				// AudioService.onPlaylistLoaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					localStatus = PlaylistStatus.CANCELLED_LOADING;
					setStatus(localStatus);
					broadcastError(filename, null);
				}
				else {
					// Broadcast the result
					if (result != null) {
						broadcastLoaded(result, filename);
					}
					else {
						// Report that no playlist was loaded, with the current status
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(
								broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				PlaylistStatus localStatus = PlaylistStatus.EXPANDING;
				setStatus(localStatus);
				Playlist result = null;
				Playlist list = currentPlaylist;
				if (list != null) {
					String playlistId = list.id;
					// ArrayResources
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);					
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns the save off; a null filename with the flag set
					// still reaches writePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						localStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(localStatus);
						broadcastError(null, list.id);
						return;
					}
					else if (list != null) {

						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before any tracks are added, so a
							// CANCEL that arrives during addTracks or build can reach it.
							expander = new Playlist.PlaylistBuilder(list.id, list.name);
							Playlist.PlaylistBuilder builder = expander;
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The save settings and hash are copied from the current playlist,
								// so the expanded playlist can be written the same way.
								builder.saveTo = list.saveTo;
								builder.saveAs = list.saveAs;
								builder.extension = list.extension;
								builder.hash = list.hash;
											
								result = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A builder cancelled during the build overrides any result it produced.
					if (expander != null && expander.isCancelled()) {
						localStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(localStatus);
						broadcastError(null, playlistId);
						return;
					}
					else if (result != null) {
						localStatus = PlaylistStatus.EXPANDED;
						setStatus(localStatus);
						
						// Passes the expanded result. broadcastExpanded then makes
						// result the current playlist.
						AudioService.onPlaylistExpanded(result);
						
						// Broadcast result
						broadcastExpanded(result);

						if (saveAfterExpanding) {
							writePlaylist(result, filename);
						}
					}
					else { // No result
						localStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(localStatus);
						broadcastError(null, playlistId);
					}
				}
				else { // No current playlist
					localStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(localStatus);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVE writes currentPlaylist under the given filename; a null playlist or a null
				// or empty filename ends in ERROR_SAVING inside writePlaylist.
				PlaylistStatus localStatus = PlaylistStatus.SAVING;
				setStatus(localStatus);
				
				Playlist list = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
									
				writePlaylist(list, filename);
			}
		}
	}
	/**
	 * Loads the file through a new PlaylistLoader, kept in the loader field so cancellation can
	 * reach it, and returns a playlist only when the stored copy is young enough. For example,
	 * with a limit of 86400000 ms and a timestamp two hours before now, the age is 7200000, so the
	 * playlist is FRESH. A timestamp later than now gives a negative age and STALE. A load that
	 * was cancelled without failing returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long appVersionExpiryMilliSecs) {
		
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				// now is read before loading, so the time the load takes is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (appVersionExpiryMilliSecs <= 0 || (age >= 0 && age <= appVersionExpiryMilliSecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, while currentPlaylist is set
						// only later, by broadcastLoaded.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
					
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		
		return result;
	}
	/**
	 * Wraps the playlist in a new PlaylistLoader, which also replaces the loader field. Success
	 * sets SAVED and broadcasts the filename. A null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void writePlaylist(Playlist list, String filename) {
		if (list != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status in two places: the instance field, read by broadcastError and the
	 * NOT_LOADED broadcast, and shared preferences, read from outside the service by the static
	 * getStatus. commit writes synchronously, so a reader that checks right afterwards sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}

	private void putStatus(String key, PlaylistStatus status2) {
		SharedPreferences prefs = getSharedPreferences(
											PREFS_NAME,
											Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status2.name());
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(Playlist result, String filename) {
		// Broadcast the result
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// A loaded playlist becomes current here rather than in loadPlaylist, so a load reported
		// as cancelled leaves currentPlaylist unchanged.
		currentPlaylist = result;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
		broadcastManager.sendBroadcast(
				broadcast);
	}
	
	private void broadcastSaved(String filename) {
		// Broadcast the result
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(
				broadcast);
	}
	
	private void broadcastExpanded(Playlist result) {
		// Broadcast the result
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = result;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
		broadcastManager.sendBroadcast(
				broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the instance status, which each caller sets just before this call, so receivers
		// can tell which step failed; filename and playlist id are added only when they are not
		// null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(
				broadcast);
	}
}
