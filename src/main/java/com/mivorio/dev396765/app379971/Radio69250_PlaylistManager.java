/*
 * Handles playlist work one intent at a time on the IntentService worker thread: onHandleIntent
 * dispatches on the action to load a playlist from a file, expand the current playlist with tracks
 * from string array resources, or save it. Each step records its status both in the volatile
 * status field and in SharedPreferences through setStatus, so static helpers such as readStatus
 * can query progress from any ContextWrapper without a service instance. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The static currentPlaylist
 * is shared state: a successful load or expand replaces it, and expand and save read it. Cancel
 * intents are caught in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels the active loader or builder.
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
 * This service loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Radio69250_PlaylistManager extends IntentService
{
	
	/**
	 * Static, so it survives between intents and service instances; written by a successful load
	 * or expand and by setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * methods can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    
    // volatile because it is also read on the main thread while the worker thread runs
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // volatile because onStartCommand and onDestroy cancel these from the main thread
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel intent and never reset here, so once it is true every later load or
     * expand handled by this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Radio69250_PlaylistManager()
    {
        // The name labels the worker thread that runs onHandleIntent.
        super("Radio69250_PlaylistManager");
    }

   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = null;
      
      // Without the max age extra, onHandleIntent would fall back to 86400000 ms, so the explicit
      // value below matters.
      intent = new Intent(ACTION_LOAD, null, context, Radio69250_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // a maximum age of 0 disables the age check
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
   }

    /**
     * Returns the built playlist only when the file loaded and is young enough. Every other path
     * returns null and leaves the reason in status. If the loader reports failure without
     * throwing, status becomes ERROR_LOADING; if it reports cancelled, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
       // Stays null unless the file loads, is not cancelled or failed, and passes the age test.
       Playlist result = null;
       
       // Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
       // loader from the main thread.
       store = new Playlist.PlaylistLoader();
       if(store != null)
       {
          try
          { 
             // Age is measured from the moment loading starts, not from when it ends, so slow
             // loading does not make a file look older.
             long startTimeMillis = System.currentTimeMillis();
             
             store.load(this, filename);
             if(!store.isCancelled() && !store.hasFailed())
             {
                // For example, a start time of 5000 and a stored timestamp of 1000 give an age of
                // 4000 ms, accepted under the default 86400000; a timestamp later than the start
                // time gives a negative age, which is rejected as STALE when a positive maximum is
                // set.
                long ageMillis = startTimeMillis - store.timestamp;
                // a non-positive maximum age accepts a playlist of any age
                if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                {
                   result = store.getPlaylist(this);
                   setStatus(PlaylistStatus.FRESH);

                   // AudioService gets the playlist here, before onHandleIntent assigns
                   // currentPlaylist and sends PLAYLIST_LOADED.
                   AudioService.onPlaylistLoaded(result);
                }
                else 
                {
                   setStatus(PlaylistStatus.STALE);
                }
             }
             else if(store.hasFailed())
             {
                setStatus(PlaylistStatus.ERROR_LOADING);
             }
          }
          catch(FileNotFoundException exc)
          {
             // A missing file is told apart from other I/O failures so receivers get NOT_FOUND in
             // the broadcast status.
             setStatus(PlaylistStatus.NOT_FOUND);
          }
          catch(IOException exc)
          {
             exc.printStackTrace();

             setStatus(PlaylistStatus.ERROR_LOADING);
          }
       }
       
       return result;
    }

   /**
    * Reads the persisted status rather than the field, so it works from any component of the app
    * sharing SETTINGS_NAME; mode 0 is MODE_PRIVATE.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences settings = wrapper.getSharedPreferences(SETTINGS_NAME, 0);
      if(settings != null && settings.contains(KEY_STATUS)) {
         // Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
         // PlaylistStatus constant; writeStatus stores only names from name().
         status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }
   
   /**
    * Matches the start of the action and broadcast constants below, but not of the extra keys,
    * which lack the Radio69250 segment.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.";
   }
   
   /**
    * Lets other code place a playlist in the shared slot that the expand and save actions read.
    */
   static void setCurrentPlaylist(Playlist value)
   {
	   currentPlaylist = value;
   }

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
		// an error broadcast carrying that filename.
		if(playlist != null && filename != null && !"".equals(filename))
		{
         setStatus(PlaylistStatus.SAVING);

         // Replacing store means onDestroy sees this loader, and the SAVING status set just above
         // keeps onDestroy from cancelling it.
         store = new Playlist.PlaylistLoader(playlist);
         if(store == null)
         {
            return;
         }
         try
         {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            broadcastPlaylistSaved(filename);
            
            // Returning here skips the error reporting below, which is reached only on invalid
            // arguments or an IOException.
            return;
         }
         catch(IOException exc)
         {
            exc.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, null);
	}

   /**
    * The field is set before the preference is written, so broadcastError, which reads the field,
    * reports the status just set.
    */
   private void setStatus(PlaylistStatus value) 
   {
      status = value;
      
      writeStatus(KEY_STATUS, value);
   }

	private void broadcastPlaylistSaved(String filename)
	{
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      
      // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
      broadcastManager.sendBroadcast(intent);
	}
	
   /**
    * commit writes synchronously on the worker thread, so once setStatus returns, readStatus on
    * any thread sees the new value.
    */
   private void writeStatus(String key, PlaylistStatus value) {

      SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, 0);
      if(settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null)
         {
            editor.putString(key, value.name());

            editor.commit();
         }
      }
   }

   /**
    * Either key may be absent: expand errors pass only an id, load and save errors only a
    * filename, and a missing current playlist passes neither.
    */
   private void broadcastError(String filename, String playlistId) {

      Intent intent = new Intent();
      intent.setAction(ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if(filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(intent);
   }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

   /**
    * These helpers read the persisted status, so they answer the same way from an activity or
    * another service as from this one.
    */
   static boolean isExpanding(ContextWrapper wrapper)
   {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
       // cancel work that is still in progress, unless a save is running
       if(status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
       {
          // The loader is cancelled by setting its state field directly; loadPlaylist and
          // onHandleIntent read it back through isCancelled.
          store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
       }
       if(expander != null && (expander.isRunning() || expander.isPending()))
       {
          expander.cancel();
       }
       
       super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents do nothing.
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 * 60 * 60 * 1000, one day, and applies only
                // when the intent carries no max age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               
                // Cancellation can come from the cancelled flag, the loader or the builder, so all
                // three are checked after loading returns.
                if(!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                   if(playlist != null)
                   {
                      if(playlist != null)
                      {
                         Intent broadCast = new Intent();
                         broadCast.setAction(PLAYLIST_LOADED);
                         broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                         
                         // currentPlaylist changes only on success; a stale, missing or failed
                         // load keeps the previous playlist.
                         currentPlaylist = playlist;
                         
                         broadCast.putExtra(EXTRA_FILENAME, filename);
                         broadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                         broadcastManager.sendBroadcast(broadCast);
                      }
                   }
                   else {
                      Intent broadCast = new Intent();
                      broadCast.setAction(PLAYLIST_NOT_LOADED);
                      broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                      // This status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                      broadCast.putExtra(EXTRA_STATUS, status.name());
                      broadCast.putExtra(EXTRA_FILENAME, filename);

                      broadcastManager.sendBroadcast(broadCast);
                   }
                }
                else {
                   // A cancelled load overwrites whatever status loadPlaylist left, and the error
                   // broadcast carries CANCELLED_LOADING.
                   setStatus(PlaylistStatus.CANCELLED_LOADING);
                   
                   broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared playlist; if none was loaded or set, the request
                // ends at the ERROR_EXPANDING branch at the bottom with no filename or id.
                Playlist listenList = Radio69250_PlaylistManager.currentPlaylist;
                if(listenList != null)
                {
                   String playlistId = listenList.id;

                   // Each id defaults to 0, which is never a valid resource, so a request missing
                   // one of these extras makes getStringArray throw Resources.NotFoundException.
                   final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   
                   final String filename = intent.getStringExtra(EXTRA_FILENAME);
                   // A null filename passes the empty-string test, so saving can still be
                   // requested; savePlaylist then rejects it and reports ERROR_SAVING.
                   final boolean saveAfterExpand = !"".equals(filename) 
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                   
                   Playlist newList = null;
                   
                   if(!cancelled)
                   {
                      if(listenList != null)
                      {

                         // the track lists come from string array resources
                         final Resources resources = getResources();
                         if(resources != null)
                         {
                            // The new builder starts from the current playlist's id and title,
                            // copies its other metadata, and then appends the four parallel
                            // resource arrays as tracks.
                            expander = new Playlist.PlaylistBuilder(listenList.id, listenList.title);
                            if(expander != null)
                            {
                               final String[] fileList = resources.getStringArray(filesResId);
                               final String[] titleList = resources.getStringArray(titlesResId);
                               final String[] descList = resources.getStringArray(descriptionsResId);
                               final String[] typeList = resources.getStringArray(trackTypesResId);
                               
                               expander.description = listenList.description;
                               expander.artwork = listenList.artwork;
                               expander.author = listenList.author;
                               expander.category = listenList.category;
                            
                               newList = expander.addTracks(fileList, titleList, descList, typeList).build();
                            }
                         }
                      }
                   }
                   else
                   {
                      // A cancel that arrived before expansion began reports the current
                      // playlist's id and stops without touching currentPlaylist.
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                      broadcastError(null, listenList.id);

                      return;
                   }
                   
                   // The builder may be cancelled from the main thread while addTracks or build
                   // runs, so this is checked before the result is used.
                   if(expander != null && expander.isCancelled()) 
                   {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                      broadcastError(null, playlistId);
                   }
                   else if(newList != null) 
                   {
                      setStatus(PlaylistStatus.EXPANDED);

                      // AudioService receives the expanded list; currentPlaylist is replaced
                      // only below.
                      AudioService.onPlaylistExpanded(newList);
                      
                      if(newList != null)
                      {
                         Intent broadCast = new Intent();
                         broadCast.setAction(PLAYLIST_EXPANDED);
                         broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                         
                         // The expanded list replaces the shared playlist, so a later ACTION_SAVE
                         // stores the expanded version.
                         currentPlaylist = newList;
                         
                         broadCast.putExtra(EXTRA_PLAYLIST_ID, newList.id);

                         broadcastManager.sendBroadcast(broadCast);
                      }
                     
                      // Saving runs on the same worker thread after PLAYLIST_EXPANDED is sent,
                      // moving the status from EXPANDED to SAVING and then to SAVED or
                      // ERROR_SAVING.
                      if(saveAfterExpand) {
                         
                         savePlaylist(newList, filename);
                      }
                   }
                   else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);

                      broadcastError(null, playlistId);
                   }
                }
                else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   
                   broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
               setStatus(PlaylistStatus.SAVING);

               final String filename = intent.getStringExtra(EXTRA_FILENAME);

               // Saves whatever the shared slot holds; if it is null, savePlaylist reports
               // ERROR_SAVING.
               savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
               // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the work it cancels.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

       if(intent != null) {

          String action = intent.getAction();
          if(ACTION_CANCEL.equals(action)) {

             cancelled = true;

             if(store != null) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
             }
             if(expander != null) {
                expander.cancel();
             }

             stopSelf();
          }
       }

       // The cancel intent is still queued here, and onHandleIntent ignores it when it arrives.
       return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by readStatus and writeStatus; the status is stored under KEY_STATUS as the enum
     * constant name.
     */
    private static final String SETTINGS_NAME = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app379971.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Broadcast actions sent with CATEGORY_DEFAULT; error and not-loaded broadcasts carry the
     * status name in EXTRA_STATUS.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.ERROR";
}
