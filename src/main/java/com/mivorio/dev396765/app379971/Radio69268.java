/*
 * Runs a list-based radio player screen. It builds or loads a playlist through
 * Radio69268_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop and track
 * choices to a bound AudioService as intents. Results come back as local broadcasts:
 * AudioServiceReceiver redraws the title, time text, buttons and rows, and PlaylistManagerReceiver
 * swaps in a loaded or expanded playlist and hands it to the service. onStart binds the audio and
 * cache services and registers the receivers, and onStop undoes each step, first saving the
 * playlist when it is expandable. Once the cache service connects, a CacheSyncTask reconciles each
 * track's cache record with the files on disk and the current playback state.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the adapter's row-click and context-menu callbacks itself, so rows report their list
 * position here; that position is reused as the context-menu item id.
 */
public class Radio69268
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the playlist manager's results only between onStart and onStop; answers that arrive
	 * while the screen is stopped are not seen here, which is why onRestart asks the manager for
	 * its status instead.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing stays true when the service has no playlist or holds one that isSameAs
				// ours, so the new list may be handed to it; it turns false when the service is
				// missing or plays another playlist, which is then left alone.
				boolean playing = true;
				if ((audioService == null)
					|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					playing = false;
				}

				// Repeat is reset to OFF on every load, whatever setRepeatMode stored, while
				// shuffle follows getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through a static holder; a null result leaves
				// the current list and screen untouched.
				Playlist radioPlaylist = Radio69268_PlaylistManager.getCurrentPlaylist();
				if (radioPlaylist != null) {
					playlist = radioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first carries the service's current index and playback state onto
					// the new list, so the list already has the service's position before the
					// adapter is given it.
					syncWithServicePlaylist(playlist);
					refreshList();
					// Writes the list back through the manager so the saved file carries the modes
					// just applied.
					savePlaylist();

					// Only when playing is true does the service receive this list, so a different
					// playlist it is playing is never replaced from here.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressDisplay();

					// A paused service restarts the blinking time text so the reloaded screen
					// still shows the pause.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be loaded, so the list is rebuilt from the resource arrays;
				// the manager then answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();

			} else if ("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding; the refresh
				// spinner is stopped whether or not a list arrived.
				boolean playing = true;
				if ((audioService == null)
					|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					playing = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist radioPlaylist = Radio69268_PlaylistManager.getCurrentPlaylist();
				if (radioPlaylist != null) {
					playlist = radioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshList();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefresh();
			} else if ("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds an enum constant name, and valueOf throws
				// IllegalArgumentException for any other string. Only ERROR_EXPANDING stops the
				// spinner here.
				String statusString = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the audio service's broadcasts on this screen's controls and rows.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// events about another playlist never touch these views.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
					intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to name a PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Stopped:
							// The seek bar is looked up lazily because onStop drops the reference.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeText("0:00");
							updatePlayButtons(false);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// The title is cleared only when it doesn't already show the no-track
							// text, which then stays visible.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						// Preparing shows the service's now-playing text and the pause button
						// ahead of playback, and resets the time to 0:00 for the new track.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeText("0:00");
							break;
						// Paused is shown by the blink timer flipping the time text on and off
						// until another state stops it.
						case Paused:
							updatePlayButtons(false);
							if (blinkTimer != null) blinkTimer.start();
							break;
						case Playing:
							updateProgressDisplay();
							updatePlayButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
					}
					// The adapter rebinds every row after each state change so rows follow the
					// service's new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
					// Both branches show the position as text; the seek bar only moves once it has
					// been found.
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
					// An empty text becomes the no-track string. A non-empty text arriving while
					// the service is stopped becomes blank, unless the title currently shows the
					// no-track string, in which case the new text is shown.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										text = "";
									}
								}
							}
						}
					}

					setTrackTitle(text);
				} else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
					// Error messages replace the track title; a missing extra changes nothing.
					String errorString = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
					if (errorString != null) {
						setTrackTitle(errorString);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist entry off the main thread and
	 * returns true when any record changed, so the list is redrawn once at the end. The owning
	 * activity must be stored in radio before execute is called, as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio69268 radio;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean somethingChanged = false;

			// Nothing runs unless both the playlist and the cache service are present; the result
			// then stays false.
			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				boolean wifiNetwork = NetworkState.isWifi();

				// With an audio service the loop also tracks the current item and writes playback
				// states; without one only the cached flags are checked, in the else branch below.
				if (radio.audioService != null) {
					boolean isPlaylistSelected = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem;
					// The current item counts only when this playlist is the service's; otherwise
					// each entry is compared against AudioItem.empty().
					if (isPlaylistSelected) {
						currentItem = radio.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = radio.playlist.size();
					for (int i=0; i<count; i++) {
						// Cancellation from onStop is checked once per entry, so a long list stops
						// early and returns whatever it changed so far.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = radio.playlist.getItem(i);

						if (audioItem != null) {
							String fileUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							boolean cacheChanged = false;
							if (radio.audioCacheService.containsItem(fileUrl)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(fileUrl);
								if (cacheItem.cached) {
									// An entry counts as cached only when the file exists.
									boolean cached = radio.isCachedFileAvailable(cacheItem.fileName);
									if (!cached) {
										radio.audioCacheService.setItemFlag(fileUrl, false);
										cacheChanged = true;
									}
								} else {
									// A DOWNLOADED record not yet flagged is settled: flagged as
									// cached when its file exists, otherwise reset to NONE; either
									// way the row counts as changed.
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean cached = radio.isCachedFileAvailable(cacheItem.fileName);
										if (cached) {
											radio.audioCacheService.setItemFlag(fileUrl, true);
										} else {
											radio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}

								// state is read from the record fetched before the updates above.
								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads are started only on Wi-Fi, and only for
								// downloadable items that aren't live streams.
								if (wifiNetwork && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											radio.audioCacheService.download(audioItem.uri);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!isPlaylistSelected
										|| !isCurrentItem) {
										radio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
								if (cacheChanged) {
									somethingChanged = true;
								}
							}
							// This runs even when the entry has no record yet: STREAMING or
							// PLAYING is written while the service plays, PAUSED while it is
							// paused, and a stopped service writes nothing.
							if (isPlaylistSelected && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									CacheItem.CacheState newState;
									if (radio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
									radio.audioCacheService.setItemStatus(fileUrl, newState);
									somethingChanged = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the flag checks run and playback states are
					// left as they are.
					int count = radio.playlist.size();
					for (int i=0; i<count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String fileUrl = audioItem.uri;

							boolean cacheChanged = false;
							if (radio.audioCacheService.containsItem(fileUrl)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(fileUrl);
								if (cacheItem.cached) {
									boolean cached = radio.isCachedFileAvailable(cacheItem.fileName);
									if (!cached) {
										radio.audioCacheService.setItemFlag(fileUrl, false);
										cacheChanged = true;
									}
								} else {
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean cached = radio.isCachedFileAvailable(cacheItem.fileName);
										if (cached) {
											radio.audioCacheService.setItemFlag(fileUrl, true);
										} else {
											radio.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}

								if (cacheChanged) {
									somethingChanged = true;
								}
							}
						}
					}
				}
			} else {
				if (radio.playlist != null) {
					if (radio.audioCacheService != null) {
					}
				}
			}
			// The boolean is boxed to Boolean; onPostExecute casts it back.
			return somethingChanged;
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean somethingChanged = (Boolean)object;

			// A task cancelled by onStop leaves the list alone.
			if (isCancelled()) {
				return;
			}

			if (somethingChanged) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * Inflated in onCreateDialog for DIALOG_SHOWING_INFO; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the info dialog's content; onSaveInstanceState writes them and
	 * onCreate reads them back so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; parcelled into the saved state so a recreated activity
	 * still knows it.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isNewHtml; while it equals a live stream's URL, onPrepareDialog opens the
	 * info dialog for that stream without fetching stream info. Saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no-track
	 * string by the receivers.
	 */
	private String statusText;

	/**
	 * Resolved from AppUtils.getThemeId in onCreate and used to look up the app name for share
	 * text.
	 */
	int appId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row of a set-as-sound request that
	 * waits on a permission; -1 means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Toolbar color from onToolbarSwatchReady, used as the control bar's background.
	 */
	private int toolbarColor;
	/**
	 * Tints for the control icons and texts, recomputed in applyToolbarTheme.
	 */
	private int primaryColor = 0xDfffffff;
	private int secondaryColor = 0xDfffffff;

	/**
	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
	 */
	private boolean shareInMenu = true;

	/**
	 * True while the info dialog is open; cleared by its OK button or by cancelling, and saved
	 * with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Whether the track resources need expanding by the playlist manager; it chooses between
	 * loading a saved file and building the list in place, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Auto-play requests; autoPlayTrack comes from the launching intent, and both are cleared once
	 * onServiceConnected or refreshList has dealt with them.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, held only when refreshNeeded; progressPending remembers a spinner request
	 * made before the menu existed.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean refreshNeeded;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * audioServiceBound is true between connection and unbinding; bindRequested stops onStart or
	 * playTrack from binding again while a bind is under way.
	 */
	private boolean audioServiceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;

	/**
	 * On connect the service takes this playlist when it has none or an empty one; when it already
	 * holds the same playlist, the activity adopts the service's instance so both share one index
	 * and state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The service comes out of the binder's serviceRef; the code below still checks it for
			// null.
			audioService = (AudioService)binder.serviceRef.get();
			audioServiceBound = true;

			updateProgressDisplay();

			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if ((serviceList == null) || (serviceList.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(serviceList)) {
						// After adopting the service's object, index changes made by the service
						// show up in this screen's list as well.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}

					// A pending auto-play is served once the service exists; autoPlayTrack wins
					// over autoPlayFirst, and both are cleared so it happens once.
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
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect the cache service is switched to the shared cache file, this screen's own cache
	 * file is merged into it, and a CacheSyncTask reconciles the list with the result.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio69268_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.radio = Radio69268.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	/**
	 * Blinks the time text while paused: each tick flips its visibility, so it alternates between
	 * visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private TrackInfoLoader trackInfoLoader;

	private boolean blinkOn = false;
	/**
	 * Writes the service position to the time text, and to the seek bar once found, then reposts
	 * itself after 1000 ms for as long as the service is playing; once playback stops the chain
	 * ends. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private TextView timeCurrentView;

	private TextView trackTitleView;
	/**
	 * Local broadcasts connect this screen with the audio service, the ringtone service and the
	 * playlist manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The list shown on screen; after onServiceConnected it may be the very object the service
	 * holds.
	 */
	private Playlist playlist;

	/**
	 * One reused Toast, so a new message replaces the one showing instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Created along with the activity, so posted runnables run on the activity's thread.
	 */
	private final Handler handler = new Handler();

	private CacheSyncTask cacheTask;

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Builds share text: the title with artist, album and year in parentheses, then the URI for
	 * remote items, all wrapped in the listening_to string. For title Song, artist Ann and year
	 * 1999 the inner text is Song (Ann, 1999); without a title the URI alone is used, and a null
	 * item gives an empty inner text.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}

				// Parts are joined with commas in the order artist, album, year, skipping empty
				// ones.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlayingText = title;
			} else {
				String fileUrl = audioItem.uri;
				if ((fileUrl != null) && (fileUrl.length() > 0)) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the request in pendingType and pendingIndex, then either sets the sound at once when
	 * storage write permission is held, or asks for it using soundTypeCode as the request code so
	 * onRequestPermissionsResult can finish the same sound type. A rationale dialog comes first
	 * when the system says one should be shown, and declining it clears the request.
	 */
	private void setAsSound(int soundTypeCode, int position) {
		pendingType = soundTypeCode;
		pendingIndex = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio69268.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundTypeCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
			// nothing, and the pending values are cleared in all cases.
			switch (soundTypeCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved list file, passing secondsOld under the
	 * MAX_AGE_MILLISECS extra; onCreate passes 0 after a recreation and 86400000 otherwise. The
	 * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long secondsOld) {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.action.LOAD", null, this, Radio69268_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
			"Radio69268_playlist.json");
		intent.putExtra(
			"com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS",
			secondsOld);
		startService(intent);
	}

	/**
	 * Called when a fetch finishes; it clears the pending fetch at once and posts the dialog work
	 * to the handler. With stream info that is neither null nor StreamInfo.empty(), the title
	 * gains the stream's song title below two line separators and a status block lists listener
	 * counts and bitrate; otherwise only the item title and description are shown.
	 */
	void showTrackInfo(final AudioItem currentItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
						String nl = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = currentItem.title + nl + nl + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = currentItem.title;
						}

						// The status line reads online for any non-zero status and offline for 0.
						trackInfoShoutcast = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ nl
							+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
							+ nl
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
							+ nl
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
							+ nl
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWING_INFO);

					// The analytics label records whether this URL differs from lastBadHtml.
					Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(currentItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Yields radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built without tracks, carrying this screen's key and modes, through the
	 * manager's static holder, then asks the manager to expand the four resource arrays into it
	 * and save to the list file afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING answer stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69268_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Radio69268/radio_playlist_19";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio69268_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69268_track_files);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69268_track_titles);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69268_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69268_track_types);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69268_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefresh();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved row. Pending auto-play runs only when the service is stopped, or paused on
	 * another playlist, so a track already playing or paused here isn't restarted; the request is
	 * cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69268));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null)
			&& (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Preferences shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app379971." + "AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of preference: the saved PLAYLIST_MODE, then the current playlist, then the service,
	 * then SEQUENTIAL. valueOf needs the saved string to be a ShuffleMode name, which
	 * setShuffleMode stores through name().
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the activity-private preferences written by saveListState; with nothing saved it
	 * scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
	 * returns -1, plus the playlist's playback state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds a playlist that isSameAs this one; most screen
	 * updates depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if ((audioService != null)
			&& (playlist != null)) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	// Keeps the service's playback position when it already plays an equal playlist.
	private void syncWithServicePlaylist(Playlist radioPlaylist) {
		if ((audioService != null) && (radioPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {
				Playlist.prepare();
				// Callers assign playlist = radioPlaylist beforehand, so both names mean the same
				// list here. When the service list doesn't match it but is the same playlist, its
				// position is carried over; a different playlist ends the method with nothing
				// handed over.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(radioPlaylist)) {
						return;
					}

					// The service list's index is used only if it points at the item the service
					// is actually playing; otherwise the playing item is looked up in the new
					// list, first as an item and then by URI. For example, index 4 pointing at a
					// track other than the playing one lets the lookup decide.
					int currentAudioIndex = audioPlaylist.getCurrentIndex();
					if ((currentAudioIndex == -1)
						|| !AudioItem.areSame(audioPlaylist.getItem(currentAudioIndex), audioService.getCurrentItem())) {
						AudioItem currentPlaying = audioService.getCurrentItem();
						if (currentPlaying != null) {
							currentAudioIndex = radioPlaylist.indexOf(currentPlaying);
							if (currentAudioIndex == -1) {
								currentAudioIndex = radioPlaylist.indexOfUri(currentPlaying.uri);
							}
						} else {
							currentAudioIndex = -1;
						}
					}

					// Only a valid index is applied, so a playing track missing from the new list
					// leaves the index untouched.
					if (radioPlaylist.isValidIndex(currentAudioIndex)) {
						radioPlaylist.setCurrentIndex(currentAudioIndex);
					}
				}
				// Copies the service's playback state onto the new list.
				radioPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist at all, which then receives this one.
			audioService.setPlaylist(radioPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only for a non-empty name whose file exists under the cache service's path; false while
	 * the cache service is unbound.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (audioCacheService != null)
			&& (fileName != null)
			&& (fileName.length() > 0)
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Applies the mode to this list and to the service's list, which may be a different object,
	 * then persists it under PLAYLIST_MODE for getShuffleMode; a toast is shown only for a
	 * non-empty string.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastString != null) && (toastString.length() > 0)) {
			showToast(toastString);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode and it is stored under REPEAT_MODE,
	 * although the list-load handlers in this class set repeat to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastString != null) && (toastString.length() > 0)) {
			showToast(toastString);
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; on earlier versions writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Both buttons call okListener, so each listener passed here switches on the button; back
	 * press or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A playing flag counts only when the service plays this playlist, so another list's playback
	 * shows the play button here. Exactly one of play and pause is visible afterwards, when both
	 * views exist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URL other than lastBadHtml; decides whether stream info is fetched for
	 * a live stream.
	 */
	private boolean isNewHtml(String fileUrl) {
		return ((fileUrl != null) && !fileUrl.equals(lastBadHtml));
	}

	/**
	 * Sets up controls, list and restored dialog state, then obtains the playlist: loaded or built
	 * in place when the manager is idle, or delivered later by the manager's broadcast when it is
	 * busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio69268_activity_title);

		// The controls layout replaces the stub; NO_ID leaves the inflated view with the id its
		// own layout gives it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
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

		// This lookup isn't null-checked, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1){
			appId = AppUtils.getThemeId(this);
		}

		// recreated becomes true when the info dialog was showing or a fetch was pending; it makes
		// the saved list load with age 0.
		boolean recreated = false;
		if (savedInstanceState != null) {
			recreated = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = recreated;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				recreated = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last title is shown again at once instead of waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Spinner, refresh-item and expandable state survive recreation, so
			// onCreateOptionsMenu can show the spinner again.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent playIntent = getIntent();
		// Auto-play is read only on a fresh start, so a rotation doesn't restart the track.
		if (playIntent != null && savedInstanceState == null) {
			autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
			playIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// With the manager idle, expandable lists are loaded from the saved file, the answer
		// arriving through PlaylistManagerReceiver, and plain ones are built right here from the
		// resource arrays.
		if (!Radio69268_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio69268_track_types, R.array.Radio69268_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistFile(recreated ? 0 : 86400000);
			} else {
				// The built list uses the same key as expandPlaylist, so isSameAs can match it
				// with a list the service already holds.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Radio69268/radio_playlist_19";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio69268_track_files, R.array.Radio69268_track_titles, R.array.Radio69268_track_descriptions, R.array.Radio69268_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// While the manager is busy its broadcast delivers the list; the spinner is shown if
			// it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio69268_track_types, R.array.Radio69268_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio69268_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded now and again from onDelayedAdLoad.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// 0xffffffff makes applyToolbarTheme use the theme's primary color.
		applyToolbarTheme(0xffffffff);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// A toolbar color of 0xffffffff is ignored, keeping the control bar's background.
		if (toolbarColor != 0xffffffff) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
	}

	/**
	 * Resolves the tint: the theme's primary color when the argument is 0xffffffff, else the
	 * argument itself; secondaryColor comes from the same theme or equals the primary. Play, pause
	 * and stop icons and the title and time texts get the primary color.
	 */
	private void applyToolbarTheme(int defaultTitleColor) {
		if (defaultTitleColor == 0xffffffff) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = defaultTitleColor;
		}

		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		ImageView stopIcon= (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio69268_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Moves the list to position and, when the row exists and the service is connected, hands the
	 * list over and sends the service's play action with the track index. Nothing is sent while
	 * audioService is null.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
				startService(serviceIntent);

				// Dropping trackTitleView makes the following updateProgressDisplay look the view
				// up again and write the service's now-playing text.
				trackTitleView = null;
				// When not bound, binds with the same intent; onServiceConnected then refreshes
				// the display.
				if (!audioServiceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateProgressDisplay();
				}
			}
		}
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types setAsSound used; the pending row is applied
	 * only when the first result is a grant, and the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, not a live stream, and
	 * for ringtones a phone radio; each failure shows a toast. Otherwise SetRingtoneService is
	 * started with the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (isStorageMounted()) {
			final AudioItem audioItem;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem =  playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if  (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if ((isPhoneAvailable() == false)
								&& type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager == null)
			|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showToast(String toastString) {
		if ((toastString != null) && (toastString.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Ids for the showDialog API: 3 is the progress dialog during a fetch, 2 the info dialog.
	 */
	private static final int DIALOG_GETTING_INFO = 3;
	private static final int DIALOG_SHOWING_INFO = 2;

	/**
	 * The progress dialog's cancel stops the running fetch and removes itself; the info dialog
	 * clears showingTrackInfo on OK or cancel. The info view is kept in trackInfoView for
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_SHOWING_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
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
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields and hides the heading,
	 * divider and text of empty ones. For the progress dialog, starts the fetch that suits the
	 * pending item, since onPrepareDialog runs each time showDialog shows it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOWING_INFO) {
			if (showingTrackInfo
				&& (trackInfoView != null)) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title;
					// An empty or null title shows track_has_no_title.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}

				{
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
				}

				{
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
				}

				{
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
				}

				{
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
				}

				{
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll lets it run after layout, restoring the
								// offset saved across recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			// Live streams get stream info unless their URL equals lastBadHtml, in which case the
			// dialog opens without it; assets are read through an AssetFileDescriptor, and other
			// items are fetched by URI.
			final AudioItem currentItem = pendingItem;
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					String fileUrl = currentItem.uri;
					boolean needToUpdate = isNewHtml(fileUrl);
					if (needToUpdate) {
						pendingItem = currentItem;
						StreamInfoTask task = new StreamInfoTask(new Radio69268StreamInfoListener(this, currentItem));
						trackInfoTask = task;
						task.execute(fileUrl);
					} else {
						showTrackInfo(currentItem, StreamInfo.empty());
					}
				} else {
					pendingItem = currentItem;
					if (currentItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69268MetadataCallback(this, currentItem));
						trackInfoTask = task;
						try {
							String fileUrl = currentItem.uri;
							String folderUrl = playlist != null ? playlist.folder : null;
							// Asset paths get the playlist folder as a prefix when one is set;
							// folder music and file a.mp3 give music/a.mp3.
							if ((folderUrl != null) && !"".equals(folderUrl)) {
								fileUrl = folderUrl + "/" + fileUrl;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileUrl);
							task.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio69268ErrorRunnable(this, currentItem));
							}
						}
					} else {
						TrackInfoTask2 task = new TrackInfoTask2(new Radio69268MetadataCallback(this, currentItem));
						trackInfoTask = task;
						task.execute(currentItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio69268ToastRunnable(this));
				}
				// With no pending item, for example after a restore without one, the progress
				// dialog is removed and a toast tells that no track info is available.
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/** Ends the pending track-info fetch. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** Drops the track-info dialog, so the next showDialog builds it afresh. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_SHOWING_INFO);
	}

	/** A fresh info view opens scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Cancels a running fetch and stops the blink timer; the service reference is dropped here,
	 * while unbinding happens in onStop.
	 */
	@Override
	public void onDestroy() {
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
	protected void onUserLeaveHint() {
	}

	/**
	 * Share is pinned to the toolbar or removed. The refresh item is kept only when the list can
	 * be refreshed, and a spinner request made before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu) {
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

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefresh();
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

	/**
	 * Shuffle entries leave handled false, so super.onOptionsItemSelected is also called for them;
	 * repeat entries do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved before expanding so refreshList can restore it when the
				// new list arrives.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio69268");
				Analytics.trackEvent("Radio", "Refresh", null);

				handled = true;
				break;
			case R.id.share: {
				// Share text prefers the service's now-playing text plus the remote URI, then the
				// list's current item, and finally the app name.
				String songName = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track))) {
						songName = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (songName.length() > 0) {
								songName += " ";
							}
							songName += audioItem.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						songName = buildNowPlayingText(audioItem);
					}
				}

				if (songName.length() == 0) {
					String appName = AppUtils.getAppName(this, appId);
					songName = getString(R.string.listening_to, appName);
				}

				// Share dialog
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, songName);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each key written here is read back in onCreate; the scroll offset is captured only while the
	 * info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo
			&& (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Binds both services and registers the three receivers; each step is guarded so a repeated
	 * onStart doesn't bind or register twice, and onStop undoes them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			// The START intent carries player type 3.
			Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			AudioServiceReceiver receiver = new AudioServiceReceiver();
			audioServiceReceiver = receiver;
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			SetRingtoneReceiver receiver = new SetRingtoneReceiver();
			setRingtoneReceiver = receiver;
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
			playlistManagerReceiver = receiver;
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the position at once in case the service is already playing this list.
		updateProgressDisplay();
	}

	/**
	 * Expands the refresh item's action view as a spinner; before the item exists the request
	 * waits in progressPending for onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Looks the view up lazily; onStop only removes callbacks from timeCurrentView and keeps the
	 * reference.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Acts only when the service plays this playlist. The title is written only while
	 * trackTitleView hasn't been found, which is how playTrack and onStop force a refresh. While
	 * playing, progressUpdater is reposted after removing any earlier post, so only one chain
	 * runs.
	 */
	private void updateProgressDisplay() {
		if ((audioService != null)
			&& isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the list from its static holder, so it is set before the SAVE request is
	 * sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69268.PlaylistManager.action.SAVE", null, this, Radio69268_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69268_playlist.json");
		Radio69268_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row and playback index each time the screen leaves the foreground.
		saveListState();
		retainedInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is loading or expanding, so a half-built list isn't
		// written.
		if (playlistExpandable && !Radio69268_PlaylistManager.isBusyLoading(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also resets bindRequested so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(playerConnection);
			audioServiceBound = false;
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

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// These views are looked up again lazily after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefresh();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expanded list is rebuilt from resources and a saved one reloaded with age
		// 86400000; other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio69268_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000);
			}
		}
	}

	private int displayRotation = -1;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; parentChecker answers isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public final void onItemClick(int list_position) {
		// Negative positions are ignored; any other position starts that row.
		if (list_position < 0) {
			return;
		}

		playTrack(list_position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio69268");
	}

	/**
	 * Play sends the list's current index, or 0 without a list. Prev and next go through the
	 * service when it plays this list; otherwise they only move the list's index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio69268");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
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
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode;
				// repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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
			}
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row, which
	 * onContextItemSelected reads back as the index. Download entries need a downloadable item and
	 * a connected cache service; an item already cached offers only delete.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int list_position) {
		if (playlist != null) {
			if (playlist.isValidIndex(list_position)) {
				AudioItem audioItem = playlist.getItem(list_position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, list_position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && isPhoneAvailable()) {
					menu.add(1, list_position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, list_position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, list_position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, list_position, 0, R.string.audio_context_menu_share);
				}
				if (audioItem != null && audioItem.isDownloadable() && audioCacheService != null) {
					if (audioCacheService.isCached(audioItem.uri)) {
						menu.add(19, list_position, 0, R.string.audio_context_menu_delete_download);
					} else {
						menu.add(11, list_position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, list_position, 0, R.string.audio_context_menu_download);
						menu.add(13, list_position, 0, R.string.audio_context_menu_cancel_download);
					}
				}

			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no row and goes to the superclass; otherwise the group id picks
		// the action.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					// From API 23 writing system settings needs a separate grant; without it the
					// user is asked to open the settings screen first.
					if (canWriteSettings()) {
						setAsSound(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSound(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSound(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String songName = buildNowPlayingText(audioItem);

							if (songName.length() == 0) {
								String appName = AppUtils.getAppName(this, appId);
								songName = getString(R.string.listening_to, appName);
							}

							// Share dialog
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, songName);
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
			case 6: // track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
			case 16: { // pause the current track
				if (audioService != null) {
					if (playlist != null) {
						// Pause and stop act only on the service's current track of this very
						// playlist; other rows do nothing.
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			}
			case 17: { // stop the current track
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			}
			case 18: { // reset the track's saved position
				if (audioService != null) {
					if (playlist != null) {
						// The service's position is reset only when the row is the current track
						// of the service's playlist; the cache's stored progress for the row's URI
						// is set to 0 whenever the cache service is bound.
						boolean handleRequest = true;
						if (!playlist.isSameAs(audioService.getPlaylist())) {
							handleRequest = false;
						} else if ((playlist != null)
							&& !playlist.isCurrentIndex(index)) {
							handleRequest = false;
						}

						boolean updated = false;
						if (handleRequest) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(index), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case 12: { // download to cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null
						&& audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
						Intent intent;
						// With the cache service unbound, a DOWNLOAD intent starts it instead of
						// calling it directly.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
						} else {
							audioCacheService.download(audioItem.uri);
							intent = null;
						}
						if (intent != null) {
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs a connected cache service; without one the entry does nothing.
			case 13: { // remove from cache
				if ((playlist != null)
					&& (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 19: { // delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						Intent intent;
						// As with downloads, an unbound cache service is reached through a DELETE
						// intent.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
						} else {
							audioCacheService.deleteCacheFile(audioItem.uri);
							intent = null;
						}
						if (intent != null) {
							startService(intent);
						}
					}
				}
				break;
			}
			case 11: { // play after download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null
						&& audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
						// Builds a deferred play intent carrying the row index, playlist id,
						// manager prefix and title, plus a deferred load intent for the playlist
						// file, and hands it to the cache service with autoplay set. Separate
						// RequestCodes.next values keep the two PendingIntents apart.
						int requestCode = RequestCodes.next();
						Playlist listToSelect = playlist;
						String trackTitle = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
						if (listToSelect != null) {
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", listToSelect.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69268_PlaylistManager.getPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Radio69268_PlaylistManager.createLoadIntent(this, "Radio69268_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio69268");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 14:
			case 15: { // play
				// Groups 14 and 15 play the row directly, like a row click.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio69268");
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}


	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by parentChecker with the material key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the activity as retained across a configuration change; onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen, a granted permission resumes the pending
		// set-as-sound request through setAsSound, which may still ask for storage permission; a
		// refusal clears the request.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setAsSound(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int REQUEST_WRITE_SETTINGS = 50;


	/**
	 * Stores the request, then offers to open the system's write-settings screen for this package;
	 * the answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettings(int soundTypeCode, int position) {
		pendingType = soundTypeCode;
		pendingIndex = position;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
							Radio69268.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}
}
