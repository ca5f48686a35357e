/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a PlaylistStatus in both a field and shared preferences, and announces
 * results through local broadcasts. A LOAD fills the static loadedPlaylist; an EXPAND builds a new
 * playlist from it plus string-array resources and replaces it; a SAVE writes whatever is
 * currently held. A CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or builder, and the worker checks those flags once its current call returns.
 * Other components read progress through the static status helpers without binding to the service.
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

public class Radio87584_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance and can be read through
	 * getLoadedPlaylist after a broadcast arrives.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces these objects; the loader field is also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Assume the playlist has not been loaded
	/**
	 * Stays true for the rest of this instance, so LOAD and EXPAND intents already queued behind a
	 * CANCEL are also reported as cancelled.
	 */
	private volatile boolean cancelled; // Set once a CANCEL action has been received
	
	private LocalBroadcastManager broadcastManager;

	public Radio87584_PlaylistManager() {
		super("Radio87584_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
	 * accepts the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.LOAD",
				null,
				context,
				Radio87584_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when loading succeeds and passes the age check, otherwise null
	 * with the status set to ERROR_LOADING, STALE or NOT_FOUND. For example, maxAge 86,400,000 and
	 * a timestamp 25 hours old give an age of 90,000,000, so the result is STALE. A timestamp in
	 * the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed - nothing to return
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge = now - loader.timestamp;
					if ((maxAgeMilliseconds > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds))) {
						// Do not load the playlist - it is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation, so it receives it even if the request is then reported as
						// cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the value storeStatus writes, so the status is visible across service instances and to
	 * callers outside the service; if the preferences or the key are missing, the result is
	 * UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager", 0);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus temp = readStatus(context);
		return (temp == PlaylistStatus.LOADING) || (temp == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus temp = readStatus(context);
		return (temp == PlaylistStatus.SAVING) || (temp == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static public String getKeyPrefix() {
		return "com.mivorio.dev396765.app379971.Radio87584.PlaylistManager" + ".";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code put a playlist in place so that EXPAND or SAVE can run without a prior LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio87584_PlaylistManager.loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left alone;
		// otherwise a running or pending load is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs on the main thread at once, whereas
		// onHandleIntent would only reach a CANCEL after the current request finished.
		if ((intent != null) && ("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
				// The one-day default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a CANCEL that arrives during the load is
					// reported as CANCELLED_LOADING through the error broadcast even if a playlist
					// came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
                    } else if (playlist == null) {
		    			Intent localIntent = new Intent();
		    			localIntent.setAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status tells receivers why nothing was loaded, such as STALE,
			            // NOT_FOUND or ERROR_LOADING.
			            localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS", status.name());
			            localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
			            // Broadcasts the Intent to receivers in this application.
			            broadcastManager.sendBroadcast(localIntent);					
	        		} else {
	    	            if (playlist != null) {
	    			        // Broadcast that the playlist has been loaded
	    			        Intent localIntent = new Intent();
	    			        localIntent.setAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			        // Stored before broadcasting so that receivers can fetch it with
	    			        // getLoadedPlaylist when the broadcast arrives.
	    			        loadedPlaylist = playlist;
	    			        localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
	    			        localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    			        // Broadcasts the Intent to receivers in this application.
	    			        broadcastManager.sendBroadcast(localIntent);					            	
	    	            }
	        		}
	        	}
			} else if ("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The template is the current loaded playlist, so a LOAD or setLoadedPlaylist must
				// come first; without one, the request ends with ERROR_EXPANDING.
				Playlist playlistTemplate = loadedPlaylist;
				String playlistId = null;
				if (playlistTemplate == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				playlistId = playlistTemplate.id;
				// All four array IDs must name real resources; a missing extra leaves 0, for which
				// getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off, but a null one does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				} else if (playlistTemplate != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(
								playlistTemplate.id,
								playlistTemplate.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Header fields come from the template, and the tracks come from the
							// four resource arrays.
							expander.author = playlistTemplate.author;
							expander.imageUrl = playlistTemplate.imageUrl;
							expander.description = playlistTemplate.description;
							expander.link = playlistTemplate.link;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after the build so that a cancel that stopped the builder partway is
				// reported as cancelled rather than as an expand error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
	            if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is sent the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
	    	        if (playlist != null) {
	 			        // Broadcast that the playlist has been expanded
	 			        Intent localIntent = new Intent();
	 			        localIntent.setAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	 			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 			        // The expanded playlist replaces the template, so a later SAVE writes the
	 			        // expanded version.
	 			        loadedPlaylist = playlist;
	 			        localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	 			        // Broadcasts the Intent to receivers in this application.
	 			        broadcastManager.sendBroadcast(localIntent);					            	
	    	        }
					// The save runs on this worker thread before the next queued intent, and its
					// status replaces EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
	            } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
	       		}
			} else if ("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
				// Saves whatever the last LOAD, EXPAND or setLoadedPlaylist left; if that is null,
				// the result is ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.CANCEL".equals(action)) {
				// this should be handled in onStartCommand() - see above
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one that wraps the playlist; because the status is SAVING,
			// onDestroy will not mark it cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Keeps the field and the preferences in step; commit writes synchronously on the calling
		// thread.
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void sendError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is read from the current field, so callers set the status before calling this.
        localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(localIntent);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
}
