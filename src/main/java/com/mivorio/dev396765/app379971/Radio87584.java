/*
 * Shows a radio track list in a RecyclerView and drives a bound AudioService and AudioCacheService
 * from it. The playlist is either built at once from four resource arrays or loaded and expanded
 * by the Radio87584_PlaylistManager service. That service answers with local broadcasts, and the
 * handlers replace the playlist field and push it to the audio service. Playback state comes back
 * through AudioServiceReceiver broadcasts and a self-rescheduling progress runnable, which set the
 * title, the time text and the play or pause button. onStart binds both services and registers the
 * receivers, and onStop undoes all of it; each cache connection launches CacheSyncTask to
 * reconcile cache records with files on storage.
 */
package com.mivorio.dev396765.app379971;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own listener: button clicks arrive in onClick, and refreshList hands this instance
 * to PlaylistAdapter for both row clicks and building row context menus.
 */
public class Radio87584 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean firstLaunch = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the key
   * "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it under StatusText and onCreate can restore it. The Stopped
   * handling compares it with the no_track string.
   */
  private String statusText;
  /**
   * Taken from the binder in serviceConnection and nulled in onDestroy. It stays null until the
   * bind completes, which is why nearly every method checks it first.
   */
  private AudioService audioService;
  /**
   * Non-null exactly while registered: onStart creates and registers it only when null, and onStop
   * unregisters and nulls it. The ringtone and playlist receivers below follow the same rule.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set when cacheConnection connects; download, cancel and delete actions fall back to starting
   * AudioCacheService with an intent while it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop, so a sync never outlives
   * the binding it reads from.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * These track-info fields hold the content of dialog 2 and are saved to and restored from the
   * instance bundle, so a recreated activity can show the same dialog again. A null or empty text
   * field hides its heading, divider and text.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched while progress dialog 3 is up. A non-null value restored
   * in onCreate counts as showing track info and forces a fresh playlist load.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running info fetch; cancelling dialog 3 or destroying the activity cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose info came back null or empty, so isNewTrackHtml skips
   * fetching it again. It is volatile because the fetch callback writes it and other threads must
   * see the write.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays need the playlist manager to expand them. It decides whether
   * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshList or service connection starts track 0 if no autoPlayTrack is
   * pending; both clear it afterwards.
   */
  private boolean pendingExpand;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh action, and null again when that action is
   * removed; the spinner methods check it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
   * it is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Keeps the refresh action in the options menu; set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be up. The dialog's OK and cancel handlers clear
   * it, it is saved across recreation, and it gates filling the dialog in onPrepareDialog.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppUtils, and share falls back to the app
   * name for this theme.
   */
  int themeId;
  /**
   * Together with pendingTrackIndex, it remembers a ringtone-type request (1, 2 or 3) across the
   * permission dialog or settings screen. Both are -1 when nothing is pending and are reset on
   * cancel, denial or completion.
   */
  private int pendingPermissionRequest;
  private int pendingTrackIndex;
  private PlayerType playerMode;
  private Toast toast;
  private int accentColor;
  private int accentColorDark;
  private boolean serviceBound;
  /**
   * Set when a bind is started so onStart does not call bindService a second time before the
   * connection arrives. onStop resets it together with serviceBound, but only when bound.
   */
  private boolean bindRequested;
  /**
   * The ringtone, notification and alarm flags start false, so those context-menu entries are not
   * added and their handlers do nothing unless the flags are set. Sharing starts allowed.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareInMenu;
  /**
   * Toggled by the blink runnable; its value picks whether the next tick shows or hides
   * timeCurrentView.
   */
  private boolean titleBlinkOn;
  /**
   * Created in the constructor, so it posts to the thread that built the activity, which Android
   * does on the main thread. showTrackInfo and the error paths of dialog 3 use it to reach the UI.
   */
  private final Handler handler;
  private int lastRotation;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once both the
   * service and the playlist are ready, then reset to -1 so it plays only once.
   */
  private int autoPlayTrack;
  private ServiceConnection serviceConnection;
  private ServiceConnection cacheConnection;
  private BlinkTimer blinkTask;
  private Runnable progressRunnable;

  /**
   * Sets defaults and builds the callbacks once. The same serviceConnection and cacheConnection
   * objects therefore reach both bindService and unbindService, which must be given matching
   * instances.
   */
  public Radio87584() {
    this.themeId = -1;
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
    this.playerMode = PlayerType.STREAM;
    this.toast = null;
    this.accentColor = -536870913;
    this.accentColorDark = -536870913;
    this.serviceBound = false;
    this.bindRequested = false;
    this.ringtoneAllowed = false;
    this.notificationAllowed = false;
    this.alarmAllowed = false;
    this.shareAllowed = true;
    this.shareInMenu = true;
    this.titleBlinkOn = false;
    this.handler = new Handler();
    this.lastRotation = -1;
    this.autoPlayTrack = -1;
    this.serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The binder carries the service through serviceRef, whose get() may give null, so the
        // checks below guard audioService again.
        audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
        serviceBound = true;
        updatePlaybackUi();
        // A service already paused on this playlist makes the time text blink at once.
        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
        // Reconciles the two playlists. If the service holds one the same as ours, the activity
        // adopts the service's object so both share one current index and state. If the service
        // holds none, or an empty one, it is given ours. A different non-empty service playlist is
        // left alone.
        if (Radio87584.this.playlist != null && audioService != null) {
          final Playlist playlist = audioService.getPlaylist();
          if (playlist != null && playlist.size() != 0) {
            if (Radio87584.this.playlist.isSameAs(playlist)) {
              Radio87584.this.playlist = playlist;
              Radio87584.this.audioService.playerType = 3;
              Radio87584.this.audioService.setAutoPlay(false);
              final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio87584.this.recyclerView.getAdapter();
              if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
              }
            }
          } else {
            Radio87584.this.audioService.setPlaylist(Radio87584.this.playlist);
            Radio87584.this.audioService.playerType = 3;
            Radio87584.this.audioService.setAutoPlay(false);
          }
          // A pending auto-play track wins over pendingExpand; each is cleared once used. Example:
          // launched with AutoPlayTrack 2 before the bind, refreshList could not play it, so track
          // 2 starts here.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            pendingExpand = false;
          } else if (pendingExpand) {
            playTrack(0);
            pendingExpand = false;
          }
        }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Selecting audio_cache.dat before merging Radio87584_cache.dat into it, and only then
        // starting the sync task, lets the task read the merged records.
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheBound = true;
        audioCacheService.switchToFile("audio_cache.dat");
        audioCacheService.mergeCacheFile("Radio87584_cache.dat");
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Radio87584.this;
        cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        cacheBound = false;
      }
    };
    // Blink tick: when titleBlinkOn is true the time view becomes visible (0), otherwise invisible
    // (4), then the flag flips. Starting from false, the first tick hides the time and the second
    // shows it.
    this.blinkTask = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (timeCurrentView != null) {
          TextView textView;
          if (Radio87584.this.titleBlinkOn) {
            textView = Radio87584.this.timeCurrentView;
          } else {
            textView = Radio87584.this.timeCurrentView;
          }
          textView.setVisibility(titleBlinkOn ? 0 : 4);
          Radio87584.this.titleBlinkOn = !Radio87584.this.titleBlinkOn;
        }
      }
    });
    // Reads the service position once a second. A position of -1 means none and shows 0:00. The
    // runnable re-posts itself only while the service is playing, so pausing or stopping ends the
    // loop and updatePlaybackUi starts it again.
    this.progressRunnable = new Runnable() {
      @Override
      public final void run() {
        if (Radio87584.this.audioService != null) {
          if (Radio87584.this.seekBar != null) {
            final int position = Radio87584.this.audioService.getPosition();
            if (position != -1) {
              Radio87584.this.seekBar.setProgress(position);
              Radio87584.this.setTimeText(TimeFormatter.format(position));
            } else {
              Radio87584.this.seekBar.setProgress(position);
              Radio87584.this.setTimeText("0:00");
            }
            // It is posted on the seek bar when one is present, otherwise on the time view.
            if (Radio87584.this.audioService.isPlaying()) {
              Radio87584.this.seekBar.postDelayed(this, 1000L);
            }
          } else {
            final int position = Radio87584.this.audioService.getPosition();
            if (position != -1) {
              Radio87584.this.setTimeText(TimeFormatter.format(position));
            } else {
              Radio87584.this.setTimeText("0:00");
            }
            if (Radio87584.this.audioService.isPlaying()) {
              Radio87584.this.timeCurrentView.postDelayed(this, 1000L);
            }
          }
        }
      }
    };
  }

  /**
   * Builds the share text for a track through the listening_to format. Example: title "Morning",
   * album "Live", year "2001" and no artist give "Morning (Live, 2001)"; a remote item also
   * appends a space and its uri. With no title the uri alone is used, and a null item gives the
   * format with an empty string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String trackTitle = "";
    if (audioItem == null) {
      String trimmedText = getString(R.string.listening_to, new Object[]{trackTitle});
      return trimmedText;
    }
    String title = audioItem.title;
    if (title == null || title.length() <= 0) {
      String website = audioItem.uri;
      if (website != null && website.length() > 0) {
        trackTitle = audioItem.uri;
      }
    } else {
      trackTitle = title;
      String artist = audioItem.artist;
      String album = audioItem.album;
      String year = audioItem.year;
      boolean artistExists = artist != null && artist.length() > 0;
      boolean albumExists = album != null && album.length() > 0;
      boolean yearExists = year != null && year.length() > 0;

      // The parenthesis is added only when at least one of artist, album and year is non-empty,
      // and the parts are joined with ", " in that order.
      if (artistExists || albumExists || yearExists) {
        trackTitle += " (";
        if (artistExists) {
          trackTitle += artist;
          if (albumExists) {
            trackTitle += ", " + album;
          }
          if (yearExists) {
            trackTitle += ", " + year;
          }
        } else if (albumExists) {
          trackTitle += album;
          if (yearExists) {
            trackTitle += ", " + year;
          }
        } else if (yearExists) {
          trackTitle += year;
        }
        trackTitle += ")";
      }
      if (audioItem.isRemote()) {
        if (trackTitle.length() > 0) {
          trackTitle += " ";
        }
        trackTitle += audioItem.uri;
      }
    }
    String trimmedText = getString(R.string.listening_to, new Object[]{trackTitle});
    return trimmedText;
  }

  /**
   * Maps request code 1, 2 or 3 to ringtone type 1, 2 or 4 for setMediaAs. The pending fields are
   * set first so the permission result or dialog can find the track later. Without storage
   * permission the rationale dialog or the system prompt is shown, using the same code so
   * onRequestPermissionsResult can switch on it.
   */
  private void saveTrackWithPermission(final int permissionRequestCode, final int indexTrack) {
    this.pendingPermissionRequest = permissionRequestCode;
    this.pendingTrackIndex = indexTrack;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(this.getString(R.string.file_save_permission_request), (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            // -2 is the negative button and -1 the positive one. The positive button requests the
            // permission and leaves the pending fields for the result callback to use.
            switch (which) {
              case -2: {
                Radio87584.this.pendingPermissionRequest = -1;
                Radio87584.this.pendingTrackIndex = -1;
                return;
              }
              case -1: {
                ActivityCompat.requestPermissions(Radio87584.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio87584.this.pendingPermissionRequest);
                return;
              }
              default: {
                Radio87584.this.pendingPermissionRequest = -1;
                Radio87584.this.pendingTrackIndex = -1;
                return;
              }
            }
          }
        }, (DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Radio87584.this.pendingPermissionRequest = -1;
            Radio87584.this.pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
      }
    } else {
      // Granted already, so the track is set at once and the pending request is cleared.
      switch (permissionRequestCode) {
        case 1: {
          this.setMediaAs(indexTrack, 1);
          break;
        }
        case 2: {
          this.setMediaAs(indexTrack, 2);
          break;
        }
        case 3: {
          this.setMediaAs(indexTrack, 4);
          break;
        }
      }
      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * maxAgeMillis is the maximum playlist age in milliseconds that the manager will accept from its saved
   * file.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    // Sends LOAD to the manager service; the answer arrives as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
    final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.LOAD", null, this, Radio87584_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87584_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Ends the fetch state first, then does the UI work through the handler. It drops progress
   * dialog 3, fills the info fields and shows dialog 2, which onPrepareDialog populates. Artist,
   * album and year are blanked so their rows hide.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
    this.trackInfoTask = null;
    this.gettingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio87584.this.removeDialog(3);
          String trackInfoShoutcast = "";
          // StreamInfo.empty() acts as an identity sentinel for "no data". With a song title, the
          // info title becomes the item title, a blank line, then the song title.
          if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
              Radio87584.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
              Radio87584.this.trackInfoTitle = audioItem.title;
            }
            StringBuilder sb = new StringBuilder();
            // Five lines: online or offline (status 0 means offline), current and unique
            // listeners, peak, maximum, and bitrate.
            trackInfoShoutcast = sb.append(Radio87584.this.getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(lineSeparator).append(Radio87584.this.getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners})).append(lineSeparator).append(Radio87584.this.getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners})).append(lineSeparator).append(Radio87584.this.getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners})).append(lineSeparator).append(Radio87584.this.getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate})).toString();

          } else {
            Radio87584.this.trackInfoTitle = audioItem.title;
          }
          Radio87584.this.trackInfoShoutcast = trackInfoShoutcast;
          Radio87584.this.trackInfoArtist = "";
          Radio87584.this.trackInfoAlbum = "";
          Radio87584.this.trackInfoYear = "";
          Radio87584.this.trackInfoDescription = audioItem.description;
          Radio87584.this.trackInfoScrollY = 0;
          Radio87584.this.showingTrackInfo = true;
          Radio87584.this.showDialog(2);
          String label = "Invalid 7.html";
          // The analytics label records whether the stream's URI differs from lastBadHtml. An
          // empty fetch result has already set lastBadHtml to this URI, so such a failure gets the
          // invalid label.
          if (Radio87584.this.isNewTrackHtml(audioItem.uri)) {
            label = "Valid 7.html";
          }
          Analytics.trackEvent("Radio", "Show Track Info", label);
        }
      });
    }
  }

  /**
   * Applies the order to the activity's playlist and the service's playlist, which may be the same
   * object. It also stores the mode under PLAYLIST_MODE, where getPlaylistMode reads it first.
   * commit writes synchronously, and the toast shows only for a non-empty message.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode playOrder, final String toastMsg) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = playOrder;
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playOrder;
    }
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", playOrder.name());
        edit.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      this.showToast(toastMsg);
    }
  }

  /**
   * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode. The
   * broadcast handlers still set RepeatMode.OFF on every loaded or expanded playlist.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      this.showToast(toastMsg);
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and outside taps.
   */
  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * The pause button shows only when playing is true and the service is on this playlist. Otherwise play
   * shows. 8 is GONE, 0 is VISIBLE.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean showPause = playing && this.isPlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise it checks
   * that the file at the service's cache path exists.
   */
  private boolean isCachedFileAvailable(final String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * True for any non-null URI that differs from the last failed stream. Example: with lastBadHtml
   * null, every non-null URI counts as new; a null URI never does.
   */
  private boolean isNewTrackHtml(final String html) {
    boolean isNew = false;
    if (html != null && !html.equals(this.lastBadHtml)) {
      isNew = true;
    }
    return isNew;
  }

  /**
   * Stores the pending request, then offers the system write-settings screen for this package.
   * Request code 50 lets onActivityResult resume the request.
   */
  private void requestWriteSettings(final int pendingPermissionRequest, final int pendingTrackIndex) {
    this.pendingPermissionRequest = pendingPermissionRequest;
    this.pendingTrackIndex = pendingTrackIndex;
    this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (which) {
          case -2: {
            Radio87584.this.pendingPermissionRequest = -1;
            Radio87584.this.pendingTrackIndex = -1;
            return;
          }
          case -1: {
            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
            Radio87584.this.startActivityForResult(intent, 50);
            return;
          }
          default: {
            Radio87584.this.pendingPermissionRequest = -1;
            Radio87584.this.pendingTrackIndex = -1;
            return;
          }
        }
      }
    }, (DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialogInterface) {
        Radio87584.this.pendingPermissionRequest = -1;
        Radio87584.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Aligns the service with a freshly loaded playlist. If the service's playlist neither matches
   * ours nor is the same as the loaded one, the service is left alone.
   */
  private void syncServicePlaylist(final Playlist loaded) {
    if (this.audioService != null && loaded != null) {
      final Playlist current = this.audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        if (!current.matches(this.playlist)) {
          if (!current.isSameAs(loaded)) {
            return;
          }
          // The service's current index is trusted only while it points at the service's current
          // item. Otherwise the item is looked up in the loaded list, first as an item and then by
          // uri; -1 means not found and leaves the loaded index unchanged.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
            final AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service had a playlist, so the list shows the
        // right play state after the swap.
        loaded.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(loaded);
      this.audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused and its text replaced, so quick messages update the one on screen instead
   * of queueing.
   */
  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * themeColor of -1 means no swatch color. The icon color then comes from the toolbar theme attribute, and
   * is left unchanged if the theme defines none.
   */
  private void applyToolbarColors(final int themeColor) {
    if (themeColor == -1) {
      final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.accentColor = themeColor;
    }
    this.accentColorDark = this.accentColor;
    final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
    }
    final ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
    if (imageView2 != null) {
      imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView textView = (TextView)this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
    if (textView2 != null) {
      textView2.setTextColor(this.accentColor);
    }
    final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
    if (imageView3 != null) {
      imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * trackIndex is a playlist index and type a ringtone type (1, 2 or 4). Live streams cannot be set. A
   * ringtone needs telephony, and all types need mounted external storage.
   */
  private void setMediaAs(final int trackIndex, final int type) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem track = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          track = this.playlist.getItem(trackIndex);
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if (!this.isPhoneCapable() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The time view is looked up once and cached; onStop does not clear this reference.
   */
  private void setTimeText(final String text) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  /**
   * Marks the index current and checks the adapter has an item there. The service is then given
   * the playlist and a play intent carrying TRACK_INDEX. With no item or no service nothing else
   * happens, so a call made before the bind does nothing and the connection callback plays the
   * track later.
   */
  private void playTrack(final int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    AudioItem item = null;
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (playlistAdapter != null) {
      item = playlistAdapter.getItem(position);
    }
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
      this.startService(intent);
      // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing text
      // again, because that method sets the title only while the view reference is null.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.bindRequested = true;
        // Binding with the same intent lets the connection callback refresh the UI; when already
        // bound, the UI is refreshed right away. 1 is Context.BIND_AUTO_CREATE.
        this.bindService(intent, this.serviceConnection, 1);
      }
      else {
        this.updatePlaybackUi();
      }
    }
  }

  /**
   * Stores the text before touching the view, so it survives even when the title view is not
   * inflated.
   */
  private void setTrackTitle(final String statusText) {
    this.statusText = statusText;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(statusText);
    }
  }

  /**
   * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException. That is why
   * request code 3 is mapped to type 4 before reaching here.
   */
  private String getRingtoneTypeName(final int type) {
    int stringId;
    switch (type) {
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
      case 1: {
        stringId = R.string.ringtone;
        break;
      }
      case 2: {
        stringId = R.string.notification_sound;
        break;
      }
      case 4: {
        stringId = R.string.alarm_sound;
        break;
      }
    }
    return this.getString(stringId);
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds an empty playlist with the key and modes also used in onCreate, and hands it to the
   * manager through the static setLoadedPlaylist before starting the service. The manager fills it
   * from the four resource arrays, saves it to the JSON file and answers with PLAYLIST_EXPANDED.
   * The spinner runs until that answer or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio87584_PlaylistManager.class);
    final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.key = "Radio87584/radio_playlist_4";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = this.getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = this.getClass().getName();
    Radio87584_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87584_track_files);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87584_track_titles);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87584_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87584_track_types);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87584_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use, with this activity as its listeners; later calls only swap
   * in the current playlist. The saved scroll position is then restored.
   */
  private void refreshList() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio87584));
    }
    else {
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(this.playlist);
      }
    }
    this.restoreScrollPosition();
    if (this.playlist != null && this.audioService != null) {
      // Auto-play starts only when the service is stopped, or paused on a different playlist, so a
      // paused session of this playlist is never restarted. Example: autoPlayTrack 2 with the
      // service paused on this list plays nothing, and the index is still reset to -1.
      if (this.autoPlayTrack >= 0) {
        final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else {
        // Without auto-play or pendingExpand there is nothing to start.
        if (!this.pendingExpand) {
          return;
        }
        final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          this.playTrack(0);
        }
      }
      // Reached only with both a playlist and a service; otherwise pendingExpand and autoPlayTrack
      // stay set for the service connection to use.
      this.pendingExpand = false;
    }
  }

  /**
   * A named preferences file, private to the app (mode 0), holding the shuffle and repeat modes;
   * list state goes to the per-activity getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
  }

  /**
   * The stored preference wins. Without one, the mode comes from the playlist, then the service,
   * then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode playOrder = null;
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final String stored = prefs.getString("PLAYLIST_MODE", null);
      if (stored != null) {
        playOrder = Playlist.ShuffleMode.valueOf(stored);
      }
    }
    if (playOrder == null) {
      if (this.playlist != null) {
        playOrder = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        playOrder = this.audioService.getShuffleMode();
      }
      else {
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playOrder;
  }

  /**
   * Scrolls to the first fully visible index saved by saveListState, or to 0 when none was saved.
   */
  private void restoreScrollPosition() {
    final SharedPreferences preferences = this.getPreferences(0);
    if (preferences != null) {
      final int firstVisibleIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(firstVisibleIndex);
      }
    }
  }

  /**
   * -1 means no row was fully visible and is stored as 0. The playlist's state and current index
   * are written in the same commit.
   */
  private void saveListState() {
    if (this.layoutManager != null) {
      int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompletelyVisibleItemPosition == -1) {
        firstCompletelyVisibleItemPosition = 0;
      }
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit != null) {
          edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Forces the time view visible so stopping never leaves the time hidden mid-blink.
   */
  private void stopBlinking() {
    if (this.blinkTask != null && this.timeCurrentView != null) {
      this.blinkTask.stop();
      this.timeCurrentView.setVisibility(0);
    }
  }

  /**
   * True whenever the service holds a playlist the same as ours, whatever the playback state;
   * callers check playing or paused separately.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Below API 23 writing system settings needs no grant, so the check passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private void resetSeekBar() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    this.setTimeText("0:00");
  }

  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as phone-capable.
   */
  private boolean isPhoneCapable() {
    final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * "mounted" is Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh item's action view shows the spinner; without the item, the request is
   * deferred through progressWhenReady.
   */
  private void startRefreshSpinner() {
    boolean pending;
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else {
      // No menu item yet; start once the options menu is created
      pending = true;
    }
    this.progressWhenReady = pending;
  }

  /**
   * Also clears any deferred request, so a later menu creation will not start the spinner.
   */
  private void stopRefreshSpinner() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }

  private void startBlinking() {
    if (this.blinkTask != null) {
      this.blinkTask.start();
    }
  }

  /**
   * Acts only when the service is on this playlist. It sets the title only when the cached view is
   * null, fills in the time, and restarts the progress loop while playing. Removing the callback
   * before posting keeps only one loop running.
   */
  private void updatePlaybackUi() {
    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      if (this.audioService.hasTrack()) {
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        final int position = this.audioService.getPosition();
        this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (this.audioService.isPlaying() && this.timeCurrentView != null) {
          this.timeCurrentView.removeCallbacks(this.progressRunnable);
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else {
        this.setTimeText("0:00");
      }
      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Hands the current playlist to the manager through the static setLoadedPlaylist, then asks it
   * to SAVE to the JSON file; the PLAYLIST_SAVED reply needs no action.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.action.SAVE", null, this, Radio87584_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87584_playlist.json");
    Radio87584_PlaylistManager.setLoadedPlaylist(this.playlist);
    this.startService(intent);
  }

  @Override
  public void onItemClick(final int position) {
    // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    this.playTrack(position);
    Radio87584.getEventName();
    this.getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio87584");
  }

  /**
   * Each entry's group id selects the action and its item id carries the playlist position, which
   * onContextItemSelected decodes. The download group offers deletion for a cached item, and
   * download-and-play, download and cancel otherwise.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      final AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setMediaAs.
      if (this.ringtoneAllowed && this.isPhoneCapable()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      if (item != null && item.isDownloadable() && this.audioCacheService != null) {
        if (this.audioCacheService.isCached(item.uri)) {
          contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        else {
          contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
          contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio87584_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the shared static checker with the key "material".
    return Radio87584.parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
    // Request code 50 comes back from the write-settings screen. Once writing is allowed, the same
    // request resumes in saveTrackWithPermission for the storage permission; otherwise the pending
    // request is dropped.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
          this.saveTrackWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
        }
      }
      else {
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, responseCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play gives the service our playlist and the playlist's current index, or 0 with no playlist.
   * Pause and stop only send service actions.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = 0;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          Radio87584.getEventName();
          this.getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio87584");
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service is on this playlist, prev and next go to it. Otherwise only the local
        // current index moves and the list is redrawn, without starting playback.
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
          if (adapter2 != null) {
            adapter2.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The toggle reads the stored mode through getPlaylistMode rather than the playlist field.
        // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
        if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        }
        else {
          this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the playlist's mode
        // or OFF with no playlist. setRepeatMode applies, stores and announces each step.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF: {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
            return;
          }
          case ALL_TRACKS: {
            repeatMode = Playlist.RepeatMode.OFF;
            this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    final int itemId = menuItem.getItemId();
    // Our entries carry a playlist position of 0 or more, so -1 goes straight to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    final int groupId = menuItem.getGroupId();
    // Track info only records the item and shows progress dialog 3; onPrepareDialog starts the
    // actual fetch.
    if (groupId == 6) {
      if (this.playlist != null) {
        final AudioItem track = this.playlist.getItem(itemId);
        if (track != null) {
          this.gettingTrackInfoItem = track;
          this.showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      // Groups 1 to 3 first need permission to write system settings, then storage permission. The
      // group number is passed on as the request code that saveTrackWithPermission maps to a
      // ringtone type.
      case 1: {
        if (this.ringtoneAllowed) {
          if (this.canWriteSettings()) {
            this.saveTrackWithPermission(1, itemId);
            break;
          }
          this.requestWriteSettings(1, itemId);
        }
        break;
      }
      case 2: {
        if (this.notificationAllowed) {
          if (this.canWriteSettings()) {
            this.saveTrackWithPermission(2, itemId);
            break;
          }
          this.requestWriteSettings(2, itemId);
        }
        break;
      }
      case 3: {
        if (this.alarmAllowed) {
          if (this.canWriteSettings()) {
            this.saveTrackWithPermission(3, itemId);
            break;
          }
          this.requestWriteSettings(3, itemId);
        }
        break;
      }
      case 4: {
        if (this.shareAllowed) {
          Intent intent = null;
          if (this.playlist != null) {
            final AudioItem track = this.playlist.getItem(itemId);
            if (track != null) {
              // buildNowPlayingText always goes through the listening_to format; the app-name
              // fallback covers an empty result.
              String shareText = this.buildNowPlayingText(track);
              if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeId) });
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            this.startActivity(intent);
          }
        }
        break;
      }
      // Download then play: a PendingIntent for AudioService plays this track once the download
      // ends. It carries the playlist id, the manager key prefix and a load intent, so the service
      // can rebuild the playlist without this activity. Each PendingIntent gets its own request
      // code from RequestCodes.next(), so the two stay distinct.
      case 11: {
        if (this.playlist != null) {
          final AudioItem track = this.playlist.getItem(itemId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            final int requestCode = RequestCodes.next();
            final Playlist playlist = this.playlist;
            final String title = track.title;
            final Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio87584_PlaylistManager.getKeyPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
            }
            final Intent loadIntent = Radio87584_PlaylistManager.createLoadIntent(this, "Radio87584_playlist.json");
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
              // same autoplay intent starts it.
              if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(track.uri, false, true, service);
              }
              else {
                final Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", service);
                this.startService(intent);
              }
              Radio87584.getEventName();
              this.getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio87584");
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Plain download, with autoplay false when the cache service has to be started by intent.
      case 12: {
        if (this.playlist != null) {
          final AudioItem track = this.playlist.getItem(itemId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (this.audioCacheService == null) {
              final Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
              this.startService(intent);
            }
            else {
              this.audioCacheService.download(track.uri);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancelling needs a bound cache service; otherwise nothing happens.
        if (this.playlist != null && this.audioCacheService != null) {
          final AudioItem track = this.playlist.getItem(itemId);
          if (track != null) {
            this.audioCacheService.cancelDownload(track.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        this.playTrack(itemId);
        Radio87584.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio87584");
        break;
      }
      // Pause and stop apply only when the chosen row is the current track of the playlist the
      // service is running.
      case 16: {
        if (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      }
      case 17: {
        if (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      }
      // Resets the current track's playback position in the service and its cache progress; for
      // any other track only the cache progress is reset. The list is redrawn only when something
      // changed.
      case 18: {
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            changed = true;
          }
          if (changed) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.resetPosition();
            if (this.audioCacheService != null) {
              this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
            }
          }
          else if (this.audioCacheService != null) {
            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached file, directly or through a DELETE intent when the cache service is not
      // bound.
      case 19: {
        if (this.playlist != null) {
          final AudioItem track = this.playlist.getItem(itemId);
          if (track != null) {
            if (this.audioCacheService == null) {
              final Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
              this.startService(intent);
            }
            else {
              this.audioCacheService.deleteCacheFile(track.uri);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }
    return true;
  }

  /**
   * Builds the controls and the list, restores dialog and status state, then starts getting the
   * playlist. The controls must be inflated before the buttons are looked up, and the recycler
   * must exist before refreshList runs.
   */
  @Override
  public void onCreate(final Bundle bundle) {
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio87584_activity_title);
    final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener((View.OnClickListener)this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener((View.OnClickListener)this);
    }
    if (this.stopButton == null) {
      this.stopButton = (ImageButton)this.findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener((View.OnClickListener)this);
    }
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
    if (this.themeId == -1) {
      this.themeId = AppUtils.getThemeId(this);
    }
    boolean showingTrackInfo = false;
    // Restores the track-info and refresh state saved by onSaveInstanceState; a restored in-flight
    // item marks the dialog as showing.
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfoItem != null) {
        showingTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    final Intent intent = this.getIntent();
    // The auto-play extra is read only on a fresh start, so recreating the activity does not play
    // the track again.
    if (intent != null && bundle == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingExpand = false;
    // While the manager is busy, no second load starts; only the expandable flags are set and the
    // spinner shown if it is expanding.
    if (!Radio87584_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87584_track_types, R.array.Radio87584_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        int forceFreshLoad = 0;
        if (this.showingTrackInfo || showingTrackInfo) {
          forceFreshLoad = 1;
        }
        // 86400000 ms is one day. A restored track-info dialog passes 0 instead, so no saved file
        // counts as young enough and a fresh load is forced.
        this.loadPlaylist(forceFreshLoad != 0 ? 0L : 86400000L);
      }
      else {
        // A playlist that needs no expansion is built synchronously from the resource arrays and
        // shown at once.
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.key = "Radio87584/radio_playlist_4";
        final Playlist.PlaylistBuilder withTracks = expander.addTracks(this, R.array.Radio87584_track_files, R.array.Radio87584_track_titles, R.array.Radio87584_track_descriptions, R.array.Radio87584_track_types);
        withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withTracks.shuffleMode = this.getPlaylistMode();
        withTracks.repeatMode = Playlist.RepeatMode.OFF;
        withTracks.ownerClassName = this.getClass().getName();
        this.playlist = withTracks.build();
        this.refreshList();
      }
    }
    else {
      if (bundle == null) {
        this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio87584_track_types, R.array.Radio87584_track_files));
      }
      if (Radio87584_PlaylistManager.isExpanding(this)) {
        this.startRefreshSpinner();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume.
    this.setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.lastRotation = defaultDisplay.getRotation();
    }
    // -1 uses theme colours until onToolbarSwatchReady supplies the swatch.
    this.applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Dialog 2 is the track-info box and dialog 3 the indeterminate progress box shown while
    // fetching; other ids go to the superclass.
    Dialog dialog = null;
    switch (id) {
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            Radio87584.this.showingTrackInfo = false;
          }
        }).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Radio87584.this.showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case 3: {
        dialog = new ProgressDialog(this);
        ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
        ((ProgressDialog)dialog).setIndeterminate(true);
        ((ProgressDialog)dialog).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            // Cancelling the progress box cancels the fetch and removes dialog 3, so it is built
            // afresh next time.
            if (Radio87584.this.trackInfoTask != null) {
              Radio87584.this.trackInfoTask.cancel(true);
              Radio87584.this.trackInfoTask = null;
              Radio87584.this.gettingTrackInfoItem = null;
              Radio87584.this.removeDialog(3);
            }
          }
        });
        break;
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareInMenu) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // A spinner requested before the menu existed starts here, once the refresh item is known.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        this.startRefreshSpinner();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels the fetch and drops the service reference so late callbacks find none; blinking is
    // stopped as well.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackInfoItem = null;
    this.audioService = null;
    this.stopBlinking();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Saves the scroll position first, then re-expands the playlist from resources.
        this.saveListState();
        this.expandPlaylist();
        Radio87584.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio87584");
        Analytics.trackEvent("Radio", "Refresh", null);
        handled = true;
        break;
      }
      case R.id.repeat_mode_all: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.share: {
        String text = "";
        // With a track in the service, the share text is listening_to around the now-playing text,
        // unless that text is empty or the no_track string, followed by the uri for a remote item.
        // Otherwise the playlist's current item is used, and the app name is the last fallback.
        if (this.audioService != null && this.audioService.hasTrack()) {
          final String currentTitle = this.audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, new Object[] { currentTitle });
          }
          final AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        String shareText = text;
        if (text.length() == 0) {
          shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeId) });
        }
        final Intent intent2 = new Intent("android.intent.action.SEND");
        intent2.setType("text/plain");
        intent2.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(intent2);
        handled = true;
        break;
      }
      // Both shuffle items leave handled false, so the item is also passed to the superclass.
      case R.id.shuffle_mode_off: {
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving the first fully visible row on every pause lets the next refreshList return to it.
    this.saveListState();
    this.retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional row (artist, album, year, stream statistics, description) shows its heading,
    // divider and text when non-empty, and is set to GONE otherwise. A missing title shows the
    // track_has_no_title string.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        final View shoucastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoucastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoucastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoucastHeading != null) {
            shoucastHeading.setVisibility(0);
          }
          if (shoucastLine != null) {
            shoucastLine.setVisibility(0);
          }
          if (shoucastText != null) {
            shoucastText.setText(this.trackInfoShoutcast);
            shoucastText.setVisibility(0);
          }
        }
        else {
          if (shoucastHeading != null) {
            shoucastHeading.setVisibility(8);
          }
          if (shoucastLine != null) {
            shoucastLine.setVisibility(8);
          }
          if (shoucastText != null) {
            shoucastText.setVisibility(8);
          }
        }
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll offset is applied in a posted runnable, after the text has been laid out,
            // so the saved offset can be reached.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post((Runnable)new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio87584.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3) {
      // Picks the fetch by item kind: stream info for a live stream, asset metadata for a bundled
      // asset, and a URI-based fetch otherwise. Each task is stored in trackInfoTask so cancel and
      // onDestroy can stop it.
      final AudioItem item = this.gettingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose last fetch failed is shown at once with empty info instead of being
          // fetched again.
          if (this.isNewTrackHtml(item.uri)) {
            this.gettingTrackInfoItem = item;
            final StreamInfoTask streamInfoTask = new StreamInfoTask(new MediaLoader.MediaLoadListener() {
              @Override
              public final void onStreamInfo(final StreamInfo streamInfo) {
                // A failed or empty result records the stream's URI before showing, so the next
                // attempt skips the fetch.
                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                  Radio87584.this.lastBadHtml = item.uri;
                }
                Radio87584.this.showTrackInfo(item, streamInfo);
              }
            });
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
            return;
          }
          this.showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.gettingTrackInfoItem = item;
        if (item.isAsset()) {
          final AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(new Radio87584MetadataCallback(this, item));
          this.trackInfoTask = assetInfoTask;
          try {
            final String uri = item.uri;
            final String folder = this.playlist != null ? this.playlist.folder : null;
            // The asset path is prefixed with the playlist folder when there is one. Example:
            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
            return;
          }
          catch (IOException ex) {
            ex.printStackTrace();
            this.trackInfoTask = null;
            this.gettingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Radio87584ErrorRunnable(this, item));
            }
            return;
          }
        }
        final TrackInfoTask2 remoteInfoTask = new TrackInfoTask2(new Radio87584MetadataCallback(this, item));
        this.trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[] { item.uri });
        return;
      }
      // A null item posts a toast runnable and logs the error event.
      if (this.handler != null) {
        this.handler.post(new Radio87584ToastRunnable(this));
      }
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /** Ends the pending track-info fetch. */
  void resetTrackInfo() {
    this.trackInfoTask = null;
    this.gettingTrackInfoItem = null;
  }

  /** Drops the track-info dialog, so the next showDialog builds it afresh. */
  void prepareTrackInfoDialog() {
    this.removeDialog(2);
  }

  /** A fresh info view opens scrolled to the top. */
  void updateTrackInfoViews() {
    this.trackInfoScrollY = 0;
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Request codes 1 to 3 mirror saveTrackWithPermission, with code 3 mapped to type 4. A result
    // of 0 is PERMISSION_GRANTED, and an empty result array means the prompt was dismissed.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setMediaAs(this.pendingTrackIndex, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setMediaAs(this.pendingTrackIndex, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setMediaAs(this.pendingTrackIndex, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared whatever the result, including for codes passed to the
    // superclass.
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists reload. The manager's saved status chooses a re-expansion
    // (EXPANDED) or a load with a one-day maximum age (SAVED); other statuses do nothing.
    if (this.playlistExpandable) {
      AdManager.reset();
      final PlaylistStatus status = Radio87584_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is keeping this instance; onPause clears the mark.
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.gettingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise no offset is
    // written and onCreate falls back to 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerType(this);
    // The service is bound with a START intent carrying the player type, once per start cycle. 1
    // is Context.BIND_AUTO_CREATE.
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      final Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.serviceConnection, 1);
    }
    if (!this.cacheBound) {
      this.bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
    }
    // The three receivers use the local broadcast manager, so they receive only broadcasts sent
    // inside this app process.
    if (this.audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
      intentFilter2.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
      intentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
      }
    }
    if (this.playlistReceiver == null) {
      final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter3.addAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter3.addAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter3.addAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter3.addAction("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.ERROR");
      intentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
      }
    }
    // Does nothing until the service is bound; the connection callback calls it again.
    this.updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding it.
    if (this.playlistExpandable && !Radio87584_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinding resets both bind flags so the next onStart binds again.
    if (this.serviceBound) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressRunnable);
    }
    // Cached views are dropped so the next start looks them up again, and the title is refetched
    // from the service.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
    // A toolbar colour of -1 means no swatch, and the controls keep their background. The text
    // colour is passed on even when it is -1, which selects the theme colour.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Matches the ringtone result and error actions but takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the manager's replies. A loaded or expanded playlist replaces the activity's playlist
   * with repeat OFF and the stored shuffle mode, is synced to the service and is shown in the
   * list.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isInstance = false;
        // Computed before the playlist is replaced: true when the service had no playlist or was
        // on the old one, so the new object is handed to it.
        if (Radio87584.this.audioService != null && (Radio87584.this.audioService.getPlaylist() == null || Radio87584.this.audioService.getPlaylist().isSameAs(Radio87584.this.playlist))) {
          isInstance = true;
        }
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode playlistMode = Radio87584.this.getPlaylistMode();
        final Playlist update = Radio87584_PlaylistManager.getLoadedPlaylist();
        if (update != null) {
          Radio87584.this.playlist = update;
          Radio87584.this.playlist.repeatMode = repeatMode;
          Radio87584.this.playlist.shuffleMode = playlistMode;
          Radio87584.this.syncServicePlaylist(Radio87584.this.playlist);
          Radio87584.this.refreshList();
          // A loaded playlist is saved straight back; the expanded branch skips this because
          // expansion already saves.
          Radio87584.this.savePlaylist();
          if (isInstance) {
            Radio87584.this.audioService.setPlaylist(Radio87584.this.playlist);
            Radio87584.this.audioService.playerType = 3;
          }
          Radio87584.this.updatePlaybackUi();
          if (Radio87584.this.audioService != null && Radio87584.this.isPlayingThisPlaylist() && Radio87584.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Radio87584.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is rebuilt from the resource arrays.
        Radio87584.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isInstance = false;
        if (Radio87584.this.audioService != null && (Radio87584.this.audioService.getPlaylist() == null || Radio87584.this.audioService.getPlaylist().isSameAs(Radio87584.this.playlist))) {
          isInstance = true;
        }
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode playlistMode = Radio87584.this.getPlaylistMode();
        final Playlist update = Radio87584_PlaylistManager.getLoadedPlaylist();
        if (update != null) {
          Radio87584.this.playlist = update;
          Radio87584.this.playlist.repeatMode = repeatMode;
          Radio87584.this.playlist.shuffleMode = playlistMode;
          Radio87584.this.syncServicePlaylist(Radio87584.this.playlist);
          Radio87584.this.refreshList();
          if (isInstance) {
            Radio87584.this.audioService.setPlaylist(Radio87584.this.playlist);
            Radio87584.this.audioService.playerType = 3;
          }
        }
        Radio87584.this.stopRefreshSpinner();
        return;
      }
      // Only the ERROR action passes this test; PLAYLIST_SAVED needs nothing. An ERROR_EXPANDING
      // status stops the spinner, and a status name matching no constant makes valueOf throw.
      if (!"com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app379971.Radio87584.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING: {
              Radio87584.this.stopRefreshSpinner();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Takes no action on any broadcast.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Turns service broadcasts into UI updates, but only while the service is on this playlist; any
   * other broadcast is dropped first.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!Radio87584.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
        // Preparing shows the pause button and resets the time; Stopped clears the title unless it
        // already reads no_track. Playing restarts the progress loop through updatePlaybackUi;
        // Paused starts blinking. The list is then redrawn so the row indicators follow.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (Radio87584.this.audioService != null) {
              Radio87584.this.setTrackTitle(Radio87584.this.audioService.getNowPlayingText());
            }
            Radio87584.this.updatePlayPauseButtons(true);
            Radio87584.this.stopBlinking();
            if (Radio87584.this.seekBar != null) {
              Radio87584.this.seekBar.setProgress(0);
            }
            Radio87584.this.setTimeText("0:00");
            break;
          case Stopped:
            Radio87584.this.resetSeekBar();
            Radio87584.this.updatePlayPauseButtons(false);
            Radio87584.this.stopBlinking();
            if (Radio87584.this.statusText != null && !Radio87584.this.statusText.equals(Radio87584.this.getString(R.string.no_track))) {
              Radio87584.this.setTrackTitle("");
            }
            break;
          case Playing:
            Radio87584.this.updatePlaybackUi();
            Radio87584.this.updatePlayPauseButtons(true);
            Radio87584.this.stopBlinking();
            break;
          case Paused:
            Radio87584.this.updatePlayPauseButtons(false);
            Radio87584.this.startBlinking();
            break;
          default:
            break;
        }
        final RecyclerView.Adapter adapter = Radio87584.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio87584.this.seekBar != null) {
          // The position extra defaults to 0 when absent.
          final int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
          Radio87584.this.seekBar.setProgress(position);
          Radio87584.this.setTimeText(TimeFormatter.format(position));
        }
        else {
          final int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
          Radio87584.this.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While the service is stopped and the title is not already
        // no_track, the title is blanked instead.
        if (title == null || title.length() == 0) {
          title = Radio87584.this.getString(R.string.no_track);
        }
        else if (Radio87584.this.audioService != null && Radio87584.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio87584.this.statusText != null && !Radio87584.this.statusText.equals(Radio87584.this.getString(R.string.no_track))) {
          title = "";
        }
        Radio87584.this.setTrackTitle(title);
      }
      else if (!"com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio87584.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Runs on a background thread against the activity's playlist and bound cache service, and
   * returns true when any cache record changed so onPostExecute can redraw. The loops check
   * isCancelled on each item, so onStop ends them early.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio87584 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
      final Playlist playlist = this.activity.playlist;
      boolean stateChanged = false;
      if (playlist != null && this.activity.audioCacheService != null) {
        final boolean storageReady = Radio87584.isExternalStorageMounted();
        final boolean connected = NetworkState.isOnline();
        if (this.activity.audioService != null) {
          final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // Outside this playlist no item counts as current, so no row gets a live playing state.
          final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          final int size = this.activity.playlist.size();
          for (int trackIndex = 0; trackIndex < size && !this.isCancelled(); trackIndex++) {
            final AudioItem item = this.activity.playlist.getItem(trackIndex);
            if (item != null) {
              final String uri = item.uri;
              final boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.containsItem(uri)) {
                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A record marked cached loses the mark when storage is unmounted or its file is
                // missing. A DOWNLOADED record gains the mark when the file exists, and is
                // otherwise reset to NONE.
                if (cacheItem.cached) {
                  if (!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    stateChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  stateChanged = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                // With a network connection, a QUEUED downloadable non-live item is downloaded
                // again. A record still PLAYING or STREAMING that is not the service's current
                // track becomes STOPPED.
                if (connected && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  stateChanged = true;
                }
              }
              // The current track takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped service leaves the record as it is.
              if (isCurrentPlaylist && isCurrentItem) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                }
                stateChanged = true;
              }
            }
          }
        }
        else {
          // Without the audio service only the cached marks and DOWNLOADED records are reconciled,
          // as above.
          final int size = this.activity.playlist.size();
          for (int trackIndex = 0; trackIndex < size && !this.isCancelled(); trackIndex++) {
            final AudioItem item = this.activity.playlist.getItem(trackIndex);
            if (item != null) {
              final String uri = item.uri;
              if (this.activity.audioCacheService.containsItem(uri)) {
                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemFlag(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                stateChanged = true;
              }
            }
          }
        }
      }
      return stateChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      final Boolean stateChanged = (Boolean) result;
      // The redraw is skipped when the task was cancelled, nothing changed, or the list is gone.
      if (!this.isCancelled() && stateChanged && this.activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
