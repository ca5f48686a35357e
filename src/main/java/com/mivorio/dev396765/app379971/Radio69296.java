/*
 * Shows a fixed radio playlist in a RecyclerView and starts, pauses and steps playback through a
 * bound AudioService, while a bound AudioCacheService records each track's download and play
 * state. The list is either built from resource arrays in onCreate or loaded, expanded and saved
 * as JSON by Radio69296_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves the list, cancels the prefetch task, unbinds and unregisters, so each binding is
 * paired within one start/stop cycle. Context-menu entries lead to tone setting behind permission
 * checks, sharing, downloads, and a two-step track-info dialog whose data survives rotation
 * through the saved-instance bundle.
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
import android.text.format.DateUtils;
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
 * The activity passes itself as the click, item-click and context-menu listener when refreshList
 * creates the PlaylistAdapter, and it also handles the control-bar buttons wired in onCreate.
 */
public class Radio69296 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Both dialog ids go to showDialog and removeDialog. The progress dialog comes first and
	 * starts the metadata fetch in onPrepareDialog, and showTrackInfo then swaps it for the info
	 * dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings.
	 * onActivityResult checks for it to resume a pending tone request.
	 */
	private static final int REQUEST_SETTINGS = 50;
	/**
	 * The three tone codes serve as pendingType values and also as permission request codes. This
	 * lets onRequestPermissionsResult map each one back to its RingtoneManager type, so for
	 * example 2 maps to TYPE_NOTIFICATION.
	 */
	private static final int REQUEST_WRITE_FILE_RINGTONE = 1;
	private static final int REQUEST_WRITE_FILE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_FILE_ALARM = 3;

    /**
     * Created on the activity's thread. showTrackInfo and the error paths post to it, so dialog
     * changes run on that thread even when a fetch task calls back from elsewhere.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;	// broadcast manager instance
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();   // checks whether the parent activity is reachable
    private TextView trackTitleView = null;		// widget for track title
    private TextView currentTimeView = null;	// widget for elapsed time display
    private SeekBar seekBar = null;				// widget for seekbar
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu retries the animation, and onSaveInstanceState keeps the flag across
     * rotation.
     */
    private boolean refreshPending;

    private static boolean enabled = true;
	private String statusText;				 // text shown in the track title widget

 	private Playlist playlist = null;

    /**
     * Created in cacheServiceConnection once the cache service is bound. onStop cancels it and
     * drops the reference.
     */
    private PrefetchTask prefetchTask = null;                // Task that syncs cache states with the playlist

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Registered in onStart for the two SetRingtoneService result actions. Both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR carrying
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// syncPlayer is decided before the playlist field is replaced, so it compares
				// against the old list. The service adopts the new list only if it had none or was
				// already playing this one, and a different list it is playing stays untouched.
				boolean syncPlayer = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						syncPlayer = true;
					}
				}
				// Each installed list starts with repeat OFF. Shuffle comes from the saved
				// preference through getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Radio69296_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before the adapter refresh so the service's current index
					// has already moved onto the new list when rows are redrawn.
					syncPlaylist(playlist);
					refreshList();
					// Only the loaded branch saves here. expandPlaylist's request already carries
					// a save-after-expanding extra.
					savePlaylist();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                    updatePlaybackUi();
                    // A paused player keeps its time display blinking after the list is replaced,
                    // just as it does when the service connects.
                    if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused) {
							// start blinking display again
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlayer = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						syncPlayer = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Radio69296_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops whether or not the manager produced a playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds an enum constant name. PlaylistStatus.valueOf throws
				// IllegalArgumentException for any name it does not know.
				String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect, this switches the cache service to the shared cache file and then merges this
     * activity's own cache file into it. Only after that does it start a PrefetchTask, so the
     * prefetch pass sees the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69296_cache.dat");
            prefetchTask = new PrefetchTask();
            prefetchTask.radio = Radio69296.this;
            prefetchTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };

    /**
     * Runs in the background over every playlist item and reconciles the item's cache record with
     * the files on disk and with the service's playback state. It returns whether any record
     * changed so that onPostExecute redraws the rows. The radio field must be set before execute.
     */
    final class PrefetchTask extends AsyncTask<Void, Void, Boolean> {

        Radio69296 radio;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changedLibrary = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Storage and network are checked once per pass, not once per item.
                boolean cacheAvailable = isStorageMounted();
                boolean downloadAvailable = NetworkState.isOnline();
                int count;
                if (radio.audioService != null) {
                    // When this list is not the one the service plays, playingItem is
                    // AudioItem.empty(), so the current-track comparison is made against that
                    // empty item.
                    boolean isPlayingList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(playingItem);
                            if (radio.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                // A record flagged as cached loses the flag when external storage
                                // is unmounted or the cache file is gone.
                                if (cacheItem.cached) {
                                    if (!cacheAvailable || !radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(path, false);
                                        changedLibrary = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the cached flag either gets the
                                    // flag back, when its file exists on mounted storage, or is
                                    // reset to NONE. In both cases the row changes.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAvailable && radio.isCachedFile(cacheItem.fileName))
                                            radio.audioCacheService.setItemFlag(path, true);
                                        else
                                            radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        changedLibrary = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download starts only when online and only for a
                                // downloadable item that is not a live stream. Records still
                                // marked PLAYING or STREAMING are moved to STOPPED unless they are
                                // the current track of the playing list.
                                if (downloadAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        radio.audioCacheService.download(audioItem.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingList || !isCurrentTrack) {
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changedLibrary = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips setting changedLibrary.
                            if (isPlayingList && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                } else if (radio.audioService.isPaused())
                                    radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                changedLibrary = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the disk checks run and no playback status is
                    // written.
                    count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (radio.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (!cacheAvailable || !radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(path, false);
                                        changedLibrary = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && radio.isCachedFile(cacheItem.fileName))
                                        radio.audioCacheService.setItemFlag(path, true);
                                    else
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    changedLibrary = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return changedLibrary;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changedLibrary) {
            // onPostExecute runs on the UI thread. A cancelled pass, or one that changed nothing,
            // leaves the adapter alone.
            if (!isCancelled()) {
                if (changedLibrary) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Set when a metadata fetch starts. It is cleared by showTrackInfo, resetTrackInfo, cancelling
     * the progress dialog, a failed asset open and onDestroy, so a non-null value means a fetch is
     * still outstanding.
     */
    TrackInfoTask trackInfoTask;			// Background task to get track info
	/**
	 * Holds the uri of the last live stream whose info came back as StreamInfo.empty(), so
	 * isNewHtml skips fetching that same uri again. volatile makes a write from another thread
	 * visible to the UI thread.
	 */
	volatile String lastInvalidHtml;		// last stream whose status page could not be read
    /**
     * Saved and restored with the instance state. It decides whether onRestart and onStop talk to
     * the playlist manager.
     */
    private boolean playlistExpandable = false;
    private boolean playFirstOnLoad = false;
    private boolean retainingInstance = false;

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeId, and the share
     * fallback text uses it to look up the app name.
     */
    int iconResId = -1;
    boolean showingTrackInfo;            // true while dialog showing track info
    private View trackInfoView;     // view container for track info display
    /**
     * Taken from the live scroll view in onSaveInstanceState, restored in onCreate, and applied in
     * onPrepareDialog after layout. showTrackInfo and updateTrackInfoViews reset it to 0.
     */
    int trackInfoScrollY;                // y-position of track info window scroll view (used for rotation changes)
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem selectedItem;                // selected track for getting info
	private int toolbarColor;

	private ImageButton playButton = null;		// widget for play button
	private ImageButton pauseButton = null;		// widget for pause button
	private ImageButton stopButton = null;		// widget for stop button

	private Toast toast = null;					// actual toast used for displays

	/**
	 * Default ARGB values. applyToolbarTheme replaces both once a theme or swatch color is known.
	 */
	private int iconColor = 0xdfffffff;			// color of toolbar icons
	private int accentColor = 0xdfffffff;				// accent color

	private boolean audioServiceBound = false;
	private AudioService audioService;			// instance of music playback service
	/**
	 * Prevents a second bind while one is in flight between onStart and playTrack. onStop clears
	 * it only when the bind has completed.
	 */
	private boolean bindRequested = false;		// true if we have requested a bind with the music playback service
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * These flags gate the tone entries both when the context menu is built and again when an
	 * entry is handled.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;

	private boolean allowShare = true;
	private boolean allowShareMenu = true;	// flag for option menu allow share

	/**
	 * Each tick flips currentTimeView's visibility, and the flag flips after each toggle so ticks
	 * alternate between visible and invisible. It starts on Paused and stops on the other playback
	 * states and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;		// flag used to make time display blink

	/**
	 * Each run reads the service position; -1 means no position and shows "0:00". It schedules
	 * itself again 1000 ms later only while playing, so the loop ends on its own after a pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect, this refreshes the controls, restarts blinking if paused, and reconciles
	 * playlists. If the service already holds a non-empty list that isSameAs ours, the activity
	 * adopts the service's instance so both share index and state; otherwise the service gets
	 * ours. A pending autoplay then starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState playerState = audioService.getState();
				if (playerState == AudioService.PlaybackState.Paused) {
					// start blinking display again
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with no items is treated like no playlist and is replaced by
                // this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Relies on recyclerView, which onCreate assigns before onStart can bind.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack from the launching intent wins over playFirstOnLoad. Both are
                // consumed here so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

    /**
     * Keep a tone request alive across permission dialogs and the settings screen. -1 means none,
     * and every ending path resets both values to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Read from the launching intent's "AutoPlayTrack" extra only on first creation. It is
	 * consumed once, by refreshList or by onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from the bundle.
	 */
	private boolean needRefresh;

	/**
	 * Stores the request, then checks the storage write permission. Without it, the user is shown
	 * a rationale dialog whose OK button requests the permission, or the permission is requested
	 * directly; the answer arrives in onRequestPermissionsResult. With the permission already
	 * granted, the request code is mapped to its RingtoneManager type and applied at once.
	 */
	private void requestSetTone(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType was set to type at the top of this method, so the
								// request code is the same tone code.
								ActivityCompat.requestPermissions(Radio69296.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case REQUEST_WRITE_FILE_RINGTONE:
					setTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_FILE_NOTIFICATION:
					setTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_FILE_ALARM:
					setTone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the JSON file with the given max age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.action.LOAD", null, this, Radio69296_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69296_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    /**
     * Clears the outstanding-fetch state right away, then posts the dialog swap to the handler.
     * showingTrackInfo is set before showDialog because onPrepareDialog fills nothing while it is
     * false. Because the stream listener records a failed uri before calling here, an empty stream
     * result is logged as invalid.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        selectedItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String status;
                    if (isNewHtml(item.uri))
                        status = "Valid 7.html";
                    else
                        status = "Invalid 7.html";
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", status);
                }
            };
            handler.post(runnable);
        }
    }

	/**
	 * The mode goes onto both this playlist and the service's, which may be the same object. It is
	 * stored as the enum name under PLAYLIST_MODE so getShuffleMode can parse it back; commit
	 * writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service gets the mode through setRepeatMode, the playlist gets it directly, and the name
	 * is kept under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * For null or empty info, only the item title is used and the status block is left empty,
	 * which makes onPrepareDialog hide that section. Otherwise the song title follows after a
	 * blank line, for example "Morning" and "Song" give "Morning", newline, newline, "Song". A
	 * five-line block lists status, listeners, peak, maximum and bitrate. Artist, album and year
	 * are always cleared.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// Compared by identity with StreamInfo.empty(), the same check the stream listener uses to
		// record a failed uri.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			trackInfoTitle = item.title;
			shoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
			else
				trackInfoTitle = item.title;

			StringBuilder sb = new StringBuilder();
			int status;
			// A non-zero status is reported as online and zero as offline.
			if (streamInfo.status != 0) {
				status = R.string.metadata_status_online;
			} else {
				status = R.string.metadata_status_offline;
			}
			sb.append(getString(status)).append(newLine);
			sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newLine);
			sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newLine);
			sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newLine);
			sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
			shoutcast = sb.toString();
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. Back or an
	 * outside touch goes to cancelListener, so each way out of the dialog is handled.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Play and pause swap places. Pause shows only when the service is playing this very list, so
	 * while the service plays another list the play button stays visible. Both buttons are looked
	 * up lazily.
	 */
	private void updateControls(boolean isPlaying) {
		boolean show = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the cache service is bound, the name is non-empty and the path from
	 * getCachePath exists on disk. PrefetchTask passes a cache file name here.
	 */
	private boolean isCachedFile(String uri) {
		boolean isCached = false;
		if (audioCacheService != null && uri != null && uri.length() > 0) {
			String path = audioCacheService.getCachePath(uri);
			if (new File(path).exists())
				isCached = true;
		}
		return isCached;
	}

	/** Ends the pending track-info fetch. */
	void resetTrackInfo() {
		trackInfoTask = null;
		selectedItem = null;
	}

	/** Drops the track-info dialog, so the next showDialog builds it afresh. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** A fresh info view opens scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null uri other than the last one that failed. For example, after stream A
	 * fails, A gives false and B gives true; null always gives false.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		if (html != null && !html.equals(lastInvalidHtml))
			isNew = true;
		return isNew;
	}

	/**
	 * Builds "title (artist, album, year)" with the parenthesis only when at least one part is
	 * present and commas only between present parts, then adds the uri for remote items. For
	 * example, title "Morning" with only the album "Live" gives "Morning (Live)". With no title
	 * the uri is used alone. The result always comes wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String track = "";
		if (item != null) {
			String basename = item.title;
			if (basename != null && basename.length() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(basename);
				String artist = item.artist;
				String album = item.album;
				String date = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					sb.append(" (");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ").append(album);
						}
						if (hasDate) {
							sb.append(", ").append(date);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasDate) {
							sb.append(", ").append(date);
						}
					} else if (hasDate) {
						sb.append(date);
					}
					sb.append(")");
				}
				if (item.isRemote()) {
					if (sb.length() > 0)
						sb.append(" ");
					String uri = item.uri;
					sb.append(uri);
				}
				track = sb.toString();
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					track = item.uri;
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * Stores the request and explains it. OK opens the system write-settings screen for this
	 * package; onActivityResult then re-enters requestSetTone if writing is now allowed.
	 */
	private void requestWriteSettings(final int toneType, final int trackIndex) {
		pendingType = toneType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
						startActivityForResult(intent, REQUEST_SETTINGS);
						break;
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Only acts when the service is bound and the new list is non-null. If the service's list
	 * neither matches the current one nor isSameAs the new one, it returns without handing
	 * anything over. Otherwise the play index is kept when it still points at the service's
	 * current item, or searched for in the new list by item and then by uri. The index and
	 * playback state are copied before the service gets the list.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int playIndex = servicePlaylist.getCurrentIndex();
					// Example: the service shows index 4, but the item there is no longer its
					// current item after reordering. indexOf then finds that item at, say, 2, and
					// 2 becomes the new list's current index.
					if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem centeredItem = audioService.getCurrentItem();
						if (centeredItem != null) {
							playIndex = newPlaylist.indexOf(centeredItem);
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(centeredItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast so rapid messages replace each other instead of queuing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the toolbar theme's primary color. If the theme id resolves to 0, iconColor
	 * keeps its previous value. The accent takes the theme's secondary color, with iconColor as
	 * the fallback. SRC_IN keeps each icon's shape but replaces its color.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		accentColor = iconColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView trackTextView = (TextView)findViewById(R.id.track_title);
		if (trackTextView != null)
			trackTextView.setTextColor(iconColor);
		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null)
			timeTextView.setTextColor(iconColor);
		ImageView stopImageView = (ImageView)findViewById(R.id.stop);
		if (stopImageView != null)
			stopImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order: mounted storage, a playlist, an item at a valid index, not a live stream,
	 * and telephony for ringtones only. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the tone type.
	 */
	private void setTone(int trackIndex, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String toneType = getToneName(type);
						CharSequence message = getString(R.string.unable_to_set_live_stream, toneType);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toneType = getToneName(type);
			CharSequence message = getString(R.string.unable_to_set_no_external_storage, toneType);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view once and caches it. onStop never clears this cached view.
	 */
	private void setTimeText(String position) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(position);
	}

	/**
	 * Sets our current index, takes the item from the adapter, and, when both item and service
	 * exist, hands the service this playlist and sends a play intent with the track index. If the
	 * service is held but no longer bound, the same intent is used to bind again and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// updatePlaybackUi sets the title only while trackTitleView is null, so clearing it
			// here makes the new track's title appear.
			trackTitleView = null;	// ensure we get a fresh view instance
			if (audioServiceBound) {
				updatePlaybackUi();
			} else {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * statusText is saved in onSaveInstanceState and restored in onCreate so the title survives
	 * rotation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types have a name. Any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getToneName(int type) {
		int messageId;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
		}
		return getString(messageId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
		if (position < 0)
			return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio69296");
    }

	/**
	 * The group id selects the action and the item id carries the row position, which
	 * onContextItemSelected reads back. Track info needs a real item. Downloadable items get a
	 * delete entry when cached, and otherwise entries to download and play, download, or cancel.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && isPhoneCapable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (allowNotification)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarm)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			if (item != null && item.isDownloadable() && audioCacheService != null) {
				if (audioCacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
			}
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio69296_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only a REQUEST_SETTINGS result is handled here. If writing is now allowed and a request is
	 * pending, requestSetTone continues with the storage permission; otherwise the pending request
	 * is dropped.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrackIndex != -1)
						requestSetTone(pendingType, pendingTrackIndex);
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play resends this list with its current index. Previous and next go through the service when
	 * this list is playing; otherwise they only move our own index and redraw the rows. Shuffle
	 * toggles, and repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio69296");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// A missing playlist or a null mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * Cases that build an intent leave it in intent, and it is started once after the switch; this
	 * covers pause, stop, and download or delete while the cache service is not bound. An item id
	 * of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		switch (item.getGroupId()) {
			case 1:		// ringtone
				// If settings cannot be written, the write-settings request runs first. The tone
				// code and position travel with it as pending values.
				if (allowRingtone) {
					if (canWriteSettings())
						requestSetTone(REQUEST_WRITE_FILE_RINGTONE, trackIndex);
					else
						requestWriteSettings(REQUEST_WRITE_FILE_RINGTONE, trackIndex);
				}
				break;

			case 2:		// notification sound
				if (allowNotification) {
					if (canWriteSettings())
						requestSetTone(REQUEST_WRITE_FILE_NOTIFICATION, trackIndex);
					else
						requestWriteSettings(REQUEST_WRITE_FILE_NOTIFICATION, trackIndex);
				}
				break;

			case 3:		// alarm sound
				if (allowAlarm) {
					if (canWriteSettings())
						requestSetTone(REQUEST_WRITE_FILE_ALARM, trackIndex);
					else
						requestWriteSettings(REQUEST_WRITE_FILE_ALARM, trackIndex);
				}
				break;

			case 4: {	// share
				if (allowShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							// This fallback names the app only when the built text is empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppUtils.getAppName(this, iconResId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
			}

			// Only records the item and opens the progress dialog. The fetch itself starts in
			// onPrepareDialog.
			case 6:		// track info
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						selectedItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			// Builds a play PendingIntent that carries the playlist id, manager prefix and title,
			// plus a nested load PendingIntent so the service can reload this playlist. Each
			// PendingIntent takes its own RequestCodes.next() value. The download goes to the
			// bound cache service, or to a DOWNLOAD intent that carries the play intent.
			case 11:	// cache and play
				if (playlist == null)
					break;
				audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					break;
				if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					// This local shadows the field with the same value for the extras below.
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						String id = playlist.id;
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", id);
					}
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69296_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
					}
					Intent loadIntent = Radio69296_PlaylistManager.buildLoadIntent(this, "Radio69296_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						if (audioCacheService != null)
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio69296");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 12:	// download
				if (playlist == null)
					break;
				audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					break;
				if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;
				// Bound service: download directly. Unbound: the intent built here is started
				// after the switch.
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri);
				} else {
					intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
				}
				break;

            case 13:	// cancel download
                // Cancelling needs the bound cache service; with no service, nothing happens.
                if (playlist == null || audioCacheService == null)
                    break;
                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    break;
                audioCacheService.cancelDownload(audioItem.uri);
                break;

			case 14:
			case 15:	// play
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio69296");
				break;

			// Pause and stop apply only when this list is the service's and trackIndex is its
			// current track. Any other row is ignored.
			case 16: {	// pause
				if (audioService == null || playlist == null)
					break;
				boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (!isPlayingList || !playlist.isCurrentIndex(trackIndex))
					break;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				break;
			}

			case 17: {	// stop
				if (audioService == null || playlist == null)
					break;
				boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (!isPlayingList || !playlist.isCurrentIndex(trackIndex))
					break;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				break;
			}

			// The current track of the playing list also has its service position reset. Any track
			// has its cached progress set to 0 when the cache service is bound, and the rows
			// redraw only if something changed.
			case 18: {	// reset the track's playback position
				if (audioService == null || playlist == null)
					break;
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null)
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			}

            case 19:	// delete
				if (playlist == null)
					break;
				audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					break;
				if (audioCacheService != null) {
					audioCacheService.deleteCacheFile(audioItem.uri);
				} else {
					intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		if (intent != null) {
			startService(intent);
		}

		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons, and sets up the list. It then restores
	 * track-info and refresh state from the bundle, reads the autoplay extra on first creation
	 * only, and either asks the manager for the playlist or builds it from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio69296_activity_title);

		// With NO_ID the inflated controls keep their own layout id. The stub is hidden if
		// inflation returns null.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (iconResId == -1)
			iconResId = AppUtils.getThemeId(this);
		// The local flag is also true when a fetch was pending (selectedItem restored), while the
		// field keeps only the dialog flag. Either one drops the load age to 0 below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			selectedItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (selectedItem != null)
				showingTrackInfo = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        Intent intent = getIntent();
        // Extras are read only when there is no saved state, so a rotation does not replay
        // autoplay.
        if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;
		// When the manager is idle, an expandable list is requested through loadPlaylist and a
		// fixed one is built in place. While the manager is busy its result is awaited, and the
		// animation starts if it is saving or expanding.
		if (!Radio69296_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio69296_track_types, R.array.Radio69296_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || showingTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Radio69296/radio_playlist_27";
				builder = builder.addTracks(this, R.array.Radio69296_track_files, R.array.Radio69296_track_titles,
						R.array.Radio69296_track_descriptions, R.array.Radio69296_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio69296_track_types, R.array.Radio69296_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio69296_PlaylistManager.isSavingOrExpanding(this))
				startRefreshAnimation();
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adViewContainer);

		// The rotation at creation time is stored in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the outstanding fetch and drops the dialog. When no task
				// exists, only the dialog's own cancel happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							selectedItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	/**
	 * Share is always shown as an action. Refresh stays only when needRefresh is set, and a
	 * refresh animation that was requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (allowShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adViewContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adViewContainer);
	}

	/**
	 * Cancels an outstanding fetch and stops the blink timer. The service reference is dropped;
	 * the unbind itself happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		selectedItem = null;

		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio69296");
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);
				handled = true;
				break;

			case R.id.share: {
				String text;
				// With a track loaded, the text is built from the service's now-playing text,
				// skipping the no_track placeholder, plus the uri of a remote item. Otherwise it
				// comes from this list's current item, with the app name as the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					StringBuilder sb = new StringBuilder();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						sb.append(getString(R.string.listening_to, title));
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (sb.length() > 0)
							sb.append(" ");
						sb.append(currentItem.uri);
					}
					text = sb.toString();
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildListeningText(playlist.getCurrentItem());
					} else {
						text = "";
					}
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppUtils.getAppName(this, iconResId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				// Returning false lets the superclass also see the shuffle items.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			default:
				handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The first fully visible row is stored here so refreshList can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Each optional section of the info dialog (artist, album, year, stream status, description)
	 * is shown with its text when non-empty; otherwise its heading, rule line and text are hidden.
	 * The scroll restore is posted so it runs after layout, and it happens only in the description
	 * branch. The progress case starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		View artistHeading;
		View artistLine;
		TextView artistText;
		View albumHeading;
		View albumLine;
		TextView albumText;
		View yearHeading;
		View yearLine;
		TextView yearText;
		View shoutcastHeading;
		View shoutcastLine;
		TextView shoutcastText;
		View descriptionHeading;
		View descriptionLine;
		TextView descriptionText;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null)
					return;
				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title = trackInfoTitle;
					else title = getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;

			// A live stream gets a StreamInfoTask, unless its uri failed last time, in which case
			// empty info shows at once. An asset gets an AssetTrackInfoTask on its file
			// descriptor, and anything else gets TrackInfoTask2 on its uri. A null item posts an
			// error toast.
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem item = selectedItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							selectedItem = item;
							MediaLoader.MediaLoadListener listener = new MediaLoader.MediaLoadListener() {
								@Override
								public void onStreamInfo(StreamInfo streamInfo) {
									// remember streams whose status page could not be read
									if (streamInfo == StreamInfo.empty())
										lastInvalidHtml = item.uri;
									showTrackInfo(item, streamInfo);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
							return;
						}
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					selectedItem = item;
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio69296MetadataCallback(this, item));
						trackInfoTask = assetTask;
						try {
							String track = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String fileName;
							// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". A null
							// or empty folder opens the uri as given.
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + track;
							else
								fileName = track;
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetTask.execute(fd);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							selectedItem = null;
							if (handler != null) {
								handler.post(new Radio69296ErrorRunnable(this, item));
							}
							return;
						}
					}
					TrackInfoTask2 info = new TrackInfoTask2(new Radio69296MetadataCallback(this, item));
					trackInfoTask = info;
					info.execute(item.uri);
					return;
				}
				if (handler != null) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Radio69296.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					};
					handler.post(runnable);
				}
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
				return;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a grant, the tone is applied to the stored pendingTrackIndex. Pending values are cleared
	 * afterwards in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_FILE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_FILE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_FILE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list, the manager's stored status decides: EXPANDED expands again, SAVED
	 * reloads with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Radio69296_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here match the ones onCreate reads. The scroll offset is taken from the
	 * live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (selectedItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", selectedItem);
		savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per cycle, guarded by bindRequested, and binds the cache
	 * service if needed. It registers three receivers with LocalBroadcastManager, so only
	 * broadcasts from inside this app reach them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// No save while the manager is still expanding. The expand request asks for a save of its
		// own.
		if (playlistExpandable) {
			if (!Radio69296_PlaylistManager.isExpanding(this))
				savePlaylist();
		}
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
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
		// Removing queued runs ends the progress loop while stopped. The cached views below are
		// cleared so they are looked up again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A toolbar color of -1 leaves the control bar background unchanged. The icon color is passed
	 * on, and -1 there makes applyToolbarTheme use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarTheme(iconColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Every broadcast is ignored unless this list is the one the service plays. STATE_CHANGED
	 * parses its state with valueOf, which throws on a missing or unknown name, updates the
	 * controls and blinking, and then redraws the rows. Text changes map empty text to no_track
	 * and blank the title while stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updateControls(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// After a stop, a real title is cleared, but the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Paused:
						updateControls(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Has no handling, and this class never registers it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Before API 23 (M) writing settings needs no grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise refreshPending stays
	 * true so onCreateOptionsMenu can retry.
	 */
	private void startRefreshAnimation() {
		boolean failed = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			failed = false;
		}
		refreshPending = failed;	// retry once the menu item exists
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}

	/**
	 * Acts only when the service plays this list. The title is set only while trackTitleView is
	 * null. Before scheduling progressUpdater, queued runs are removed so just one update loop is
	 * active.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published through the static setter before the SAVE intent starts, so the
	 * manager saves this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.action.SAVE", null, this, Radio69296_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69296_playlist.json");
		Radio69296_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
	 * to the saved row. A pending track plays only when the service is stopped, or paused on a
	 * different list. autoPlayTrack is consumed either way, and playFirstOnLoad is cleared.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69296));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean itemMatches = playlist.isSameAs(audioService.getPlaylist());		// item matches if same playlist
				if (audioService.isStopped() || (audioService.isPaused() && !itemMatches))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!playFirstOnLoad)
					return;
				boolean itemMatches = playlist.isSameAs(audioService.getPlaylist());		// item matches if same playlist
				if (audioService.isStopped() || (audioService.isPaused() && !itemMatches))
					playTrack(0);
			}
			playFirstOnLoad = false;
		}
	}

	/**
	 * This named file holds the shuffle and repeat modes, while the list position lives in the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		String SHARED_PREFS_NAME = "com.mivorio.dev396765.app379971.AudioActivity";
	    return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A saved name wins and is parsed with valueOf, which throws on an unknown name. Without one,
	 * the mode comes from the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. Playback state and current
            // track are stored alongside when a playlist exists.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Publishes a playlist built with this list's key and modes but no added tracks, then asks the
	 * manager to expand it from the four resource arrays and save afterwards. The refresh
	 * animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69296.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69296_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69296/radio_playlist_27";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio69296_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69296_track_files);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69296_track_titles);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69296_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69296_track_types);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69296_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
}
