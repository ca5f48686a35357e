/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. Each step writes a PlaylistStatus name to a private SharedPreferences file, so other
 * components can poll it through readStatus and the is… helpers. Outcomes are announced through
 * LocalBroadcastManager. The current playlist lives in a static field: LOAD sets it, EXPAND reads
 * it and replaces it with a larger copy that can also be saved, and SAVE writes it to a file.
 * CANCEL is acted on in onStartCommand on the main thread, where it sets flags that the worker
 * checks after each long step.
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

public class Radio69275_PlaylistManager extends IntentService
{	
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by the worker thread. It is never
	 * cleared, so every later LOAD or EXPAND handled by the same service instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the most recent builder so that onStartCommand and onDestroy can cancel an expand that
	 * is still running on the worker.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Replaced by each load and by each save, so a cancel from the main thread marks whichever
	 * loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value committed to preferences. onDestroy reads it on the main thread to
	 * decide whether the loader may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist. It changes only after a successful load or expand, or through
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Serves both as the SharedPreferences file name and as the prefix of every action and
	 * broadcast string; getPrefix returns it followed by a dot.
	 */
	private final static String prefsName = "com.mivorio.dev396765.app379971.Radio69275.PlaylistManager";
	
	private final static String ACTION_LOAD = prefsName + ".action.LOAD";
	private final static String ACTION_EXPAND = prefsName + ".action.EXPAND";
	private final static String ACTION_SAVE = prefsName + ".action.SAVE";
	private final static String ACTION_CANCEL = prefsName + ".action.CANCEL";

	private final static String BROADCAST_ERROR = prefsName + ".broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = prefsName + ".broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = prefsName + ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = prefsName + ".broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = prefsName + ".broadcast.PLAYLIST_SAVED";
	
	
	private final static String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
	
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    public Radio69275_PlaylistManager()
    {
        super("Radio69275_PlaylistManager");
    }

	/**
	 * Sends a maximum age of 0, which loadPlaylist treats as no age limit. A LOAD intent built
	 * without this extra gets the 24 hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio69275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
	}    
	
	/**
	 * Returns a playlist only when the load succeeded and passed the age test. Every other outcome
	 * except cancellation records a status here, and the caller reports it. On cancellation the
	 * status stays LOADING until the caller sees the cancelled loader.
	 */
	private Playlist loadPlaylist(String filename, long minLoadTime)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
	     	try
	    	{
	     		//get playlist time with timestamp for timeliness check
	     		long startTime = System.currentTimeMillis();
	     		loader.load(this, filename);
	     		
	     		if (loader.isCancelled())
	     		{	     			
	     			return playlist;
	     		}
	     		
	     		if (loader.hasFailed())
	     		{
	     			setStatus(PlaylistStatus.ERROR_LOADING);
	     			return playlist;
	     		}
	     		else
	     		{
		     		// The difference between the time taken just before load and loader.timestamp.
		     		// Only values from 0 to minLoadTime inclusive are accepted, so a negative
		     		// difference counts as STALE unless minLoadTime is 0 or less. For example,
		     		// with a 24 hour limit, a difference of 90,000,000 ms (25 h) is stale.
		     		long elapsedTime = startTime - loader.timestamp;
		    		
		    		// With the 24 hour default of 86,400,000 ms, a difference of 3,600,000 ms (1
		    		// h) is accepted as FRESH.
		    		if (minLoadTime <=0 || (elapsedTime >= 0 && elapsedTime <= minLoadTime))
		    		{
		    			// The playlist is built only on the fresh path. A stale file leaves the
		    			// result null, so the caller sends PLAYLIST_NOT_LOADED carrying STALE.
		    			playlist = loader.getPlaylist(this);
		    			
		    			setStatus(PlaylistStatus.FRESH);
		
		    			//update the playlist on the audio service
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else
		    		{
		    			setStatus(PlaylistStatus.STALE);
		    		}
	     		}
	    	}
	    	catch (FileNotFoundException error)
	    	{
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException error)
	    	{
				error.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	} 
		}
    	
