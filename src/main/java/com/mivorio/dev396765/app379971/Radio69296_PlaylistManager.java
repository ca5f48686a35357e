/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is kept in a volatile
 * field and also committed to shared preferences, so the static helpers can read progress without
 * reaching the service instance. The playlist that was loaded or expanded is held in the static
 * currentPlaylist, which later expand and save requests read, so a load or setCurrentPlaylist call
 * must come before them. Cancel requests are caught in onStartCommand on the main thread, where
 * they set flags that the worker checks after each step.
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
 * Background service that loads, expands and saves playlists and reports
 * the progress through local broadcasts.
 */
public class Radio69296_PlaylistManager extends IntentService {

	/**
	 * Intent actions 
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.action.CANCEL";

	/**
	 * Intent fields
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of four string arrays that the expand step reads side by side to build tracks.
	 */
	public static final String EXTRA_FILES_RESID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESC_RESID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Broadcast actions
	 */

	private static final String BROADCAST_SAVED = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_LOADED = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Name of the preferences file; PREF_STATUS is the key under which the status enum name is
	 * stored.
	 */
	private static final String PREFS = "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	/**
	 * Used for both loading and saving; onStartCommand and onDestroy mark it cancelled from the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set to true only by a cancel request; load and expand test it once their work returns.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives this service instance and can be shared through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * The action and broadcast constants begin with this prefix; the extra keys use a different
	 * one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.";
	}


	public Radio69296_PlaylistManager() {
		super("Radio69296_PlaylistManager");
	}

	private void sendSavedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so a receiver can tell which step failed or was cancelled;
	 * the file name and playlist id are added only when they are not null.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes at once, so readStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS, status);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
										86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				} else {
					Playlist result = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation can come from the flag or from either worker object, and it
					// takes precedence over any result.
					if (cancelled 
							|| (playlistStore!=null && playlistStore.isCancelled())
							|| (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					} else {
						// When the result is null, loadPlaylist has already set the status to
						// STALE, NOT_FOUND or ERROR_LOADING, and that status goes out in the
						// not-loaded broadcast.
						if (result != null) {
							if (result != null) {
								Intent closeIntent = new Intent();
								closeIntent.setAction(BROADCAST_LOADED);
								closeIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so that a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = result;
								closeIntent.putExtra(EXTRA_FILENAME, fileName);
								closeIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(closeIntent);
							}
						} else {
							Intent closeIntent = new Intent();
							closeIntent.setAction(BROADCAST_NOT_LOADED);
							closeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							closeIntent.putExtra(EXTRA_STATUS, status.name());
							closeIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(closeIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot, because the static field can be replaced through
				// setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				String saveFileName = null;

				Playlist newPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descResId = 0;
					int trackTypesId = 0;
					// Each id defaults to 0, which is never a valid resource id, so the caller
					// must supply all four for getStringArray to succeed.
					filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					descResId = intent.getIntExtra(EXTRA_DESC_RESID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a null name still passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(saveFileName) 
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Kept in a field so that a cancel arriving during addTracks or
								// build can reach it.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
										playlist.title);
								if (playlistExpander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = 
											res.getStringArray(descResId);
									trackTypes = res.getStringArray(trackTypesId);

									// The expanded playlist keeps the metadata of the source
									// playlist; only its tracks come from the resources.
									playlistExpander.description = playlist.description;
									playlistExpander.category = playlist.category;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;

									newPlaylist = playlistExpander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander is reported as cancelled even if build returned a
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// The listener is given the expanded playlist, newPlaylist.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(intent2);
							}
							// Saving runs after the expanded broadcast, so receivers see EXPANDED
							// first and then either SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, saveFileName);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or an empty file name, and otherwise reports SAVED or, on an
	 * IOException, ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader, so a later cancel or onDestroy acts on this save.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName, null);
				}
			}
		}
	}


	/**
	 * Returns a playlist only when it loaded without failure and is fresh; every other outcome
	 * returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilllisecs) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long nowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// nothing loaded
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, a maximum age of 86,400,000 and a timestamp saved 90,000,000 ms
					// ago give an age above the limit, so the result is STALE; a timestamp in the
					// future gives a negative age and is stale too.
					long ageMillisecs = nowMillisecs - playlistStore.timestamp;
					if (maxAgeMilllisecs > 0 
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMilllisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist loaded = 
										playlistStore.getPlaylist(this);
						result = loaded;
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it reports the last recorded step even when called from
	 * outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING 
				&& playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can flag work that the
			// worker thread is still busy with.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				} 
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The superclass queues every intent, including cancel, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}


	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = 
			getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; stored values always come from name(),
	 * so valueOf can map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = 
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(
							sharedPrefs.getString(
									PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static Intent buildLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD,
				null, context, Radio69296_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 makes this load accept a saved playlist of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
}
