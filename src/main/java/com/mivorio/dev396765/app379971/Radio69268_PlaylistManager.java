/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. It keeps
 * the current playlist in a static field that outlives each service instance. LOAD reads a saved
 * playlist through PlaylistLoader and rejects it when it is older than the requested age. EXPAND
 * rebuilds the current playlist with tracks from four string-array resources through
 * PlaylistBuilder and may then save it; SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, so other components can
 * poll it through getStatus. CANCEL is caught on the main thread in onStartCommand, which flags
 * the loader and builder that the worker is using.
 */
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

// Loads, expands and saves playlists in the background and reports the results through local broadcasts
public class Radio69268_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot; it namespaces the action and broadcast names, and without that dot it
	 * becomes the preferences file name.
	 */
	private static final String PREFIX = "com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.";

	/**
	 * Actions read by onHandleIntent; CANCEL does its work in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";	
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extra keys do not use PREFIX, so senders and receivers must use these constants rather than
	 * build the names.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; when absent it defaults to one day (86400000 ms), and 0 or less turns the
	 * staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * EXPAND passes each of the four ids to getStringArray, and a missing extra becomes 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * Drops PREFIX's trailing dot to give the SharedPreferences file name.
     */
    private static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcasts report its name and onDestroy checks it for
	 * SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives between service instances in the same process; EXPAND and
	 * SAVE read it, and the loaded and expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcaster;


	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Callers set this before sending EXPAND or SAVE, since both act on whatever playlist is
	 * stored here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio69268_PlaylistManager.currentPlaylist = playlist;
	}

	// Builds a load request that accepts a saved playlist of any age
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio69268_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 overrides the one-day default; loadPlaylist compares ages only when the limit
		// is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Radio69268_PlaylistManager() {
		// The name labels the worker thread.
		super("Radio69268_PlaylistManager");
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// Needs a Context, so it is fetched here; every broadcast helper sends through it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is dropped before any status is written.
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isBusyLoading answers true even while the filename is
			// still being checked.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// Missing or empty filename gives ERROR_LOADING, and the error broadcast leaves out
			// EXTRA_FILENAME when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel flagged on this instance, on the loader or on a builder left over from an
			// earlier EXPAND becomes CANCELLED_LOADING, and no PLAYLIST_LOADED is sent.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;				
			}
			// A null result here comes with STALE, NOT_FOUND or ERROR_LOADING as the status, which
			// receivers read from EXTRA_STATUS.
			if (playlist != null) {
				broadcastLoaded(filename, playlist);
			} else {
				broadcastNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final String originalPlaylistId;
			Playlist expandedPlaylist = null;
			// Copied to a local, so a concurrent setCurrentPlaylist cannot swap the playlist
			// halfway through the expansion.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				originalPlaylistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename still passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Catches a CANCEL that arrived before this request began, before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);				
				return;
			} else if ( playlist != null ) {
				final Resources resources = getResources();
				if ( resources != null ) {
					// Kept in the field so a CANCEL or onDestroy can stop the build; the id and
					// sourceId carry over from the original playlist.
					playlistBuilder = new PlaylistBuilder(playlist.id, playlist.sourceId);
					if ( playlistBuilder != null ) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistBuilder.title = playlist.title;
						playlistBuilder.subtitle = playlist.subtitle;
						playlistBuilder.category = playlist.category;
						playlistBuilder.notes = playlist.notes;
						// The four arrays go to addTracks in the order files, titles,
						// descriptions, track types.
						expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the build is reported with the original id, and any playlist that
			// was built is discarded.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);				
				return;				
			}
			if ( expandedPlaylist != null ) {
				// Order matters: AudioService is notified first, then the broadcast replaces
				// currentPlaylist, and only then is the result saved.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, listeners and currentPlaylist all get the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);				
				if ( expandedPlaylist != null ) {
					broadcastExpanded(expandedPlaylist);
				}
				// savePlaylist overwrites the status with SAVING and then SAVED or ERROR_SAVING,
				// so EXPANDED does not remain as the stored status.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}				
			} else {
				// Reached when the resources or the build produced nothing.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);				
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current; a null playlist or filename ends in ERROR_SAVING inside
			// savePlaylist.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_CANCEL.equals(action))
        {
            // The flag is never cleared, so any later LOAD or EXPAND on this instance also reports
            // cancelled.
            cancelled = true;

            PlaylistLoader loader = playlistLoader;
            if (loader != null)
            {
                // The loader is cancelled by setting its state directly, while the builder has a
                // cancel method.
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }

            PlaylistBuilder builder = playlistBuilder;
            if (builder != null)
            {
                builder.cancel();
            }

            // stopSelf without a start id asks the whole service to stop, not just this request.
            stopSelf();
        }
        // CANCEL is still queued by the superclass, and it does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		PlaylistLoader loader = playlistLoader;
		// A loader is left alone while the status is SAVING, so a write in progress is not cut
		// off; the builder is cancelled whenever it is pending or running.
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		PlaylistBuilder builder = playlistBuilder;
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading, so a cancel can reach it.
		playlistLoader = new PlaylistLoader();
		if ( playlistLoader != null ) {
			try {
				// The request time is taken before the load, so the age is measured from when the
				// request started.
				final long requestTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					// A negative elapsed time (timestamp in the future, e.g. after a clock change)
					// also counts as stale.
					long elapsedTime = (requestTime - playlistLoader.timestamp); 
					// With the one-day default, a file timestamped 25 hours earlier gives 90000000
					// > 86400000, so the status becomes STALE and null is returned.
					if ( maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Status is FRESH and AudioService has the playlist before the caller
					// broadcasts it.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					// A cancelled loader leaves the status at LOADING; onHandleIntent then finds
					// the cancel and sets CANCELLED_LOADING.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the more general IOException, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
		}
		return playlist;
	}
		
	private void savePlaylist(Playlist newPlaylist, String filename) {

		if (newPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistLoader, so onDestroy sees this loader and spares it while the status is
		// SAVING.
		playlistLoader = new PlaylistLoader(newPlaylist);
		if ( playlistLoader == null ) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void broadcastLoaded(String filename, Playlist newPlaylist) {
		if ( newPlaylist != null ) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes only when a loaded playlist is actually broadcast.
			currentPlaylist = newPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			localBroadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to learn why nothing loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist newPlaylist) {
		if ( newPlaylist != null ) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            localBroadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted status, so these checks work from any Context even when the service is
	 * not running, and they see the last value written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as busy here and in isBusySaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ( prefs != null && prefs.contains(PREF_STATUS) ) {
        	// The stored string is the enum name written by saveStatus and is parsed back with
        	// valueOf; with no stored key the result is UNKNOWN.
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

    /**
     * The field is updated before the preference, so a broadcast sent next carries the new status.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
                ed.putString(key, value.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value once setStatus returns.
                ed.commit();
            }
        }
    }
}
