/*
 * Runs a radio playlist screen: a list of tracks in a RecyclerView, play, pause and stop controls,
 * a track title, an elapsed-time label and an optional seek bar, all driven by a bound
 * AudioService and a bound AudioCacheService. onCreate either builds the playlist from resource
 * arrays or asks the Radio87579_PlaylistManager service to load or expand it. The answer comes
 * back as a local broadcast, so the playlist often arrives after the screen is shown. onStart
 * binds both services and registers three local receivers; onStop saves the playlist, cancels the
 * cache sync task, unbinds both services and unregisters the receivers. Audio-service broadcasts
 * change the controls only while the service is playing the playlist shown here. Context-menu
 * actions fetch track info into managed dialogs, set a track as a system sound after permission
 * steps, share a track, or manage its download through the cache service.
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

public class Radio87579 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Gets the audio service's local broadcasts, registered in onStart for five actions. Every
	 * action is dropped unless the service is playing the playlist shown here, so playback started
	 * from another screen can't rewrite this screen's title, time or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
				final int playType = intent.getIntExtra(
						"com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
				// The state extra carries an enum constant name. valueOf throws
				// IllegalArgumentException on an unknown name and NullPointerException when the
				// extra is missing, so the sender must always include it.
				final AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				// A new track is starting. The title is taken from the service, the pause button
				// is shown, and both the seek bar and the time label go back to zero before any
				// position broadcast arrives.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					// The blink timer toggles the time label between visible and invisible.
					// Stopping it can leave the label hidden, so the label is forced visible again
					// after the stop.
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				}
					break;

				// On pause the play button returns and the elapsed time starts flashing, which is
				// the only paused cue this screen gives.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Playing: {
					// updateProgress reads the position at once and schedules the one-second
					// progressRunnable tick again, which stops itself whenever the service is not
					// playing.
					updateProgress();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
				}
					break;

				case Stopped: {
					// onStop clears seekBar, so the first stop broadcast after a restart looks it
					// up again. It can still be null if the layout has no seek bar.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it isn't already the "no track" text, so that
					// placeholder survives a stop broadcast.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				}
					break;

				default:
					break;
				}
				// Each state change redraws the whole list so that per-row play indicators match
				// the service. recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives the seek bar and the time label. TimeFormatter
				// turns it into text, and without a seek bar only the label changes.
				if (seekBar != null) {
					final int pos = intent.getIntExtra(
							"com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					final int pos = intent.getIntExtra(
							"com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the "no track" string. While the service is
				// stopped and a real title is showing, any new text blanks the title instead. For
				// example, stopped with title "A", an incoming "B" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
				// A null error message leaves the current title in place. Any other message
				// replaces the title until the next state or text broadcast.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that brings each cache record for the shown playlist into line with the
	 * files on external storage and with what the service is playing. cacheConnection creates it
	 * once the cache service connects, and it needs activity set before execute. It reads the
	 * outer fields of that activity, returns a Boolean saying whether any record changed, and
	 * onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio87579 activity;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean anyChanged = false;
			// Without both a playlist and a bound cache service nothing is checked, and the result
			// is false.
			if (activity.currentPlaylist != null
					&& activity.cacheService != null) {
				// Storage and network state are read once per pass, so a change during the loop is
				// seen only by the next pass.
				final boolean canUseCache = isExternalStorageMounted();
				final boolean canDownload = NetworkState.isOnline();

				if (activity.audioService != null) {
					// The service's current item counts only when the service is on this playlist.
					// Otherwise an empty placeholder item is compared, so the PLAYING or STREAMING
					// marks of items in this list get cleared below.
					final boolean isCurrentPlaylist = activity.currentPlaylist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem()
							: AudioItem.empty();
					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n; i++) {
						// Checked once per item, so cancel(true) from onStop ends the pass between
						// two items rather than inside one.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item
									.isSameAs(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								// An unflagged record in state DOWNLOADED is flagged as cached
								// when storage is mounted and its file exists; otherwise it goes
								// back to NONE. For example, a DOWNLOADED record whose file was
								// deleted becomes NONE.
								if (!cacheItem.cached) {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (canUseCache
												&& activity.cachedFileExists(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(uri,
													true);
										} else {
											activity.cacheService
													.setItemStatus(uri,
															CacheItem.CacheState.NONE);
										}
										anyChanged = true;
									}
								} else {
									// A flagged record loses its flag when storage is unmounted or
									// the file is gone, so the list stops offering its local copy.
									if (!(canUseCache
											&& activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										anyChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED record starts downloading only when the device is
								// online, the item reports itself downloadable and it is not a
								// live stream. Otherwise it stays queued for a later pass.
								if (canDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService
													.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on an item the service is not on
									// is stale, for example from an earlier session, so it becomes
									// STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
										anyChanged = true;
									}
								}
							}
							// The item the service is on takes its status from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service leaves the status as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
									anyChanged = true;
								} else if (activity.audioService
										.isPaused()) {
									activity.cacheService
											.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service this branch only reconciles cached flags with
					// files. No downloads start and no play states are touched.
					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								if (!cacheItem.cached) {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (canUseCache
												&& activity.cachedFileExists(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(uri,
													true);
										} else {
											activity.cacheService
													.setItemStatus(uri,
															CacheItem.CacheState.NONE);
										}
										anyChanged = true;
									}
								} else {
									if (!(canUseCache
											&& activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										anyChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The boolean is boxed to Boolean, and onPostExecute casts it back.
			return anyChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task ends here; otherwise the list is redrawn only when the pass changed
			// at least one record.
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the results of the playlist manager service. On load or expand the finished playlist
	 * is read from the manager's static slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before currentPlaylist is replaced, so it says whether the service held
				// the old playlist or none at all. In that case the service is given the new
				// object below.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist nowPlaying = audioService.getPlaylist();
					if (nowPlaying == null
							|| nowPlaying.isSameAs(currentPlaylist)) {
						isCurrentPlaylist = true;
					}
				}
				// Repeat mode is always reset to OFF on load, while shuffle mode comes from the
				// saved preference through getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio87579_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs first so the new playlist takes over the service's
					// track index and playback state. Then the list is redrawn and the playlist is
					// saved back through the manager.
					syncServicePlaylist(currentPlaylist);
					updatePlaylistView();
					savePlaylistState();
					if (isCurrentPlaylist) {
						// audioService is non-null here, since isCurrentPlaylist can only be true
						// when it was set above.
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
					updateProgress();
					// After a reload while paused the time label starts flashing again, matching
					// what the Paused broadcast does.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be used, so the full expand from resource arrays starts;
				// it ends in PLAYLIST_EXPANDED or ERROR.
				refreshPlaylist();
			} else if ("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as PLAYLIST_LOADED but without savePlaylistState, because
				// refreshPlaylist asks the manager to save after expanding. The refresh spinner
				// stops even when no playlist came back.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist nowPlaying = audioService.getPlaylist();
					if (nowPlaying == null
							|| nowPlaying.isSameAs(currentPlaylist)) {
						isCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio87579_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					updatePlaylistView();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra is an enum constant name, and valueOf throws on an unknown
					// one. Of all statuses only ERROR_EXPANDING changes the screen, by stopping
					// the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static String getEventName() {
		// Lowercases the fixed type name, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Bound cache service, set in cacheConnection. It stays null until the binding completes, so
	 * every use is checked for null.
	 */
	private AudioCacheService cacheService;
	/**
	 * True from cacheConnection's connect until onStop unbinds. onStart binds only while it is
	 * false.
	 */
	private boolean cacheBound;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	private boolean blinkOn = false;
	/**
	 * Set when a bind to the audio service is started, so onStart and playTrack don't bind twice
	 * before the connection arrives. onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * This flag and the next two gate both the context-menu entries and their handlers for alarm,
	 * notification and ringtone sounds.
	 */
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private AudioService audioService;
	private boolean serviceBound = false;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index from the launch intent to play automatically. -1 means none, and it is cleared
	 * by whichever of updatePlaylistView or onServiceConnected first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	/**
	 * Each tick flips the time label between visible and invisible, so the label flashes while
	 * paused. blinkOn holds the visibility to apply on the next tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int v = blinkOn ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(v);
				blinkOn = !blinkOn;
			}
		}
	});

	private Playlist currentPlaylist;
	protected RecyclerView recyclerView;
	private TextView currentTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when no view exists. It is saved in the
	 * instance state and compared with the "no track" string.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageButton stopButton;

	private boolean retaining;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private MenuItem refreshItem;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Request code of a pending sound request and the track it targets. Both must survive the
	 * permission dialogs and the settings screen, -1 means none, and every outcome resets both.
	 */
	private int permissionRequest = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Whether the playlist comes from the manager service (load, expand, save) rather than being
	 * built directly. onStop and onRestart act only when it is set.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	private boolean shareAllowed = true;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it then. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	private Toast toast = null;

	int sourceId = -1;

	/**
	 * Request codes 1 to 3 serve both as runtime-permission request codes and as selectors in
	 * setSoundWithPermission and onRequestPermissionsResult, which map them to sound types 1, 2
	 * and 4.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;

	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;

	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Activity-result code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog: a progress dialog while info is fetched and the dialog
	 * that shows the result.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	private boolean shareAsAction = true;

	boolean showingTrackInfo;

	/**
	 * Keys under which onSaveInstanceState stores title, track-info fields and flags, read back in
	 * onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String LAST_BAD_7HTML = "LastBad7Html";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	static final String FROM_NOTIFICATION = "fromNotification";

	public static final String LIST_ID = "listIndex";

	public static final String CURRENT_TRACK = "currentTrack";

	public static final String PLAYER_STATE = "playerState";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	static final String REPEAT_MODE = "REPEAT_MODE";

	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private View trackInfoView;

	String trackInfoTitle;

	int trackInfoScrollY;

	String trackInfoYear;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoShoutcast;

	String trackInfoDescription;

	AudioItem pendingItem;

	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a track's URI in isNewBadHtml and carried across recreation in the instance
	 * state.
	 */
	volatile String lastBadHtml;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean enabled = true;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;

	private SeekBar seekBar;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Created on the thread that builds the activity. Track-info callbacks post through it so
	 * dialog and view work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
	 * remote items, and wraps the result in the listening_to string. For example, title "Song", no
	 * album, artist "A", year "1999", remote "u" gives "Song (A, 1999) u".
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String albumDetails = title;
				if (hasAlbum || hasArtist || hasYear) {
					albumDetails = title + " (";
					if (hasAlbum) {
						albumDetails = albumDetails + album;
						if (hasArtist) {
							albumDetails = albumDetails + ", " + artist;
							if (hasYear) {
								albumDetails = albumDetails + ", " + year;
							}
						} else if (hasYear) {
							albumDetails = albumDetails + ", " + year;
						}
					} else if (hasArtist) {
						albumDetails = albumDetails + artist;
						if (hasYear) {
							albumDetails = albumDetails + ", " + year;
						}
					} else if (hasYear) {
						albumDetails = albumDetails + year;
					}
					albumDetails = albumDetails + ")";
				}
				if (item.isRemote()) {
					// The title is non-empty on this branch, so albumDetails is never empty and a
					// space always separates it from the URI.
					text = albumDetails.length() > 0 ? albumDetails + " "
							: albumDetails;
					text = text + item.uri;
				} else {
					text = albumDetails;
				}
			} else {
				// Without a title the URI is the only text. A null item or an empty URI leaves
				// text empty, and the listening_to format is still applied.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The mode is the saved one, so the null branch below runs only when none is saved.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pref = getPlayerPreferences();
		String savedMode = pref != null ? pref.getString(PLAYLIST_MODE, null) : null;
		if (savedMode != null) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a constant
			// of ShuffleMode.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, which may be the same
	 * object. It then stores the mode's name, which getShuffleMode reads first on later calls and
	 * launches.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastText) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}
		Playlist ap = audioService != null ? audioService.getPlaylist() : null;
		if (ap != null) {
			ap.shuffleMode = shuffleMode;
		}
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode right after this already sees
				// the new mode.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service gets the mode through its setter rather than a field write. The stored value
	 * sits under REPEAT_MODE, while the load, expand and build paths in this class set OFF
	 * themselves.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One Toast is reused, so quick repeated calls replace the text instead of queuing several
	 * toasts.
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
	 * Asks the manager service to load the saved JSON playlist. maxAge is passed in milliseconds,
	 * and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.action.LOAD", null,
				this, Radio87579_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87579_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission is granted at install, so only newer systems
		// need the runtime check.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending request, then explains the need. OK opens the system write-settings
	 * screen for this package, and onActivityResult checks again and resumes the request. Cancel,
	 * back or dismissal clears the pending state.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		this.permissionRequest = requestType;
		this.permissionTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(message, new DialogInterface.OnClickListener() {

			
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequest = -1;
					permissionTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;

				default:
					permissionRequest = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			
			public void onCancel(DialogInterface dialog) {
				permissionRequest = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * A device counts as a phone when telephony reports any phone type. If the manager is
	 * unavailable it is treated as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		isPhone = telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
				: true;
		return isPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Looks up the time label lazily so it can be called before or after the layout is ready; it
	 * does nothing if the view is missing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so onSaveInstanceState still
		// stores the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name for messages. Any other value throws
	 * IllegalArgumentException, and callers in this class pass only these three.
	 */
	private String getSoundTypeName(int soundType) {
		int n;
		switch (soundType) {
		case 1:
			n = R.string.ringtone;
			break;
		case 2:
			n = R.string.notification_sound;
			break;
		case 4:
			n = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(n);
	}

	/**
	 * Player settings live in a separately named preferences file, apart from the activity-private
	 * preferences used for scroll position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity",
				MODE_PRIVATE);
	}

	private void updatePlayPauseButtons(boolean visible) {
		// Pause is shown only when playback is asked for and the service is on this playlist;
		// otherwise play is shown. The two buttons are always opposite.
		visible = visible && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cachedFileExists(String fileName) {
		// A cache file counts only with a bound cache service and a non-empty name, and its path
		// comes from the service.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Stores the request, then needs the storage permission. If a rationale is due, a dialog comes
	 * first; otherwise the system asks directly with the request code. The answer goes to
	 * onRequestPermissionsResult. If already granted, the sound is set at once and the pending
	 * state is cleared.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex) {
		this.permissionRequest = requestType;
		this.permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequest = -1;
							permissionTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Radio87579.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequest);
							break;

						default:
							permissionRequest = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestType);
			}
		} else {
			// Request code to sound type: 1 gives 1 (ringtone), 2 gives 2 (notification) and 3
			// gives 4 (alarm).
			switch (requestType) {
			case PERMISSION_REQUEST_RINGTONE:
				setAsSound(trackIndex, 1);
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setAsSound(trackIndex, 2);
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				setAsSound(trackIndex, 4);
				break;
			default:
				break;
			}
			this.permissionRequest = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and ringtone only on phone devices. Only then does SetRingtoneService get the item, the
	 * playlist folder and the sound type; each failure shows its own toast.
	 */
	private void setAsSound(final int trackIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			String soundName = getSoundTypeName(soundType);
			String text = getString(
					R.string.unable_to_set_no_external_storage, soundName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		} else if (currentPlaylist != null) {
			AudioItem item = null;
			
			if (currentPlaylist.isValidIndex(trackIndex)) {
				item = currentPlaylist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String soundName = getSoundTypeName(soundType);
					String text = getString(
							R.string.unable_to_set_live_stream, soundName);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				} else if (!isPhoneDevice()
						&& soundType == 1) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra(
							"com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER",
							currentPlaylist.folder);
					intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Puts a playlist shell with key and modes in the manager's static slot before starting the
	 * service. The manager then expands it from the resource arrays and saves it to the JSON file.
	 * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio87579_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Radio87579/radio_playlist_8";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio87579_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87579_track_files);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87579_track_titles);
		intent.putExtra(
				"com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87579_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87579_track_types);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87579_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. A pending auto-play is then handled once both a playlist and a service
	 * exist.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio87579));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreScrollPosition();
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist ap = audioService.getPlaylist();
				boolean isCurrentPlaylist = currentPlaylist.isSameAs(ap);
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a track the user is listening to isn't cut off. autoPlayTrack is
				// cleared either way.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				Playlist ap = audioService.getPlaylist();
				boolean isCurrentPlaylist = currentPlaylist.isSameAs(ap);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			// autoPlayFirst is cleared whenever both playlist and service are present, even when
			// nothing started.
			autoPlayFirst = false;
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The first row defaults to 0 when no position was saved.
			int listIndex = prefs.getInt(LIST_ID, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so the position is stored as 0. Playback state and
			// current index are stored with it.
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_ID, listIndex);
					if (currentPlaylist != null) {
						editor.putString(PLAYER_STATE,
								currentPlaylist.playbackState.name());
						editor.putInt(CURRENT_TRACK,
								currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.isSameAs(audioService
						.getPlaylist());
	}

	/**
	 * Moves the playlist to the track, hands the playlist to the service and sends the play action
	 * with the index. Nothing plays if the adapter or the service is missing, and the adapter must
	 * hold this same playlist for the item lookup to match.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes updateProgress fetch the title from the service
			// again.
			trackTitleView = null;
			// When not yet bound, the same intent binds the service and onServiceConnected
			// refreshes the display; otherwise the display is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	/**
	 * The spinner is the refresh item's expanded action view. Before the menu exists the request
	 * is recorded, and onCreateOptionsMenu starts it.
	 */
	private void startRefreshProgress() {
		boolean delayActionStart = false;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		} else {
			delayActionStart = true;
		}
		startProgressWhenReady = delayActionStart;
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes title, time and buttons only for the playlist the service plays. The title is read
	 * from the service only when the title view isn't cached, as after playTrack or onStop. A
	 * position of -1 shows 0:00.
	 */
	private void updateProgress() {
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			if (pos != -1) {
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying() && currentTimeView != null) {
				// Old callbacks are removed before posting, so repeated calls keep a single
				// one-second tick running.
				currentTimeView.removeCallbacks(progressRunnable);
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setCurrentTime("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Ticks once a second while playing, moving the seek bar and time label. It posts the next
	 * tick on the seek bar when one exists, else on the time label, and stops as soon as the
	 * service is not playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			// The binder carries a reference to the service, and get() can return null, so every
			// use of audioService is checked.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();

			serviceBound = true;
			updateProgress();
			// A service found paused on this playlist makes the time label flash right after
			// binding.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist ap = audioService.getPlaylist();
				// A service without tracks simply takes this playlist. One that already holds the
				// same playlist keeps its own object, and the activity adopts it so both share
				// index and state.
				if (ap == null || ap.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (currentPlaylist.isSameAs(ap)) {
					currentPlaylist = ap;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(ap);
					}
				}
				// A track index from the launch intent wins over autoPlayFirst; both flags are
				// cleared after starting.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			// The cache file is selected and the activity's own cache file merged before the sync
			// task starts, so the pass sees the merged records.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio87579_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio87579.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// trackInfoLoader is dropped together with the cache binding.
			trackInfoLoader = null;
		}
	};

	private void savePlaylistState() {
		// The playlist is placed in the manager's static slot before the service starts, because
		// the manager reads it from there when saving.
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.action.SAVE", null, this,
				Radio87579_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87579_playlist.json");
		Radio87579_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the
	 * service is on when the service already plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist matches the shown one, its index is kept and only
				// the playback state is copied. When it is a different playlist, the service is
				// left alone.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's index is trusted only when its item is the item being played.
					// Otherwise the item is looked up in the new playlist, first by identity and
					// then by URI. For example, an item at 3 in the old copy and at 5 in the new
					// list gives index 5.
					int playIndex = servicePlaylist.getCurrentIndex();
					if (playIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playIndex = playlist.indexOf(currentItem);
							if (playIndex == -1) {
								playIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					if (playlist.isValidIndex(playIndex)) {
						playlist.setCurrentIndex(playIndex);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Called from the fetch listeners, possibly off the UI thread, so the dialog work is posted to
	 * the handler. Clearing the task and pending item first means the progress dialog's cancel
	 * listener no longer acts.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast;
					// Without stream data only the item title is shown. With it, the song title
					// follows two line breaks, and the status and listener and bitrate lines fill
					// the section shown under the shoutcast heading.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String lineBreak = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text, and zero selects offline.
						int stringId = info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						String text = getString(stringId);
						shoutcast = text;
						text = getString(
								R.string.metadata_current_listeners,
								Integer.valueOf(info.currentListeners), Integer
										.valueOf(info.uniqueListeners));
						shoutcast = shoutcast + lineBreak + text;
						text = getString(R.string.metadata_peak_listeners,
								Integer.valueOf(info.peakListeners));
						shoutcast = shoutcast + lineBreak + text;
						text = getString(R.string.metadata_max_listeners,
								Integer.valueOf(info.maxListeners));
						shoutcast = shoutcast + lineBreak + text;
						text = getString(R.string.metadata_bitrate,
								Integer.valueOf(info.bitrate));
						shoutcast = shoutcast + lineBreak + text;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so their sections are hidden in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The event label depends on whether the item's URI differs from lastBadHtml.
					boolean isNew = isNewBadHtml(item.uri);
					String label = isNew ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio",
							"Show Track Info", label);
				}
			});
		}
	}

	/** Ends the pending track-info fetch. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** Drops the track-info dialog, so the next showDialog builds it afresh. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/** A fresh info view opens scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * -1 means the primary color of the toolbar theme; without such a theme primaryColor keeps its
	 * previous value. The accent is derived from the primary color, and the play, pause, stop,
	 * title and time views are tinted.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isNewBadHtml(String uri) {
		// A null URI counts as not new, and so does a URI equal to lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click on a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio87579");
	}

	/**
	 * Each entry uses its group id for the action and its item id for the track position, which is
	 * how onContextItemSelected finds both. A bound cache service picks between delete and the
	 * three download entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isDownloadable() && cacheService != null) {
				if (cacheService.isCached(item.uri)) {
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87579_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, a still-pending request resumes only if writing is now
		// allowed; setSoundWithPermission then asks for storage access too.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequest != -1 && permissionTrackIndex != -1) {
					setSoundWithPermission(permissionRequest, permissionTrackIndex);
				}
			} else {
				permissionRequest = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// The item id is the track position, so -1 can't name a track and goes to the default
		// handling.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Track info: the item is stored as pendingItem before showDialog, and onPrepareDialog
		// starts the fetch for it.
		if (groupId == 6) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.getItem(itemId);
				if (item != null) {
					pendingItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		// Groups 1 to 3 need the write-settings permission first and then storage access. Each
		// handler also checks its own allow flag again.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
				}
			}
			break;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
				}
			}
			break;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, itemId);
				}
			}
			break;

		// Shares a text-only ACTION_SEND. The fallback text names the app when the built text is
		// empty.
		case 4: {
			if (shareAllowed) {
				Intent intent = null;
				if (currentPlaylist != null) {
					AudioItem item = currentPlaylist.getItem(itemId);
					if (item != null) {
						String text = getNowPlayingText(item);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppUtils.getAppName(this, this.sourceId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}

		// Download and play: builds a pending service intent that plays this track once the
		// download ends. It carries the index, the playlist id, the manager prefix, the title and
		// a pending load intent so the service can reload the playlist. The two pending intents
		// use separate request codes so one doesn't replace the other.
		case 11: {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist playlist = currentPlaylist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID",
								playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
							Radio87579_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
					}
					Intent loadIntent = Radio87579_PlaylistManager.createLoadIntent(this,
							"Radio87579_playlist.json");
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// With a bound cache service the download starts directly; otherwise the
						// cache service is started with a DOWNLOAD action that carries the pending
						// play intent.
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, pendingPlay);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT",
									pendingPlay);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio87579");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		case 12: {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.getItem(itemId);
				// Download only, through the bound service or a DOWNLOAD intent with autoplay
				// false. Live streams and items that aren't downloadable are skipped.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.download(item.uri);
					}
				}
			}
			break;
		}

		case 13: {
			// Cancelling needs a bound cache service; without one the selection does nothing.
			if (currentPlaylist != null && cacheService != null) {
				AudioItem item = currentPlaylist.getItem(itemId);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}

		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio87579");
			break;

		case 16:
			// Pause and stop act only when the service is playing this playlist and the chosen
			// track is its current one.
			if (audioService != null && currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18: {
			// Restart from the beginning: for the current track the service position is reset, and
			// in every case with a cache service the stored progress goes back to 0. The list is
			// redrawn only if one of these happened.
			if (audioService != null && currentPlaylist != null) {
				boolean changed = false;
				if (currentPlaylist.isSameAs(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.updateProgress(currentPlaylist.getUri(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.updateProgress(currentPlaylist.getUri(itemId), 0);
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

		case 19: {
			// Deletes the cached file, through the bound service or a DELETE intent when not
			// bound.
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.getItem(itemId);
				if (item != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCacheFile(item.uri);
					}
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is shown as an action when room allows, or removed. Refresh is kept only for
		// expandable playlists, and a spinner requested before the menu existed starts now.
		if (this.shareAsAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh: {
			saveScrollPosition();
			refreshPlaylist();
			String eventName = getEventName();
			String screenName = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio87579");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;
		}

		case R.id.share: {
			String text = "";
			// With a track in the service the text comes from the service's title, plus the URI
			// for remote items. Otherwise it comes from the playlist's current item, and with no
			// text the app name is used.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (currentPlaylist != null
					&& currentPlaylist.getCurrentIndex() != -1) {
				text = getNowPlayingText(currentPlaylist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppUtils.getAppName(this, this.sourceId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		// The shuffle items don't set handled, so after the change they still reach the base class
		// handler.
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}

		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		case R.id.repeat_mode_off: {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		default:
			break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio87579_activity_title);
		// Replaces the music-controls stub with the radio control layout. With NO_ID (-1) the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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
		// The list must exist in the layout, because receivers and playTrack call recyclerView
		// without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceId == -1) {
			sourceId = AppUtils.getThemeId(this);
		}
		boolean gettingTrackInfo = false;
		// On recreation, dialog contents, title, spinner flags and the expandable flag come back
		// from the bundle. A stored pendingItem means a fetch was in progress.
		if (icicle != null) {
			showingTrackInfo = icicle
					.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = icicle.getString(LAST_BAD_7HTML);
			pendingItem = (AudioItem) icicle
					.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = icicle.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = icicle
					.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation doesn't replay auto-play.
		if (intent != null && icicle == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		autoPlayFirst = false;
		// While the manager is still loading, no new request is sent and the playlist arrives by
		// broadcast. If it is expanding, the spinner is shown as well.
		if (Radio87579_PlaylistManager.isLoading(this)) {
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio87579_track_types, R.array.Radio87579_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio87579_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87579_track_types, R.array.Radio87579_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. The maximum age drops to 0 while a track-info dialog is
				// showing or being fetched.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000l
						: 0l;
				loadPlaylist(maxAge);
			} else {
				// A playlist that isn't expandable is built straight from the resource arrays and
				// shown at once, without the manager service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Radio87579/radio_playlist_8";
				builder = builder.addTracks(this, R.array.Radio87579_track_files, R.array.Radio87579_track_titles, R.array.Radio87579_track_descriptions, R.array.Radio87579_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				currentPlaylist = builder.build();
				updatePlaylistView();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerContainer);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the toolbar theme's color.
		applyToolbarColor(-1);
	}

	@Override
	public void onDestroy() {
		// A running track-info fetch is cancelled so it can't post into a destroyed activity; the
		// service reference and the blink timer are released as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service with a START action unless bound or a bind is already pending;
		// the cache service is bound when not yet bound.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null. onStop unregisters them and
		// clears the fields, so every start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter ui = new IntentFilter(
					"com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
			ui.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ui.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
			ui.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
			ui.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
			ui.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, ui);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio87579.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}
		// If the service is already bound, this brings the display up to date at once; otherwise
		// onServiceConnected does it.
		updateProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position, playback state and current index are saved on every pause.
		saveScrollPosition();
		retaining = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable
				&& !Radio87579_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// Stopping the tick and clearing the cached views makes the next start look them up again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerContainer);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int vId = v.getId();
			if (vId == R.id.play) {

				// Play gives the service this playlist and starts its current index, or index 0
				// when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = currentPlaylist != null ? currentPlaylist
							.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = getEventName();
					String screenName = getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio87579");
				}
			} else if (vId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (vId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (vId == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise only the playlist's own index moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (vId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (vId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes from the saved or current mode, with a
				// toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (vId == R.id.indicator_repeat) {
				// The starting mode is the playlist's, so every tap sets the next one.
				Playlist.RepeatMode playerMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;

				switch (playerMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				
				default:
					break;
				}

			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position. OK or cancel clear showingTrackInfo.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(
					this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int s) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog ends a running fetch and removes the dialog, so the
			// next request builds it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
		// Runs on each showDialog. Every section with heading, line and text is shown only when
		// its field is non-empty, and a missing title shows the "no title" string.
		case DIALOG_SHOW_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					String textValue = trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					text.setText(textValue);
				}
				View heading = null;
				View line = null;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout. trackInfoScrollY is 0 for
						// a new dialog and the saved value after recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;


		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				
				// A live stream whose URI differs from lastBadHtml is probed with StreamInfoTask;
				// one equal to lastBadHtml is shown at once with empty stream info.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio87579StreamInfoListener(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(
								new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingItem = audioItem;
					// Assets are read through a file descriptor from the app's assets; other items
					// are fetched by URI with TrackInfoTask2.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(new Radio87579MetadataCallback(this, audioItem));
						trackInfoTask = assetTrackInfoTask;
						try {
							String fileName = audioItem.uri;
							String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
							String filePath;
							// A non-empty folder is joined with "/", for example folder "audio"
							// and URI "a.mp3" give "audio/a.mp3"; otherwise the URI alone is the
							// path.
							if (folderName != null && !"".equals(folderName)) {
								filePath = folderName + "/" + fileName;
							} else {
								filePath = fileName;
							}
							AssetFileDescriptor fd = getAssets()
									.openFd(filePath);
							assetTrackInfoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio87579ErrorRunnable(this, audioItem));
							}
							
						}
					} else {
						
						TrackInfoTask2 urlTrackInfoTask = new TrackInfoTask2(new Radio87579MetadataCallback(this, audioItem));
						trackInfoTask = urlTrackInfoTask;
						urlTrackInfoTask.execute(
								new String[] { audioItem.uri });
					}
				}
			} else {
				// Without a pending item a toast runnable is posted and an error event is
				// recorded.
				if (handler != null) {
					handler.post(new Radio87579ToastRunnable(this));
				}
				Analytics
						.trackEvent("Radio",
								"Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4 for the track stored earlier. A
		// denial or an empty result does nothing, and the pending state is cleared in every case.
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.permissionTrackIndex, 1);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.permissionTrackIndex, 2);
			}
			break;
		case PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.permissionTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequest = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
		// A swatch color of -1 leaves the controls' background alone. The text color goes to
		// applyToolbarColor, where -1 again means the theme color.
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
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
	protected void onRestart() {
		super.onRestart();
		// On return, only expandable playlists are refreshed, according to the manager's status:
		// EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status
		// leaves the playlist alone.
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio87579_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000l;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change recreation; onPause resets it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
