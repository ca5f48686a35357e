/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording each step's
 * status in a private SharedPreferences file and announcing results through local broadcasts. LOAD
 * reads a file through a PlaylistLoader, checks its age, passes the result to AudioService and
 * keeps it in the static currentPlaylist. EXPAND rebuilds that current playlist from four
 * string-array resources with a PlaylistBuilder and can then save it, while SAVE writes it to a
 * file. CANCEL is caught in onStartCommand on the main thread, where it sets a flag and marks the
 * active loader and builder; the worker checks these after each step. Other components poll the
 * stored status through the static read helpers.
 */
package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio69297_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file holding the status; getPrefix returns it with a trailing dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app379971.Radio69297.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
		
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here clears it, so once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it is shared with the static accessors and outlives any one service instance.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio69297_PlaylistManager()
	{
		super("Radio69297_PlaylistManager");
	}
	
	/**
	 * The zero max age turns off the staleness check in loadPlaylist, because only a positive
	 * value is tested. An intent without this extra gets a one-day limit in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.action.LOAD", null, context, Radio69297_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}	
	
	/**
	 * Returns a playlist only when the file loaded and is fresh; stale, failed, missing or
	 * cancelled loads return null. On cancellation no status is set here and the caller reports
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					long age = now - playlistLoader.timestamp;
					// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds maxAge and the result is STALE with a null playlist. A
					// timestamp in the future gives a negative age, which is also treated as
					// stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix()
	{
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Every failure path, such as a null playlist, a null or empty filename, or an IOException,
	 * ends in ERROR_SAVING plus an error broadcast. Success gives SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the shared loader field, so CANCEL and onDestroy act on this save loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set before storing, because broadcastError and the not-loaded broadcast read
	 * the field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{		
		boolean isExpanding = readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean isBusy = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return isBusy;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean isBusy = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return isBusy;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
		{		
			intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);		
		}

		if(playlistId != null)
		{		
			intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		}		
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a status read right after setStatus returns sees the new
	 * value.
	 */
	private void storeStatus(String key, PlaylistStatus status2)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(key, status2.name());
				
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper depends on this manager being created here.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is left alone so the file write is not marked
		// cancelled. The builder is cancelled in any state.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is missing; createLoadIntent always sets it
				// to zero.
				long maxAge = intent.getLongExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Also checks the builder, which may still be set from an earlier EXPAND in
					// this instance.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);		
						broadcastError(filename, null);			
					}
					else if (playlist != null)
					{
						Intent i = new Intent();
						
						i.setAction("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(i);							
					}
					else
					{
						Intent i = new Intent();
						
						i.setAction("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);			
					broadcastError(filename, null);			
				}
			}			
			else if ("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.action.EXPAND".equals(action)	)
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// This local copy shadows the static field, so the whole expansion works on one
				// snapshot even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Radio69297_PlaylistManager.currentPlaylist;				

				int allFilesResId = 0;
				int trackTitlesResId = 0;
				int trackDescriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;					
				
				if (currentPlaylist != null)
				{
					// Extras are read only when a current playlist exists; otherwise the ids stay
					// 0 and the expansion ends in ERROR_EXPANDING.
					allFilesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", 0);
					trackTitlesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", 0);
					trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it and
					// reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				// Cancellation is checked before any building starts.
				if (cancelled && currentPlaylist != null)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
					broadcastError(null, currentPlaylist.id);						
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder takes the old id and name; path, item count, type and extras
						// are copied below.
						playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						
						if (playlistBuilder != null)
						{
							// Each extra names a string-array resource, and the four arrays go to
							// addTracks in this order.
							final String[] allFiles = resources.getStringArray(allFilesResId);
							final String[] trackTitles = resources.getStringArray(trackTitlesResId);
							final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							playlistBuilder.root = currentPlaylist.path;
							playlistBuilder.maxPlaylistCount = currentPlaylist.items;
							playlistBuilder.playlistType = currentPlaylist.type;
							playlistBuilder.extras = currentPlaylist.extras;
							playlist = playlistBuilder
								.addTracks(allFiles, trackTitles, trackDescriptions, trackTypes)
								.build();
						}
					}
				}
				
				// Checks again after build, since CANCEL can arrive while the tracks are being
				// added.
				if (currentPlaylist != null && playlistBuilder != null && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
					broadcastError(null, currentPlaylist.id);						
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the newly built playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					Intent i = new Intent();
					
					i.setAction("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					if (playlist != null)
					{
						// The static field now points to the expanded playlist, replacing the one
						// it was built from.
						Radio69297_PlaylistManager.currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(i);	
					}
					
					// Saving happens after the expanded broadcast, so receivers see EXPANDED
					// before the status moves to SAVING.
					if(saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					// Reached when there is no current playlist, no Resources object, or build
					// returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);			
					broadcastError(null, currentPlaylist != null ? currentPlaylist.id : null);						
				}
			}			
			else if ("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.action.SAVE".equals(action)	)
			{
				// savePlaylist sets SAVING again and reports ERROR_SAVING when the current
				// playlist or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Radio69297_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}			
			else if ("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent works on the worker thread, so CANCEL reaches a
	 * job that is already running instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}

				// The CANCEL intent is still passed to super below, so it is queued and later
				// reaches the empty branch in onHandleIntent.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
