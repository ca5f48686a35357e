/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, handling one
 * queued intent at a time. The current playlist lives in a static field that other components read
 * and set. Progress is published two ways: as a status string in private SharedPreferences, and as
 * local broadcasts. LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND
 * builds a new playlist from the shared one plus four string-array resources, and can then save
 * it. SAVE writes the shared playlist. CANCEL is caught on the main thread in onStartCommand,
 * which flags the running loader and expander so the worker can check after each step.
 */
package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio69299_PlaylistManager extends IntentService {
	// Options -----------------------------------------------------------------------------
	
	private static final long                     MAX_PLAYLIST_AGE_MILLISECS  = DateUtils.DAY_IN_MILLIS;
	
	// Constants ---------------------------------------------------------------------------
	
	// Shared preferences
	private static final String                   PREFERENCES_STATE_NAME      = "com.mivorio.dev396765.app379971.Radio69299.PlaylistManager";
	
	// Playlist loading and expanding actions
	private static final String                   ACTION_PREFIX               = "com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.";
	/**
	 * These action strings are routed in onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String                   ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND";
	private static final String                   ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
	private static final String                   ACTION_SAVE                 = ACTION_PREFIX + "action.SAVE";
	private static final String                   ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions
	private static final String                   BROADCAST_PREFIX            = ACTION_PREFIX + "broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * package-private so receivers in the package can filter on them.
	 */
	static final String                           BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";
	static final String                           BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String                           BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String                           BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String                           BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Action extras
	private static final String	                  EXTRA_PREFIX                = "com.mivorio.dev396765.app379971.PlaylistManager.extra.";
	static final String                           EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read by EXPAND with a default of 0, so an EXPAND caller must supply all four ids.
	 */
	private static final String                   EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String                   EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String                   EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String                   EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String                   EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String                           EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String                   EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String                           EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	
	// Preference keys
	private static final String                   KEY_STATUS                  = "STATUS";
	
	// Private variables -------------------------------------------------------------------
	private volatile Playlist.PlaylistLoader      loader;
	/**
	 * Set on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder     expander;
	/**
	 * Written on the main thread by CANCEL and read by the worker thread. Once true it stays true
	 * for the life of this service instance.
	 */
	private volatile boolean                      cancelled;
	/**
	 * In-memory copy of the last status, read for broadcast extras and by onDestroy; the persisted
	 * copy is what getStatus sees.
	 */
	private volatile PlaylistStatus               status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager                 broadcastManager;
	
	// Shared variables --------------------------------------------------------------------
	
	private static Playlist                       sharedPlaylist;

	// Constructor -------------------------------------------------------------------------
	
	public Radio69299_PlaylistManager ()
	{
		super ("Radio69299_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent;

		intent = new Intent (ACTION_LOAD, null, context, Radio69299_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
	/**
	 * Reads the persisted status, so any component can poll progress without a service instance.
	 * Returns UNKNOWN when nothing has been stored yet. Stored values always come from name() in
	 * putStatus, so valueOf matches them.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status;
		SharedPreferences sharedPreferences;

		status = PlaylistStatus.UNKNOWN;
		sharedPreferences = context.getSharedPreferences (PREFERENCES_STATE_NAME,
														  Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains (KEY_STATUS))
			{
				status = PlaylistStatus.valueOf (sharedPreferences.getString (KEY_STATUS, PlaylistStatus.UNKNOWN.name ()));
			}
		}

		return status;
	}
	
	static Playlist getSharedPlaylist ()
	{
		return sharedPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		boolean expanding;
		
		expanding = (getStatus (context) == PlaylistStatus.EXPANDING);
		
		return expanding;
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, since an EXPAND may end
	 * with a save.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		boolean loading;
		PlaylistStatus status;
		
		status = getStatus (context);
		loading = (status == PlaylistStatus.LOADING ||
				   status == PlaylistStatus.EXPANDING);
		
		return loading;
	}

    static boolean isSaving (ContextWrapper context)
    {
        boolean saving;
        PlaylistStatus status;

        status = getStatus (context);
        saving = (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);

        return saving;
    }
	
	/**
	 * Returns the playlist only when it is fresh; returns null when it is stale, missing, failed
	 * or cancelled, after setting the matching status. On cancel the status is left as LOADING for
	 * the caller to replace. Example with the default max age of 86,400,000: a file stamped 1,000
	 * ms before the load starts gives age 1,000, so FRESH. A timestamp in the future gives a
	 * negative age, so STALE, unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist (String filename, long expiryAgeMilliseconds)
	{
		Playlist playlist;
		
		playlist = null;
		loader = new Playlist.PlaylistLoader ();
		if (loader != null)
		{
			try
			{
				long age;
				long time;
				
				// The time is taken before load, so the time spent reading the file does not add
				// to the age.
				time = System.currentTimeMillis ();
				loader.load (this, filename);
				if (!loader.isCancelled () && !loader.hasFailed ())
				{
					age = time - loader.timestamp;
					if (expiryAgeMilliseconds <= 0 ||
						(age >= 0 && age <= expiryAgeMilliseconds))
					{
						// Load playlist here if it's fresh
						playlist = loader.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// sharedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded (playlist);
					}
					else
					{
						setStatus (PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled ())
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static void setSharedPlaylist (Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

    /**
     * Null playlist, null filename or empty filename all end as ERROR_SAVING with an error
     * broadcast. Replacing loader here means onDestroy's SAVING check decides whether this save
     * can be flagged cancelled.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !filename.equals (""))
        {
            setStatus (PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null)
            {
                try
                {
                    loader.save (this, filename);
                    setStatus (PlaylistStatus.SAVED);
                    broadcastPlaylistSaved (filename);
                }
                catch (IOException exception)
                {
                    exception.printStackTrace ();
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    broadcastError (filename, null);
                }
            }
        }
        else
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

	/**
	 * Both copies are updated before any broadcast, because the broadcasts read this.status.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		putStatus (KEY_STATUS, this.status);
	}
	
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent;
		
		intent = new Intent ();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell causes apart, such as NOT_FOUND against
		// CANCELLED_LOADING.
		intent.putExtra (EXTRA_STATUS, this.status.name ());
		if (filename != null)
		{
			intent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (intent);
	}
	
	private void broadcastPlaylistExpanded (String playlistId)
	{
		Intent intent;
		
		intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast (intent);
	}
	
	private void broadcastPlaylistLoaded (String filename, String playlistId)
	{
		Intent intent;
		
		intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_LOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast (intent);
	}
	
	private void broadcastPlaylistNotLoaded (String filename)
	{
		Intent intent;
		
		intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, this.status.name ());
		intent.putExtra (EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast (intent);
	}

    private void broadcastPlaylistSaved (String filename)
    {
        Intent intent;

        intent = new Intent ();
        intent.setAction (BROADCAST_PLAYLIST_SAVED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (intent);
    }
	
	/**
	 * commit writes synchronously, so a getStatus call after setStatus returns sees the new value,
	 * at the cost of blocking the worker on disk.
	 */
	private void putStatus (String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences;
		
		sharedPreferences = getSharedPreferences (PREFERENCES_STATE_NAME,
												  Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor;
			
			editor = sharedPreferences.edit ();
			
			if (editor != null)
			{
				editor.putString (key, status.name ());
				editor.commit ();
			}
		}
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		// Must be set before onHandleIntent runs, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy ()
	{
		// A loader used for saving is left running so the file write is not cut off. An unfinished
		// load or expansion is flagged cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning () || loader.isPending ()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning () || expander.isPending ()))
		{
			expander.cancel ();
		}
		
		super.onDestroy ();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			String action;
			
			action = intent.getAction ();
			if (ACTION_LOAD.equals (action))
			{
				Playlist playlist;
				long maximumAgeMilliseconds;
				String filename;
				
				setStatus (PlaylistStatus.LOADING);
				filename = intent.getStringExtra (EXTRA_FILENAME);
				// The default day limit applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				maximumAgeMilliseconds = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !filename.equals (""))
				{
					playlist = loadPlaylist (filename, maximumAgeMilliseconds);

					// CANCEL can flag the loader from the main thread while load runs, so all
					// three cancel signals are checked after it returns.
					if (!cancelled &&
						(loader == null || !loader.isCancelled ()) &&
						(expander == null || !expander.isCancelled ()))
					{
						if (playlist != null)
						{
							// The shared playlist is replaced only on success, so a stale or
							// failed load keeps the previous one.
							sharedPlaylist = playlist;
							broadcastPlaylistLoaded (filename, playlist.id);
						}
						else
						{
							// The status carried here is the one loadPlaylist set: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded (filename);
						}
					}
					else
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			}
			else if (ACTION_EXPAND.equals (action))
			{
				boolean saveAfterExpanding;
				int         filesResId;
				int         titlesResId;
				int         descriptionsResId;
				int         trackTypesResId;
				Playlist    playlist;
				Playlist    expandedPlaylist;
				Resources   resources;
				String      filename;
				String      playlistId;

				setStatus (PlaylistStatus.EXPANDING);
				
				expandedPlaylist = null;
				// Expansion starts from sharedPlaylist, so a LOAD or setSharedPlaylist must have
				// provided one; otherwise the error broadcast has no playlist id.
				playlist = sharedPlaylist;
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					filesResId        = intent.getIntExtra (EXTRA_FILES_RES_ID         , 0);
					titlesResId       = intent.getIntExtra (EXTRA_TITLES_RES_ID        , 0);
					descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID  , 0);
					trackTypesResId   = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID   , 0);
					filename          = intent.getStringExtra (EXTRA_FILENAME          );
					// An empty filename disables the save. A null filename passes this test, and
					// savePlaylist then ends with ERROR_SAVING.
					saveAfterExpanding = (!"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							resources = getResources ();
							if (resources != null)
							{
								// The builder takes id and title from the source playlist, then
								// its artist, image, album and genre, while tracks come only from
								// the four resource arrays.
								expander = new Playlist.PlaylistBuilder (playlist.id, playlist.title);
								if (expander != null)
								{
									String[]  files;
									String[]  titles;
									String[]  descriptions;
									String[]  trackTypes;
									
									files        = resources.getStringArray (filesResId);
									titles       = resources.getStringArray (titlesResId);
									descriptions = resources.getStringArray (descriptionsResId);
									trackTypes   = resources.getStringArray (trackTypesResId);

									expander.artist = playlist.artist;
									expander.imageUrl = playlist.imageUrl;
									expander.album = playlist.album;
									expander.genre = playlist.genre;
									
							        // Perform the expansion
								    expandedPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
								}
							}
						}
					}
					
					// The expander may have been cancelled from the main thread during addTracks
					// or build, which makes this CANCELLED_EXPANDING even if a playlist was built.
					if (expander == null || !expander.isCancelled ())
					{
						if (expandedPlaylist != null)
						{
							setStatus (PlaylistStatus.EXPANDED);
							// The expanded playlist is passed here, not the original one.
							AudioService.onPlaylistExpanded (expandedPlaylist);
							if (expandedPlaylist != null)
							{
								sharedPlaylist = expandedPlaylist;
								broadcastPlaylistExpanded (expandedPlaylist.id);
							}
							if (saveAfterExpanding)
							{
								// Save the expanded playlist to the given file
								savePlaylist (expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, playlist.id);
						}
					}
					else
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action))
			{
				Playlist    playlist;
				String      filename;

				// savePlaylist sets SAVING again. A null shared playlist or a missing filename
				// ends as ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				playlist = sharedPlaylist;
				filename = intent.getStringExtra (EXTRA_FILENAME );
                savePlaylist (playlist, filename);
			}
			else if (ACTION_CANCEL.equals (action))
			{
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread when the intent arrives, before it is queued, so CANCEL
		// takes effect while an earlier intent is still being handled. The CANCEL intent is still
		// passed to super and queued, and its branch in onHandleIntent does nothing.
		if (intent != null && ACTION_CANCEL.equals (intent.getAction ()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				// Notify the loader it should cancel the load
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				// Notify the expander it should cancel any request
				expander.cancel ();
			}
			// Cancel the service
			stopSelf ();
		}
		
		return super.onStartCommand (intent, flags, startId);
	}

}
