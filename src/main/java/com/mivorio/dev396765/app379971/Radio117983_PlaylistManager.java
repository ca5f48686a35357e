/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with each intent's action choosing a branch in onHandleIntent. Load reads a named file
 * through a PlaylistLoader and keeps it only if it is fresh enough; expand rebuilds the last
 * playlist with tracks from four string-array resources; save writes the last playlist to a file.
 * Every step records a PlaylistStatus in a field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers, and outcomes are announced by
 * local broadcast. Expand and save read a static last-playlist field, so a load or setLastPlaylist
 * must come first.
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
 * An {@link IntentService} that loads, expands and saves playlists in the background and reports
 * the results through local broadcasts.
 *
 * @see IntentService
 */
public class Radio117983_PlaylistManager extends IntentService
{
	//-------------------------------------------------------------------------------------------------
	//	Member fields
	//-------------------------------------------------------------------------------------------------

	private volatile PlaylistStatus          status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getLastPlaylist and setLastPlaylist; expand and save read it, and successful loads and
	 * expansions replace it.
	 */
	private static Playlist                  lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile for the same reason as loader: cancel requests and onDestroy reach it from the main
	 * thread while an expansion runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and not cleared again by this class, so later load and expand
	 * requests handled by the same instance report cancellation instead of succeeding.
	 */
	private volatile boolean                 cancelled;
	/**
	 * Null until onCreate runs, and every broadcast method relies on it.
	 */
	private              LocalBroadcastManager broadcastManager;


	//-------------------------------------------------------------------------------------------------
	//	Private constants
	//-------------------------------------------------------------------------------------------------

	private static final String ACTION_LOAD   = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.action.LOAD";
	/**
	 * Action strings select the branch in onHandleIntent; all four begin with getActionPrefix().
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast action names also begin with getActionPrefix(), so a receiver can recognise every
	 * message from this service by that prefix.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Also serves as the base for getActionPrefix().
	 */
	private static final String PREFS_NAME                   = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager";
	/**
	 * The single preferences key holding the enum constant name written by setStatus.
	 */
	private static final String PREF_STATUS                  = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED    = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR              = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.ERROR";
	/**
	 * The extra keys lack the Radio117983 segment, so unlike the actions and broadcasts they do
	 * not start with getActionPrefix().
	 */
	private static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME               = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less means no age limit when loadPlaylist checks freshness.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                 = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Same value as Intent.CATEGORY_DEFAULT; it is added to every outgoing broadcast.
	 */
	private static final String BROADCAST_DEFAULT_CATEGORY   = "android.intent.category.DEFAULT";
	private static final String BROADCAST_PLAYLIST_SAVED     = "com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_SAVED";
	//----------------------------------------------------------------------------------------------


	//=================================================================================================
	//
	//	Constructors
	//
	//=================================================================================================


	//-------------------------------------------------------------------------------------------------
	//	Radio117983_PlaylistManager()
	//-------------------------------------------------------------------------------------------------

