/*
 * Runs a radio station screen: a RecyclerView of the station's tracks with play, pause and stop
 * controls, backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloads. onCreate restores saved state and either builds the playlist from resource arrays or
 * asks Radio69272_PlaylistManager to load or expand it. Those results come back as local
 * broadcasts to PlaylistManagerReceiver, which installs the playlist and shares it with the audio
 * service. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters. AudioServiceReceiver turns playback broadcasts into title, time and button updates,
 * and the playlist field may be one object shared with the service. The long-press menu drives
 * ringtone setting through a chain of permission steps, cache downloads, and a track info flow in
 * which dialog 3 fetches metadata and dialog 2 shows it.
 */
package com.mivorio.dev396765.app379971;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter three times in refreshPlaylistView: as the
 * context, as the row click listener and as the context menu source. It is also the click listener
 * for the play, pause and stop buttons wired in onCreate, and onClick also handles the prev, next,
 * shuffle and repeat ids.
 */
public class Radio69272 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Protected rather than private because CacheSyncTask reaches it through its owner field to
    * redraw the list once cache entries change. It is created in onCreate and must be non-null for
    * playTrack, the context menu actions and the receivers.
    */
   protected RecyclerView recyclerView;

   /**
    * The playlist the list shows. On connect it may be swapped for the service's own instance, and
    * PlaylistManagerReceiver may swap it for the manager's loaded or expanded playlist. The
    * service and the activity can therefore share one object whose current index and modes both of
    * them change.
    */
   private Playlist playlist;
   protected LinearLayoutManager layoutManager;
   /**
    * Set from the binder in audioConnection and cleared only in onDestroy. onServiceDisconnected
    * resets serviceBound but keeps this reference, so most callers test it for null, and some also
    * check isPlaylistActive before sending intents.
    */
   private AudioService audioService;
   /**
    * Bound service for downloads. When it is null, the download, download-and-play and delete
    * actions fall back to startService intents that carry the same data as extras.
    */
   private AudioCacheService cacheService;
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private TrackInfoLoader trackInfoLoader;
   /**
    * Started each time the cache service connects and cancelled in onStop, so this field holds at
    * most one sync pass at a time.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved under
    * "StatusText" and reapplied in onCreate. The Stopped handling compares it with the no_track
    * string so that a real title is blanked once.
    */
   private String statusText;
   /**
    * Root of the track info dialog's layout, inflated once in onCreateDialog(2). onPrepareDialog
    * fills it and onSaveInstanceState reads its scroll offset, both only while showingTrackInfo is
    * true.
    */
   private View trackInfoView;
   int stationId = -1;
   /**
    * Pending ringtone request, carried through the permission dialogs, the system settings screen
    * and the permission callback. Codes 1, 2 and 3 mean ringtone, notification and alarm sound. -1
    * in either field means nothing is pending, and every dialog exit path resets both.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created on first use by showToast and then reused, so a new message replaces the text of the
    * one on screen instead of queuing behind it.
    */
   private Toast toast = null;
   private boolean retainingInstance;

   /**
    * True while the track info dialog (id 2) is up. showTrackInfo sets it, that dialog's OK and
    * cancel handlers clear it, and it is saved so onCreate knows the dialog is coming back.
    */
   boolean showingTrackInfo;
   /**
    * The texts shown in the track info dialog. showTrackInfo writes them, they are saved and
    * restored with the instance state, and onPrepareDialog reads them, hiding any section whose
    * text is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
    * applied by a post after the description is set, so a recreated dialog opens where it was
    * left.
    */
   int trackInfoScrollY;
   /**
    * Item whose info is being fetched. It must be set before showDialog(3), because
    * onPrepareDialog reads it to pick and start the task. It is saved as "GettingTrackInfo" so a
    * fetch interrupted by recreation restarts.
    */
   AudioItem pendingTrackItem;
   /**
    * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
    * and cleared by showTrackInfo and resetTrackInfo when a result arrives.
    */
   TrackInfoTask trackInfoTask;

   /**
    * A stream URI for which onPrepareDialog skips the network fetch and shows empty info at once;
    * see isNotLastBad. Being volatile, a write from any thread is seen by the next read. It is
    * saved across recreation under "LastBad7Html".
    */
   volatile String lastBad7Html;
   private static boolean firstRun = true;
   /**
    * Static, so one checker serves every instance of this activity; isParentReachable queries it.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   /**
    * Both colors are overwritten by applyToolbarColor. onCreate calls it with -1, and
    * onToolbarSwatchReady calls it again once a swatch is known. applyToolbarColor keeps the
    * previous primaryColor when asked for the theme color and no toolbar theme is set.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound and cacheBound become true only in the connection callbacks. bindPending is set
    * as soon as onStart calls bindService, so a second onStart before the audio callback arrives
    * does not bind twice. onStop clears bindPending together with serviceBound.
    */
   private boolean serviceBound;
   private boolean cacheBound;
   private boolean bindPending;
   /**
    * Views of the inflated music controls, looked up lazily where they are used. onStop drops
    * trackTitleView and seekBar so the next use finds them again. seekBar is otherwise looked up
    * only in the Stopped state handling.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar seekBar;

   /**
    * These flags gate both the entries built in onCreateItemContextMenu and the handling in
    * onContextItemSelected, so a stale menu entry for a disabled action is ignored.
    */
   private boolean ringtoneEnabled;
   private boolean notificationSoundEnabled;
   private boolean alarmSoundEnabled;
   private boolean shareEnabled = true;
   /**
    * Whether the share action is pinned to the toolbar; when false, onCreateOptionsMenu removes
    * the item.
    */
   private boolean showShareButton = true;
   /**
    * Whether the options menu keeps its refresh item; it is true when the playlist can be
    * expanded. It is saved as "NeedRefreshAction".
    */
   private boolean refreshNeeded;
   /**
    * Set by showRefreshAction when the refresh item does not exist yet, so onCreateOptionsMenu can
    * expand it once the menu is built. It is saved as "StartProgressWhenActionReady".
    */
   private boolean progressPending;
   private MenuItem refreshMenuItem;
   /**
    * Whether the track list comes from the playlist manager service (load, expand, save) rather
    * than being built directly from resource arrays. onRestart and onStop talk to the manager only
    * when this is true.
    */
   private boolean playlistExpandable;
   /**
    * Auto-play request. autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra and
    * takes precedence over autoPlayPending, which means track 0. Whichever of the audio connection
    * callback and refreshPlaylistView runs with both a playlist and a service consumes and clears
    * them.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;

   private int toolbarColor;
   /**
    * Flipped by each blinker tick, so the current time view alternates between visible and
    * invisible.
    */
   private boolean blinkState;
   /**
    * Created with the activity on the main thread, so runnables posted to it from task callbacks
    * run on the UI thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;

   /**
    * Runs on the main thread when AudioService binds. It reconciles the two playlists, then starts
    * any pending auto-play; none of that runs if audioService came back null.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
   @Override
   public void onServiceConnected(ComponentName className, IBinder service)
   {
      // The binder exposes the service through a reference; the null checks below cover the case
      // where get() yields nothing.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null)
      {
         // A paused service keeps the time display blinking, the same cue the Paused broadcast
         // gives, so reconnecting to a paused player looks the same as pausing it.
         if (isPlaylistActive())
         {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
               if (blinker != null)
                  blinker.start();
            }
         }
      }

      if (playlist != null)
      {
         if (audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service already holds an equivalent non-empty playlist, its instance is
            // adopted so both sides share one current index. If it holds none or an empty one,
            // this activity's playlist is pushed. A different non-empty playlist in the service is
            // left in place.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  // Every playback request from this activity uses player type 3. Auto-play in the
                  // service is switched off so it plays only what is asked.
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  // The adapter must point at the same adopted instance, otherwise rows would show
                  // the old object's current index.
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // Example: launched with AutoPlayTrack=2, track 2 plays now and both flags are
            // cleared, so refreshPlaylistView won't play it a second time.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }
   }
   @Override
   public void onServiceDisconnected(ComponentName arg0)
   {
      serviceBound = false;
   }
};

   /**
    * Runs when AudioCacheService binds. It selects the cache file, merges this station's file in,
    * then launches CacheSyncTask to reconcile the entries with the playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;

         // The shared file is selected before the station's file is merged. The sync task starts
         // only after both calls return, so it works on the merged entries.
         cacheService.switchToFile("audio_cache.dat");
         cacheService.mergeCacheFile("Radio69272_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         // owner must be set before execute, since doInBackground and onPostExecute read every
         // field through it.
         cacheSyncTask.owner = Radio69272.this;
         cacheSyncTask.execute();
      }
      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         trackInfoLoader = null;
      }
   };

   /**
    * Started when playback pauses, and stopped on Preparing, Playing, Stopped and in onDestroy.
    * Each tick flips the time view, so the elapsed time flashes while paused.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
         }
      }
   });

   /**
    * Refreshes the time display from the service and re-posts itself every 1000 ms only while the
    * service reports playing, so the chain ends on its own after pause or stop. updatePlaybackUi
    * removes it before posting, so two chains never run.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               // A position of -1 means the service has none, so the text falls back to "0:00"
               // instead of formatting -1.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
                  currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };


   /**
    * From API 23 on, changing system sound settings needs the user-granted write settings
    * permission, checked with Settings.System.canWrite. Older versions grant it at install time,
    * so true is returned.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= 23)
      {
         return Settings.System.canWrite(this);
      }
      else
         return true;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio69272_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      Resources res = getResources();
      return res.getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Uses the static checker with the tag "material"; the result decides whether the parent
    * activity is reachable.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }


   /**
    * A negative position, such as RecyclerView.NO_POSITION, is ignored; otherwise the track plays
    * and one analytics event is logged.
    */
   @Override
   public void onItemClick(int position)
   {
      if (position < 0)
         return;

      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio69272");
   }

   /**
    * Every entry uses its group id for the action and its item id for the track position, which
    * onContextItemSelected decodes. Example: long-pressing row 5 with ringtones enabled adds an
    * entry with group 1 and id 5. That entry is later handled by requestWriteAndSetRingtone(1, 5)
    * or by the write settings path.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // With no playlist or an out-of-range position the menu stays empty, so nothing is shown.
      if (playlist == null)
         return;

      if (!playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);

         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
         menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Ringtones need a phone radio, so that entry is offered only when hasTelephony reports one.
      if (ringtoneEnabled && hasTelephony())
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationSoundEnabled)
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmSoundEnabled)
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareEnabled)
         menu.add(4, position, 0, R.string.audio_context_menu_share);

      // Download actions need the bound cache service to tell whether the file is cached. A cached
      // track offers only delete; an uncached one offers download and play, download, and cancel.
      if (item != null && item.isDownloadable() && cacheService != null)
      {
         if (cacheService.isCached(item.uri))
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
         else
         {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
         }
      }
   }

   /**
    * Builds the "listening to" share text from an item: the title, then whichever of album, artist
    * and year are present in parentheses, then the URI for remote items. With no title it uses
    * just the URI, and with a null item the track is empty. Example: title "Song", album "A", no
    * artist, year "1999", local item gives "Song (A, 1999)".
    */
   private String getListeningText(AudioItem item)
   {
      String track = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            String info = title;
            // Separators appear only between present parts: album and year give "(A, 1999)",
            // artist alone gives "(B)", and year alone gives "(1999)".
            if (hasAlbum || hasArtist || hasYear)
            {
               info += " (";
               if (hasAlbum)
               {
                  info += album;
                  if (hasArtist)
                     info += ", " + artist;

                  if (hasYear)
                     info += ", " + year;
               }
               else if (hasArtist)
               {
                  info += artist;

                  if (hasYear)
                     info += ", " + year;
               }
               else if (hasYear)
               {
                  info += year;
               }

               info += ")";
            }

            // Remote items get their URI appended after a space, so a shared message carries a
            // link.
            if (item.isRemote())
            {
               if (info.length() > 0)
                  info += " ";

               info += item.uri;
            }

            track = info;
         }
         else
         {
            String fileName = item.uri;
            if (fileName != null && fileName.length() > 0)
            {
               track += item.uri;
            }
         }
      }

      // The assembled track is formatted into the listening_to string resource.
      String text = getString(R.string.listening_to, track);
      return text;
   }

   /**
    * Second step of the ringtone chain, after write settings access. The request is recorded first
    * so the dialog, the permission callback and onActivityResult can resume it. With storage
    * permission already granted, the sound is set and the record cleared. Otherwise a rationale
    * dialog or a direct request follows, using the code as the permission request code.
    */
   private void requestWriteAndSetRingtone(final int requestCode, final int trackIndex)
   {
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck == PackageManager.PERMISSION_GRANTED)
      {
         // Codes map to RingtoneManager types: 1 is ringtone, 2 is notification and 3 is alarm;
         // other codes do nothing.
         switch (requestCode)
         {
            case 1:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
      else
      {
         // True after the user has refused once without choosing "don't ask again", so the
         // explanation is shown before asking again.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dlg, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Reads the stored code rather than the parameter; both hold the same
                        // value here, and onRequestPermissionsResult switches on it.
                        ActivityCompat.requestPermissions(Radio69272.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Cancel, or any other button, abandons the pending request.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dlg)
               {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            };

            String message = getString(R.string.file_save_permission_request);
            showOptionsDialog(message, listener, cancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
   }

   /**
    * The same click listener serves OK and Cancel and tells them apart by the which argument. Back
    * or outside taps go to the cancel listener, so every exit path can clear pending state.
    */
   private void showOptionsDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

      AlertDialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Request codes 1 to 3 here are the ones requestWriteAndSetRingtone used. An empty
    * grantResults, which arrives when the request was interrupted, counts as denied.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared on every path, including codes passed to super, so a later
      // result cannot reuse a stale track index.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   /**
    * Request code 50 comes back from the write settings screen opened by
    * requestWriteSettingsThenSet. If access is now granted and a request is pending, the chain
    * continues to the storage permission step; otherwise the pending request is dropped. Every
    * result is still passed to super.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (permissionRequestCode != -1 && permissionTrackIndex != -1)
               requestWriteAndSetRingtone(permissionRequestCode, permissionTrackIndex);
         }
         else
         {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * First step of the ringtone chain when write settings access is missing: explain, then open
    * the system screen that grants it. Its result arrives in onActivityResult with code 50.
    */
   private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
   {
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dlg, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The data URI names the package whose toggle the settings screen shows.
                  Uri uri = Uri.parse("package:com.mivorio.dev396765.app379971");
                  intent.setData(uri);
                  startActivityForResult(intent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dlg)
         {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      };

      String message = getString(R.string.write_settings_permission_request);
      showOptionsDialog(message, listener, cancelListener);
   }

   /**
    * The item id is the track position and the group id is the action, as set in
    * onCreateItemContextMenu. An id of -1 carries no position and goes to super. Handled groups
    * return true; unknown groups go to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int rtn = item.getItemId();
      if (rtn == -1)
         return super.onContextItemSelected(item);

      int groupId = item.getGroupId();
      switch (groupId)
      {
         // Write settings access is needed before storage permission. Without it, the settings
         // screen is requested first and onActivityResult later resumes with
         // requestWriteAndSetRingtone.
         case 1:
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
                  requestWriteAndSetRingtone(1, rtn);
               else
                  requestWriteSettingsThenSet(1, rtn);
            }
            break;
         case 2:
            if (notificationSoundEnabled)
            {
               if (canWriteSettings())
                  requestWriteAndSetRingtone(2, rtn);
               else
                  requestWriteSettingsThenSet(2, rtn);
            }
            break;
         case 3:
            if (alarmSoundEnabled)
            {
               if (canWriteSettings())
                  requestWriteAndSetRingtone(3, rtn);
               else
                  requestWriteSettingsThenSet(3, rtn);
            }
            break;
         case 4:
         {
            // The track's listening text is shared; otherwise an error toast names the missing
            // playlist or item.
            if (shareEnabled)
            {
               Intent shareIntent = null;
               int errorMessageId = 0;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(rtn);
                  if (audioItem != null)
                  {
                     String text = getListeningText(audioItem);
                     // An empty text falls back to the station name from AppUtils.
                     if (text.length() == 0)
                     {
                        String stationName = AppUtils.getAppName(this, stationId);
                        text = getString(R.string.listening_to, stationName);
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                     errorMessageId = R.string.error_could_not_get_selected_item;
               }
               else
                  errorMessageId = R.string.error_no_playlist;

               if (shareIntent != null)
                  startActivity(shareIntent);
               else if (errorMessageId != 0)
                  Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
            break;
         }

         // The item is stored before showDialog(3) because onPrepareDialog for the progress dialog
         // reads it to start the fetch.
         case 6:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(rtn);
               if (audioItem != null)
               {
                  pendingTrackItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         // Download and play, for downloadable files that are not live streams. A PLAY intent for
         // this track is wrapped in a PendingIntent and handed to the cache service with the
         // autoplay flag. A second PendingIntent lets the service reload this station's playlist
         // file.
         case 11:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(rtn);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets its own code from RequestCodes.next. The system treats
                  // intents that differ only in extras as the same PendingIntent, and with flags 0
                  // it keeps the first one's extras.
                  int toastRequestCode = RequestCodes.next();
                  Playlist playlistCopy = playlist;
                  String trackTitle = audioItem.title;
                  Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                  autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", rtn);
                  autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                  if (playlistCopy != null)
                     autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", playlistCopy.id);

                  autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69272_PlaylistManager.getActionPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty())
                  {
                     autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", trackTitle);
                  }

                  Intent loadIntent = Radio69272_PlaylistManager.createLoadIntent(this, "Radio69272_playlist.json");
                  PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                  autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                  PendingIntent toastPendingIntent = PendingIntent.getService(this, toastRequestCode, autoPlayIntent, 0);
                  if (toastPendingIntent != null)
                  {
                     // When bound, the cache service is called directly. Otherwise a DOWNLOAD
                     // intent carrying the URI, the autoplay flag and the PendingIntent starts it.
                     if (cacheService != null)
                     {
                        cacheService.startDownload(audioItem.uri, false, true, toastPendingIntent);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", toastPendingIntent);
                        startService(downloadIntent);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                     Analytics.trackEvent("Radio", "Play", "Radio69272");
                  }
                  else
                  {
                     int message = R.string.error_unable_to_start_audio_service;
                     Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Plain download: the autoplay extra is false and no play intent is attached. The bound
         // service is called directly when available.
         case 12:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(rtn);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  Intent intent = null;
                  if (cacheService == null)
                  {
                     intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                  }
                  else
                  {
                     cacheService.download(audioItem.uri);
                  }

                  if (intent != null)
                     startService(intent);
               }
            }
            break;
         // Cancelling needs the bound service, so without it nothing happens.
         case 13:
            if (playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(rtn);
               if (audioItem != null)
                  cacheService.cancelDownload(audioItem.uri);
            }
            break;
         case 14:
         case 15:
            playTrack(rtn);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio69272");
            break;
         // Pause is sent only when the service plays this playlist and the selected row is its
         // current track; pausing from another row's menu does nothing.
         case 16:
            boolean isPlaying = false;
            if (audioService != null && playlist != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (playlist.isSameAs(servicePlaylist))
               {
                  isPlaying = playlist.isCurrentIndex(rtn);
               }
            }

            if (isPlaying)
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case 17:
            {
               boolean isStopping = false;
               if (audioService != null && playlist != null)
               {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  if (playlist.isSameAs(servicePlaylist))
                  {
                     isStopping = playlist.isCurrentIndex(rtn);
                  }
               }

               if (isStopping)
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         // Restarts a track's progress. For the service's current track it also resets the player
         // position; for any other track only the cache's stored progress is set to 0. The list
         // redraws only if something changed.
         case 18:
            if (audioService != null && playlist != null)
            {
               boolean isChanged = false;
               boolean isStopping = false;
               Playlist servicePlaylist = audioService.getPlaylist();
               if (playlist.isSameAs(servicePlaylist))
               {
                  isStopping = playlist.isCurrentIndex(rtn);
               }

               if (isStopping)
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  audioService.resetPosition();
                  if (cacheService != null)
                     cacheService.updateProgress(playlist.getUri(rtn), 0);
                  isChanged = true;
               }
               else if (cacheService != null)
               {
                  cacheService.updateProgress(playlist.getUri(rtn), 0);
                  isChanged = true;
               }

               if (isChanged)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         // Deletes the cached file, directly when the service is bound or through a DELETE intent
         // otherwise.
         case 19:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(rtn);
               if (audioItem != null)
               {
                  if (cacheService == null)
                  {
                     Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);

                     startService(intent);
                  }
                  else
                  {
                     cacheService.deleteCacheFile(audioItem.uri);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Checks in order: external storage, the playlist, the index, that the item is not a live
    * stream, and for a ringtone that the device has telephony. Each failure toasts its own
    * message. Only then does SetRingtoneService receive the item, the playlist folder and the
    * type.
    */
   private void setRingtone(int rtn, int ringtoneType)
   {
      boolean externalStorageMounted = isExternalStorageMounted();
      if (externalStorageMounted)
      {
         if (playlist != null)
         {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(rtn))
               selectedItem = playlist.getItem(rtn);

            if (selectedItem != null)
            {
               if (selectedItem.type.isLiveStream())
               {
                  String typeName = getRingtoneTypeName(ringtoneType);
                  String errorText = getString(R.string.unable_to_set_live_stream, typeName);
                  Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
               }
               else
               {
                  boolean hasTelephony = hasTelephony();
                  // Notification and alarm sounds are allowed without telephony; only the ringtone
                  // type is refused.
                  if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     String errorText = getString(R.string.unable_to_set_ringtone_on_wifi);
                     Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", selectedItem);
                     intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     startService(intent);
                  }
               }
            }
            else
            {
               String errorText = getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            String errorText = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String typeName = getRingtoneTypeName(ringtoneType);
         String errorText = getString(R.string.unable_to_set_no_external_storage, typeName);
         Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * True when the phone type is anything but PHONE_TYPE_NONE. A missing TelephonyManager is
    * treated as having telephony, so the entry stays offered.
    */
   private boolean hasTelephony()
   {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      boolean rtn = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return rtn;
   }

   private static boolean isExternalStorageMounted()
   {
      boolean rtn = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      return rtn;
   }

   /**
    * Maps the three RingtoneManager types to display names. Any other value throws, and the
    * callers here pass only those three.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int resId;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }

      String typeName = getString(resId);
      return typeName;
   }

   /**
    * Called with the fetch result, possibly off the UI thread, so the dialog work is posted to the
    * handler. The pending fetch is cleared first, so cancelling the progress dialog afterwards no
    * longer cancels a task.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info)
   {
      trackInfoTask = null;
      pendingTrackItem = null;
      if (handler != null)
      {
         handler.post(new Runnable() {
            @Override
            public void run()
            {
               removeDialog(3);

               String s = "";
               // The check is by identity with StreamInfo.empty(). A null info or that empty value
               // yields only the item title and an empty stream section, which onPrepareDialog
               // then hides.
               if (info != null && info != StreamInfo.empty())
               {
                  String separator = System.getProperty("line.separator");
                  // Example: item "Jazz FM" with song "Blue" gives "Jazz FM", two line separators,
                  // then "Blue"; an empty song title leaves just "Jazz FM".
                  if (info.getSongTitle().length() > 0)
                     trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                  else
                     trackInfoTitle = item.title;

                  // A nonzero status reads online and zero reads offline; the listener counts and
                  // bitrate follow on separate lines.
                  s += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  s += separator;
                  s += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                  s += separator;
                  s += getString(R.string.metadata_peak_listeners, info.peakListeners);
                  s += separator;
                  s += getString(R.string.metadata_max_listeners, info.maxListeners);
                  s += separator;
                  s += getString(R.string.metadata_bitrate, info.bitrate);

                  trackInfoShoutcast = s;
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = s;
               }

               // Artist, album and year are blanked so a previous track's values don't show, and
               // the scroll resets so the new text opens at the top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);

               String category = "Radio";
               String action = "Show Track Info";
               String label = isNotLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
               Analytics.trackEvent(category, action, label);
            }
         });
      }
   }

   /**
    * Sets the mode on the activity's playlist and on the service's, which may be a different
    * object. It then persists the mode's name under PLAYLIST_MODE so getPlaylistMode returns it
    * later; commit writes synchronously. A null or empty toast text, as the options menu passes,
    * shows nothing.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
   {
      if (playlist != null)
         playlist.shuffleMode = shuffleMode;

      Playlist servicePlaylist = null;
      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
         servicePlaylist.shuffleMode = shuffleMode;

      SharedPreferences pref = getAudioPreferences();
      if (pref != null)
      {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * Goes through the service's setter and the activity's playlist, then persists the name under
    * REPEAT_MODE. Toasts follow the same rule as in setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      SharedPreferences pref = getAudioPreferences();
      if (pref != null)
      {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * Order matters here. The controls are inflated before the buttons are looked up, the recycler
    * gets its layout manager before any adapter, and saved state is restored before the playlist
    * load picks its maximum age. The playlist then either arrives later from the manager service
    * or is built here from resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio69272_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         // setInflatedId(View.NO_ID) leaves the inflated root with the id from radio_controls; a
         // failed inflate hides the stub.
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // The buttons live in the controls just inflated, so they can be found only after the stub
      // is replaced.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);

      if (stopButton != null)
         stopButton.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (stationId == -1)
         stationId = AppUtils.getThemeId(this);

      // true when a track info dialog was showing or being loaded before recreation
      boolean restoringTrackInfo;
      // Restores the dialog texts, status text and menu flags written by onSaveInstanceState,
      // using the same keys.
      if (savedInstanceState != null)
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null)
            restoringTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         restoringTrackInfo = false;

      Intent intent = getIntent();
      // Auto-play is read only on a fresh launch; a recreated activity has saved state and does
      // not replay the track.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // If the manager is already loading, its result arrives through PlaylistManagerReceiver,
      // which onStart registers. Otherwise an expandable playlist is loaded from its file, and a
      // fixed one is built from resource arrays right away.
      if (!Radio69272_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio69272_track_types, R.array.Radio69272_track_files);
         if (playlistExpandable)
         {
            refreshNeeded = true;
            // A maximum age of 86400000 ms (24 hours) is used normally; 0 is passed when a track
            // info dialog is shown or being fetched.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         }
         else
         {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // expandPlaylist uses the same key, so both paths build playlists with one identity.
            builder.key = "Radio69272/radio_playlist_21";
            Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio69272_track_files, R.array.Radio69272_track_titles, R.array.Radio69272_track_descriptions, R.array.Radio69272_track_types);
            tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracksBuilder.shuffleMode = getPlaylistMode();
            tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
            tracksBuilder.ownerClassName = getClass().getName();
            playlist = tracksBuilder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // On recreation the saved flags are kept; on a fresh start they are recomputed from the
         // resource arrays.
         if (savedInstanceState == null)
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio69272_track_types, R.array.Radio69272_track_files);

         if (Radio69272_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Records the rotation at creation; the display is checked for null before use.
      Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null)
         displayRotation = defaultDisplay.getRotation();

      // -1 asks applyToolbarColor for the toolbar theme's primary color, used until a swatch
      // arrives in onToolbarSwatchReady.
      applyToolbarColor(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * The fetch is cancelled and the blinker stopped before super, so no callback touches the views
    * of a destroyed activity.
    */
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackItem = null;
      audioService = null;
      if (blinker != null)
      {
         blinker.stop();
      }
      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // With showShareButton true, the share item is pinned to the toolbar with its icon;
      // otherwise it is removed.
      if (showShareButton)
      {
        MenuItem item = menu.findItem(R.id.share);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (item != null)
          {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
      else
        menu.removeItem(R.id.share);

      // The refresh item stays only when the playlist can refresh. If showRefreshAction ran before
      // the menu existed, progressPending makes the item expand now.
      if (refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending)
            showRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      boolean rtn = super.onCreateOptionsMenu(inflater, menu, true);
      return rtn;
   }

   /**
    * rtn is false for the shuffle cases, for the repeat cases without a playlist and for unknown
    * ids, so super also sees those items. The final expression calls super only when rtn is false.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean rtn = true;
      switch (item.getItemId())
      {
         case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            String stateText = null;
            setShuffleMode(shuffleMode, stateText);
            rtn = false;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String stateText = null;
            setShuffleMode(shuffleMode, stateText);
            rtn = false;
            break;
         }
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               String stateText = null;
               setRepeatMode(repeatMode, stateText);
            }
            else
               rtn = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               String stateText = null;
               setRepeatMode(repeatMode, stateText);
            }
            else
               rtn = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               String stateText = null;
               setRepeatMode(repeatMode, stateText);
            }
            else
               rtn = false;
            break;
         case R.id.goto_current_track:
         {
            int toastId = R.string.no_current_track;
            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved first so refreshPlaylistView can restore it after
            // PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio69272");

            String category = "Radio";
            String action = "Refresh";
            String label = null;
            Analytics.trackEvent(category, action, label);
            break;
         }
         // Prefers the service's now playing text unless it equals no_track, adding the item's URI
         // for remote items. Next it tries the playlist's current item, then the station name.
         // Example: nothing playing and no current index gives listening_to with the app name.
         case R.id.share:
         {
            String body = "";
            if (audioService != null && audioService.hasTrack())
            {
               String trackName = audioService.getNowPlayingText();
               if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                  body = getString(R.string.listening_to, trackName);

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote())
               {
                  if (body.length() > 0)
                     body += " ";
                  body += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem audioItem = playlist.getCurrentItem();
               body = getListeningText(audioItem);
            }

            if (body.length() == 0)
            {
               String stationName = AppUtils.getAppName(this, stationId);
               body = getString(R.string.listening_to, stationName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(intent);
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         default:
            rtn = false;
            break;
      }

      return rtn || super.onOptionsItemSelected(item);
   }

   /**
    * Runs on every showDialog, not only on creation. Each showing of dialog 3 therefore starts a
    * new fetch, including after recreation restores it, and dialog 2 is refilled from the
    * trackInfo fields each time it is shown.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case 3:
         {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
               // Live streams use StreamInfoTask, unless the URI equals lastBad7Html; then empty
               // info is shown at once without any network call.
               if (item.type.isLiveStream())
               {
                  if (isNotLastBad(item.uri))
                  {
                     pendingTrackItem = item;
                     StreamInfoTask task = new StreamInfoTask(new Radio69272StreamInfoListener(this, item));
                     trackInfoTask = task;
                     task.execute(new String[] { item.uri });
                  }
                  else
                     showTrackInfo(item, StreamInfo.empty());
                  break;
               }

               pendingTrackItem = item;
               // Bundled assets are opened by file descriptor. openFd throws for compressed
               // assets, which lands in the catch below. Other items go to TrackInfoTask2 with
               // their URI.
               if (item.isAsset())
               {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69272MetadataCallback(this, item));
                  trackInfoTask = task;
                  try
                  {
                     String fileName = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                     // empty folder leaves "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                  }
                  catch (IOException e)
                  {
                     // On failure the pending state is cleared before the error runnable is
                     // posted, so cancelling the progress dialog won't reach a dead task.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if (handler != null)
                     {
                        handler.post(new Radio69272ErrorRunnable(this, item));
                     }
                  }
                  break;
               }

               TrackInfoTask2 task = new TrackInfoTask2(new Radio69272MetadataCallback(this, item));
               trackInfoTask = task;
               task.execute(new String[] { item.uri });
               break;
            }

            // A null item means no fetch can run, so a toast runnable is posted and the error is
            // logged to analytics.
            if (handler != null)
            {
               handler.post(new Radio69272ToastRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            break;
         }
         case 2:
            // Each section, with its heading and divider, is shown only when its text is
            // non-empty. Otherwise it is hidden with GONE so it takes no space. Missing views are
            // skipped.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (titleText != null)
               {
                  String text = "";
                  // An empty title shows the track_has_no_title text rather than a blank line.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     text = trackInfoTitle;
                  else
                     text = getString(R.string.track_has_no_title);

                  titleText.setText(text);
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.VISIBLE);

                  if (artistLine != null)
                     artistLine.setVisibility(View.VISIBLE);

                  if (artistText != null)
                  {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.GONE);

                  if (artistLine != null)
                     artistLine.setVisibility(View.GONE);

                  if (artistText != null)
                     artistText.setVisibility(View.GONE);
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.VISIBLE);

                  if (albumLine != null)
                     albumLine.setVisibility(View.VISIBLE);

                  if (albumText != null)
                  {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.GONE);

                  if (albumLine != null)
                     albumLine.setVisibility(View.GONE);

                  if (albumText != null)
                     albumText.setVisibility(View.GONE);
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.VISIBLE);

                  if (yearLine != null)
                     yearLine.setVisibility(View.VISIBLE);

                  if (yearText != null)
                  {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.GONE);

                  if (yearLine != null)
                     yearLine.setVisibility(View.GONE);

                  if (yearText != null)
                     yearText.setVisibility(View.GONE);
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.VISIBLE);

                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.VISIBLE);

                  if (shoutcastText != null)
                  {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.GONE);

                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.GONE);

                  if (shoutcastText != null)
                     shoutcastText.setVisibility(View.GONE);
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeading != null)
                     descriptionHeading.setVisibility(View.VISIBLE);

                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.VISIBLE);

                  if (descriptionText != null)
                  {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after the new text is laid out; an immediate
                        // scrollTo could be clamped to the old content height.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null)
                     descriptionHeading.setVisibility(View.GONE);

                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.GONE);

                  if (descriptionText != null)
                     descriptionText.setVisibility(View.GONE);
               }
            }
            break;
      }
   }

   /**
    * Managed dialogs are created once per id and then reused, which is why prepareTrackInfoDialog
    * removes dialog 2 to force a rebuild. Dialog 3 is an indeterminate progress dialog whose
    * cancel stops the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case 2:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // The view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
            // look up its children.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // OK and cancel both clear the flag, so a later save doesn't reopen the dialog.
                  showingTrackInfo = false;
               }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            });
            dialog = dialogBuilder.create();
            break;
         case 3:
         {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling stops and forgets the fetch. removeDialog discards the cached
                  // progress dialog so the next request builds a fresh one.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;

                     removeDialog(3);
                  }
               }
            });

            dialog = progress;
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Saving the list position here covers every way of leaving the screen, including recreation.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks the recreation as a configuration change; onPause resets the flag.
      retainingInstance = true;
      Object rtn = super.onRetainCustomNonConfigurationInstance();
      return rtn;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Only expandable playlists are revisited. After EXPANDED the playlist is expanded again, after
    * SAVED it is reloaded with the 24-hour maximum age, and other states leave it as is.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.reset();

         PlaylistStatus status = Radio69272_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
    * dialog is showing; null strings are stored as they are and come back as null.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingTrackItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Binds both services, registers the three local receivers once each, and refreshes the
    * controls; onStop undoes each step. updatePlaybackUi does nothing until the audio service has
    * connected.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindPending)
      {
         bindPending = true;

         // The START action and player type 3 go with the bind intent. BIND_AUTO_CREATE creates
         // the service if it isn't running.
         Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound)
      {
         bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Receivers are kept in fields and registered with the local broadcast manager only while
      // null, so repeated onStart calls never register twice. onStop unregisters them and sets
      // them back to null.
      if (audioServiceReceiver == null)
      {
         IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
         localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
         localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
      }

      // PLAYLIST_LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR from this station's playlist
      // manager all go to PlaylistManagerReceiver.
      if (playlistReceiver == null)
      {
         IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.PLAYLIST_LOADED");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.PLAYLIST_SAVED");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         localIntentFilter.addAction("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.ERROR");
         localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
      }

      updatePlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // An expandable playlist is saved only when the manager is neither saving nor expanding, so
      // a save never starts alongside a running one.
      if (playlistExpandable)
      {
         boolean isBusy = Radio69272_PlaylistManager.isSavingOrExpanding(this);
         if (!isBusy)
            savePlaylist();
      }

      // The sync task is cancelled before the cache service is unbound; its loops check
      // isCancelled and stop early.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         bindPending = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Removing the progress updater stops the one-second refresh chain while the screen is
      // hidden.
      if (currentTimeView != null)
      {
         currentTimeView.removeCallbacks(progressUpdater);
      }

      // Dropping the cached views makes the next start look them up again. Hiding the refresh
      // action also clears progressPending.
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   /**
    * A primary color of -1 means no swatch color, and the controls keep their background. The
    * secondary color goes to applyToolbarColor, where -1 again falls back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
   {
      if (primaryColor != -1)
      {
         toolbarColor = primaryColor;
         LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControlsLayout != null)
            musicControlsLayout.setBackgroundColor(toolbarColor);
      }

      applyToolbarColor(secondaryColor);
   }

   /**
    * -1 takes the toolbar theme's primary color; any other value is used as is. The secondary
    * color is derived from the theme and the primary. Every control icon and text gets the primary
    * color; icons use SRC_IN, which replaces their colors while keeping their alpha.
    */
   private void applyToolbarColor(int color)
   {
      // If no toolbar theme is set, primaryColor keeps its previous value.
      if (color == -1)
      {
         int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
         }
      }
      else
      {
         primaryColor = color;
      }

      secondaryColor = primaryColor;

      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
      }

      ImageView playImageView = (ImageView)findViewById(R.id.play);
      if (playImageView != null)
         playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
      if (pauseImageView != null)
         pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      TextView titleTextView = (TextView)findViewById(R.id.track_title);
      if (titleTextView != null)
         titleTextView.setTextColor(primaryColor);

      TextView timeTextView = (TextView)findViewById(R.id.time_current);
      if (timeTextView != null)
         timeTextView.setTextColor(primaryColor);

      ImageView stopImageView = (ImageView)findViewById(R.id.stop);
      if (stopImageView != null)
         stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Supplies the layout that holds the recycler, the controls stub and the ad container.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Play, pause and stop go to the service as intents. Prev and next go to the service only when
    * it plays this playlist; otherwise they just move the local current index. Shuffle and repeat
    * change modes and show a toast.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The playlist is handed to the service before PLAY so the index refers to it;
               // without a playlist, index 0 is sent.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio69272");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // isPlaylistActive implies audioService is non-null here.
            if (isPlaylistActive())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // With no service on this playlist, previous only moves the current index and
               // redraws the highlight; nothing plays.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               int toastId = R.string.error_no_playlist;
               Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlaylistActive())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
               playlist.next(reason);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               int toastId = R.string.error_no_playlist;
               Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            String msg = null;
            // getPlaylistMode returns the saved mode, so this button toggles shuffle.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Example: a saved SEQUENTIAL becomes SHUFFLE with "shuffle is on"; anything else
            // becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               msg = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               msg = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(shuffleMode, msg);
         }
         else if (id == R.id.indicator_repeat)
         {
            String msg = null;
            // The playlist's current mode is the start, so this cycles OFF, ONE_TRACK, ALL_TRACKS.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
            // Example: ONE_TRACK becomes ALL_TRACKS and toasts "repeating all songs".
            switch (repeatMode)
            {
               case OFF:
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  msg = getString(R.string.repeating_current_song);
                  break;
               case ONE_TRACK:
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  msg = getString(R.string.repeating_all_songs);
                  break;
               case ALL_TRACKS:
                  repeatMode = Playlist.RepeatMode.OFF;
                  msg = getString(R.string.repeat_is_off);
                  break;
            }

            setRepeatMode(repeatMode, msg);
         }
      }
   }

   /**
    * Skips null or empty messages. The single toast is created lazily and its text replaced, so
    * rapid toggles update one message.
    */
   private void showToast(String msg)
   {
      if (msg != null && msg.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Registers an empty playlist with the station's key and modes in the manager before starting
    * EXPAND; the receiver later reads the result back through getCurrentPlaylist. The track
    * resource arrays and the file name go with the intent, and saving after expansion is
    * requested. The refresh spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69272_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Radio69272/radio_playlist_21";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Playlist currentPlaylist = builder.build();
      Radio69272_PlaylistManager.setCurrentPlaylist(currentPlaylist);

      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69272_track_files);
      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69272_track_titles);
      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69272_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69272_track_types);
      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69272_playlist.json");

      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshAction();
   }

   /**
    * Example: "Radio" lower-cased plus "_event" gives "radio_event".
    */
   private static String getAnalyticsEventName()
   {
      String category = "Radio";
      String eventName = category.toLowerCase() + "_event";
      return eventName;
   }

   /**
    * Acts only when the service plays this playlist. The title is rewritten only when onStop or
    * playTrack has dropped the title view reference. The progress chain is removed before posting,
    * so at most one runs.
    */
   private void updatePlaybackUi()
   {
      if (audioService != null && isPlaylistActive())
      {
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            if (position != -1)
               setCurrentTime(TimeFormatter.format(position));
            else
               setCurrentTime("0:00");

            if (audioService.isPlaying() && currentTimeView != null)
            {
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            setCurrentTime("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Shows exactly one of play and pause. Pause appears only when the service is playing and its
    * playlist is this one.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playing = isPlaying && isPlaylistActive();
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * statusText is updated even when the view can't be found, so saved state keeps the latest
    * text.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   private void setCurrentTime(String timeText)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(timeText);
   }

   /**
    * Sets the current index before the service gets the playlist, so PLAY and the list agree. The
    * item comes from the adapter; without an adapter or item nothing is sent. trackTitleView is
    * dropped so the next UI refresh rewrites the title from the service.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
      if (audioItem != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);

            startService(intent);
            trackTitleView = null;
            // audioService can still be non-null after onServiceDisconnected, which clears only
            // serviceBound; binding again with the play intent restores the connection.
            if (!serviceBound)
            {
               bindPending = true;
               bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
               updatePlaybackUi();
         }
      }
   }

   /**
    * Asks the manager to read this station's playlist file if it is no older than maxAgeMillis.
    * The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.action.LOAD", null, this, Radio69272_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69272_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(intent);
   }

   /**
    * The playlist becomes the manager's current one before SAVE starts, since the intent carries
    * only the file name.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.action.SAVE", null, this, Radio69272_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69272_playlist.json");
      Radio69272_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   // Hands the given playlist to the audio service, keeping the service's current track where possible.
   private void attachPlaylistToService(Playlist targetPlaylist)
   {
      // Nothing happens without a service or a target. With no service playlist, the target is
      // handed over as is. Otherwise the service's current track is carried into the target,
      // unless the service playlist matches this activity's playlist. A service playing something
      // unrelated to the target is left alone.
      if (audioService != null && targetPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSameAs(targetPlaylist))
                  return;

               // The service playlist's index is trusted only if it points at the service's
               // current item. Otherwise the item is looked up in the target, first as an item and
               // then by URI. Example: index 4 holds a different track and the item is found at 7
               // in the target, so the index becomes 7.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null)
                  {
                     currentIndex = targetPlaylist.indexOf(audioItem);
                     if (currentIndex == -1)
                     {
                        String trackFile = audioItem.uri;
                        currentIndex = targetPlaylist.indexOfUri(trackFile);
                     }
                  }
                  else
                     currentIndex = -1;
               }

               if (targetPlaylist.isValidIndex(currentIndex))
                  targetPlaylist.setCurrentIndex(currentIndex);
            }
            // The service's playback state is copied so the rows can show it.
            targetPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(targetPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Creates the adapter once and afterwards swaps its playlist, then restores the scroll position
    * that saveListPosition stored.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69272));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreListPosition();

      // Auto-play happens only when the service is stopped, or paused on another playlist; a
      // service that is already playing keeps its track. autoPlayTrack is cleared either way, so
      // it runs at most once.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped())
               playTrack(autoPlayTrack);
            else if (audioService.isPaused() && !isCurrentPlaylist)
               playTrack(autoPlayTrack);

            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped())
               playTrack(0);
            else if (audioService.isPaused() && !isCurrentPlaylist)
               playTrack(0);
         }
         else
         {
            return;
         }

         autoPlayPending = false;
      }
   }

   private SharedPreferences getAudioPreferences()
   {
      // Mode 0 is MODE_PRIVATE. The file name is not tied to this class, so any activity using the
      // same name shares the saved modes.
      SharedPreferences pref = getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
      return pref;
   }

   /**
    * Returns OFF on every call, so loaded playlists and the repeat button's fallback start from
    * OFF.
    */
   private static Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
      return repeatMode;
   }

   /**
    * playlistMode starts as the saved mode; the fallback branch runs only when none is saved.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      SharedPreferences pref = getAudioPreferences();
      String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
      // valueOf throws IllegalArgumentException if the saved string names no constant.
      Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if (playlistMode == null)
      {
         if (playlist != null)
            playlistMode = playlist.shuffleMode;
         else if (audioService != null)
            playlistMode = audioService.getShuffleMode();
         else
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return playlistMode;
   }

   /**
    * getPreferences is private to this activity class. "listIndex" defaults to 0, the top of the
    * list.
    */
   private void restoreListPosition()
   {
      SharedPreferences pref = getPreferences(0);
      if (pref != null)
      {
         int index = pref.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }
   }

   /**
    * Stores the first fully visible row, or 0 when none is, plus the playlist's state name and
    * current index.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;

         SharedPreferences pref = getPreferences(0);
         if (pref != null)
         {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True only when both exist and the service's playlist isSameAs this one; the receivers and
    * controls use it to ignore playback of another playlist.
    */
   private boolean isPlaylistActive()
   {
      boolean rtn = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
      return rtn;
   }

   /** Ends the pending track-info fetch. */
   void resetTrackInfo()
   {
      trackInfoTask = null;
      pendingTrackItem = null;
   }

   /** Drops the track-info dialog, so the next showDialog builds it afresh. */
   void prepareTrackInfoDialog()
   {
      removeDialog(2);
   }

   /** A fresh info view opens scrolled to the top. */
   void updateTrackInfoViews()
   {
      trackInfoScrollY = 0;
   }

   /**
    * A null URI returns false. Example: when lastBad7Html equals the URI the result is false, so
    * no fetch runs; any other URI gives true.
    */
   private boolean isNotLastBad(String trackUrl)
   {
      boolean rtn = trackUrl != null && !trackUrl.equals(lastBad7Html);
      return rtn;
   }

   /**
    * If the menu isn't built yet, the request is kept in progressPending and onCreateOptionsMenu
    * expands the item later.
    */
   private void showRefreshAction()
   {
      boolean needProgress = true;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         needProgress = false;
      }

      progressPending = needProgress;
   }

   /**
    * Collapses the spinner if present and clears any pending request, so a rebuilt menu doesn't
    * show it.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);

      progressPending = false;
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Ignores every broadcast while the service's playlist is not this one. STATE_CHANGED updates
    * the title, buttons, time and blinker, then redraws the rows; the other actions update the
    * time or the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlaylistActive())
            return;

         if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action))
         {
            String stateText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
            intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
            // valueOf throws if the state extra is missing or names no constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

            switch (state)
            {
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  // The blinker may have left the time invisible, so it is stopped and the view
                  // made visible again.
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused brings the play button back and starts the time blinking.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null)
                  {
                     blinker.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // A real title is blanked on stop; a no_track title stays.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action))
         {
            // Without a seek bar only the time text moves; a missing extra counts as position 0.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. While the service is stopped, new text is blanked unless
            // no_track is already showing. Example: stopped with title "Song" and new text "Other"
            // gives "".
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else
            {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action))
         {
            // A non-null error message replaces the title.
            String errorText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
            if (errorText != null)
               setTrackTitle(errorText);
         }
      }
   }

   /**
    * Handles the results of the manager's load, expand, save and error actions. A loaded or
    * expanded playlist replaces this activity's, takes the current modes, is attached to the
    * service and shown.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         boolean needToConnect = true;

         String action = intent.getAction();
         if ("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // && binds tighter than ||. needToConnect becomes false when there is no service, or
            // when the service holds a playlist different from the one held before this broadcast
            // replaces it.
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
               needToConnect = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio69272_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;

               // attachPlaylistToService carries over the service's current track where it can;
               // the extra setPlaylist below happens only when needToConnect is true.
               attachPlaylistToService(playlist);

               refreshPlaylistView();
               // The loaded playlist is saved again right away through savePlaylist's static
               // handoff.
               savePlaylist();

               if (needToConnect)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();

               // Gives the same blink cue as on connect when the service sits paused on this
               // playlist.
               boolean isPlaylistActive = audioService != null && isPlaylistActive();
               if (isPlaylistActive)
               {
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinker != null)
                        blinker.start();
                  }
               }
            }
         }
         else if ("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // The file gave nothing usable, so the playlist is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
               needToConnect = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio69272_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;

               attachPlaylistToService(playlist);

               refreshPlaylistView();

               if (needToConnect)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The spinner is hidden even when no playlist came back.
            hideRefreshAction();
         }
         else if ("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev396765.app379971.Radio69272.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusText = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
            if (statusText != null)
            {
               // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an effect,
               // which is hiding the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Reconciles each playlist track's cache entry with the files on disk and, when the audio
    * service is bound, with what it is playing. It runs off the UI thread and reads the activity's
    * fields through owner. onPostExecute redraws the list only if an entry changed.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Radio69272 owner;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist ownerPlaylist = owner.playlist;
         boolean isModified = false;
         if (ownerPlaylist != null && owner.cacheService != null)
         {
            // Queued downloads start only when NetworkState reports online.
            boolean autoDownload = NetworkState.isOnline();

            if (owner.audioService != null)
            {
               boolean isTargetPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
               // When the service plays another playlist, an empty item stands in so that no track
               // matches isTarget.
               AudioItem currentAudioItem = isTargetPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

               int count = owner.playlist.size();
               // The isCancelled check lets onStop's cancel end the loop between tracks.
               for (int n = 0; n < count && !isCancelled(); n++)
               {
                  AudioItem audioItem = owner.playlist.getItem(n);
                  if (audioItem == null)
                     continue;

                  String url = audioItem.uri;
                  boolean isTarget = audioItem.isSameAs(currentAudioItem);
                  if (owner.cacheService.containsItem(url))
                  {
                     CacheItem ci = owner.cacheService.getItem(url);
                     // A cached flag whose file is missing is cleared.
                     if (ci.cached)
                     {
                        boolean exists = false;
                        // Entries whose file is missing on disk are marked as not cached.
                        if (owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0)
                        {
                           File cacheFile = new File(owner.cacheService.getCachePath(ci.fileName));
                           if (cacheFile.exists())
                           {
                              exists = true;
                           }
                        }
                        if (!exists)
                        {
                           owner.cacheService.setItemFlag(url, false);
                           isModified = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        boolean exists = false;
                        if (owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0)
                        {
                           File cacheFile = new File(owner.cacheService.getCachePath(ci.fileName));
                           if (cacheFile.exists())
                           {
                              exists = true;
                           }
                        }
                        if (exists)
                        {
                           owner.cacheService.setItemFlag(url, true);
                        }
                        else
                        {
                           owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }

                        isModified = true;
                     }

                     // Uses the state read when the entry was fetched. QUEUED items that are
                     // downloadable and not live start downloading while online.
                     CacheItem.CacheState status = ci.state;
                     if (autoDownload && status == CacheItem.CacheState.QUEUED)
                     {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                           owner.cacheService.download(audioItem.uri);
                        }
                     }
                     else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isTargetPlaylist || !isTarget))
                     {
                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                        isModified = true;
                     }
                  }

                  // The service's current track mirrors the player: STREAMING while playing a
                  // stream, PLAYING while playing a file, PAUSED when paused. In any other state
                  // its entry is left unchanged.
                  if (isTargetPlaylist && isTarget)
                  {
                     CacheItem.CacheState cacheState;
                     if (owner.audioService.isPlaying())
                     {
                        if (owner.audioService.isStreaming())
                        {
                           cacheState = CacheItem.CacheState.STREAMING;
                        }
                        else
                        {
                           cacheState = CacheItem.CacheState.PLAYING;
                        }
                     }
                     else if (owner.audioService.isPaused())
                     {
                        cacheState = CacheItem.CacheState.PAUSED;
                     }
                     else
                        continue;

                     owner.cacheService.setItemStatus(url, cacheState);
                     isModified = true;
                  }
               }
            }
            else
            {
               // Without the audio service only the file checks run; no playback states or
               // downloads change.
               int count = owner.playlist.size();
               for (int n = 0; n < count && !isCancelled(); n++)
               {
                  AudioItem audioItem = owner.playlist.getItem(n);
                  if (audioItem == null)
                     continue;

                  String url = audioItem.uri;

                  if (owner.cacheService.containsItem(url))
                  {
                     CacheItem ci = owner.cacheService.getItem(url);
                     if (ci.cached)
                     {
                        boolean exists = false;
                        if (owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0)
                        {
                           File cacheFile = new File(owner.cacheService.getCachePath(ci.fileName));
                           if (cacheFile.exists())
                           {
                              exists = true;
                           }
                        }
                        if (!exists)
                        {
                           owner.cacheService.setItemFlag(url, false);
                           isModified = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        boolean exists = false;
                        if (owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0)
                        {
                           File cacheFile = new File(owner.cacheService.getCachePath(ci.fileName));
                           if (cacheFile.exists())
                           {
                              exists = true;
                           }
                        }
                        if (exists)
                        {
                           owner.cacheService.setItemFlag(url, true);
                        }
                        else
                        {
                           owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }

                        isModified = true;
                     }
                  }
               }
            }
         }
         else if (owner.playlist != null)
         {
            AudioCacheService service = owner.cacheService;
         }

         return isModified;
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * After cancel(true), AsyncTask calls onCancelled instead of this method, and the
       * isCancelled check guards the same case. The result is the Boolean that doInBackground
       * returned.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         boolean isModified = ((Boolean)result).booleanValue();
         if (!isCancelled())
         {
            if (isModified)
            {
               if (owner.recyclerView != null)
               {
                  RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
}
