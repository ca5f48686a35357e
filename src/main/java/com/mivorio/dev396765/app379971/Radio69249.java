package com.mivorio.dev396765.app379971;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * Serves as the click listener for the play, pause and stop buttons and as the adapter's row-click
 * and context-menu listener, so every user action on the screen ends up in one of this class's
 * handlers.
 */
public class Radio69249 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Intent extras read in onCreate only when there is no saved state. The int extra becomes
	 * autoPlayTrackIndex, and its default of -1 means nothing is played automatically.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String SRC_NOTIFICATION = "fromNotification";

	/**
	 * Prefix of FILENAME, so the playlist manager loads and saves this screen's playlist as
	 * Radio69249_playlist.json.
	 */
	private static final String PLAYLIST_PATH = "Radio69249";

	private static final String TAG = "Radio";

	private static final String PLAYER_STATE = "playerState";

	/**
	 * Milliseconds between progressUpdater runs. The updater reposts itself after this delay only
	 * while the service reports that it is playing, so the loop ends on its own when playback
	 * stops.
	 */
	private static final int PLAYER_POSITION_UPDATE_INTERVAL = 1000;

	/**
	 * Copied into audioService.playerType and sent as the PLAYER_TYPE extra whenever this screen
	 * hands its playlist to the service or starts playback.
	 */
	private static final int PLAYER_TYPE = 3;

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum age
	 * when the saved playlist is loaded on a fresh start or a restart; onCreate passes 0 instead
	 * when it is restoring track-info state.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Bundle key under which lastBadHtml survives recreation, so an address that isNewHtml already
	 * rejects is still rejected afterwards.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Bundle keys for the track-info state written in onSaveInstanceState and read back in
	 * onCreate. The scroll key is written only while the info dialog is showing, so onCreate falls
	 * back to 0 otherwise.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	/**
	 * Bundle keys for the refresh-action state, so a recreated activity still offers the refresh
	 * item and resumes its animation if an expand was under way.
	 */
	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String SHOW_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String FILENAME = PLAYLIST_PATH + "_playlist.json";

	/**
	 * Each code serves both as the type passed to setTrackAsSoundWithPermission and as the
	 * runtime-permission request code. This lets onRequestPermissionsResult map the answer back to
	 * the ringtone, notification or alarm sound type.
	 */
	private static final int REQUEST_CODE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to retry the
	 * pending sound request once writing is allowed.
	 */
	private static final int REQUEST_CODE_EXTERNAL_STORAGE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. onCreateItemContextMenu uses the track index as each entry's item
	 * id, and onContextItemSelected switches on the group and reads the index back from the id.
	 */
	private static final int EDIT_SOUND_MENU_GROUP = 1;
	private static final int EDIT_NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int EDIT_ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_TRACK_MENU_GROUP = 4;
	private static final int AUDIO_TRACK_INFO_GROUP = 6;

	/**
	 * Download and playback groups handled in onContextItemSelected. onCreateItemContextMenu
	 * offers DELETE_CACHE_ITEM_GROUP for an item that is already cached, and the download,
	 * download-and-play and cancel entries otherwise.
	 */
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_ITEM_GROUP = 12;
	private static final int DELETE_DOWNLOAD_GROUP = 13;
	private static final int AUDIO_PLAY_GROUP = 14;
	private static final int AUDIO_PLAY_NOW_GROUP = 15;
	private static final int AUDIO_PAUSE_GROUP = 16;
	private static final int MUSIC_STOP_GROUP = 17;
	private static final int RESET_PROGRESS_GROUP = 18;
	private static final int DELETE_CACHE_ITEM_GROUP = 19;

	/**
	 * When the cache service connects, it switches to CACHE_FILENAME first and then merges
	 * SD_CACHE_FILENAME, in that order.
	 */
	private static final String SD_CACHE_FILENAME = "Radio69249_cache.dat";
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Managed-dialog id of the progress dialog shown while track info is fetched. The finished
	 * info dialog itself uses id 2.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	private static boolean isFirstLaunch = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable queries it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentLinkChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last toolbar swatch colour reported by onToolbarSwatchReady. It stays unset when the
	 * reported swatch is -1.
	 */
	private int toolbarSwatchColor;

	/**
	 * Text most recently passed to setTrackTitle, kept even when no title view exists. It is saved
	 * across recreation and compared with the no_track string to decide whether a stopped state
	 * should blank the title.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. It is null until the bind completes,
	 * which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service connects. While it is null, the download and delete actions start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop. Its doInBackground
	 * reads this activity's fields through its activity reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Texts shown by the track-info dialog. setTrackInfo fills them, onPrepareDialog reads them,
	 * and onSaveInstanceState and onCreate carry them across recreation; trackInfoScrollY is reset
	 * to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a fetch is under way. It is saved as a
	 * parcelable so a recreated activity knows a fetch was pending, and it is cleared whenever the
	 * fetch ends, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running background fetch, if any. The progress dialog's cancel listener and onDestroy
	 * both cancel it and set it to null.
	 */
	TrackInfoTask pendingLoadJob;
	/**
	 * Address for which isNewHtml answers false, which makes onPrepareDialog skip the stream-info
	 * request and show empty info. Declared volatile, so a write on one thread is visible to reads
	 * on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist resources need expanding through Radio69249_PlaylistManager. It decides
	 * between loading and building the playlist in onCreate, saving in onStop, and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service exist.
	 * onServiceConnected and refreshPlaylistView clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null before the menu exists or when the refresh action has been
	 * removed. While it is null, startRefreshAnimation sets startProgressWhenReady instead of
	 * animating.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * startProgressWhenReady makes onCreateOptionsMenu start an animation that was requested
	 * before the menu existed. needRefreshAction decides whether the refresh item stays in the
	 * menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True from the moment the info dialog is shown until OK or cancel closes it. It is saved so
	 * the dialog state survives recreation, and it gates both the filling in onPrepareDialog and
	 * the scroll-offset save.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist this screen shows. Manager broadcasts replace it with the loaded or expanded
	 * playlist, and onServiceConnected replaces it with the service's own instance when the two
	 * are the same.
	 */
	private Playlist playlist;

	/**
	 * View references looked up lazily through findViewById by the helpers that use them. onStop
	 * drops trackTitleView and seekBar, and playTrack drops trackTitleView so that
	 * updateNowPlaying writes the title again.
	 */
	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Replaced in onCreate by AppUtils.getThemeId while it is still -1. It is used to look up the
	 * app name for share text when no track label is available.
	 */
	int appId = -1;

	// Needed to handle permission results
	private int pendingPermissionRequest = -1;
	/**
	 * Track index waiting on a permission or write-settings answer, paired with
	 * pendingPermissionRequest above. -1 means none, and every path that finishes or abandons the
	 * request resets both fields to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Single Toast reused by showToast, so a new message updates this toast's text instead of
	 * creating another one.
	 */
	private Toast toast = null;

	/**
	 * Default colours, kept until applyThemeColor replaces them from the toolbar theme or from the
	 * swatch text colour.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true only between onServiceConnected and either a disconnect or onStop.
	 * bindRequested stops onStart from binding again while a bind from playTrack or an earlier
	 * onStart is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Capability flags that decide which context-menu entries onCreateItemContextMenu adds and
	 * whether onContextItemSelected acts on them. canShareFlag controls the share item of the
	 * options menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean canShareFlag = true;

	/**
	 * Visibility that the next blink tick applies; it is flipped after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the looper of the thread that constructs the activity, so runnables posted from
	 * showTrackInfo or onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track to play once the playlist and the service are both ready, taken from the launch
	 * intent; -1 means none. It is cleared after playTrack is attempted in onServiceConnected or
	 * refreshPlaylistView.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Connection for AudioService. When the service arrives, it refreshes the now-playing display,
	 * resumes blinking for a paused session of this playlist, reconciles the playlists, and then
	 * plays any pending auto-play track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			showsElapsedTime();
			updateNowPlaying();

			// Receivers are unregistered while the activity is stopped, so a paused state reached
			// in the meantime is picked up here and shown by blinking the elapsed time.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty playlist that isSameAs this one, the
			// activity adopts the service's instance, so both share one current index and state.
			// If the service holds no playlist or an empty one, this playlist is handed over. A
			// different non-empty playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;

						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(isCachingEnabled());
				}

				isCachingEnabled();

				// A specific auto-play index takes precedence over autoPlayPending; returning here
				// keeps playTrack(0) from also running.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect, the cache file is switched, the SD cache file
	 * is merged, and a CacheSyncTask is started over this playlist's items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile(CACHE_FILENAME);
			audioCacheService.mergeCacheFile(SD_CACHE_FILENAME);
			// The task is built after the switch and merge calls, so its scan reads the cache as
			// those calls left it. Its activity field must be set before execute because
			// doInBackground reads it immediately.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio69249.this;
			cacheSyncTask.execute();
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			isCachingEnabled();
		}
	};

	// Toggles the elapsed time text while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the elapsed time and flips blinkVisible, so the text
			// alternates. The tick does nothing until timeText has been looked up.
			if (timeText != null) {
				if (blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and displays it. With a seek bar, it updates the bar and the time
	 * and reposts on the bar; without one, it updates only the time text and reposts on that view.
	 * It reposts only while playing, and updateNowPlaying restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PLAYER_POSITION_UPDATE_INTERVAL);
					}
					return;
				}

				showsElapsedTime();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(formatTime(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeText.postDelayed(progressUpdater, PLAYER_POSITION_UPDATE_INTERVAL);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track: the title, then a parenthesised list of the non-empty
	 * artist, album and year, then the address for remote items, all wrapped in the listening_to
	 * string. With no title, the address alone is used; with neither, the label is empty before
	 * wrapping.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", artist "A", empty album and year "1999" give "Song (A,
				// 1999)". With only album "B" and the year, the result is "Song (B, 1999)"; with
				// only the year, "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";

					if (hasArtist) {
						text += artist;

						if (hasAlbum) {
							text += ", " + album;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							text += year;
						}
					} else {
						text += album;

						if (hasYear) {
							text += ", " + year;
						}
					}

					title = text + ")";
				}

				// Remote items get their address after a space; for example, title "Song" and
				// address u give "Song u".
				if (item.isRemote()) {
					label = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					label = title;
				}
			} else {
				// Without a title, the address stands alone. If the address is also null or empty,
				// label stays the empty string.
				if (item.uri != null && item.uri.length() > 0) {
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Records the request as pending, then runs it at once if storage writing is already granted.
	 * Otherwise it asks for the permission with type as the request code, so
	 * onRequestPermissionsResult can finish the job. When the system says a rationale is due, a
	 * confirm dialog comes first and only its OK button asks.
	 */
	private void setTrackAsSoundWithPermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// OK reuses pendingPermissionRequest as the request code. Cancel, any other button and
			// dismissal all clear both pending fields, so an abandoned prompt leaves nothing
			// behind.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio69249.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										return;
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The pending fields stay set here, since onRequestPermissionsResult reads
			// pendingTrackIndex when the answer comes.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		// Maps the request code onto the matching RingtoneManager type; an unknown code starts
		// nothing.
		switch (type) {
			case REQUEST_CODE_EXTERNAL_STORAGE_SET_RINGTONE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Reached only on the immediate, already-granted path, so the request is complete and the
		// pending fields are reset.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks Radio69249_PlaylistManager to load FILENAME, passing oldness as the maximum age. The
	 * outcome arrives later through PlaylistManagerReceiver: PLAYLIST_LOADED adopts the playlist,
	 * and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long oldness) {
		Intent loadIntent = new Intent("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.action.LOAD", null, this,
				Radio69249_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", FILENAME);
		loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", oldness);
		startService(loadIntent);
	}

	/**
	 * Ends a fetch and swaps the progress dialog for the info dialog. The pending fields are
	 * cleared at once, but the dialog work is posted to handler, so it runs on the handler's
	 * thread whichever thread calls this. The scroll offset is reset so the new info opens at the
	 * top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingLoadJob = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					Analytics.trackEvent(TAG, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist, which may be the
	 * same object, then stores it under PLAYLIST_MODE, which getPlaylistShuffleMode reads first. A
	 * null or empty message, which the options menu passes, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", order.name());
				// commit updates the stored value before returning, so a following
				// getPlaylistShuffleMode already sees the new mode.
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Follows the same pattern as setShuffleMode for the repeat mode: the service, the local
	 * playlist, then the REPEAT_MODE preference and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog texts. With real stream info, the title gets two line separators and the
	 * song title, and the trackInfoShoutcast text lists status, listeners, peak, maximum and
	 * bitrate on five lines; otherwise only the item title is used. Artist, album and year are
	 * always cleared, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// The comparison is by reference, so only the very instance that StreamInfo.empty()
		// returns counts as no info; onPrepareDialog passes that instance for a rejected address.
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");

			// Example: item title "Station" and song title "Tune" give "Station", a blank line,
			// then "Tune".
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero status selects the online text, and zero selects the offline one.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ separator + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument: BUTTON_POSITIVE
	 * for OK and BUTTON_NEGATIVE for Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows the pause button and hides play only when force is true and the service is on this
	 * playlist; in every other case play is shown and pause is hidden. Callers pass the service's
	 * isPlaying result, or a fixed true or false from a state broadcast.
	 */
	private void updatePlayPauseButtons(boolean force) {
		// Set a flag based on force and play state
		boolean pausing = force && isPlayingThisPlaylist();

		// If pause button should be visible, then play button should be hidden.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pausing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pausing) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean usesSeekBar() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file at the
	 * service's cache path exists.
	 */
	private boolean isCachedFileAvailable(String file) {
		return audioCacheService != null && file != null && file.length() > 0
				&& new File(audioCacheService.getCachePath(file)).exists();
	}

	/**
	 * False for a null address and for the address stored in lastBadHtml. Any other address counts
	 * as new, including every address while lastBadHtml is null.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Used when the app may not change system settings. OK opens the write-settings screen for
	 * this package with request code 50, and onActivityResult picks the request up again; Cancel,
	 * other buttons and dismissal clear the pending fields.
	 */
	private void promptWriteSettings(final int type, final int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@SuppressLint("InlinedApi")
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE: {
								// This settings action exists from API 23 on. The lint warning is
								// suppressed because canWriteSettings returns true below that
								// level, so this prompt is only reached on API 23 and later.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
								startActivityForResult(intent, REQUEST_CODE_EXTERNAL_STORAGE_WRITE_SETTINGS);
								return;
							}
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Brings the loaded playlist in line with the one the service is playing
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Hands the loaded playlist to the service, first carrying over its position. If the
		// service's playlist does not match this screen's but isSameAs the loaded one, the
		// service's current item is found in the loaded list and made current. A service playlist
		// that is the same as neither stops the hand-over. The playback state is copied whenever
		// the service had a playlist and the hand-over goes ahead.
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's own index is trusted only if the item at it is the service's
					// current item. Otherwise the current item is looked up again, first as an
					// item and then by address; an index of -1 leaves the loaded playlist's index
					// as it is.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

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

	private static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * Sets tintColor from the argument or, when the argument is -1, from the toolbar theme's
	 * primary colour; it stays unchanged if no toolbar theme is set. accentColor is then derived
	 * as the theme's secondary colour. Finally, the play, pause and stop icons are tinted, and the
	 * title and time texts coloured.
	 */
	private void applyThemeColor(int overrideColor) {
		if (overrideColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				overrideColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				tintColor = overrideColor;
			}
		} else {
			tintColor = overrideColor;
		}

		accentColor = tintColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), tintColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(tintColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(tintColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for ringtones only, that the device has telephony.
	 * The first failed check shows a toast and stops. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the sound type.
	 */
	private void startSetRingtoneService(int trackIndex, int saveAs) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(saveAs)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && saveAs == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", saveAs);
					startService(setIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(saveAs)),
				Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Makes index current. Then, only when the adapter has an item at that index and the service
	 * exists, it hands the playlist over with auto-play off and starts the play action for that
	 * index. If the service is not bound yet, it binds and onServiceConnected refreshes the
	 * display; otherwise updateNowPlaying runs at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropping the cached title view makes updateNowPlaying call setTrackTitle again,
			// since it sets the title only while that view is null.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * statusText is recorded before the view lookup, so it holds the title even when the view does
	 * not exist.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers pass only the three sound types.
	 */
	private String getSoundTypeName(int type) {
		int resName;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resName = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resName = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resName);
	}

	private static String buildEventName() {
		return TAG.toLowerCase() + "_event";
	}

	/**
	 * Asks for the playlist to be rebuilt from the track resources. An empty builder carries the
	 * key, modes and owner to the manager through setLoadedPlaylist. The service intent names the
	 * resource arrays and FILENAME and asks for a save after expansion. The refresh animation runs
	 * until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio69249_PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.key = "Radio69249/radio_playlist_11";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// Hand the playlist to the PlaylistManager before it expands it
		Radio69249_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69249_track_files);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69249_track_titles);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69249_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69249_track_types);

		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the current playlist. It then
	 * scrolls to the saved position and carries out any pending auto-play once both the playlist
	 * and the service exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// Populate list using adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69249));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingExpectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !playingExpectedPlaylist). A stopped
				// service, or one paused on another playlist, is started; a session paused on this
				// playlist stays paused.
				if (audioService.isStopped() || audioService.isPaused() && !playingExpectedPlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playingExpectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingExpectedPlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preference file that holds the shuffle and repeat modes. Scroll position and playback
	 * state use getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode takes precedence; otherwise this playlist's mode is used, then the service's,
	 * then SEQUENTIAL. Enum valueOf throws IllegalArgumentException if the stored name matches no
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode order = null;
		SharedPreferences prefs = getPrefs();
		String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedOrder != null) {
			order = Playlist.ShuffleMode.valueOf(savedOrder);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restore scroll position
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's playback state and current index, in this activity's own preferences.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);

					// Also save playlist state
					if (playlist != null) {
						ed.putString(PLAYER_STATE, playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * Forces the time text visible after stopping, so a blink never leaves it hidden. Nothing
	 * happens while timeText is still null.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeText != null) {
			blinkTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Only a manager that reports PHONE_TYPE_NONE means no telephony; a null manager counts as
	 * having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view now if the menu exists. Otherwise it sets
	 * startProgressWhenReady so that onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Also clears startProgressWhenReady, so a later menu creation does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Refreshes the title, elapsed time and buttons only when the service is on this playlist. The
	 * title is set only while trackTitleView is null, which is on first display or after playTrack
	 * or onStop has dropped it.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeText != null) {
					// Removing before posting keeps a single updater chain, even when this runs
					// again while a run is already scheduled.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, PLAYER_POSITION_UPDATE_INTERVAL);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes this playlist through the manager's static setLoadedPlaylist before starting SAVE,
	 * the same hand-over that expandPlaylist uses.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.action.SAVE", null, this,
				Radio69249_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", FILENAME);

		Radio69249_PlaylistManager.setLoadedPlaylist(playlist);

		startService(saveIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent(TAG, "Play", "Radio69249");
	}

	/**
	 * Every entry uses the track index as its item id. The info entry and the title header need a
	 * non-null item. Download entries also need a downloadable item and a bound cache service: a
	 * cached item gets delete, any other gets download, download-and-play and cancel.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_TRACK_INFO_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasTelephony()) {
				menu.add(EDIT_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(EDIT_NOTIFICATION_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(EDIT_ALARM_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(SHARE_TRACK_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isDownloadable() && audioCacheService != null) {
				if (audioCacheService.isCached(item.uri)) {
					menu.add(DELETE_CACHE_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(DOWNLOAD_AND_PLAY_GROUP, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(DOWNLOAD_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_download);
					menu.add(DELETE_DOWNLOAD_GROUP, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio69249_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLinkChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, a request whose two pending fields are still set
	 * is retried through setTrackAsSoundWithPermission, which then checks storage permission. If
	 * writing is still not allowed, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_EXTERNAL_STORAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setTrackAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			// Play hands this playlist to the service and starts the current track, or track 0
			// when there is no playlist.
			case R.id.play: {
				// Start playing the current item
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(TAG, "Play", "Radio69249");
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// When this playlist is playing, the service moves to the previous track. Otherwise
			// only this playlist's cursor moves and the rows redraw, so nothing starts playing.
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					// Play previous track
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					// Play next track
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// The current mode comes from getPlaylistShuffleMode, so the stored preference decides
			// which way the toggle goes.
			case R.id.indicator_shuffle: {
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is
			// no playlist.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Item ids carry the track index. The info entry sets trackInfoItem and shows the progress
	 * dialog, whose onPrepareDialog starts the fetch; groups that are not listed go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == AUDIO_TRACK_INFO_GROUP) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(id);
				if (selected != null) {
					trackInfoItem = selected;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		switch (groupId) {
			// Sound entries first make sure the app may change system settings, then go through
			// the storage-permission path.
			case EDIT_SOUND_MENU_GROUP: {
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(REQUEST_CODE_EXTERNAL_STORAGE_SET_RINGTONE, id);
					} else {
						promptWriteSettings(REQUEST_CODE_EXTERNAL_STORAGE_SET_RINGTONE, id);
					}
				}
				break;
			}
			case EDIT_NOTIFICATION_SOUND_MENU_GROUP: {
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(REQUEST_CODE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, id);
					} else {
						promptWriteSettings(REQUEST_CODE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, id);
					}
				}
				break;
			}
			case EDIT_ALARM_SOUND_MENU_GROUP: {
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(REQUEST_CODE_EXTERNAL_STORAGE_SET_ALARM_SOUND, id);
					} else {
						promptWriteSettings(REQUEST_CODE_EXTERNAL_STORAGE_SET_ALARM_SOUND, id);
					}
				}
				break;
			}
			case SHARE_TRACK_MENU_GROUP: {
				if (canShare) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem selected = playlist.getItem(id);
						if (selected != null) {
							// An empty label falls back to the listening_to text with the app
							// name.
							String label = buildTrackLabel(selected);
							String shareData = label.length() == 0
									? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : label;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareData);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Queues a download whose completion fires a PendingIntent that plays this track
			// through AudioService. The play intent carries the index, player type, playlist id,
			// manager prefix, title, and a PendingIntent that reloads the saved playlist.
			case DOWNLOAD_AND_PLAY_GROUP: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(id);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Build the play intent that runs once the download is ready
						int requestCode = RequestCodes.next();

						Playlist playlist = this.playlist;

						String name = selected.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", PLAYER_TYPE);

						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69249_PlaylistManager.getActionPrefix());

						if (name != null && !name.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", name);
						}

						Intent loadPlaylistIntent = Radio69249_PlaylistManager.createLoadIntent(this, FILENAME);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						// With flag 0, getService returns an existing PendingIntent when the
						// request code matches and the intents differ only in extras. The fresh
						// RequestCodes.next() codes keep each download's play and load intents
						// apart.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// A bound cache service is called directly. Otherwise AudioCacheService is
						// started with the DOWNLOAD action and the same autoplay intent.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selected.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent(TAG, "Play", "Radio69249");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download without playback; live streams and items that are not downloadable are
			// skipped.
			case DOWNLOAD_ITEM_GROUP: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(id);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", selected.uri);
							intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);

							startService(intent);
						} else {
							audioCacheService.download(selected.uri);
						}
					}
				}
				break;
			}
			case DELETE_DOWNLOAD_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(id);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				break;
			case AUDIO_PLAY_GROUP:
			case AUDIO_PLAY_NOW_GROUP:
				playTrack(id);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(TAG, "Play", "Radio69249");
				break;
			// Pause and stop act only when the service is on this playlist and the index is its
			// current track.
			case AUDIO_PAUSE_GROUP: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case MUSIC_STOP_GROUP: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// For the current track, the service position is reset as well. For any other track,
			// only the cache's stored progress is set to 0, which needs the cache service. The
			// rows redraw only when something changed.
			case RESET_PROGRESS_GROUP: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(id), 0);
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
			}
			case DELETE_CACHE_ITEM_GROUP:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(id);
					if (selected != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", selected.uri);

							startService(intent);
						} else {
							audioCacheService.deleteCacheFile(selected.uri);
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
	 * Builds the screen in this order: the controls from the view stub, the button listeners, the
	 * list, then the saved state, the launch-intent auto-play and the playlist source, followed by
	 * volume keys, the ad banner, rotation and theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio69249_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated controls keep the id from their
			// own layout.
			controls.setInflatedId(-1);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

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

		// Set up list of tracks
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppUtils.getThemeId(this);
		}

		// justLoaded is true when the saved state showed the info dialog or held a pending fetch.
		// In that case the playlist load is given 0 as the age instead of one day.
		boolean justLoaded;
		if (savedInstanceState != null) {
			justLoaded = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = justLoaded;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				justLoaded = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(SHOW_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			justLoaded = false;
		}

		Intent intent = getIntent();
		// Only a fresh start reads the auto-play extra, so recreating the activity does not play
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(SRC_NOTIFICATION, false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its file, while a plain
		// one is built straight from the resources and shown. When the manager is busy, the result
		// will arrive as a broadcast; a fresh start only recomputes whether the playlist is
		// expandable and, during an expand, starts the refresh animation.
		if (!Radio69249_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio69249_track_types,
					R.array.Radio69249_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: a fresh launch passes PLAYLIST_MAX_AGE_MILLIS, while a recreation with
				// the info dialog open or a fetch pending passes 0.
				loadPlaylist(!showingTrackInfo && !justLoaded ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.key = "Radio69249/radio_playlist_11";
				Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this,
						R.array.Radio69249_track_files,
						R.array.Radio69249_track_titles,
						R.array.Radio69249_track_descriptions,
						R.array.Radio69249_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio69249_track_types,
						R.array.Radio69249_track_files);
			}

			if (Radio69249_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow volume to be changed with volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows the info view and clears showingTrackInfo on OK or cancel. Cancelling the
	 * progress dialog stops the fetch and removes the dialog, so the next showDialog builds a new
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingLoadJob != null) {
							pendingLoadJob.cancel(true);
							pendingLoadJob = null;
							trackInfoItem = null;

							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is forced to show as an action. The refresh item is kept only when
	 * needRefreshAction is set, and an animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (canShareFlag) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the fetch and drops the service reference before super, so later callbacks find no
	 * service.
	 */
	@Override
	public void onDestroy() {
		if (pendingLoadJob != null) {
			pendingLoadJob.cancel(true);
			pendingLoadJob = null;
		}

		trackInfoItem = null;

		audioService = null;
		stopBlinking();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The scroll position is saved before the rebuild, so refreshPlaylistView can restore
			// it when PLAYLIST_EXPANDED arrives.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(TAG, "Refresh", "Radio69249");
				Analytics.trackEvent(TAG, "Refresh", null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// Prefers the service's now-playing text, unless it is empty or equals the no_track
			// string, and appends the address of a remote current item. Without a service track,
			// it uses the label of this playlist's current item. If all of that yields nothing,
			// the app name is shared.
			case R.id.share: {
				String shareData = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareData = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareData.length() > 0) {
							shareData += " ";
						}
						shareData += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareData = buildTrackLabel(playlist.getCurrentItem());
				}

				String text = shareData.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : shareData;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				handled = true;
				break;
			}
			// handled stays false here, so the item also reaches super.onOptionsItemSelected.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * fetch for trackInfoItem and picks the task by the kind of item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		TextView text;
		View view;
		View line;

		switch (dialogId) {
			case 2:
				// Each section below shows its heading, divider and text only when its string is
				// non-empty; otherwise all three are hidden with GONE.
				if (showingTrackInfo && trackInfoView != null) {
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					view = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Make sure scroll position isn't adjusted until
							// after text view has been inflated to size.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem selected = trackInfoItem;

				if (selected != null) {
					// A live stream whose address is not lastBadHtml gets a StreamInfoTask. A
					// rejected address skips the request and shows empty info at once.
					if (selected.type.isLiveStream()) {
						// Streams get their info from the server's 7.html page
						if (isNewHtml(selected.uri)) {
							trackInfoItem = selected;
							Radio69249StreamInfoListener job = new Radio69249StreamInfoListener(this, selected);
							StreamInfoTask loader = new StreamInfoTask(job);
							pendingLoadJob = loader;
							loader.execute(new String[]{selected.uri});
							return;
						}
						showTrackInfo(selected, StreamInfo.empty());
						return;
					}

					trackInfoItem = selected;
					Radio69249MetadataCallback job = new Radio69249MetadataCallback(this, selected);
					if (selected.isAsset()) {
						AssetTrackInfoTask loader = new AssetTrackInfoTask(job);
						pendingLoadJob = loader;
						try {
							String url = selected.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder; for example,
							// folder "radio" and uri "a.mp3" give "radio/a.mp3". A null or empty
							// folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the pending fetch is cleared and an
							// error runnable is posted instead of showing info.
							e.printStackTrace();

							pendingLoadJob = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio69249ErrorRunnable(this, selected));
							}
							return;
						}
					}

					// Any other item, neither a live stream nor an asset, is read by
					// TrackInfoTask2 from its address.
					TrackInfoTask2 loader = new TrackInfoTask2(job);
					pendingLoadJob = loader;
					loader.execute(new String[]{selected.uri});
					return;
				}

				// A null trackInfoItem posts a toast runnable and records an analytics error
				// instead of fetching.
				if (handler != null) {
					handler.post(new Radio69249ToastRunnable(this));
				}
				Analytics.trackEvent(TAG, "Show Track Info", "Error (AudioItem null)");
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/** Ends the pending track-info fetch. */
	void resetTrackInfo() {
		pendingLoadJob = null;
		trackInfoItem = null;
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
	 * Acts only when the first result is a grant; a denial does nothing visible. The pending
	 * fields are reset afterwards for every code, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_EXTERNAL_STORAGE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, reads the manager's last status: EXPANDED triggers another
		// expand, SAVED triggers a load with the one-day age limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio69249_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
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
	 * The fetch item is saved only when it is non-null. The scroll offset is read from the live
	 * view and saved only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(SHOW_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service unless it is bound or a bind was already requested, binds the cache
	 * service unless it is bound, registers each of the three local receivers once, then refreshes
	 * the now-playing display.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Set up intent filters for AudioService broadcasts
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Set up intent filters for SetRingtoneService broadcasts
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Set up intent filters for PlaylistManager broadcasts
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Mirrors onStart so that onStart can set everything up again. It saves an expandable playlist
	 * unless the manager is already saving or expanding, cancels the cache sync, unbinds both
	 * services, unregisters the receivers, stops the position updater and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// If we had to load and expand our playlist, then we save that data.
		if (playlistExpandable && !Radio69249_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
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

		if (timeText != null) {
			timeText.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls' background alone. The text colour is always applied, and
	 * a -1 text colour falls back to the theme colour in applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results: LOADED and EXPANDED adopt the published playlist, NOT_LOADED
	 * starts an expand, and ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = true;
			if ("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isCurrent is decided before playlist is replaced. It stays true only when the
				// service exists and holds either no playlist or one that isSameAs this screen's,
				// which also guarantees a non-null audioService for the setPlaylist call below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isCurrent = false;
				}

				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio69249_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					// The loaded playlist gets repeat OFF and the stored shuffle mode before
					// syncServicePlaylist runs. Then the view refreshes and the playlist is saved
					// back.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					savePlaylist();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					usesSeekBar();
					showsElapsedTime();
					updateNowPlaying();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					isCachingEnabled();
				}
				return;
			}

			if ("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so it is rebuilt from the resources.
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isCurrent = false;
				}

				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio69249_PlaylistManager.getLoadedPlaylist();

				// Same as LOADED, except that no save follows, since expandPlaylist asked the
				// manager to save after expanding. The refresh animation stops whether or not a
				// playlist was published.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					isCachingEnabled();
				}

				stopRefreshAnimation();
				return;
			}

			if (!"com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev396765.app379971.Radio69249.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for an unknown name, and
				// only ERROR_EXPANDING has any effect.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title, the pause button and a zero position. Stopped
				// resets progress and blanks the title unless it already reads no_track. Playing
				// refreshes through updateNowPlaying, and Paused shows the play button and blinks
				// the time. The rows redraw after every state.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						usesSeekBar();
						showsElapsedTime();
						updateNowPlaying();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Positions come from the SEEK_POSITION extra, which defaults to 0 when absent.
			if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}

				showsElapsedTime();
				int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(position));
				return;
			}

			// An empty or absent text shows no_track. A real text is blanked while the service is
			// stopped and the title does not already read no_track.
			if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String title = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);
				return;
			}

			// Of the remaining actions, only ERROR changes anything: its message becomes the
			// title.
			if (!"com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache records for this playlist's items in line with the
	 * files on disk and with playback. Each loop step checks isCancelled, and onPostExecute
	 * redraws the rows only when a record changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio69249 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean autoDownload = NetworkState.isOnline();

				// With a service, this pass reconciles flags with files, downloads queued items
				// while online, marks stale PLAYING or STREAMING records STOPPED, and sets the
				// current item's record from playback. Without a service, only flags are
				// reconciled.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, items are compared against
					// AudioItem.empty(), and samePlaylist is false either way.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem myItem = activity.playlist.getItem(i);
						if (myItem != null) {
							String myUrl = myItem.uri;
							boolean sameItem = myItem.isSameAs(currentItem);

							// If an entry exists in the cache, check it and update state as needed
							if (activity.audioCacheService.containsItem(myUrl)) {
								// A record flagged as cached whose file is gone loses the flag. A
								// DOWNLOADED record without the flag gets it if its file exists,
								// or is reset to NONE if not.
								CacheItem cacheItem = activity.audioCacheService.getItem(myUrl);
								if (cacheItem.cached) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(myUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(myUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(myUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items download only if NetworkState.isOnline was true
								// when the pass began, and never for live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (myItem.isDownloadable() && !myItem.type.isLiveStream()) {
										activity.audioCacheService.download(myItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !sameItem)) {
									activity.audioCacheService.setItemStatus(myUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// If it's the current one, set its state accordingly
							if (samePlaylist && sameItem) {
								// The current item's record becomes STREAMING or PLAYING while
								// playing, or PAUSED while paused; in any other state it is left
								// as is.
								AudioCacheService cacheService;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheService = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(myUrl, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only flags and files are reconciled; records that already
					// agree are skipped by continue and not counted as changes.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem myItem = activity.playlist.getItem(i);
						if (myItem != null) {
							String myUrl = myItem.uri;
							if (activity.audioCacheService.containsItem(myUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(myUrl);
								if (cacheItem.cached) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(myUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(myUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(myUrl, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only for a finished, uncancelled pass that changed something, and only while the
		 * list view still exists.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