	public Radio117983_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Radio117983_PlaylistManager" );
	}

	//=================================================================================================


	//-------------------------------------------------------------------------------------------------
	//	createLoadIntent()
	//-------------------------------------------------------------------------------------------------

	static Intent createLoadIntent( Context context,
	                                String filename )
	{
		// The explicit component makes the intent go to this service, while the action picks the
		// load branch in onHandleIntent.
		Intent intent = new Intent( ACTION_LOAD, null, context, Radio117983_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// Zero turns off the freshness check in loadPlaylist, so any successfully loaded file is
		// accepted; without this extra onHandleIntent would use its one-day default.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}


	//-------------------------------------------------------------------------------------------------
	//	loadPlaylist()
	//-------------------------------------------------------------------------------------------------

	private Playlist loadPlaylist( String filename,
	                               long maxAgeMillis )
	{
		// Stays null unless the file loads, is not cancelled, has not failed and passes the age
		// check; the caller tells these cases apart by the status left behind.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try
			{
				// Taken before the load, so age is measured from when loading started. With a
				// one-day limit of 86400000 ms and a stored timestamp 3600000 ms before now, age
				// is 3600000, within the limit, so the playlist is FRESH.
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				if ( ! loader.isCancelled() && ! loader.hasFailed() )
				{
					// If this playlist has loaded okay then read out the associated data, but first
					// check if it is still fresh enough to try using
					long ageMillis = now - loader.timestamp;
					// A timestamp later than now gives a negative age, which counts as STALE
					// unless the limit is zero or less.
					if ( maxAgeMillis <= 0 || ( ageMillis >= 0 && ( ageMillis <= maxAgeMillis ) ) )
					{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService hears about the playlist here, before onHandleIntent checks
						// whether the request was cancelled meanwhile.
						AudioService.onPlaylistLoaded( playlist );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if ( loader.hasFailed() )
				{
					// A loader that was cancelled falls through both branches and leaves the
					// status unchanged, so onHandleIntent's cancellation check decides what is
					// reported.
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				// A missing file gets no stack trace
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				// Any other I/O failure is logged and reported as a loading error rather than
				// thrown to the caller.
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}


	//-------------------------------------------------------------------------------------------------
	//	readStatus()
	//-------------------------------------------------------------------------------------------------

	static PlaylistStatus readStatus( ContextWrapper context )
	{
		// Returned when preferences hold no status yet, for example before this service has
		// handled any request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains( PREF_STATUS ) )
			{
				String name = prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() );
				// Enum valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf( name );
			}
		}
		return status;
	}


	//-------------------------------------------------------------------------------------------------
	//	getActionPrefix()
	//-------------------------------------------------------------------------------------------------

	public static String getActionPrefix()
	{
		// Matches the start of every ACTION_ and BROADCAST_ string, so a receiver can filter on
		// it.
		return PREFS_NAME + ".";
	}


	//-------------------------------------------------------------------------------------------------
	//	setLastPlaylist()
	//-------------------------------------------------------------------------------------------------

	static void setLastPlaylist( Playlist playlist )
	{
		lastPlaylist = playlist;
	}


	//-------------------------------------------------------------------------------------------------
	//	savePlaylist()
	//-------------------------------------------------------------------------------------------------

	private void savePlaylist( Playlist playlist,
	                           String filename )
	{
		boolean errorOccurred = false;
		// A null or empty filename, or no playlist, skips saving and goes straight to ERROR_SAVING
		// with an error broadcast.
		if ( playlist != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// This loader wraps the given playlist for writing and replaces any loader left from
			// an earlier load, so a later cancel targets the save.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
			{
				try
				{
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					// Only reached when save returns without throwing.
					broadcastPlaylistSaved(filename);
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					errorOccurred = true;
				}
			}
		}
		else
		{
			errorOccurred = true;
		}

		if ( errorOccurred )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			// Sent after ERROR_SAVING is set, because broadcastError copies the current status
			// into the intent.
			broadcastError( filename, null );
		}
	}


	//-------------------------------------------------------------------------------------------------
	//	setStatus()
	//-------------------------------------------------------------------------------------------------

	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		// Writes the value to preferences as well as the field so readStatus, called with another
		// context, sees the same value.
		saveStatusPref( PREF_STATUS, newStatus );
	}



	//-------------------------------------------------------------------------------------------------
	//	broadcastPlaylistSaved
	//-------------------------------------------------------------------------------------------------

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(BROADCAST_DEFAULT_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Lets listeners learn which file was written, including saves triggered after an
		// expansion.
		broadcastManager.sendBroadcast(intent);
	}

	//-------------------------------------------------------------------------------------------------
	//	saveStatusPref()
	//-------------------------------------------------------------------------------------------------

	private void saveStatusPref( String key,
	                             PlaylistStatus newStatus )
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			boolean commit = false;
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, newStatus.name() );
				commit = true;
			}
			if ( commit )
			{
				// commit writes synchronously, so the new status is stored before the worker
				// thread moves on to its next step.
				editor.commit();
			}
		}
	}


	//-------------------------------------------------------------------------------------------------
	//	broadcastError()
	//-------------------------------------------------------------------------------------------------

	private void broadcastError( String filename,
	                             String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( BROADCAST_DEFAULT_CATEGORY );
		// Reads the status field, so callers must call setStatus before this to report the right
		// outcome.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}


	//-------------------------------------------------------------------------------------------------
	//	getLastPlaylist()
	//-------------------------------------------------------------------------------------------------

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}


	//-------------------------------------------------------------------------------------------------
	//	isExpanding()
	//-------------------------------------------------------------------------------------------------

	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		// True only while an expansion is in progress, judged from the last status stored in
		// preferences.
		return status == PlaylistStatus.EXPANDING;
	}


	//-------------------------------------------------------------------------------------------------
	//	isLoading()
	//-------------------------------------------------------------------------------------------------

	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		// Counts an expansion as loading as well, so callers waiting for a load also wait while
		// the playlist is expanded.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = readStatus(context);
		// Treats an expansion as saving too, since an expansion can end by saving the result.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	//-------------------------------------------------------------------------------------------------
	//	onCreate()
	//-------------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//-------------------------------------------------------------------------------------------------
	//	onDestroy()
	//-------------------------------------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
		// If we are in the middle of saving then do not shut down the loader
		if ( status != PlaylistStatus.SAVING )
		{
			// While a save is running the loader is left alone, so the write is not marked
			// cancelled during shutdown; the expander is cancelled regardless.
			if ( loader != null )
			{
				if ( loader.isRunning() || loader.isPending() )
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if ( expander != null )
		{
			if ( expander.isRunning() || expander.isPending() )
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	//-------------------------------------------------------------------------------------------------
	//	onHandleIntent()
	//-------------------------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				// Stored before the filename is checked, so pollers see LOADING even if the
				// request ends at once as ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				if ( filename != null && ! "".equals( filename ) )
				{
					Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					// Checked after loading because a cancel can arrive on the main thread at any
					// time; a cancelled request never gets the loaded broadcast, even if a
					// playlist came back.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							// Notify all interested parties that we have finished loading the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( BROADCAST_DEFAULT_CATEGORY );
							// Kept so later expand and save requests work on this playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else
					{

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( BROADCAST_DEFAULT_CATEGORY );
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so listeners can tell why nothing was loaded.
					broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;
				// Expansion always starts from the last loaded or set playlist; with none, it ends
				// at once as ERROR_EXPANDING with an error broadcast naming nothing.
				Playlist originalPlaylist = lastPlaylist;
				String playlistId = null;
				if ( originalPlaylist != null )
				{
					playlistId = originalPlaylist.id;

					// Each resource id defaults to zero when its extra is absent.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// An empty filename turns off saving, while a null filename does not; a null
					// then reaches savePlaylist, which reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, originalPlaylist.id );
						// Returns before any resources are read, so a cancelled service does no
						// expansion work.
						return;
					}
					else if ( originalPlaylist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							// The builder keeps the original id and name, so the expanded playlist
							// replaces the original under the same id.
							expander = new Playlist.PlaylistBuilder( originalPlaylist.id, originalPlaylist.name );
							if ( expander != null )
							{
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );
								expander.title = originalPlaylist.title;
								expander.author = originalPlaylist.author;
								expander.description = originalPlaylist.description;
								expander.imageUrl = originalPlaylist.imageUrl;
								// The four arrays are passed to the builder together, as parallel
								// lists per track.
								playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// A cancel during build wins over a built playlist, so a cancelled expansion
					// is never broadcast as expanded.
					if ( ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService, the broadcast and lastPlaylist all use the expanded playlist.
						AudioService.onPlaylistExpanded( playlist );

						if ( playlist != null )
						{
							// Notify all interested parties that the playlist has been expanded okay
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( BROADCAST_DEFAULT_CATEGORY );
							// Replacing the stored playlist means a later ACTION_SAVE writes the
							// expanded version.
							lastPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}

						if ( savePlaylistAfterExpanding )
						{
							// Runs after listeners already got the expanded broadcast; the save
							// reports separately through PLAYLIST_SAVED or an error broadcast.
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						// Names the original playlist id so listeners can link the failure to it.
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever playlist is stored, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				savePlaylist( lastPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}


	//-------------------------------------------------------------------------------------------------
	//	onStartCommand()
	//-------------------------------------------------------------------------------------------------

	@Override
	public int onStartCommand( Intent intent,
	                           int flags,
	                           int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				// IntentService queues intents one at a time, so a cancel handled only in
				// onHandleIntent would wait until the current job finished; handling it here
				// reaches the running loader and expander.
				cancelled = true;
				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any expander still running or
				// pending.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand( intent, flags, startId );
	}

	//=================================================================================================
}
