/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound audio
 * service, while a second bound cache service keeps per-track download records. The playlist is
 * built directly from resource arrays in onCreate, or, when it is expandable, a playlist manager
 * service is asked to load, expand or save it; the manager's results come back as local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist handed to the audio service. The audio
 * service reports state, position, now-playing text and errors through broadcasts that
 * AudioServiceReceiver turns into updates of the control bar and the list. onStart binds both
 * services and registers the receivers, and onStop releases them, so playback UI updates depend on
 * that window. Each row's context menu offers track info, ringtone, notification or alarm sound
 * setting behind storage and write-settings permission prompts, sharing, and download actions.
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

public class Radio87574 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean isFirstLaunch = true;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable is its
   * only user here.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Filled in by audioServiceConnection and cleared in onDestroy; most methods null-check it
   * because it stays null until the bind completes.
   */
  private AudioService audioService;
  private boolean audioServiceBound;
  /**
   * Set when bindService is called and cleared in onStop, so a second onStart or a playTrack call
   * does not start another bind while one is outstanding.
   */
  private boolean bindInProgress;

  private LocalBroadcastManager broadcastManager;

  /**
   * Last text written to the title view; it is saved with the instance state and written back in
   * onCreate before the service reconnects.
   */
  private String statusText;

  /**
   * Starts at -1 and is filled from AppUtils.getThemeId in onCreate; it is passed to
   * AppUtils.getAppName to build the fallback share text.
   */
  int stationIconId = -1;

  /**
   * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while a permission prompt
   * is open; -1 means nothing is pending. The same value doubles as the permission request code.
   */
  private int pendingRingtoneType = -1;
  /**
   * Track index paired with pendingRingtoneType; both are reset to -1 together once the request is
   * done or declined.
   */
  private int pendingRingtoneTrack = -1;

  /**
   * These flags gate both the ringtone, notification and alarm entries in the row context menu and
   * the matching cases in onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;

  /**
   * shareEnabled gates the share entry of the row context menu; shareMenuVisible decides whether
   * the share action stays in the toolbar menu.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * Inflated when dialog 2 is created and filled in onPrepareDialog; it is also read in
   * onSaveInstanceState to capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * These strings feed the sections of the track info dialog; each is saved in the instance state
   * so the dialog can be rebuilt after rotation.
   */
  String trackInfoTitle;
  String trackInfoShoutcast;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoDescription;
  int trackInfoScrollY;

  /**
   * True while the track info dialog is meant to be visible; set by showTrackInfo and cleared by
   * the dialog's OK button or cancel.
   */
  boolean showingTrackInfo;
  /**
   * Volatile so a write from another thread is seen by the UI thread; isNewHtml treats this URL as
   * already failed and skips the stream info fetch for it.
   */
  volatile String lastBadHtml;
  /**
   * The item whose info is being fetched for the progress dialog; non-null means a fetch is
   * pending, and onCreate uses a restored value to pick the playlist load age.
   */
  AudioItem pendingTrackItem;
  /**
   * Current info fetch; it is cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Decided by Playlist.isExpandable from the track type and file arrays; when true the playlist
   * goes through the manager service for load, expand and save.
   */
  private boolean playlistExpandable;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
   * start it once the item is there.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item is kept in the options menu.
   */
  private boolean needRefreshAction;

  private Playlist playlist;
  /**
   * Track to start once both playlist and service are ready; -1 means none. It is read from the
   * launch intent and consumed once.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayOnLoad;
  private TrackInfoLoader loadTask;
  private boolean retainedForConfigChange;

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * Started when the cache service connects and cancelled in onStop so its loop stops reading the
   * playlist.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * May be null; progressUpdater and the position broadcast then update only the time text.
   */
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Re-read from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is reused so quick mode changes replace the shown text instead of queuing new
   * toasts.
   */
  private Toast toast = null;

  /**
   * Default tint used until applyToolbarColor derives one from the toolbar color or theme.
   */
  private int primaryColor = 0xdfffffff;
  private int accentColor  = 0xdfffffff;
  private int toolbarSwatchColor;

  /**
   * Label under which this screen's analytics events are filed.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A swatch of -1 means none was found, so the control bar keeps its background; the toolbar
   * color is applied either way, with -1 there meaning the theme decides.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;

      LinearLayout controlsView =(LinearLayout)findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyToolbarColor(toolbarColor);
  }

  /**
   * Derives primaryColor from the given toolbar color, or from the toolbar theme's primary color
   * when -1 is passed, then tints the play, pause and stop icons and the title and time text with
   * it.
   */
  private void applyToolbarColor(int toolbarColor) {
    // If the theme lookup yields 0, primaryColor keeps its previous value.
    if (toolbarColor == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    } else {
      primaryColor = toolbarColor;
    }

    // The accent starts as the primary color and is replaced by the theme's secondary color when a
    // toolbar theme exists.
    accentColor = primaryColor;

    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    }

    ImageView img = (ImageView) findViewById(R.id.play);
    if (img != null) {
      // SRC_IN keeps the icon's shape (its alpha) but paints every visible pixel in the given
      // color.
      img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(R.id.pause);
    if (img != null) {
      img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    img = (ImageView) findViewById(R.id.stop);
    if (img != null) {
      img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Once the audio service is bound, this adopts or hands over the playlist and starts any
   * requested auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder b = (ServiceBinder) binder;
      // The binder carries a reference to the service; the result is null-checked below because
      // get() may yield null, while the bound flag is set either way.
      audioService = (AudioService) b.serviceRef.get();
      audioServiceBound = true;

      updatePlaybackUi();

      if (audioService != null) {
        // A paused session of this playlist resumes the blinking time display.
        if (isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          if ((serviceList != null) && (serviceList.size() != 0)) {
            // When the service already holds this same playlist, its instance is adopted so the
            // current index and state match what is playing, and the adapter switches to it.
            if (playlist.isSameAs(serviceList)) {
              playlist = serviceList;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(serviceList);
              }
            }
          } else {
            // A service with no playlist, or an empty one, is given this activity's playlist so
            // the controls act on it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }
          // Auto-play from the launch intent runs once here and is cleared so a later reconnect
          // does not restart it.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayOnLoad = false;
          } else if (autoPlayOnLoad) {
            playTrack(0);
            autoPlayOnLoad = false;
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; the service reference remains until onDestroy.
      audioServiceBound = false;
    }
  };

  /**
   * Once the cache service is bound, this points it at the shared cache file, merges this
   * activity's cache file into it, and starts the background sync against the playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder b = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) b.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Radio87574_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio87574.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      // loadTask is dropped when the cache service disconnects.
      loadTask = null;
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio87574_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // The stub is filled with the radio control layout; NO_ID lets the inflated view keep the id
      // from its own layout, and a failed inflate hides the stub.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up lazily and null-checked so a layout without one of them still works.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Fixed size lets RecyclerView skip re-measuring itself when rows change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationIconId == -1) {
      stationIconId = AppUtils.getThemeId(this);
    }

    // True when restoring with the track info dialog open or an info fetch pending; it decides the
    // maximum age passed to loadPlaylist below.
    boolean show7html = false;
    if (savedInstanceState != null) {
      show7html = savedInstanceState.getBoolean("ShowingTrackInfo");

      showingTrackInfo = show7html;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        show7html = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // The last title is shown at once rather than waiting for the service to reconnect.
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // The auto-play track is read only on a fresh launch, so rotation does not start playback
      // again.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayOnLoad = false;

    // If the manager is still loading or expanding from an earlier instance, no new request is
    // sent; its broadcast will deliver the playlist.
    boolean hasSavedManager = Radio87574_PlaylistManager.isLoadingOrExpanding(this);
    if (!hasSavedManager) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio87574_track_types, R.array.Radio87574_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        boolean freshData = !show7html && !showingTrackInfo;
        // On a fresh start the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; when
        // restoring with track info showing or pending, 0 is passed instead.
        loadPlaylist(freshData ? 24L * 60L * 60L * 1000L : 0L);
      } else {
        // A non-expandable playlist is built here from the resource arrays, with shuffle from
        // preferences and repeat off, and the list shows it at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio87574/radio_playlist_32";
        builder = builder.addTracks(this, R.array.Radio87574_track_files, R.array.Radio87574_track_titles,
                R.array.Radio87574_track_descriptions, R.array.Radio87574_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.ShuffleMode mode = getPlaylistMode();
        builder.shuffleMode = mode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshAdapter();
      }
    } else {
      // Only on a fresh launch are the flags recomputed; after rotation they come from the saved
      // bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio87574_track_types, R.array.Radio87574_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Restores the refresh spinner while an expansion is still running.
      if (Radio87574_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = window.getDefaultDisplay();
    if (display != null) {
      // Records the current rotation of the default display.
      lastRotation = display.getRotation();
    }

    // Passing -1 makes applyToolbarColor take its colors from the toolbar theme.
    applyToolbarColor(-1);
  }

  private static String getEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * True only for the MEDIA_MOUNTED state; a read-only or absent card yields false.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }

    return false;
  }

  /**
   * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as a
   * device without a phone.
   */
  private boolean hasTelephony() {
    TelephonyManager tel = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Binds the audio service with player type 3 and the cache service, then registers the three
   * receivers on the local broadcast manager, each only once until onStop clears it.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !bindInProgress) {
      bindInProgress = true;

      Intent startIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.START",
            null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later, so
      // audioService is still null right after this call.
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // process reach the receiver.
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Does nothing until the service is connected; onServiceConnected calls it again.
    updatePlaybackUi();
  }

  /**
   * Refreshes title, time and play/pause buttons from the service, but only while the service is
   * playing this playlist.
   */
  private void updatePlaybackUi() {
    if (audioService == null) {
      return;
    }

    if (isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // titleView is null after onStop or playTrack, which forces the now-playing text to be
        // read again from the service.
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int curPosition = audioService.getPosition();
        String timeString = "0:00";
        // A position of -1 means none is known, so the time stays at 0:00; otherwise TimeFormatter
        // formats the milliseconds.
        if (curPosition != -1) {
          timeString = getTrackTimeString(curPosition);
        }
        setTimeText(timeString);

        if (audioService.isPlaying() && timeView != null) {
          // Removing before posting keeps a single one-second updater chain running.
          timeView.removeCallbacks(progressUpdater);
          timeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * Shows pause and hides play only when playing and the service holds this playlist; every other
   * case shows play and hides pause.
   */
  private void updatePlayButtons(boolean playing) {
    if (playing && isPlayingThisPlaylist()) {
      if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setVisibility(View.GONE);
      }

      if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setVisibility(View.VISIBLE);
      }
    } else {
      if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False when either the service or the playlist is missing, or when the service holds another
   * playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        // A spinner asked for before the menu existed starts now that the refresh item is known.
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean result = super.onCreateOptionsMenu(inflater, menu, true);
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is stored first so refreshAdapter can bring the list back to it
        // after the expanded playlist arrives.
        saveScrollPosition();
        expandPlaylist();

        String eventName = getEventName();
        String activityClass = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio87574");
        Analytics.trackEvent("Radio", "Refresh", null);

        handled = true;
        break;

      case R.id.share:
        // The share text prefers the service's now-playing text (unless empty or the no-track
        // string) plus the URI of a remote item; else the playlist's current item; else a line
        // naming the app.
        String title = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null
              && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isRemote()) {
            if (title.length() > 0) title += " ";
            title += item1.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            AudioItem songItem = playlist.getCurrentItem();
            title = buildNowPlayingText(songItem);
          }
        }
        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppUtils.getAppName(this, stationIconId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
        startActivity(intent);
        handled = true;
        break;

      // The shuffle cases leave handled false, so the item is also passed to the superclass.
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      // The repeat cases count as handled only when a playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.stop:
        // The stop request goes to the service as an intent built from its own stop action and
        // class.
        if (audioService != null) {
          Intent stopIntent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());

          startService(stopIntent);
        }
        handled = true;
        break;
    }

    if (handled) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is read from the live view only while it is showing; otherwise
    // the key is left out and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus status = Radio87574_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    saveScrollPosition();

    retainedForConfigChange = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this instance is being kept across a configuration change; onPause clears the
    // mark again.
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Loads the banner again once the delayed ad load fires.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The save is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Radio87574_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      // Resetting bindInProgress lets the next onStart bind again.
      bindInProgress = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (timeView != null) {
      timeView.removeCallbacks(progressUpdater);
    }

    // The views are dropped so the next update looks them up again and refetches the now-playing
    // text.
    titleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady.
    hideRefreshProgress();
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    super.onDestroy();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio87574_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent screens are listed in a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared checker for the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // The playlist is handed over before the play intent so the index below refers to this
          // list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent playIntent = new Intent(
              audioService.getPlayAction(),
              null, this, audioService.getClass());

          // With no playlist the service is asked for track 0.
          int curTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", curTrack);
          playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

          startService(playIntent);

          String event = getEventName();
          String activityName = getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio87574");
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(
              audioService.getPauseAction(),
              null, this, audioService.getClass());

          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());

          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // Previous and next go to the service only when it holds this playlist; otherwise the
        // local cursor moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(
              audioService.getPreviousAction(),
              null, this, audioService.getClass());

          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(
              audioService.getNextAction(),
              null, this, audioService.getClass());

          startService(nextIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
        // back to SEQUENTIAL.
        Playlist.ShuffleMode currentMode = getPlaylistMode();
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // The cycle starts from the playlist's mode, so each click sets the next one.
        Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        // Example: a playlist in ONE_TRACK moves to ALL_TRACKS and shows the repeating-all toast.
        switch (currentMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    String event = getEventName();
    String activityName = getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio87574");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      MenuItem item;

      AudioItem trackItem = playlist.getItem(position);

      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        item = menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else{
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone; notification and alarm sounds do not.
      if (ringtoneEnabled && hasTelephony()) {
        item = menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        item = menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        item = menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        item = menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // A cached track offers deletion; an uncached downloadable track offers download and play,
      // download, and cancel.
      if (trackItem != null && trackItem.isDownloadable() && audioCacheService != null) {
        if (audioCacheService.isCached(trackItem.uri)) {
          item = menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
          item = menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          item = menu.add(12, position, 0, R.string.audio_context_menu_download);
          item = menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    // An item id of -1 is not a track position, so the superclass handles it.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    // The menu group id selects the action; the item id is the track index.
    switch (item.getGroupId()) {
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // The fetch itself starts in onPrepareDialog for the progress dialog, which reads this
            // field.
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;

      case 1:
        // The sound cases first need the write-settings grant; without it the user is sent to the
        // settings screen and onActivityResult resumes the request.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
        break;

      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
        break;

      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
        break;

      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, stationIconId));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case 11:
        // Download and play: a play intent for this track is wrapped in a PendingIntent that the
        // cache service fires when the download ends; a second PendingIntent lets the playlist be
        // reloaded from its saved file.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent takes its own code from RequestCodes.next, so the two do not
            // match and replace one another.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                Radio87574_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
            }
            Intent loadIntent = Radio87574_PlaylistManager.createLoadIntent(this, "Radio87574_playlist.json");
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise the download is requested by
              // starting the service with the same extras.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }

              String event = getEventName();
              String activityName = getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio87574");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Plain download: live streams and non-downloadable items are skipped.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.download(audioItem.uri);
            }
          }
        }
        break;

      case 13:
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14:
      case 15: {
        // Groups 14 and 15 both play the chosen track.
        playTrack(position);

        String event = getEventName();
        String activityName = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio87574");
        break;
      }

      case 16:
        // Pause acts only when the row is the current track of the playlist the service is
        // playing.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        // Stop follows the same rule as pause.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18:
        // Resets the saved position: the playing track also resets the service's position, and any
        // track with a cache service gets its stored progress set to 0.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Removes a download, directly through the bound cache service or by starting it with the
        // DELETE action.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCacheFile(audioItem.uri);
            }
          }
        }
        break;

      default:
        // Unknown groups go to the superclass and its result is returned.
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds share text from an item. Example: title "Song", artist "A", no album, year "1999" gives
   * "Song (A, 1999)"; a remote item appends a space and its URI. With no title, the URI alone is
   * used.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details += ", " + album;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasAlbum) {
            details += album;
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }
          title = details + ")";
        }
        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // The text is wrapped in the listening_to string, including when it is empty.
    return getString(R.string.listening_to, text);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // Both ways of closing clear the flag so onPrepareDialog and the saved state treat
                // the dialog as closed.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;

      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;

              // removeDialog discards the managed dialog so it is not shown again on restore.
              removeDialog(3);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // A closed dialog is left untouched.
        if (!showingTrackInfo) {
          break;
        }
        if (trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
              ? trackInfoTitle
              : getString(R.string.track_has_no_title));
          }
          View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
          View line = (View) trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section shows its heading, divider and text only when its value is non-empty;
          // otherwise all three are hidden.
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = (View) trackInfoView.findViewById(R.id.album_heading);
          line = (View) trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = (View) trackInfoView.findViewById(R.id.year_heading);
          line = (View) trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
          line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = (View) trackInfoView.findViewById(R.id.description_heading);
          line = (View) trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null)
              && (trackInfoDescription.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                // Posted so the scroll runs after the text has been laid out; scrolling earlier
                // would be clamped to the smaller content.
                sv.post(new Runnable() {
                  @Override
                  public void run() {
                    sv.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:
        // Chooses the fetch by item: live streams use StreamInfoTask unless their URL equals
        // lastBadHtml, which goes straight to empty info; assets open a file descriptor; other
        // items are read by URI.
        AudioItem audioItem = pendingTrackItem;
        if (audioItem != null) {
          final AudioItem showItem = audioItem;

          if (audioItem.type.isLiveStream()) {
            if (isNewHtml(audioItem.uri)) {
              pendingTrackItem = audioItem;
              StreamInfoTask task = new StreamInfoTask(new Radio87574StreamInfoListener(this, showItem));
              trackInfoTask = task;
              task.execute(showItem.uri);
            } else {
              showTrackInfo(showItem, StreamInfo.empty());
            }
          } else {
            pendingTrackItem = showItem;
            if (audioItem.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio87574MetadataCallback(this, showItem));
              trackInfoTask = task;
              try {
                String path = showItem.uri;

                String audioDir = playlist != null ? playlist.folder : null;
                // Example: folder "audio" and URI "track.mp3" open the asset "audio/track.mp3"; an
                // empty or null folder leaves the URI as it is.
                if (audioDir != null && !"".equals(audioDir)) {
                  path = audioDir + "/" + path;
                }

                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;

                if (handler != null) {
                  handler.post(new Radio87574ErrorRunnable(this, showItem));
                }
              }
            } else {
              TrackInfoTask2 task = new TrackInfoTask2(new Radio87574MetadataCallback(this, showItem));
              trackInfoTask = task;
              task.execute(showItem.uri);
            }
          }
        } else {
          if (handler != null) {
            // Posted to the handler so the dialog is removed and the toast shown after
            // onPrepareDialog returns.
            handler.post(new Runnable() {
              public void run() {
                removeDialog(3);

                Toast toast = Toast.makeText(Radio87574.this,
                    R.string.error_song_not_found,
                    Toast.LENGTH_LONG);
                if (toast != null) {
                  toast.show();
                }
              }
            });
          }

          Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
    }
  }

  /** Ends the pending track-info fetch. */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /** Drops the track-info dialog, so the next showDialog builds it afresh. */
  void prepareTrackInfoDialog() {
    removeDialog(2);
  }

  /** A fresh info view opens scrolled to the top. */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the pending fetch, then on the UI thread fills the fields from the item and stream
   * info, shows dialog 2 and logs whether the URL counts as new.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);

          // The comparison is by reference against the shared empty instance.
          if (info != null && info != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // Example: item "Morning Show" with song "Tune" gives "Morning Show", a blank line,
              // then "Tune".
              trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline; any other value reads as online, followed by lines
            // for current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(info.status == 0
                ? R.string.metadata_status_offline
                : R.string.metadata_status_online);
            trackInfoShoutcast += lineSep + getString(
                R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners,
                info.peakListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners,
                info.maxListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Stream info has no artist, album or year, so those sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          String status = "Valid 7.html";
          if (!isNewHtml(item.uri)) {
            status = "Invalid 7.html";
          }

          Analytics.trackEvent("Radio", "Show Track Info", status);
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE, and
   * shows a toast when text is given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String trackTitle) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
      }
    }

    if (trackTitle != null && trackTitle.length() > 0) {
      showToast(trackTitle);
    }
  }

  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Yields the saved mode; the fallback branches run only when none is saved.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSettingsPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private SharedPreferences getSettingsPrefs() {
    // Mode 0 is MODE_PRIVATE; this preference file holds the shuffle and repeat settings.
    return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist, which may be a different
   * object, then stores its name under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String trackTitle) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    if (audioService != null) {
      Playlist playlist = audioService.getPlaylist();
      if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
      }
    }

    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (trackTitle != null && trackTitle.length() > 0) {
      showToast(trackTitle);
    }
  }

  private boolean isNewHtml(String url) {
    // A null URL counts as not new.
    return (url != null) && !url.equals(lastBadHtml);
  }

  private void setTrackTitle(String text) {
    // The text is recorded even when the view is missing, so it is saved and restored with the
    // instance state.
    statusText = text;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setTimeText(String text) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }

    if (timeView != null) {
      timeView.setText(text);
    }
  }

  private String getTrackTimeString(int timeMilliSecs) {
    return TimeFormatter.format(timeMilliSecs);
  }

  /**
   * Flipped on each blink tick.
   */
  private boolean timeVisible = false;

  /**
   * Updates the seek bar and time once a second and reposts itself only while the service is
   * playing, so a pause or stop ends the chain.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int curPosition = audioService.getPosition();
          String timeString = "0:00";

          if (curPosition != -1) {
            seekBar.setProgress(curPosition);
            timeString = getTrackTimeString(curPosition);
          } else {
            seekBar.setProgress(curPosition);
          }
          setTimeText(timeString);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {
          int curPosition = audioService.getPosition();
          if (curPosition != -1) {
            setTimeText(getTrackTimeString(curPosition));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * While paused, each tick flips the time text between visible and invisible; the callers that
   * stop it set the view visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Moves the playlist cursor, then asks the service to play that index; nothing is sent unless
   * the adapter yields an item and the service is connected.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem audioItem = null;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
    }

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(
          audioService.getPlayAction(),
          null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);

      startService(playIntent);

      // Clearing titleView makes updatePlaybackUi fetch the new now-playing text.
      titleView = null;

      // Without a binding, the play intent is also used to bind, and onServiceConnected refreshes
      // the UI.
      if (!audioServiceBound) {
        bindInProgress = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Checks in order for mounted storage, a playlist, a valid item, a non-live track and, for
   * ringtones, a phone, showing a toast at the first failure; otherwise SetRingtoneService is
   * started with the item, folder and RingtoneManager type.
   */
  private void setRingtone(int id, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    } else {
      if (this.playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {

        AudioItem audioItem = null;
        if (playlist.isValidIndex(id)) {
          audioItem = playlist.getItem(id);
        }

        if (audioItem == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int id = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(id);
  }

  /**
   * Needs WRITE_EXTERNAL_STORAGE; without it a permission request is made using the type as
   * request code, behind a rationale dialog when the system asks for one. With the grant, the type
   * is mapped to a RingtoneManager constant and applied.
   */
  private void setRingtoneWithPermission(int type, int id) {
    pendingRingtoneType = type;
    pendingRingtoneTrack = id;

    String perm;
    boolean hasPermission = true;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      hasPermission = false;
    } else {
      perm = null;
    }

    if (!hasPermission) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the field rather than the parameter, which still holds the same type
                // unless something changed it while the dialog was open.
                ActivityCompat.requestPermissions(Radio87574.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRingtoneType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
                break;
              default:
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    }
    else {
      switch (type) {
        case 1:
          setRingtone(id, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(id, RingtoneManager.TYPE_ALARM);
          break;
      }

      // The request is done, so the pending values are cleared.
      pendingRingtoneType = -1;
      pendingRingtoneTrack = -1;
    }
  }

  private boolean canWriteSettings() {
    // Before Android M there is no write-settings grant, so it counts as given.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Stores the pending request and offers to open the system write-settings screen for this
   * package; declining or cancelling clears it.
   */
  private void requestWriteSettings(int type, int id) {
    pendingRingtoneType = type;
    pendingRingtoneTrack = id;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                  // The result comes back to onActivityResult under RESULT_MANAGE_WRITE_SETTINGS.
                  Radio87574.this.startActivityForResult(intent, RESULT_MANAGE_WRITE_SETTINGS);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRingtoneType = -1;
                  pendingRingtoneTrack = -1;
                  break;

                default:
                  pendingRingtoneType = -1;
                  pendingRingtoneTrack = -1;
                  break;
              }
            }}, new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
              }});
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog dialog = builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
               String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Pending values are cleared for every request code, including codes passed to the superclass.
    pendingRingtoneType = -1;
    pendingRingtoneTrack = -1;
  }

  /**
   * Request code for the write-settings screen; it must not clash with the sound type codes 1 to
   * 3.
   */
  private static final int RESULT_MANAGE_WRITE_SETTINGS = 50;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RESULT_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
          setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
        }
      } else {
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise the request is
   * remembered for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    boolean showAsAction = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      showAsAction = false;
    }

    startProgressWhenReady = showAsAction;
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  private int lastRotation = -1;

  /**
   * Created while the activity is constructed on the main thread, so posted runnables run on the
   * UI thread.
   */
  private final Handler handler = new Handler();

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Turns audio service broadcasts into control bar updates; every broadcast is ignored while the
   * service holds another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
        int playerTypeVal = 0;

        String playStateValue = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
        playerTypeVal = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", playerTypeVal);

        // The state extra must name a PlaybackState constant; valueOf throws for any other value.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playStateValue);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (blinkTimer != null) {
              if (timeView != null) {
                blinkTimer.stop();
                timeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayButtons(true);
            if (blinkTimer != null) {
              if (timeView != null) {
                blinkTimer.stop();
                timeView.setVisibility(View.VISIBLE);
              }
            }
            break;

          // A pause makes the time text blink until playback resumes or stops.
          case Paused:
            updatePlayButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);

            if (blinkTimer != null) {
              if (timeView != null) {
                blinkTimer.stop();
                timeView.setVisibility(View.VISIBLE);
              }
            }

            // A stop clears the title unless it already shows the no-track text.
            if ((statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }

        // The list is redrawn after each state change so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position reads as 0, shown as 0:00.
          int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setTimeText(getTrackTimeString(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
          setTimeText(getTrackTimeString(seekPosition));
        }
      } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
        // Example: empty text shows the no-track string; new text while stopped becomes empty
        // unless the title already shows no-track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlaybackState playbackState = audioService.getState();
          if (playbackState == AudioService.PlaybackState.Stopped) {
            if ((statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
        if (error != null) {
          // Errors replace the title text; a missing message leaves it alone.
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
   * one, a failed load triggers expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is replaced, because isSameAs must compare with the old
        // one: true when the service has no playlist or holds the old one.
        boolean servicePlaying =
            audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistMode = getPlaylistMode();

        Playlist newPlaylist = Radio87574_PlaylistManager.getLastPlaylist();
        if (newPlaylist != null) {
          // The new playlist gets repeat off and the saved shuffle mode, just as a freshly built
          // one does.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;

          syncWithServicePlaylist(playlist);
          refreshAdapter();

          // A loaded playlist is saved back through the manager.
          savePlaylist();

          if (servicePlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();
          if (audioService != null) {
            if (isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean servicePlaying =
            audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistMode = getPlaylistMode();

        Playlist newPlaylist = Radio87574_PlaylistManager.getLastPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;

          syncWithServicePlaylist(playlist);
          refreshAdapter();

          if (servicePlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager has no playlist to give.
        hideRefreshProgress();
      } else if ("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusValue = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          // Only ERROR_EXPANDING is acted on; valueOf throws if the status is not a PlaylistStatus
          // name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
          }
        }
      }
    }
  }

  // Carries the service's current track over to a newly loaded playlist and hands it to the service.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Work happens only with a service and a new playlist; a service without a playlist skips the
    // matching and just receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service's list matches the current playlist, no remapping is done. If it is not
        // the same as the new one, the method returns without handing anything over.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service's index is 2 but its current item differs from item 2, so the
          // item is looked up in the new list, first as an item, then by URI; -1 leaves the new
          // list's cursor unchanged.
          if (index == -1
              || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state so rows show the right indicator.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Saves the current playlist to the JSON file through the manager service; the playlist travels
   * through the manager's static slot, which must be set before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.action.SAVE",
        null, Radio87574.this, Radio87574_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87574_playlist.json");
    Radio87574_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to expand the playlist from the resource arrays and save the result; an empty
   * playlist with the same key and modes is placed in its slot first. The spinner runs until the
   * expanded or error broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio87574_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Radio87574/radio_playlist_32";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio87574_PlaylistManager.setLastPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87574_track_files);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87574_track_titles);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87574_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87574_track_types);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87574_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }

  /**
   * Reconciles cache records with the playlist and the service state on a background thread and
   * reports whether any changed; activity must be set before execute because doInBackground reads
   * its fields.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio87574 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;

      if (activity.playlist != null
          && activity.audioCacheService != null) {

        // Queued downloads start only on Wi-Fi.
        boolean onWifi = NetworkState.isWifi();

        if (activity.audioService != null) {
          boolean streaming = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is not on this playlist, comparing with the empty item means no row
          // counts as current.
          AudioItem current = streaming
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          int trackCount = activity.playlist.size();
          // The loop also stops when onStop cancels the task.
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean match = item.isSameAs(current);
              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                // A record marked downloaded keeps the mark only when its cache file exists;
                // otherwise the mark is cleared. A DOWNLOADED record without the mark gets
                // the mark back if the file exists, or is reset to NONE.
                if (cacheItem.cached) {
                  boolean hasCachedFile =
                      activity.audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                  if (!hasCachedFile) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean hasCachedFile =
                  activity.audioCacheService != null
                      && cacheItem.fileName != null
                      && cacheItem.fileName.length() > 0
                      && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                  if (hasCachedFile) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // A queued, downloadable, non-live item is handed to the download call.
                if (onWifi
                    && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                      || state == CacheItem.CacheState.STREAMING) {
                  if (!streaming || !match) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track gets STREAMING or PLAYING while playing, or PAUSED while paused;
              // a stopped service leaves its record as it is.
              if (streaming) {
                if (match) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                    }
                    changed = true;
                  } else if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        } else {
          // Without an audio service only the cached-file checks run.
          int trackCount = activity.playlist.size();
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  boolean hasCachedFile =
                      activity.audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                  if (!hasCachedFile) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean hasCachedFile =
                      activity.audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                  if (hasCachedFile) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Object param) {
      // Boolean result of doInBackground; a cancelled task leaves the list alone.
      Boolean changed = (Boolean) param;
      if (!isCancelled()) {
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }

    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Creates the adapter or gives the existing one the new playlist, restores the scroll position,
   * then plays the auto-play track once if the service is idle: stopped, or paused on another
   * playlist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87574);
      recyclerView.setAdapter(adapter);

    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    // Without a connected service the auto-play request is kept for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused()
                && !servicePlaying)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnLoad) {
        boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused()
                && !servicePlaying)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayOnLoad = false;
    }
  }

  /**
   * The age limit is in milliseconds; onCreate passes 86,400,000 (one day) or 0.
   */
  private void loadPlaylist(long expiration) {
    Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87574.PlaylistManager.action.LOAD",
        null, Radio87574.this, Radio87574_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87574_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
    startService(intent);
  }

  /**
   * getPreferences uses this activity's own private file; with no stored index the list scrolls to
   * row 0.
   */
  private void restoreScrollPosition() {
    int index = 0;
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      index = prefs.getInt("listIndex", index);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, plus the playlist's playback state and current index;
   * NO_POSITION, as with an empty list, is stored as 0.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
}