		return playlist;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE intents act on, without changing the status
	 * or sending a broadcast.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
    
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful save returns early with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{	
		if (playlist != null && filename != null && !("".equals(filename)))
		{		
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field now wraps the playlist being written. While the status is SAVING,
			// onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try 
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				sendSavedBroadcast(filename);
				
				return;
			} 
			catch (IOException error) 
			{
				error.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field and the preference are updated together. Because writeStatus uses commit, the new
	 * value is on disk before this returns, so a readStatus call from elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status; 
		
		writeStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}    

    private void writeStatus(String name, PlaylistStatus status)
    {
		SharedPreferences prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null)
		{
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(name, status.name());
	        	
	        	editor.commit();
	    	}
		}
    }
    
	/**
	 * Sends the current status field as EXTRA_STATUS, so callers set the failure status first;
	 * receivers tell failures apart by that name. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    /**
     * Returns UNKNOWN when nothing has been written yet. The stored string comes from
     * status.name() in writeStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	
    	return status;
    }

    /**
     * This and the two helpers below read the committed preference, not the live field, so they
     * work from any component that holds a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	public static String getPrefix()
	{
		return prefsName + ".";
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();

		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Otherwise a running or pending load is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			//cancel loading or saving if service destroyed
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		//cancel expanding if service destroyed
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is recorded before the filename is checked, so isLoadingOrExpanding
            	// reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	//get the filename to load
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	//default maximum age of the loaded playlist is 24 hours
            	long minLoadTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            	// A missing or empty filename skips loading and goes straight to ERROR_LOADING.
            	if (filename != null && !"".equals(filename))
            	{
            		Playlist playlist = loadPlaylist(filename, minLoadTime);
                	// Three sources can cancel the load: the service flag, the loader, or an
                	// expander left from an earlier EXPAND on this instance. Cancellation wins
                	// even if a playlist was read, and loadedPlaylist then stays unchanged.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            		{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		
                		sendErrorBroadcast(filename, null);
                		
                		return;
            		}
                	else if (playlist != null)
                	{
                		if (playlist != null)
                		{
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			
            				// The playlist is stored before the broadcast, so a receiver calling
            				// getLoadedPlaylist gets the new one.
            				loadedPlaylist = playlist;
            				
            				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				
            				broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	}
                	else
                	{
                		// Reached when loadPlaylist returned null without a cancel. EXTRA_STATUS
                		// then carries STALE, NOT_FOUND or ERROR_LOADING as set there.
                		Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			
            			broadcastManager.sendBroadcast(broadcastIntent);
                	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
            		sendErrorBroadcast(filename, null);
            		
            		return;
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	//use locals in case loaded playlist changes whilst being processed
            	Playlist playlist = loadedPlaylist;
            	// With no loaded playlist there is nothing to expand, so the error broadcast
            	// carries neither a filename nor an id.
            	if (playlist != null)
            	{
	            	String playlistId = playlist.id;
	            	
	            	// Senders must supply all four array ids. A missing one defaults to 0, which
	            	// is not a valid resource id for getStringArray.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test. If the flag is set, savePlaylist then
	            	// rejects the null name with ERROR_SAVING.
	            	boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	Playlist newPlaylist = null;
	            	
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		
	            		sendErrorBroadcast(null, playlistId);
	            		
	            		return;
	            	}
	            	else
	            	{
	            		Resources resources = getResources();
	            		if (resources != null)
	            		{
	        		     	// The builder reuses the current playlist's id and source name, and
	        		     	// the lines below copy its folder, title, description and type, so the
	        		     	// new playlist keeps its identity and gains the tracks passed to
	        		     	// addTracks.
	        		     	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.sourceName);
	        		     	if (expander != null)
	        		     	{
		            			String[] files = resources.getStringArray(filesResId);
		            			String[] titles = resources.getStringArray(titlesResId);
		            			String[] descriptions = resources.getStringArray(descriptionsResId);
		            			String[] trackTypes = resources.getStringArray(trackTypesResId);
		            			
		            			//copy rest of data
		    		     		expander.folder = playlist.folder;
		    		     		expander.title = playlist.title;
		    		     		expander.description = playlist.description;
		    		     		expander.type = playlist.type;
		    	     			newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        		     	}
	            		}
	            	}
	            	
	            	// A cancel from onStartCommand or onDestroy can arrive during the build, so
	            	// the builder's flag is checked after it returns.
	            	if (expander != null && expander.isCancelled())
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		
	            		sendErrorBroadcast(null, playlistId);
	            		
	            		return;
	            	}
	            	else if (newPlaylist != null)
	            	{
	            		// The steps run in order: record EXPANDED, notify the audio service, store
	            		// and broadcast the new playlist, then optionally save, which moves the
	            		// status to SAVING and then to SAVED or ERROR_SAVING.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		//update the playlist on the audio service
	            		AudioService.onPlaylistExpanded(newPlaylist);
	            		
	            		if (newPlaylist != null)
	            		{
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			
	        				loadedPlaylist = newPlaylist;
	        				
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        				
	        				broadcastManager.sendBroadcast(broadcastIntent);        				
	            		}
	            		
	            		// The save uses newPlaylist directly rather than rereading the static
	            		// field, which setLoadedPlaylist could change in the meantime.
	            		if (saveAfterExpanding)
	            			savePlaylist(newPlaylist, filename);
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		
	            		sendErrorBroadcast(null, playlistId);
	            		
	            		return;
	            	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		sendErrorBroadcast(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// Whatever playlist is stored when this intent is handled gets saved. A null
            	// playlist or a bad filename turns this SAVING into ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
         		//save playlist
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	//cancelling is handled in onStartCommand
            }
        }
    }
    
	/**
	 * Runs on the main thread for each start request before the intent is queued. A cancel
	 * therefore reaches the loader and expander while the worker is still busy. stopSelf then
	 * stops the service, which leads to onDestroy above.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
