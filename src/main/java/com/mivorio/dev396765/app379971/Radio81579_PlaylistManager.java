/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one intent at a time on the IntentService worker thread and reports each outcome through
 * local broadcasts. Every status change is kept in a field and also written to SharedPreferences,
 * so the static helpers can read the current phase from any context. The static loadedPlaylist
 * links the actions: LOAD sets it, EXPAND reads and then replaces it, and SAVE writes it out, so
 * LOAD must finish before the other two are useful. CANCEL is handled early in onStartCommand on
 * the main thread by setting flags that the worker checks.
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

public class Radio81579_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix for action and broadcast names so they stay unique; getActionPrefix exposes it
	 * to callers.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Name of the SharedPreferences file that holds the last status under the SAVED_STATUS key.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev396765.app379971.Radio81579.PlaylistManager";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	public static final String SAVED_STATUS = "STATUS";

	/**
	 * Used both to load and to save, so cancellation and onDestroy affect whichever job created it
	 * last; volatile because the main thread writes its state while the worker reads it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; 
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker; nothing resets it, so it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and can be read through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio81579_PlaylistManager()
	{
		super("Radio81579_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// A max age of 0 makes loadPlaylist skip the freshness check, so a file of any age is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio81579_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Getter for ACTION_PREFIX
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the currently loaded playlist, or null if none is loaded.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) 
	{
		Radio81579_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * @param caller The context whose SharedPreferences hold the saved status.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file that saveStatus writes, so it reflects the most recent
		// setStatus call.
		SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SAVED_STATUS))
		{
			String name = prefs.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string is always written from status.name(), so valueOf finds a matching
			// constant.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Check if the saved status is EXPANDING.
	 * @param caller The context whose SharedPreferences hold the saved status.
	 */
	static boolean isExpanding(ContextWrapper caller)
	{
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the saved status is LOADING or EXPANDING.
	 * @param caller The context whose SharedPreferences hold the saved status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the saved status is SAVING or EXPANDING.
	 * @param caller The context whose SharedPreferences hold the saved status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return The loadedPlaylist, if any, null otherwise.
	 */
	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}

	/**
	 * From {@link Service#onCreate()}
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);;
	}

	/**
	 * From {@link Service#onDestroy()}
	 */
	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written, so it is left alone; an
		// active load is marked cancelled instead.
		if (status != PlaylistStatus.SAVING) 
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) 
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{ 
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; the status is set at the start of each action so readers of the
	 * saved status see the job as busy until it finishes.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && ! "".equals(fileName))  
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after the load returns, because a CANCEL can arrive
					// while the load is running; a cancelled load is reported as an error, never
					// as loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))  
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if (loadedPlaylist == null)
					{
						// Reached when loadPlaylist returned nothing; EXTRA_STATUS carries the
						// status it set, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers
						// can tell why.
						Intent sendIntent = new Intent();
						sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntent.putExtra(EXTRA_STATUS, this.status.name());
						sendIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(sendIntent);
					}
					else 
					{
						if (loadedPlaylist != null)
						{
							Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Writes the static field through the instance, making the playlist
							// visible to later EXPAND and SAVE intents.
							this.loadedPlaylist = loadedPlaylist;
							sendIntent.putExtra(EXTRA_FILENAME, fileName);
							sendIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(sendIntent);
						}
					}
				}
				else
				{
					// A null or empty file name fails at once without touching the loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Takes one copy of the shared playlist so the whole expansion works on the same
				// object.
				Playlist loadedPlaylist = Radio81579_PlaylistManager.loadedPlaylist;
				String loadedPlaylistId = null; 
				if (loadedPlaylist != null)
				{ 
					loadedPlaylistId = loadedPlaylist.id;
					int filesResId = intent.getIntExtra(Radio81579_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio81579_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio81579_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio81579_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(Radio81579_PlaylistManager.EXTRA_FILENAME);
					// A null file name also gives true here when the flag is set; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(expandedPlaylistFilename) && intent.getBooleanExtra(Radio81579_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) ;
					// Checks for cancellation before any resources are read, ending the action
					// early with its own error broadcast.
					if (cancelled) 
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// Starts from the loaded playlist's id and name, and the metadata
							// lines below copy its other fields, so the expanded playlist keeps
							// its identity and gains only tracks.
							playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) 
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.copyright = loadedPlaylist.copyright;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a built result, so a playlist that was
					// cancelled while expanding is never published.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{ 
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					}
					else if (expandedPlaylist != null) 
					{
						// Success
						this.setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, expandedPlaylist.
						AudioService.onPlaylistExpanded( expandedPlaylist );
						// Notify listeners
						if (expandedPlaylist != null) 
						{
							Intent sendIntent = new Intent();
							sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this.loadedPlaylist = expandedPlaylist;
							sendIntent.putExtra(Radio81579_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(sendIntent);
						}
						if (saveAfterExpanding) 
						{
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so listeners see EXPANDED first and then SAVED or an
							// error.
							this.savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					}
					else 
					{
						// Failure
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					}
				}
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is loaded now; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = Radio81579_PlaylistManager.loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				// Runs on the main thread before the intent is queued, so it can reach a job that
				// onHandleIntent is still running.
				cancelled = true;
				if (this.playlistLoader != null) 
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null) 
				{
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only if it loaded and is fresh enough; every other path returns null
	 * after setting a status that says why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist loaded = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (null != this.playlistLoader) 
		{
			try 
			{
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName); 
				if (! (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()))
				{
					long age = now - this.playlistLoader.timestamp;
					// For example, with the default 86400000 ms limit a file stamped two hours
					// earlier has age 7200000 and is FRESH; a timestamp later than now gives a
					// negative age and counts as STALE.
					if (maxAgeMillisecs <= 0 || ( age >= 0 && age <= maxAgeMillisecs ))
					{
						loaded = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified on the worker thread before onHandleIntent
						// broadcasts the load.
						AudioService.onPlaylistLoaded(loaded);
					}
					else 
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistLoader.hasFailed())
				{
					// If the loader was cancelled but has not failed, no status is set here;
					// onHandleIntent sees the cancellation and sets CANCELLED_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) 
			{
				// Caught before IOException, so a missing file gets its own status rather than
				// ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Needs a playlist and a non-empty file name; otherwise it goes straight to the ERROR_SAVING
	 * path.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName)
	{
		if (playlistToSave != null && fileName != null && ! "".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader so the save is the job that onDestroy and CANCEL see;
			// onDestroy leaves it running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				this.playlistLoader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				serviceError(fileName);
			}
		}
		else
		{
			serviceError(fileName);
		}
	}

	/**
	 * Tells listeners which file was written once the save has succeeded.
	 */
	private void broadcastPlaylistSaved(String fileName) 
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Radio81579_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(Radio81579_PlaylistManager.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(sendIntent);
	}

	/**
	 * Every save failure, whether from bad input or an IOException, ends here with ERROR_SAVING
	 * and an error broadcast naming the file.
	 */
	private void serviceError(String fileName)
	{
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Keeps the field and the stored copy in step; broadcastError reads the field, so it must be
	 * called after the status is set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(SAVED_STATUS, status);
	}

	/**
	 * Adds only the identifiers that are known, so receivers must allow for a missing file name or
	 * playlist id; EXTRA_STATUS is always present.
	 */
	private void broadcastError(String fileName, String playlistId) 
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Radio81579_PlaylistManager.BROADCAST_ERROR);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(Radio81579_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) 
		{
			sendIntent.putExtra(Radio81579_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) 
		{
			sendIntent.putExtra(Radio81579_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(sendIntent);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is stored before the worker goes
				// on to the next step.
				editor.commit();
			}
		}
	}
}
