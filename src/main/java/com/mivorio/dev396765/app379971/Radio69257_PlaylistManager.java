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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so a load, expand
 * or save never overlaps another in this service; only onStartCommand runs on the main thread and
 * can reach into them.
 */
public class Radio69257_PlaylistManager extends IntentService {
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** The loading/saving status of the current playlist held by the PlaylistManager's interface. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Used to indicate whether the user has cancelled any process. */
	private volatile boolean cancelled;
	
	/** An Object to load or save a playlist. */
	private volatile Playlist.PlaylistLoader store;

	/** An Object to expand a Playlist. */
	private volatile Playlist.PlaylistBuilder expander;

	/** The current Playlist being displayed and played. */
	private static Playlist currentPlaylist;

	/**
	 * Default constructor required by Android SDK.
	 */
	public Radio69257_PlaylistManager() {
		super("Radio69257_PlaylistManager");
	}

	/**
	 * Creates an {@link android.content.Intent} to load a playlist.
	 * @param ctx the current {@link Context}
	 * @param configFile the filename of the playlist. The file is assumed to be in the application's
	 * private storage.
	 * @return the {@link android.content.Intent}  
	 */
	static Intent createLoadIntent(Context ctx, String configFile) {
		Intent retval = new Intent(ACTION_LOAD, null, ctx, Radio69257_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, configFile);
		// A max age of zero turns off expiry, so a load started through this intent never reports
		// STALE.
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retval;
	}

