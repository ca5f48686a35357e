/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests act at once in onStartCommand on the main thread. A load reads a file
 * through Playlist.PlaylistLoader and may reject it as too old. An expand builds a new playlist
 * from the last loaded one plus four string-array resources, and may save it afterwards. A save
 * writes the last loaded playlist. Load and expand results go into a static field shared by all
 * instances. Each status change passes through setStatus, which also writes the status name to
 * private shared preferences for the static query helpers, and outcomes go out as local broadcasts
 * whose actions start with the shared prefix.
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
 * Loads, expands and saves playlists.
 * 
 * Work is started by sending this Service an intent with the action LOAD,
 * EXPAND or SAVE; CANCEL stops the current work. The current status is kept in
 * a SharedPreferences file so that other components can read it, and the
 * results are reported through local broadcasts (which carry the playlist id
 * where one is known).
 */
public class Radio69252_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent in onStartCommand on the main thread, and read by the worker
	 * after a load or before an expand; volatile so the worker sees the change. Nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value given to setStatus. onDestroy reads it on the main thread
	 * to spare a running save, and the broadcast code reads it to tag results.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, whether made for a load or wrapping a playlist for a save,
	 * so cancel and onDestroy can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the current or last expand; its cancelled state is checked after build returns.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Assigned in onCreate, which the platform runs before onStartCommand and onHandleIntent, so
	 * every send helper can use it.
	 */
	private LocalBroadcastManager broadcaster;

	/* Most recently loaded or expanded playlist */
	private static Playlist loadedPlaylist;

	/**
	 * Shared start of the action and broadcast names; getActionPrefix exposes it so receivers can
	 * build names such as the prefix followed by broadcast.PLAYLIST_LOADED.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app379971."
			+ "Radio69252.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String SHARED_PREFS_FILE = "com.mivorio.dev396765.app379971"
			+ ".Radio69252.PlaylistManager";
	/**
	 * Single key under which setStatus stores the enum name and readStatus parses it back with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Default max age of a loaded playlist file */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one
																				// day

	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Carries the status enum name on error and not-loaded broadcasts, so receivers can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied is used to name the worker thread, which
	 * is important only for debugging.
	 */
	public Radio69252_PlaylistManager() {
		super("Radio69252_PlaylistManager");
	}

	/**
	 * Helper method for creating an Intent that loads the given playlist file
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio69252_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip its age test, so any readable file is accepted however old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file. Returns null if it is older than
	 * maxAgeMillis (when that is positive), missing, cancelled or could not be
	 * read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		long originalTimeMillis = 0;
		long ageMillis = 0;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Time is taken before reading, so age is measured from the start of this load.
				originalTimeMillis = System.currentTimeMillis();
				loader.load(Radio69252_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					ageMillis = originalTimeMillis - loader.timestamp;
					// With a positive limit, a negative age (a timestamp in the future) also
					// counts as stale. Example: a one-day limit of 86,400,000 ms and a file
					// stamped two days ago gives an age of 172,800,000 ms, so the status becomes
					// STALE and null is returned.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.getPlaylist(Radio69252_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// Reached only for a fresh playlist. A cancelled load that throws no exception
					// returns null and leaves the status as LOADING.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					// A failure the loader flags without throwing is recorded the same way as an
					// IOException from the read.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, which reaches receivers through the
				// not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/*
	 * Reads the last persisted status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the key was never written, such as before the first request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		// Replaces the static playlist that EXPAND and SAVE work on; the service also sets it
		// after each successful load or expand.
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is refused before any loader is made, with
		// ERROR_SAVING and an error broadcast.
		if (!(playlist != null && filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through a loader that wraps the playlist and is stored in the loader
			// field. A CANCEL arriving meanwhile marks this loader, but onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (null != loader) {
					loader.save(Radio69252_PlaylistManager.this, filename);
					// SAVED and its broadcast follow only when save returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preference write, so a broadcast sent right after
		// carries the same value.
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * Helper method that makes this Service's status available as shared state
	 * by storing its name in the shared preferences.
	 */
	private void persistStatus(String PREF_STATUS, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously on the worker thread, so once setStatus returns,
				// the static helpers in other components read the new value.
				editor.commit();
			}
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at send time tells receivers which kind of error this is, so each caller sets
		// it first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running load, unless a save is in progress
		if (this.status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// The loader is stopped by setting its state field directly, the same way
			// onStartCommand does for CANCEL.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// An expand is cancelled whatever the status, unlike the load above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load, including the read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once; the error broadcast carries the filename
				// only when it is not null.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null); // No id
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A null playlist means it was stale, missing or could not
					// be read; the status tells which
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// Any of the three cancel checks leads to CANCELLED_LOADING below, even if
						// a playlist was read. Otherwise a null result yields the not-loaded
						// broadcast with the status that loadPlaylist set.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver calling
								// getLoadedPlaylist gets this playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						// This overwrites FRESH or STALE when the cancel came after the read
						// finished.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// One read of the static field, so the whole expand works on a single source even
				// if setLoadedPlaylist is called meanwhile.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					String loadedPlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after the expand is considered only for a non-empty filename. A null
					// filename still passes this test, and savePlaylist then ends with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}
					// A CANCEL that arrived before this point stops the expand before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The new playlist keeps the source's id, title, location,
								// creator, annotation and info. Only its tracks come from the four
								// resource arrays, passed in the order addTracks takes them.
								expander.location = sourcePlaylist.location;
								expander.creator = sourcePlaylist.creator;
								expander.annotation = sourcePlaylist.annotation;
								expander.info = sourcePlaylist.info;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked after build returns and wins over a built playlist,
					// which is then dropped, leaving loadedPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast and before
						// the static field is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding && null != playlist) {
							// This writes the expanded playlist, not the source, and sends its own
							// saved or error broadcast after the expanded one.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylistId);
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Works on the static loadedPlaylist, which is null until a load or expand
				// succeeds or setLoadedPlaylist is called; a null playlist makes savePlaylist
				// report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Runs on the main thread as each intent arrives, ahead of the work already queued.
			if (ACTION_CANCEL.equals(action)) {
				// Handled here rather than on the worker thread so that busy
				// work sees the cancel while it runs
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below and queued, and onHandleIntent
				// then does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Whether the persisted status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted value, not the in-memory field, so it answers from any component
		// holding a context, even when no service instance exists.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/* Whether the persisted status is EXPANDING */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Whether the persisted status is SAVING or EXPANDING */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whatever the last load, expand or setLoadedPlaylist stored, or null before any of
	 * them.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
