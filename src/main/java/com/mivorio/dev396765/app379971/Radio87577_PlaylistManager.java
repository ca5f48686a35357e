package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app379971.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app379971.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Use the {@link Radio87577_PlaylistManager#createLoadIntent} method to create an Intent to
 * load a Playlist from a file in the context of an existing Activity. Use a
 * broadcast receiver to receive
 * the loaded Playlist or an error.
 * To retrieve it at a later time (for example in a new Activity) use
 * {@link Radio87577_PlaylistManager#getLoadedPlaylist()}
 *
 */
public class Radio87577_PlaylistManager extends IntentService {
	/**
	 * Held in a static field so a later Activity can read the playlist after this service has
	 * stopped; it is replaced on every successful load or expand.
	 */
	private static Playlist loadedPlaylist;

    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_TASK = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.action.CANCEL";


    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_PREFERENCES =
			"com.mivorio.dev396765.app379971.Radio87577.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME =
			"com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch these fields.
	 */
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this flag is never cleared, so every later load or expand handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio87577_PlaylistManager() {
		super("Radio87577_PlaylistManager");
	}

	/**
	 * Creates an Intent that starts this service to load the given playlist
	 * in a background (non-UI) thread, without a maximum age.
	 * 
	 * @param context
	 *            The context of the current Activity
	 * @param filename
	 *            The filename of the playlist to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing the service class makes the Intent explicit, so only this service receives the
		// action.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,Radio87577_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist; an Intent without this extra gets the
		// one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
		Playlist result = null;
		
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed open returns null; a failure sets ERROR_LOADING, and the
				// caller's cancel checks decide what gets broadcast for a cancel.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return(result);
				}
				// Age of the file in milliseconds at the moment loading began. A timestamp in the
				// future gives a negative value, which counts as stale unless the maximum age is
				// zero or less.
				long loadTime = startTime - playlistLoader.timestamp;
				// a maximum age of zero or less means the file never goes stale
				if (maxAgeMilisecs <= 0 || (
							loadTime >= 0 && loadTime <= maxAgeMilisecs)) {
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is notified only for a fresh parse; a stale file is not
					// parsed at all.
					AudioService.onPlaylistLoaded(result);
				}
				else {
					result = null;
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(result);
	}

	/**
	 * The current status of the Playlist Manager is stored in
	 * preferences where it can be fetched by the calling class
	 * or an Activity.
	 * @param context For accessing the Shared Preferences.
	 * @return The current PlaylistStatus. Defaults to UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws if the stored string is not a PlaylistStatus name, so only enum names
			// may be written under KEY_STATUS.
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPreferencesName() {
		return PLAYLIST_MANAGER_PREFERENCES_NAME;
	}

	/**
	 * @param newPlaylist The playlist which subsequent calls to
	 * {@link Radio87577_PlaylistManager#getLoadedPlaylist()} will return
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, skips saving and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The return is needed so a successful save does not fall through into the
					// error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries the status just set, so setStatus has to run before
		// broadcastError.
		broadcastError(filename, null);
	}

	/**
	 * The status is kept both in memory, for the broadcasts, and in preferences, so that other
	 * components can read it through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// intent to broadcast to the UI
		Intent broadcastIntent = new Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// broadcast the intent
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone and only a running or pending load is cancelled, so a
		// half-written file is not abandoned.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(android.content.Intent)}.
	 *
	 *
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				Playlist playlist;

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilisecs);
					
					// Any of these three signals counts as a cancel, including one set by
					// onStartCommand while the load was running.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// broadcast result
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is updated before the broadcast, so receivers can read
					// it through getLoadedPlaylist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} 
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {	

				setStatus(PlaylistStatus.EXPANDING);

				// Fetch the playlist description elements from the loaded playlist
				Playlist playlistBuilder = loadedPlaylist;

				if (playlistBuilder != null) {
					Playlist result = null;

					// will need to broadcast this if the result is an error
					String playlistId = playlistBuilder.id; 

					// A missing resource id defaults to 0, and getStringArray then fails with
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check, but savePlaylist rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = ( !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

					if (cancelled) {
						result = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBuilder.id);
						return;
					}
					else if (playlistBuilder != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistBuilder(playlistBuilder.id, playlistBuilder.folder);
							if (playlistExpander != null) {
								String[] fileList = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								PlaylistBuilder expander = playlistExpander;
								expander.title = playlistBuilder.title;
								expander.description = playlistBuilder.description;
								expander.source = playlistBuilder.source;
								expander.type = playlistBuilder.type;
								result = expander
										.addTracks(fileList, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// onStartCommand can cancel the builder while build() is running, so the
					// cancel is checked again after building.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// broadcast result
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the expanded result.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced with the expanded result before the
							// broadcast, so receivers can read it right away.
							loadedPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {	

				// savePlaylist sets SAVING again; setting it here also covers the case where
				// savePlaylist rejects its input at once.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_TASK.equals(action)) {	
				// nothing to do, the cancelled flag is set in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here, on the main thread, because onHandleIntent would only
			// reach it after the current task had finished.
			if (ACTION_CANCEL_TASK.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf triggers onDestroy, which also cancels any loader or builder that is
				// still active.
				stopSelf();
			}
		}
		// The cancel Intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