	/**
	 * Loads and returns a {@link Playlist} from a file in the application's private storage.
	 * 
	 * <p>This method must be invoked on a background thread because it does I/O.
	 * 
	 * @param filename the filename of the playlist. The file is assumed to be in the application's
	 * private storage.
	 * @param maxAgeMillis the maximum age of the stored Playlist in milliseconds, beyond which it
	 * is treated as stale. Zero or less means no limit.
	 * @return the new {@link Playlist} if it was successfully loaded, null if an error occurred,
	 * loading was cancelled or the file has expired.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retval = null;

 		// Held in a field rather than a local so that onStartCommand and onDestroy can mark it
 		// cancelled while load runs.
 		this.store = new Playlist.PlaylistLoader();
		if (this.store == null) {
			return retval;
		}

		try {
			// The time is taken before the I/O, so a slow load does not make the file look older
			// than it was when asked for.
			long now = System.currentTimeMillis();
			this.store.load(this, filename);
			
			if (store.isCancelled() || this.store.hasFailed()) {
				// Cancelled or failed: there is no playlist to return.
				if (!store.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// A timestamp in the future gives a negative age, which counts as expired unless
				// maxAgeMillis is zero or less.
				long age = now - this.store.timestamp;
				
				// Check if the file has expired. A maximum age of zero or less means don't expire.
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					// Status becomes FRESH only on this branch; on cancel it stays as the caller
					// set it, so the caller must check cancellation itself.
					retval = this.store.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(retval); // Pass the playlist to the AudioService.
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}				
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return retval;
	}

	/**
	 * Static method to get the current loading status, as stored in the shared preferences.
	 * @param context the {@link Context} from which to retrieve the status, e.g. the {@link Activity}
	 * @return the current {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PLAYLISTMANAGER_SHARED_PREF, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PLAYLISTMANAGER_STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored text does not name a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(settings.getString(PLAYLISTMANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Convenience method for {@link Activity} objects to check if a playlist is currently expanding.
	 * @param activity the activity to check.
	 * @return true if the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		boolean retval = false;
		
		PlaylistStatus status = getStatus(activity);
		
		if (status == PlaylistStatus.EXPANDING) {
			retval = true;
		}
		
		return retval;
	}

	/**
	 * Convenience method for {@link Activity} objects to check if a playlist is currently expanding or loading.
	 * @param activity the activity to check.
	 * @return true if the playlist is expanding or loading.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		boolean retval = false;
		
		PlaylistStatus status = getStatus(activity);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			retval = true;
		}
		
		return retval;
	}

	/**
	 * Convenience method for {@link Activity} objects to check if a playlist is currently saving or expanding.
	 * @param activity the activity to check.
	 * @return true if the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		boolean retval = false;
		
		PlaylistStatus status = getStatus(activity);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			retval = true;
		}
		
		return retval;
	}

	/**
	 * Gets the prefix used in {@link Intent} actions.
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** 
	 * Sets the new current {@link Playlist}.
	 * @param playlist the new {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	/**
	 * Saves a {@link Playlist} to the file named by {@code filename}. The file is assumed to be in
	 * the application's private storage.
	 * 
	 * <p>This method must be invoked on a background thread because it does file I/O.
	 * 
	 * @param playlist the {@link Playlist} to save
	 * @param filename the name of the file in which to save the {@link Playlist}.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename is reported as ERROR_SAVING before the status ever moves to
		// SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		this.store = new Playlist.PlaylistLoader(playlist);
		if (this.store == null) {
			return;
		}

		try {
			this.store.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Sets the loading/saving status of the playlist held by the PlaylistManager's interface. This
	 * status may be queried by the UI Activity to decide what to display to the user.
	 * 
	 * @param status the new status
	 * @see #getStatus(ContextWrapper)
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Also write it to the shared prefs, where getStatus() reads it.
		putStatus(PLAYLISTMANAGER_STATUS_KEY, status);
	}

	/**
	 * Broadcasts a message indicating that the playlist has been successfully saved.
	 * @param filename the name of the playlist file
	 */
	private void broadcastSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(saved);		
	}

	/**
	 * Broadcasts an error message regarding a playlist.
	 * @param filename the name of the playlist file
	 * @param playlistId optional ID of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before this call is what receivers get, so callers must call
		// setStatus first.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);		
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(PLAYLISTMANAGER_SHARED_PREF, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gets the current playlist being used by the interface. 
	 * @return the {@link Playlist}, or null if this is not set yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a file being written is allowed to
		// finish.
		if (this.status != PlaylistStatus.SAVING && this.store != null) {
			if (store.isPending() || store.isRunning()) {
				this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (this.expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Performs the actions corresponding to the Intent:
	 * <ul>
	 * <li>load (#ACTION_LOAD)</li> 
	 * <li>expand (#ACTION_EXPAND)</li>
	 * <li>save (#ACTION_SAVE)</li>
	 * <li>cancel (#ACTION_CANCEL)</li> 
	 * </ul> 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String configFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, entries older than one day are stale: 86400000 ms is 24
				// × 60 × 60 × 1000.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (configFilename == null || "".equals(configFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(configFilename, null);
					return;
				}
				
				Playlist playlist = this.loadPlaylist(configFilename, maxAgeMillis);

				// Checked after the load returns, because a cancel can arrive on the main thread
				// at any point while loading.
				if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(configFilename, null);
					return;
				}

				if (playlist == null) {
					// Not cancelled, but no playlist was loaded: broadcast this, so the UI can do something.
					Intent errorIntent = new Intent();
					errorIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, this.status.name());
					errorIntent.putExtra(EXTRA_FILENAME, configFilename);
					this.broadcastManager.sendBroadcast(errorIntent);

				} else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist get the
					// new list.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, configFilename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String originalPlaylistID = playlist.id;				
				// A missing resource ID extra defaults to 0, and getStringArray throws
				// Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String configFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving after expansion; a null filename does not,
				// and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(configFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist xspfPlaylist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources == null) {
						// Without resources there is nothing to expand.
					} else {
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] types = resources.getStringArray(typesResId);

							Playlist.PlaylistBuilder expander = this.expander;
							// The expanded playlist is given the same token, headline and user
							// fields as the original.
							expander.appToken = playlist.appToken;
							expander.headlineContext = playlist.headlineContext;
							expander.headlineCode = playlist.headlineCode;							
							expander.username = playlist.username;
							
							xspfPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
					return;
				}

				
				if (xspfPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistID);
				} else {
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// Pass the expanded playlist to the AudioService.
					AudioService.onPlaylistExpanded(xspfPlaylist);
					
					if (xspfPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = xspfPlaylist;					
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, xspfPlaylist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
					
					if (save) {
						// Runs after EXPANDED has been broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						this.savePlaylist(xspfPlaylist, configFilename);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String configFilename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, configFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/*
	 * Cancels any running load, save or expansion as soon as a cancel request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here, not queued, because onHandleIntent only runs after the
			// current intent ends, too late to stop it.
			if (ACTION_CANCEL.equals(action)) {			
				this.cancelled = true;

				// Set the cancelled state of the loader, so it can shut down gracefully.
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// Intents still queued behind the current one are dropped once the service stops.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The prefix used in {@link Intent} actions.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.";
	
	/**
	 * The {@link Intent} action to load a playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * The {@link Intent} action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * The {@link Intent} action to save a playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * The {@link Intent} action to notify the {@link Service} of a request to cancel the loading or saving
	 * of a playlist.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLISTMANAGER_SHARED_PREF = "com.mivorio.dev396765.app379971.Radio69257.PlaylistManager";

	private static final String PLAYLISTMANAGER_STATUS_KEY = "STATUS";
}
