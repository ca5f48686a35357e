/*
 * Runs playlist work on a background worker thread: loading a saved playlist from a file,
 * expanding the loaded playlist with tracks from string-array resources, and saving it back to a
 * file. Callers start it with action intents, and onHandleIntent handles them one at a time.
 * Progress is recorded through setStatus, both in a field and in private shared preferences, and
 * results go out as local broadcasts. The current playlist sits in a static field that other
 * components read through getLoadedPlaylist, and the static status helpers read the stored status
 * without needing a running instance. Cancel intents are caught in onStartCommand so they can
 * reach work that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio87590_PlaylistManager extends IntentService {
	// ===========================================================
    // Constants
    // ===========================================================
    private static final String PREFIX = "com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.";
    /**
     * Extra keys use their own prefix, not PREFIX, so receivers must use these same constants to
     * read the extras.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app379971.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Every broadcast action starts with PREFIX plus "broadcast.", and getPrefix exposes PREFIX to
     * receivers.
     */
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String PREFS_NAME = "com.mivorio.dev396765.app379971.Radio87590.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// ===========================================================
    // Fields
    // ===========================================================
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Like loader above, builder is assigned on the worker thread and cancelled from the main
	 * thread in onStartCommand and onDestroy, which is why both are volatile.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand in this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts read it, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist is shared by all instances and stays after this service is
	 * destroyed, for as long as the process lives.
	 */
	private static Playlist loadedPlaylist;

	// ===========================================================
    // Constructors
    // ===========================================================
	public Radio87590_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio87590_PlaylistManager");
	}

	// ===========================================================
    // Getter & Setter
    // ===========================================================
	public static String getPrefix() {
		return PREFIX;
	}
	
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a saved file of any age is
     * accepted; an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
        		Radio87590_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Reads the stored status rather than the field, so it works from any component, even with no
     * instance of this service running.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    	SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		// The stored name must match a PlaylistStatus constant, because valueOf rejects any
    		// other string.
    		status = PlaylistStatus.valueOf(value);
    	}
    	return status;
	}

    static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
    
	/**
	 * Whatever is set here becomes the base for the next EXPAND action.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio87590_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	// ===========================================================
    // Overrides
    // ===========================================================
	@Override
    public void onCreate() {
		super.onCreate();
		
        // Every broadcast sent from the worker thread goes through this manager, so it must exist
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach the
        // loader or builder that the worker thread is using right now.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
			if (builder != null) {
				builder.cancel();
			}
			// Stopping leads to onDestroy, which cancels the builder again if it is still pending
			// or running.
			stopSelf();
        }
        // The cancel intent is still passed on and queued, and the cancel branch of onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // don't interrupt the saving thread if one is running
			// Only a loader that is still pending or running is marked cancelled; a finished
			// loader keeps its state.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
        }
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a null or empty filename moves
				// the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)86400000); // default to one day
                if ((filename != null) && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any one of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist came back.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
						if (playlist != null) {
	                		if (playlist != null) {
	    					    Intent broadcastIntent = new Intent();
	    					    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					    // The static playlist is set before the broadcast, so receivers
	    					    // can fetch it at once through getLoadedPlaylist.
	    					    loadedPlaylist = playlist;
	    					    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					    broadcastManager.sendBroadcast(broadcastIntent);
	                		}
						} else {
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// The status at this point is whatever loadPlaylist set on failure:
		                	// STALE, NOT_FOUND or ERROR_LOADING.
		                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                	broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
        	} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
            	// The static field is read once, so the whole expansion works on the same base
            	// playlist.
            	Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
	        		// A missing resource id comes back as 0, which names no resource, so callers
	        		// must supply all four array ids.
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs a filename that is not empty and the extra set to true. For
	                // example, filename "list" with the extra true saves; "" never saves; a null
	                // filename with the extra true tries to save, and savePlaylist then records
	                // ERROR_SAVING.
	                boolean saveAfterExpanding = true;
	                if ("".equals(filename)) {
	                	saveAfterExpanding = false;
	                } else if (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
	                	saveAfterExpanding = false;
	                }
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder takes the base id and title, and the next lines copy
							// the rest of the base metadata before the resource tracks are added.
							builder = new Playlist.PlaylistBuilder(basePlaylist.id,
	    							basePlaylist.title);
							if (builder != null) {
		                        String[] files = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
		                        String[] descriptions = resources
		                                .getStringArray(descriptionsResId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResId);
		                        builder.description = basePlaylist.description;
		                        builder.artwork = basePlaylist.artwork;
		                        builder.author = basePlaylist.author;
		                        builder.options = basePlaylist.options;
								expandedPlaylist = builder
		                                .addTracks(files, titles, descriptions, trackTypes)
		                                .build();
							}
						}
					}
					// A cancelled builder takes precedence, so a cancel that arrives during build
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist before loadedPlaylist
						// is switched to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist switches before the broadcast, so receivers see
							// the expanded version.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
	                } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, basePlaylistId);
	                }
				} else {
					// With no base playlist, the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
        	} else if (ACTION_SAVE.equals(action)) {
				// If there is no loaded playlist or no filename, savePlaylist records ERROR_SAVING
				// and sends an error broadcast.
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist savedPlaylist = loadedPlaylist;
				savePlaylist(savedPlaylist, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
            	// this should be handled in onStartCommand
            }
        }
    }
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. In each case except a
	 * cancelled load, the reason is recorded through setStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. With the one-day default of 86400000,
					// a file stamped two days ago has age 172800000, which is too old, so the
					// result is STALE; a timestamp in the future gives a negative age, which is
					// also STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
						setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field now holds a loader that wraps the playlist, so a cancel during the save
			// marks this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		// Reached when the arguments are unusable or when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first and the preference second, so the worker thread sees the new value
	 * before the write to storage finishes.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	putStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
        		ContextWrapper.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes synchronously, so static readers such as getStatus see the new
    			// status as soon as setStatus returns.
    			editor.commit();
    		}
    	}
    }
    
	/**
	 * Reads the stored status, so it reports whatever the last setStatus wrote, even if this
	 * service is no longer running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
}
