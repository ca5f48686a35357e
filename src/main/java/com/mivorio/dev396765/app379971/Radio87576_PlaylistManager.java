/*
 * Runs playlist load, expand and save jobs one at a time on the background worker thread that
 * IntentService provides. It reports each outcome to the rest of the app by local broadcast and
 * persists a status name in shared preferences so other components can poll progress. Load reads a
 * file through PlaylistLoader and checks its age. Expand builds a larger playlist from four
 * string-array resources through PlaylistBuilder. Save writes a playlist through PlaylistLoader.
 * The static current playlist is the shared hand-off: load and expand replace it, while expand and
 * save read it, so both need an earlier successful load or setCurrentPlaylist. Cancel requests are
 * acted on in onStartCommand on the main thread, where they can flag a job already running on the
 * worker.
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

public class Radio87576_PlaylistManager extends IntentService
{
	/**
	 * Shared-preferences file that holds only the persisted status, under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager";

	/**
	 * Every action string below begins with this prefix, which getActionPrefix exposes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.";
	private static final String FULL_ACTION_LOAD = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.action.LOAD";
	private static final String FULL_ACTION_SAVE = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.action.SAVE";
	private static final String FULL_ACTION_CANCEL = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.action.CANCEL";
	private static final String FULL_ACTION_EXPAND = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.action.EXPAND";
	
	/**
	 * Extra keys are reused by incoming intents and outgoing broadcasts; EXTRA_FILENAME appears in
	 * both.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * IDs of string-array resources for an expand request; each reads as 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.ERROR";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the persisted status; broadcastError reads it, so status is always set before an
	 * error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request, then checked after a load and before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance and is shared with other classes
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)	{
		currentPlaylist = playlist;
	}

	//	Default constructor. This is triggered by an Intent when the app wants to load/save a playlist.
	public Radio87576_PlaylistManager() {
		super("Radio87576_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(FULL_ACTION_LOAD, null, context, Radio87576_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, unlike the 24-hour default used
		// when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	//	Load the playlist from the file system
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null unless the file loads without failure or cancellation and passes the age
		// check; each path also records a status, except a cancelled load, which leaves LOADING
		// for the caller to replace.
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if ( playlistFile != null ) {
			try {
				// The time is taken before loading, so slow file reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ( ! playlistFile.isCancelled() && ! playlistFile.hasFailed() ) {
					long age = now - playlistFile.timestamp;
					// With a max age of 86,400,000 ms, a timestamp 1,000 ms old is FRESH and one
					// 90,000,000 ms old is STALE; a timestamp in the future gives a negative age,
					// which is STALE.
					if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) ) {
						playlist = playlistFile.getPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
					else {
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if ( playlistFile.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} 
			catch (FileNotFoundException e) {			
				setStatus( PlaylistStatus.NOT_FOUND );
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}

	@Override 
	public void onCreate()
	{
		super.onCreate();
		// Created here so it exists before any onHandleIntent call sends a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override 
	public void onDestroy()
	{
		// During a save, playlistFile holds the saver created in savePlaylist, so it is left alone
		// to let the write finish.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistFile != null ) {
				if ( playlistFile.isPending() || playlistFile.isRunning() ) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if ( playlistExpander != null ) {
			if ( playlistExpander.isPending() || playlistExpander.isRunning() ) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null ) {
			final String action = intent.getAction();
			String filename;
			if ( FULL_ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
			    filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24h, 86,400,000 ms; createLoadIntent always overrides it with 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24L*60L*60L*1000L);
				if ( filename != null && ! "".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even if a playlist was loaded, so a cancelled load never
					// replaces the current playlist; a cancelled expander left from an earlier
					// expand also counts.
					if ( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError(filename, null);
					}
					else if ( playlist != null ) {
						if ( playlist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is replaced before sending, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Receivers learn why from the status name, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(filename, null);
				}
			}

			else if ( FULL_ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion starts from the shared current playlist; without one, the error
				// broadcast carries neither filename nor ID.
				final Playlist source = getCurrentPlaylist();
				if ( source != null ) {
					final String playlistID = source.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set a save is still
					// attempted, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					Playlist playlist = null;
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(null, source.id);
						return;
					}
					else if ( source != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
							if ( playlistExpander != null ) {
								// The caller must supply all four array IDs, because the default 0
								// names no resource.
								String[] files = resources.getStringArray( filesResID );
								String[] titles = resources.getStringArray( titlesResID );
								String[] descriptions = resources.getStringArray( descriptionsResID );
								String[] trackTypes = resources.getStringArray( trackTypesResID );
								// The defaults are copied from the source so the added tracks
								// share its artist, album, image and genre.
								playlistExpander.defaultArtist = source.defaultArtist;
								playlistExpander.defaultAlbum = source.defaultAlbum;
								playlistExpander.defaultImage = source.defaultImage;
								playlistExpander.defaultGenre = source.defaultGenre;
								playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes )
										.build();
							}
						}
					}
					// Cancellation is checked again after building, since onStartCommand can
					// cancel the builder while it runs.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(null, playlistID);						
					}
					else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is told first, and only then is the current playlist
						// replaced and the broadcast sent.
						AudioService.onPlaylistExpanded( playlist );
						if ( playlist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if ( saveAfterExpanding ) {
							// After the EXPANDED broadcast, the status moves on to SAVING and then
							// to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, null);
				}
			}

			else if ( FULL_ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// The save action has no playlist extra; it always writes the shared current
				// playlist.
				final Playlist playlist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if ( playlist != null && filename != null && ! "".equals(filename) ) {
					savePlaylist(playlist, filename);
				}
				else {
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError(filename, null);
				}
			}
			
			else if ( FULL_ACTION_CANCEL.equals( action ) ) {
				// Handled in onStartCommand.
			}
				
		}
	}

	/**
	 * Lets components outside the service read progress; UNKNOWN is returned if no status was ever
	 * written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null ) {
			if ( prefs.contains( PREF_STATUS ) ) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf( statusName );
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers avoid starting a job while a load or expand is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus statusRead = readStatus( context );
		return statusRead == PlaylistStatus.LOADING 
				|| statusRead == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus statusRead = readStatus( context );
		return statusRead == PlaylistStatus.SAVING 
				|| statusRead == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may be busy, so the flags set here are
		// what a running load or expand observes.
		if ( 	intent != null 
			 && FULL_ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if ( playlistFile != null ) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			// Stopping triggers onDestroy; the cancel intent is still queued by super and ignored
			// by onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
 
	/**
	 * Success returns early after broadcasting, and every other path falls through to
	 * ERROR_SAVING; the saver is stored in playlistFile, which is why onDestroy skips cancelling
	 * during SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null 
		 		 && filename != null && ! "".equals(filename) )
		{
			setStatus( PlaylistStatus.SAVING );
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if ( playlistFile == null ) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The current status name is always attached, while the filename and playlist ID are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_PLAYLIST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistID != null ) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Keeps the in-memory field and the persisted value in step, so readStatus from other
	 * components matches what broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}
	
	private void writeStatusPref(final String prefName, final PlaylistStatus status) {
		String key = prefName;
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( key, status.name() );
				// commit writes synchronously, so a readStatus right after sees the new value;
				// blocking is acceptable here because it happens off the main thread except in
				// cancel paths, which do not write status.
				editor.commit();
			}
		}
	}	

}
