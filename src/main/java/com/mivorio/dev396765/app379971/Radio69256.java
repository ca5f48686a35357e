/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, next and previous intents. It mirrors the service's state, which arrives as local
 * broadcasts, into the title text, the time text, the seek bar and the play/pause buttons. The
 * playlist is built straight from resource arrays, or, when it is expandable, it is loaded,
 * expanded and saved by the Radio69256_PlaylistManager service, whose answers come back as
 * broadcasts. A bound AudioCacheService tracks downloads, and after each bind CacheSyncTask checks
 * its entries against files on disk and against the service's current item. Row context menus
 * offer track info (progress dialog 3, then a background task, then info dialog 2), sharing,
 * downloads, and setting a track as a system sound after the write-settings and storage permission
 * checks. onStart sets up the service bindings and broadcast receivers, and onStop removes them.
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
 * onClick handles the play, pause, stop, prev, next, shuffle and repeat view ids. Row taps arrive
 * in onItemClick, and row long-presses arrive in onCreateItemContextMenu, because this class is
 * passed to the PlaylistAdapter as both listeners.
 */
public class Radio69256 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Permission request codes, one per kind of sound.
	private static final int REQUEST_STORAGE_RINGTONE = 1;
	private static final int REQUEST_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_ALARM = 3;
	/**
	 * Used as the startActivityForResult code for the system write-settings screen. It is kept
	 * apart from the storage codes 1 to 3 so that onActivityResult and onRequestPermissionsResult
	 * never confuse the two flows.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups.
	private static final int MENU_ID_SET_AS_RINGTONE = 1;
	/**
	 * Each context entry uses one of these as its group id and the row position as its item id.
	 * onContextItemSelected switches on the group alone to pick the action, so the values must
	 * stay distinct.
	 */
	private static final int MENU_ID_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE_TRACK = 4;
	private static final int MENU_ID_GET_TRACK_INFO = 6;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_STOP_DOWNLOAD = 13;
	private static final int MENU_ID_PLAY_TRACK = 14;
	private static final int MENU_ID_PLAY_TRACK_TEXT = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_RESET = 18;
	private static final int MENU_ID_DELETE_DOWNLOADED_TRACK = 19;

	private static boolean enabledByDefault = true;
	/**
	 * One static instance is shared by every Radio69256 and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle, even when no view was found. It is saved and
	 * restored with the instance state, and the Stopped and NOW_PLAYING_TEXT handlers compare it
	 * with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop. It runs on a worker
	 * thread, so it reads activity fields without any locking.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Stores the dialog's scroll offset. onSaveInstanceState reads it from the live scroll view,
	 * and onPrepareDialog scrolls back to it after layout. Fresh info dialogs reset it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the text shown by info dialog 2. They are filled by showTrackInfo,
	 * saved and restored with the instance state, and read back in onPrepareDialog each time the
	 * dialog is shown.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable, so a recreated activity restores it and loads the playlist with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * Points to the running info task. Cancelling progress dialog 3, or onDestroy, calls
	 * cancel(true) on it and then clears it.
	 */
	TrackInfoTask infoLoader;
	/**
	 * Read by isNewBadHtml and kept across recreation under the key LastBad7Html. Being volatile,
	 * a write from any thread is seen by the next read on another.
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	/**
	 * When true, the first track plays as soon as both a playlist and the service are present. The
	 * service connection and refreshAdapter each clear it after one use.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is asked for before the options menu exists.
	 * onCreateOptionsMenu then starts the animation once refreshMenuItem is known.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true only for expandable
	 * playlists and is kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is meant to be visible. The dialog's OK button and its cancel
	 * listener clear it, and onCreate uses it to skip the 24-hour cache age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The value -1 means not yet resolved. onCreate fills it from AppUtils.getThemeId, and the
	 * share text passes it to AppUtils.getAppName.
	 */
	int appIconRes = -1;
	/**
	 * Holds the request code (1 to 3) and the row index waiting for a permission answer, with -1
	 * meaning none. They must be stored before any dialog or system screen opens, because the
	 * answer arrives later in a separate callback.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int textColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Stops onStart from binding a second time while a bind is pending. Only onStop clears it,
	 * together with serviceBound.
	 */
	private boolean bindingInProgress = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Holds the blink phase that BlinkTimer toggles. true means the time view was last made
	 * invisible.
	 */
	private boolean timeHidden = false;
	/**
	 * Created when the activity object is built, so posted runnables run on the main thread. Task
	 * callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	/**
	 * Holds a row index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * Whichever comes first, the service connection or refreshAdapter, consumes it once and resets
	 * it to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder exposes the service through serviceRef, and the null checks below cover a
			// get() that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed first so the title, time and buttons show the service's state
			// before the playlists are reconciled below.
			updateNowPlayingUi();
			// A service that is already paused on this playlist shows blinking time at once, the
			// same as a later Paused broadcast would.
			if (null != audioService && isPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (null != blinker)
					{
						blinker.start();
					}
				}
			}
			if (null != playlist && null != audioService)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty list that isSameAs ours, the activity adopts
				// the service's object so both share one index and state. If the service's list is
				// non-empty but different, nothing is pushed and the service keeps its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Every place that hands this playlist to the service sets playerType to 3
						// and turns auto-play off. Keep any new path consistent with that.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the intent wins over the generic auto-play of row 0. Both
				// are reset, so a reconnect after onStart does not start playback again.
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


		@Override public void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its old reference and bindingInProgress
			// stays true, so onStart will not rebind until onStop resets both.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The sync task starts only after both cache-file calls, so it works on the state they
			// leave behind.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio69256_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// doInBackground reaches the playlist and both services through this field.
			cacheSyncTask.activity = Radio69256.this;
			cacheSyncTask.execute();
		}


		@Override public void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;
			// trackInfoLoader is dropped together with the cache binding.
			trackInfoLoader = null;
		}
	};
	/**
	 * Each tick flips the time view's visibility. Starting from timeHidden false, the first tick
	 * hides it and sets the flag true, and the next tick shows it again. It runs while paused and
	 * is stopped on Preparing, Stopped, Playing and onDestroy. Those handlers then force the view
	 * back to VISIBLE, because a stop may land on a hidden phase.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override public void run()
		{
			if (null != timeCurrentView)
			{
				timeCurrentView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
				timeHidden = !timeHidden;
			}
		}
	});
	/**
	 * Reads the service position, updates the seek bar and time text, and reposts itself after
	 * 1000 ms only while the service is playing. A pause or stop therefore ends the loop without
	 * an explicit removal. A position of -1 means there is none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if (null != audioService)
			{
				if (null != seekBar)
				{
					int i = audioService.getPosition();
					if (-1 == i)
					{
						seekBar.setProgress(i);
						setCurrentTimeText("0:00");
					}
					else
					{
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormatter.format(i));
					}


					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated, and the next tick is
					// posted on timeCurrentView. onStop removes callbacks from that same view.
					int i = audioService.getPosition();
					if (-1 != i)
					{
						setCurrentTimeText(TimeFormatter.format(i));
					}
					else
					{
						setCurrentTimeText("0:00");
					}


					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * This is true when the service's list isSameAs this activity's list, whether or not it is
	 * playing. Broadcast handling and button updates use it so that playback started from another
	 * list leaves this screen unchanged.
	 */
	private boolean isPlaylistPlaying()
	{
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}


	/** Ends the pending track-info fetch. */
	void resetTrackInfo()
	{
		infoLoader = null;
		pendingItem = null;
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
	 * Returns true for a non-null string that differs from lastBadHtml, and a null lastBadHtml
	 * counts as different. For example, with lastBadHtml null and uri "x" the result is true. With
	 * lastBadHtml equal to the uri the result is false, and the live-stream branch skips the
	 * fetch.
	 */
	private boolean isNewBadHtml(String html)
	{
		return null != html && (null == lastBadHtml || !html.equals(lastBadHtml));
	}


	/**
	 * The framework calls this each time showDialog shows a dialog, not only when it is created.
	 * Dialog 2 is refilled from the stored fields, and every showDialog(3) starts a fresh info
	 * fetch.
	 */
	@Override protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Nothing is filled unless the dialog is marked as showing and onCreateDialog has
				// inflated trackInfoView.
				if (showingTrackInfo && null != trackInfoView)
				{
					final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != titleText)
					{
						// A null or empty title falls back to the track_has_no_title string, so
						// the title row is never blank.
						String title = null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);


					// Artist, album, year, stream details and description each follow the same
					// rule. A non-empty value shows the heading, the divider line and the text. An
					// empty or null value sets all three to GONE, so empty sections take no space.
					if (null != trackInfoArtist && trackInfoArtist.length() > 0)
					{
						if (null != artistHeading)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (null != artistLine)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (null != artistText)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != artistHeading)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (null != artistLine)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (null != artistText)
						{
							artistText.setVisibility(View.GONE);
						}
					}


					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View line = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);


					// Dialogs opened through showTrackInfo always set artist, album and year to
					// empty strings, so these sections stay hidden for them.
					if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
					{
						if (null != albumHeading)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != albumText)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != albumHeading)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != albumText)
						{
							albumText.setVisibility(View.GONE);
						}
					}


					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);


					if (null != trackInfoYear && trackInfoYear.length() > 0)
					{
						if (null != yearHeading)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (null != yearLine)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (null != yearText)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != yearHeading)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (null != yearLine)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (null != yearText)
						{
							yearText.setVisibility(View.GONE);
						}
					}


					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);


					if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
					{
						if (null != shoutcastHeading)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastLine)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastText)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != shoutcastHeading)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (null != shoutcastLine)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (null != shoutcastText)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}


					final View descHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);


					if (null != trackInfoDescription && trackInfoDescription.length() > 0)
					{
						if (null != descHeading)
						{
							descHeading.setVisibility(View.VISIBLE);
						}
						if (null != descLine)
						{
							descLine.setVisibility(View.VISIBLE);
						}
						if (null != descText)
						{
							descText.setText(trackInfoDescription);
							descText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the text has been laid out and
							// the scroll range is known. It is done only when a description is
							// shown, since the other sections add little height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView)
							{
								scrollView.post(new Runnable()
								{
									@Override public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (null != descHeading)
						{
							descHeading.setVisibility(View.GONE);
						}
						if (null != descLine)
						{
							descLine.setVisibility(View.GONE);
						}
						if (null != descText)
						{
							descText.setVisibility(View.GONE);
						}
					}
				}


			break;


			case 3:
				final AudioItem audioItem = this.pendingItem;
				if (null != audioItem)
				{
					// For a live stream whose uri passes isNewBadHtml, stream details are fetched
					// in the background. Otherwise the dialog is shown at once with
					// StreamInfo.empty(), which showTrackInfo treats as having no details.
					if (audioItem.type.isLiveStream())
					{
						if (isNewBadHtml(audioItem.uri))
						{
							this.pendingItem = audioItem;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio69256StreamInfoListener(this, audioItem));
							infoLoader = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					}
					else
					{
						this.pendingItem = audioItem;
						// Asset tracks are opened from the APK with the playlist folder as a
						// prefix. For example, folder "radio" and uri "a.mp3" give "radio/a.mp3",
						// while a null or empty folder leaves the uri alone.
						if (audioItem.isAsset())
						{
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio69256MetadataCallback(this, audioItem));
							infoLoader = assetTask;


							try
							{
								String file = audioItem.uri;
								String folder = null != playlist ? playlist.folder : null;
								if (null != folder && !"".equals(folder))
								{
									file = folder + "/" + file;
								}


								AssetFileDescriptor afd = getAssets().openFd(file);
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoLoader = null;
								this.pendingItem = null;
								if (null != handler)
								{
									handler.post(new Radio69256ErrorRunnable(this, audioItem));
								}
							}
						}
						else
						{
							// Any non-asset, non-live item has its metadata read from its uri by
							// TrackInfoTask2.
							TrackInfoTask2 fileTask = new TrackInfoTask2(new Radio69256MetadataCallback(this, audioItem));
							infoLoader = fileTask;
							fileTask.execute(audioItem.uri);
						}
					}
				}
				else
				{
					if (null != handler)
					{
						handler.post(new Runnable()
						{
							@Override public void run()
							{
								showTrackInfoError();
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}


			break;
		}
	}


	/**
	 * The progress dialog is removed before the toast, so the next track-info request builds a
	 * fresh one.
	 */
	private void showTrackInfoError()
	{
		removeDialog(3);
		showToast(getString(R.string.error_could_not_get_selected_item));
	}


	/**
	 * A single Toast is reused so rapid messages replace each other rather than queue. A null or
	 * empty message shows nothing.
	 */
	private void showToast(String msg)
	{
		if (null != msg && msg.length() > 0)
		{
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * The loader state is cleared at once, and all dialog work is posted to the main-thread
	 * handler. Removing dialog 3 before showDialog(2) keeps the progress and info dialogs from
	 * overlapping.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		infoLoader = null;
		this.pendingItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(3);


					final String artist = "";
					final String album = "";
					final String year = "";


					String shoutcast = "";
					// StreamInfo.empty() is compared by identity and means no stream details, so
					// only the title and description are used.
					if (null != streamInfo && streamInfo != StreamInfo.empty())
					{
						final String nl = System.getProperty("line.separator");
						final String status =
							0 != streamInfo.status ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);


						// When a song is reported, it goes under the station title after a blank
						// line. For example, "Station" and "Song" give "Station", an empty line,
						// then "Song", using the platform line separator.
						if (streamInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Five lines are built: the online or offline status (nonzero status means
						// online), current and unique listeners, peak listeners, maximum
						// listeners, and bitrate.
						shoutcast =
							status + nl + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);


					String eventAction = "Show Track Info";
					// The analytics label is chosen by isNewBadHtml at display time.
					String eventLabel = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";


					Analytics.trackEvent("Radio", eventAction, eventLabel);
				}
			});
		}
	}


	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio69256_activity_title);
	}


	@Override protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	@Override protected boolean isDetailActivity()
	{
		return false;
	}


	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override public void onItemClick(int itemIndex)
	{
		// Negative indexes are ignored, so only real rows start playback.
		if (itemIndex < 0)
		{
			return;
		}
		playTrack(itemIndex);
		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio69256");
	}


	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * statusText is stored before the view lookup so the saved state keeps the text even with no
	 * view. The view is found lazily because playTrack and onStop clear the cached reference.
	 */
	private void setTrackTitle(String status)
	{
		statusText = status;
		if (null == trackTitleView)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView)
		{
			trackTitleView.setText(status);
		}
	}


	/**
	 * This does nothing unless the service is on this playlist. The title is re-read from the
	 * service only when trackTitleView is null, which happens after playTrack or onStop clears it.
	 * Otherwise the text from broadcasts is kept.
	 */
	private void updateNowPlayingUi()
	{
		if (null == audioService || !isPlaylistPlaying())
		{
			return;
		}


		if (audioService.hasTrack())
		{
			if (null == trackTitleView)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}


			int pos = audioService.getPosition();
			if (-1 != pos)
			{
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				setCurrentTimeText("0:00");
			}


			if (audioService.isPlaying())
			{
				if (null != timeCurrentView)
				{
					// The updater is removed before it is posted again, so repeated calls leave
					// one pending updater rather than several loops.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}


		updatePlayButtons(audioService.isPlaying());
	}


	@Override protected void onUserLeaveHint()
	{
	}


	private void setCurrentTimeText(String ct)
	{
		if (null == timeCurrentView)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (null != timeCurrentView)
		{
			timeCurrentView.setText(ct);
		}
	}


	/**
	 * Each broadcast is dropped unless the service is bound and on this activity's list.
	 * Broadcasts sent before binding are therefore lost, and updateNowPlayingUi in
	 * onServiceConnected catches up instead.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateStr = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name. Enum.valueOf throws for
				// any other string or for null.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing shows the now-playing text, the pause button and a steady 0:00,
					// and the seek bar goes back to 0.
					case Preparing:
						if (null != audioService)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (null != blinker && null != timeCurrentView)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					break;


					// The seek bar is looked up again because onStop cleared the reference. The
					// title is blanked unless it already shows the no_track text.
					case Stopped:
						if (null == seekBar)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (null != blinker && null != timeCurrentView)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (null != statusText && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					break;


					// updateNowPlayingUi starts the once-a-second progress loop, and the blink
					// stops with the time made visible.
					case Playing:
						updateNowPlayingUi();
						updatePlayButtons(true);
						if (null != blinker && null != timeCurrentView)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					break;


					// Pause swaps in the play button and makes the time blink until another state
					// arrives.
					case Paused:
						updatePlayButtons(false);
						if (null != blinker)
						{
							blinker.start();
						}
					break;


					default:
					break;
				}
				// Every state change redraws the whole list so row indicators follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action))
			{
				int pos;
				// A missing SEEK_POSITION extra reads as 0 and shows 0:00.
				if (null != seekBar)
				{
					pos = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					pos = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. While the service is stopped, any other
				// text is blanked unless the title currently reads no_track.
				if (null == status || status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else
				{
					if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (null != statusText && !statusText.equals(getString(R.string.no_track)))
						{
							status = "";
						}
					}
				}
				setTrackTitle(status);
			}
			else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
				if (null != errorMessage)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Handles the playlist manager's answers. Loaded or expanded lists replace the activity's list
	 * and are synced into the service. A missing saved file triggers an expand, and an expand
	 * error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced, so it compares the service's list
				// with the old activity list. The service is given the new list only if it had
				// none or was on this one.
				final boolean assignToService = null != audioService
					&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));


				// Loaded lists always get repeat mode OFF and the stored or fallback shuffle mode
				// from getPlaylistMode.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist pl = Radio69256_PlaylistManager.getCurrentPlaylist();


				if (null != pl)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);


					refreshAdapter();
					// After a load, the list is saved back through the manager, which reads it
					// from the manager's static holder set by savePlaylist.
					savePlaylist();


					if (assignToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}


					updateNowPlayingUi();
					if (null != audioService && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (null != blinker)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is rebuilt from the resource arrays through
				// an expand request.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean assignToService = null != audioService
					&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));


				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist pl = Radio69256_PlaylistManager.getCurrentPlaylist();


				if (null != pl)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Expansion follows the same steps as a load, but without savePlaylist,
					// because refreshPlaylist already asks the manager to save after expanding.
					syncServicePlaylist(playlist);


					refreshAdapter();


					if (assignToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager holds no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
				if (null != value)
				{
					// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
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


	// Keeps the current position when the service already plays a matching list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (null != audioService && null != newPlaylist)
		{
			Playlist oldList = audioService.getPlaylist();
			if (null != oldList)
			{
				Playlist.prepare();
				// playlist is compared here, not newPlaylist. Callers assign playlist =
				// newPlaylist first, so both name the same object.
				if (!oldList.matches(playlist))
				{
					if (!oldList.isSameAs(newPlaylist))
					{
						return;
					}
					int pos = oldList.getCurrentIndex();
					if (-1 == pos || !AudioItem.areSame(oldList.getItem(pos), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem)
						{
							pos = newPlaylist.indexOf(currentItem);
							if (-1 == pos)
							{
								pos = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							pos = -1;
						}
					}


					if (newPlaylist.isValidIndex(pos))
					{
						newPlaylist.setCurrentIndex(pos);
					}
				}


				// The new list takes the service's playback state, so adapters drawing from it
				// show the right indicator.
				newPlaylist.playbackState = audioService.getState();
			}


			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	@Override public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (null != pendingItem)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView)
			{
				// The scroll offset is read from the live view at save time so the recreated
				// dialog reopens at the same place.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuItem item;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is on, the share item is forced into the action bar with its own icon. When
		// it is off, the item is removed.
		if (shareEnabled)
		{
			item = menu.findItem(R.id.share);
			if (null != item)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// refreshMenuItem is captured here for the animation methods. A start that was asked
			// for before the menu existed is carried out now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;


			case R.id.refresh:
				// The list position is saved before refreshing, so refreshAdapter's
				// restoreListPosition returns to the same row after the expand.
				saveListPosition();
				refreshPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio69256");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
			break;


			case R.id.repeat_mode_all:
				if (null != playlist)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
			break;


			case R.id.repeat_mode_off:
				if (null != playlist)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
			break;


			case R.id.repeat_mode_single:
				if (null != playlist)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
			break;


			// The share text comes from the service's current track whatever list it plays, with
			// the uri added for remote items. If there is no track, it comes from this playlist's
			// current item. As a last resort it uses the app name in the listening_to string.
			case R.id.share:
			{
				String description = "";
				if (null != audioService && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.isRemote())
					{
						if (description.length() > 0)
						{
							description = description + " ";
						}
						description = description + currentItem.uri;
					}
				}
				else if (null != playlist && playlist.getCurrentIndex() != -1)
				{
					description = describeNowPlaying(playlist.getCurrentItem());
				}
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
			}
			break;


			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Both shuffle items apply the mode but report not handled, so the superclass's
				// onOptionsItemSelected also sees them.
				handled = false;
			break;


			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			break;


			case R.id.stop:
				if (null != audioService)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			break;


			default:
				handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}


	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Radio69256_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);


			// An inflated id of -1 (View.NO_ID) lets the inflated controls keep the ids from the
			// radio_controls layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (null == inflated)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Only play, pause and stop get this activity as a click listener here.
		if (null == playButton)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton)
		{
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		if (appIconRes == -1)
		{
			appIconRes = AppUtils.getThemeId(this);
		}


		// This is true when the info dialog or a pending info fetch is being restored. The
		// playlist is then loaded with max age 0 instead of 86400000 ms, which is 24 × 60 × 60 ×
		// 1000, one day.
		boolean restoringTrackInfo;
		if (null != savedInstanceState)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");


			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem)
			{
				restoringTrackInfo = true;
			}


			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
			{
				setTrackTitle(statusText);
			}


			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}


		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay
		// AutoPlayTrack.
		if (intent != null && null == savedInstanceState)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}


		autoPlayPending = false;
		// While the manager is already loading, no second request is sent. A fresh start only sets
		// the refresh flags, and the animation starts if the manager is expanding.
		if (!Radio69256_PlaylistManager.isBusyLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio69256_track_types, R.array.Radio69256_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable list is built in place from the four resource arrays, with the
				// same key and modes that refreshPlaylist uses, and is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Radio69256/radio_playlist_14";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio69256_track_files, R.array.Radio69256_track_titles, R.array.Radio69256_track_descriptions, R.array.Radio69256_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (null == savedInstanceState)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio69256_track_types, R.array.Radio69256_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio69256_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));


		// Remember the current screen rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}


		// Passing -1 asks applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}


	/**
	 * An argument of -1 takes the theme's primary colour when the toolbar_theme attribute
	 * resolves. Otherwise accentColor keeps its previous value. Opaque white is also -1 as an int,
	 * so passing it takes the theme path. Whatever colour results tints the play, pause and stop
	 * icons and colours the title and time text.
	 */
	private void applyToolbarColors(int toolbarColorInt)
	{
		if (-1 == toolbarColorInt)
		{
			int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != themeIndex)
			{
				toolbarColorInt = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeIndex));
				accentColor = toolbarColorInt;
			}
		}
		else
		{
			accentColor = toolbarColorInt;
		}
		textColor = accentColor;
		int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (0 != themeIndex)
		{
			textColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeIndex), accentColor);
		}


		ImageView playView = (ImageView) findViewById(R.id.play);
		if (null != playView)
		{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (null != pauseView)
		{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackText = (TextView) findViewById(R.id.track_title);
		if (null != trackText)
		{
			trackText.setTextColor(accentColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (null != timeText)
		{
			timeText.setTextColor(accentColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (null != stopView)
		{
			stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState find its children through it. removeDialog(2) makes the next
				// show inflate a new one.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
													  .setView(trackInfoView)
													  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override public void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
													  .setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
													  .create();
				break;


			case 3:
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog) dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the fetch, clears the pending item and
				// removes the dialog, so its result will not open the info dialog. If no loader is
				// set, cancelling does nothing more.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(final DialogInterface dialog)
					{
						if (null != infoLoader)
						{
							infoLoader.cancel(true);
							infoLoader = null;
							pendingItem = null;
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


	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override public void onDestroy()
	{
		// The info task is cancelled and the service reference dropped so late callbacks find no
		// pending item or service. The blinker is stopped so it does not keep posting.
		if (null != infoLoader)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		if (null != blinker)
		{
			blinker.stop();
		}
		super.onDestroy();
	}


	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * per-activity file used for the list position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", MODE_PRIVATE);
	}


	@Override public boolean onPrepareOptionsMenu(final Menu menu)
	{
		boolean b = super.onPrepareOptionsMenu(menu);
		return b;
	}


	private void loadPlaylist(final long max_age)
	{
		// Asks the manager service to load Radio69256_playlist.json. The result is handled by
		// PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.action.LOAD", null, this, Radio69256_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69256_playlist.json");


		// Maximum age in milliseconds of the saved playlist file.
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS",
						max_age);


		startService(intent);
	}


	/**
	 * A stored PLAYLIST_MODE wins, and valueOf throws if it is not a ShuffleMode name. Without it,
	 * the mode comes from the activity playlist, then from the service, and SEQUENTIAL is the
	 * default.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPlayerPreferences();
		String savedMode = (null != settings) ? settings.getString("PLAYLIST_MODE", null) : null;
		if (null != savedMode)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (null == mode)
		{
			// Use the mode from the original playlist, if we
			// have such or the service playlist, if we have one.
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				// No original playlist. Use the default.
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}


	/**
	 * The mode goes to both the activity list and the service's list, which may be different
	 * objects. It is committed synchronously and is read back by getPlaylistMode on the next
	 * build. An empty message shows no toast.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (null != playlist)
		{
			playlist.shuffleMode = shuffleMode;
		}


		Playlist servicePlaylist = null;
		if (null != audioService)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (null != servicePlaylist)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}


		// Save the preference.
		SharedPreferences settings = getPlayerPreferences();
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}


		if (null != message && message.length() > 0)
		{
			showToast(message);
		}
	}


	/**
	 * The service is told through setRepeatMode while the activity list's field is set directly,
	 * and REPEAT_MODE is committed to the player preferences.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (null != audioService)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist)
		{
			playlist.repeatMode = repeatMode;
		}


		// Save the preference.
		SharedPreferences settings = getPlayerPreferences();
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}


		if (null != message && message.length() > 0)
		{
			showToast(message);
		}
	}


	/**
	 * Both buttons call okListener, which tells them apart by the which argument. A back press or
	 * an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


	/**
	 * The pending code and row are stored before the dialog opens. OK opens the system
	 * write-settings screen for this package with code 50, and decline or cancel clears both
	 * values.
	 */
	private void requestWriteSettingsThenApply(final int requestCode, final int itemIndex)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionItem = itemIndex;


		showConfirmDialog(getString(R.string.write_settings_permission_request),
			 new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;


						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						break;


						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			});
	}


	/**
	 * On return from the settings screen, the permission is checked again. If it is now granted,
	 * the storage step runs with the stored code and row. Otherwise the pending values are
	 * dropped.
	 */
	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (REQUEST_WRITE_SETTINGS == requestCode)
		{
			// Check if we can write settings.
			if (canWriteSettings())
			{
				// Proceed, as if we had the permission.
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
				{
					applySoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}


		super.onActivityResult(requestCode, resultCode, data);
	}


	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.action.SAVE",
										 null,
										 this,
										 Radio69256_PlaylistManager.class);


		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
						"Radio69256_playlist.json");
		// The playlist is put into the manager's static holder before the SAVE intent goes out, so
		// the service saves this object.
		Radio69256_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * The arguments are stored again because the rationale dialog and onRequestPermissionsResult
	 * read them later. If storage access is already granted, the sound is applied at once and the
	 * pending values are cleared. Otherwise the permission is requested, with an explanation first
	 * when the system advises one.
	 */
	private void applySoundWithPermission(final int requestCode, final int itemIndex)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionItem = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission. See if we need to explain it to the user first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Show an explanation to the user *asynchronously*.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
								  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission.
								ActivityCompat.requestPermissions(Radio69256.this,
																  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
																  pendingPermissionRequest);
							break;


							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							break;


							default:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
			}
			else
			{
				// Simply request the permission.
				ActivityCompat.requestPermissions(this,
												  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												  requestCode);
			}
		}
		else
		{
			// We already have permission.
			switch (requestCode)
			{
				case REQUEST_STORAGE_RINGTONE:
					applySoundToTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;


				case REQUEST_STORAGE_NOTIFICATION:
					applySoundToTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;


				case REQUEST_STORAGE_ALARM:
					applySoundToTrack(itemIndex, RingtoneManager.TYPE_ALARM);
				break;


				default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}


	/**
	 * Creates the adapter on first use, passing this activity as both listeners. Later calls only
	 * swap in the current playlist. The saved scroll position is restored afterwards, so it
	 * applies to the new rows.
	 */
	private void refreshAdapter()
	{
		if (null == recyclerView)
		{
			return;
		}
		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
														 this,
														 this,
														 playlist,
														 R.layout.audio_list_row_radio69256));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();


		if (null != playlist && null != audioService)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist service_playlist = audioService.getPlaylist();
				boolean same_list = playlist.isSameAs(service_playlist);


				// Auto-play starts only when it will not interrupt anything: the service is
				// stopped, or it is paused on another list. For example, a service paused on this
				// same list keeps its paused track.
				if ((audioService.isStopped())
					|| (audioService.isPaused() && !same_list))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				Playlist service_playlist = audioService.getPlaylist();
				boolean same_list = playlist.isSameAs(service_playlist);


				if ((audioService.isStopped())
					|| (audioService.isPaused() && !same_list))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}


	@Override protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		// A swatch of -1 means none was found, so the controls background stays unchanged.
		if (-1 != swatchColor)
		{
			this.toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != layout)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}


		applyToolbarColors(toolbarColor);
	}


	private void playTrack(int itemIndex)
	{
		if (null != playlist)
		{
			// The index is set on the playlist before it is handed to the service, so the service
			// starts from that row.
			playlist.setCurrentIndex(itemIndex);
		}


		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem selectedItem = null == adapter ? null : (AudioItem) adapter.getItem(itemIndex);
		if (null != selectedItem)
		{
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemIndex);
				startService(intent);


				// Clearing the cached title view makes updateNowPlayingUi read the new track's
				// text from the service.
				trackTitleView = null;
				if (!serviceBound)
				{
					bindingInProgress = true;
					// If the service is not yet bound, it is bound with the same play intent.
					// onServiceConnected then refreshes the UI instead of updateNowPlayingUi.
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlayingUi();
				}
			}
		}
	}


	private void updatePlayButtons(boolean playing)
	{
		// Playback on another list counts as not playing, so this screen shows play. The play and
		// pause buttons are always opposite in visibility.
		playing = playing && isPlaylistPlaying();


		if (null == playButton)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton)
		{
			int playVisibility = playing ? View.GONE : View.VISIBLE;
			playButton.setVisibility(playVisibility);
		}


		if (null == pauseButton)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			int pauseVisibility = playing ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(pauseVisibility);
		}
	}


	void refreshPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.action.EXPAND",
										 null,
										 getApplicationContext(),
										 Radio69256_PlaylistManager.class);


		// An empty list with the same key and modes is published first, so the manager expands
		// into it. FILES, TITLES, DESCRIPTIONS and TRACK_TYPES carry resource array ids, not data.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Radio69256/radio_playlist_14";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio69256_PlaylistManager.setCurrentPlaylist(builder.build());


		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
		R.array.Radio69256_track_files);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Radio69256_track_titles);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Radio69256_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Radio69256_track_types);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69256_playlist.json");


		// Save the playlist after expanding it.
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);


		// The spinner starts now, or once the options menu exists. PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}


	/**
	 * Checks each playlist item's cache entry against disk and against the service. A cached flag
	 * whose file is gone is cleared. A DOWNLOADED entry gets the flag if its file exists, or is
	 * reset to NONE if not. Queued, downloadable non-live items start downloading when online.
	 * Stale PLAYING or STREAMING entries become STOPPED. The service's current item is then marked
	 * STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio69256 activity;


		@Override protected Boolean doInBackground(final Void... params)
		{
			boolean someChanged = false;
			if (null != activity.playlist && null != activity.cacheService)
			{
				boolean download_allowed = NetworkState.isOnline();


				if (null != activity.audioService)
				{
					boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is not the service's list, items are compared with
					// AudioItem.empty(). The final status block also requires activePlaylist.
					AudioItem playlist_item = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();


					// isCancelled is checked before each item, so onStop's cancel(true) ends the
					// loop between entries.
					for (int i = 0; i < n && !isCancelled(); i ++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (null != item)
						{
							String fromUri = item.uri;


							boolean matchesPlaylistItem = item.isSameAs(playlist_item);
							if (activity.cacheService.containsItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached)
								{
									// A cached file counts as present only when its file exists
									// on disk; otherwise the item loses its flag.
									boolean foundFile =
										null != activity.cacheService &&
										null != cacheItem.fileName &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!foundFile)
									{
										activity.cacheService.setItemFlag(fromUri, false);
										someChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean foundFile =
										null != activity.cacheService &&
										null != cacheItem.fileName &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (foundFile)
									{
										activity.cacheService.setItemFlag(fromUri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									someChanged = true;
								}


								CacheItem.CacheState state = cacheItem.state;
								if (download_allowed && CacheItem.CacheState.QUEUED == state)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if (CacheItem.CacheState.PLAYING == state || CacheItem.CacheState.STREAMING == state)
								{
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current item on this list is set to STOPPED.
									if (!activePlaylist || !matchesPlaylistItem)
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										someChanged = true;
									}
								}
							}


							if (activePlaylist && matchesPlaylistItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										someChanged = true;
									}
									else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										someChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									someChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// With no service bound, only the disk-file checks run. Playback states are
					// left alone.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i ++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (null != item)
						{
							String fromUri = item.uri;


							if (activity.cacheService.containsItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached)
								{
									boolean foundFile =
										null != activity.cacheService &&
										null != cacheItem.fileName &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!foundFile)
									{
										activity.cacheService.setItemFlag(fromUri, false);
										someChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean foundFile =
										null != activity.cacheService &&
										null != cacheItem.fileName &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (foundFile)
									{
										activity.cacheService.setItemFlag(fromUri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									someChanged = true;
								}
							}
						}
					}
				}
			}
			else if (null != activity.playlist)
			{
				AudioCacheService service = activity.cacheService;
			}


			return someChanged;
		}


		@Override protected void onCancelled()
		{
		}


		@Override protected void onPostExecute(final Boolean aBoolean)
		{
			boolean someChanged = aBoolean;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && someChanged)
			{
				if (null != activity.recyclerView)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	@Override public boolean onContextItemSelected(final MenuItem item)
	{
		Intent intent = null;


		// The item id carries the row position, because onCreateItemContextMenu adds every entry
		// with position as its id. An id of -1 goes to the superclass.
		int selectedItemIndex = item.getItemId();
		if (-1 == selectedItemIndex)
		{
			return super.onContextItemSelected(item);
		}


		int menuItemId = item.getGroupId();
		switch (menuItemId)
		{
			case MENU_ID_GET_TRACK_INFO:
			{
				if (null != playlist)
				{
					AudioItem audioItem = playlist.getItem(selectedItemIndex);
					if (null != audioItem)
					{
						// The item is stored first because onPrepareDialog(3) reads pendingItem to
						// start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;


			case MENU_ID_SET_AS_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// Write-settings access is checked before the storage permission. When it is
					// missing, the user confirms and visits the system screen, and
					// onActivityResult resumes with the same code and row.
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_STORAGE_RINGTONE, selectedItemIndex);
					}
					else
					{
						requestWriteSettingsThenApply(REQUEST_STORAGE_RINGTONE, selectedItemIndex);
					}
				}
			}
			break;


			case MENU_ID_SET_AS_NOTIFICATION_SOUND:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_STORAGE_NOTIFICATION, selectedItemIndex);
					}
					else
					{
						requestWriteSettingsThenApply(REQUEST_STORAGE_NOTIFICATION, selectedItemIndex);
					}
				}
			}
			break;


			case MENU_ID_SET_AS_ALARM_SOUND:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_STORAGE_ALARM, selectedItemIndex);
					}
					else
					{
						requestWriteSettingsThenApply(REQUEST_STORAGE_ALARM, selectedItemIndex);
					}
				}
			}
			break;


			case MENU_ID_SHARE_TRACK:
			{
				if (shareTrackEnabled)
				{
					Intent shareIntent = null;
					String description = null;
					if (null != playlist)
					{
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (null != audioItem)
						{
							// A per-row share uses the same text as describeNowPlaying, with the
							// app-name text as the fallback.
							description = describeNowPlaying(audioItem);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != shareIntent)
					{
						startActivity(shareIntent);
					}
				}
			}
			break;


			case MENU_ID_DOWNLOAD_AND_PLAY:
			{
				if (null != playlist)
				{
					AudioItem audioItem = playlist.getItem(selectedItemIndex);
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play intent and the playlist-load intent do not replace one
						// another.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
													   null,
													   this,
													   AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", selectedItemIndex);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
						if (null != currentPlaylist)
						{
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
											Radio69256_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
						}
						// A PendingIntent that reloads the playlist file travels inside the play
						// intent, with the playlist id and the manager prefix.
						Intent loadIntent = Radio69256_PlaylistManager.createLoadIntent(this, "Radio69256_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));


						PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != playIntentPending)
						{
							// The bound cache service receives the play PendingIntent to fire
							// after the download. If the service is not bound, a DOWNLOAD intent
							// with AUTOPLAY true and the same PendingIntent goes to the cache
							// service instead.
							if (null != cacheService)
							{
								cacheService.startDownload(audioItem.uri, false, true, playIntentPending);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
																   null,
																   getApplicationContext(),
																   AudioCacheService.class);
								String fromURI = audioItem.uri;


								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
														fromURI);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY",
														true);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT",
														playIntentPending);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio69256");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;


			case MENU_ID_DOWNLOAD:
			{
				if (null != playlist)
				{
					AudioItem audioItem = playlist.getItem(selectedItemIndex);
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (null != cacheService)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							// When the cache service is not bound, this intent is built here and
							// started by startService at the end of the method.
							intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
							String fromURI = audioItem.uri;


							intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
											fromURI);
							intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY",
											false);
						}
					}
				}
			}
			break;


			case MENU_ID_STOP_DOWNLOAD:
			{
				if (null != playlist && null != cacheService)
				{
					AudioItem audioItem = playlist.getItem(selectedItemIndex);
					if (null != audioItem)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;


			case MENU_ID_PLAY_TRACK:
			case MENU_ID_PLAY_TRACK_TEXT:
			{
				playTrack(selectedItemIndex);
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio69256");
			}
			break;


			case MENU_ID_PAUSE:
			{
				if (null != audioService)
				{
					// Pause and stop act only when the row is the service's current item on this
					// same list. Otherwise no intent is built and nothing is sent.
					if (null != playlist && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(selectedItemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
			}
			break;


			case MENU_ID_STOP:
			{
				if (null != audioService)
				{
					if (null != playlist && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(selectedItemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
			}
			break;


			// For the service's current row, the playback position is reset and the cache progress
			// is set to 0. For any other row, only the cache progress is set to 0, which needs the
			// cache service. The list is redrawn only if something changed.
			case MENU_ID_RESET:
			{
				boolean needRefresh = false;
				if (null != audioService && null != playlist)
				{
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(selectedItemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (null != cacheService)
						{
							cacheService.updateProgress(playlist.getUri(selectedItemIndex), 0);
						}
						needRefresh = true;
					}
					else
					{
						if (null != cacheService)
						{
							cacheService.updateProgress(playlist.getUri(selectedItemIndex), 0);
							needRefresh = true;
						}
					}
					if (needRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;


			case MENU_ID_DELETE_DOWNLOADED_TRACK:
			{
				if (null != playlist)
				{
					AudioItem audioItem = playlist.getItem(selectedItemIndex);
					if (null != audioItem)
					{
						if (null != cacheService)
						{
							cacheService.deleteCacheFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
							String fromURI = audioItem.uri;


							intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
											fromURI);
						}
					}
				}
			}
			break;


			default:
				return super.onContextItemSelected(item);
		}
		// Cases that built a service intent, such as the unbound download and delete paths or
		// pause and stop, send it here. Every handled group returns true.
		if (null != intent)
		{
			startService(intent);
		}
		return true;
	}


	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted.
					applySoundToTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
			break;


			case REQUEST_STORAGE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted.
					applySoundToTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;


			case REQUEST_STORAGE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted.
					applySoundToTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
			break;


			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending values are cleared after every answer, granted or not, so a later result
		// cannot act on an old row.
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}


	/**
	 * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone also needs telephony. Each failure shows a toast.
	 * On success, SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void applySoundToTrack(final int itemIndex, final int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}


		if (null != playlist)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex))
			{
				item = playlist.getItem(itemIndex);
			}


			if (null != item)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}


				if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}


				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM",
								item);
				intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
				intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);


				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}


	@Override public void onClick(final View v)
	{
		Intent intent;
		if (null != v)
		{
			int id = v.getId();
			if (R.id.play == id)
			{
				if (null != audioService)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
									playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE",
									3);
					startService(intent);


					getEventKey();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio69256");
				}
			}
			else if (R.id.pause == id)
			{
				if (null != audioService)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (R.id.stop == id)
			{
				if (null != audioService)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (R.id.prev == id)
			{
				// When the service is on this list, prev and next go to the service. Otherwise
				// only the local index moves and the list is redrawn, without starting playback.
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (R.id.next == id)
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (R.id.indicator_shuffle == id)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode and
				// shows a toast for the new state.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (Playlist.ShuffleMode.SEQUENTIAL == mode)
				{
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (R.id.indicator_repeat == id)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
				// from the playlist's mode or OFF when there is none.
				Playlist.RepeatMode repeatMode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}


	/**
	 * Builds "title (album, artist, year)" using only the parts present. For example, title "Song"
	 * with only artist "Band" gives "Song (Band)". Remote items add a space and the uri. With no
	 * title, the uri alone is used. The result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem audioItem)
	{
		String info = "";
		if (null != audioItem)
		{
			String title = audioItem.title;
			if (null != title && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;


				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					info = title + " (";
					if (hasAlbum)
					{
						info += album;
						if (hasArtist)
						{
							info += ", " + artist;
						}
						if (hasYear)
						{
							info += ", " + year;
						}
					}
					else if (hasArtist)
					{
						info += artist;
						if (hasYear)
						{
							info += ", " + year;
						}
					}
					else if (hasYear)
					{
						info += year;
					}


					info += ")";
				}
				else
				{
					info = title;
				}
				if (audioItem.isRemote())
				{
					if (info.length() > 0)
					{
						info += " ";
					}
					info += (audioItem.uri);
				}
			}
			else
			{
				String des = audioItem.uri;
				if (null != des && des.length() > 0)
				{
					info = des;
				}
			}
		}
		return getString(R.string.listening_to, info);
	}


	/**
	 * Every entry uses the action as its group id and the row position as its item id. Invalid
	 * positions add nothing. Download entries appear only for downloadable items while the cache
	 * service is bound: cached items offer delete only, and others offer download-and-play,
	 * download and cancel.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if (null == playlist)
		{
			return;
		}


		if (!playlist.isValidIndex(position))
		{
			return;
		}


		AudioItem item = playlist.getItem(position);
		if (null != item)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ID_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}


		boolean hasTelephony = hasTelephony();
		// Ringtones are only offered on devices with telephony.
		if (ringtoneEnabled && hasTelephony)
		{
			menu.add(MENU_ID_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(MENU_ID_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(MENU_ID_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareTrackEnabled)
		{
			menu.add(MENU_ID_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
		}
		if (null != item && item.isDownloadable() && null != cacheService)
		{
			if (cacheService.isCached(item.uri))
			{
				menu.add(MENU_ID_DELETE_DOWNLOADED_TRACK, position, 0, R.string.audio_context_menu_delete_download);
			}
			else
			{
				menu.add(MENU_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(MENU_ID_STOP_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			}
		}
	}


	@Override public void onPause()
	{
		super.onPause();
		// The scroll position and the player state are saved on every pause, so refreshAdapter can
		// restore the row later.
		saveListPosition();
		retainingInstance = false;
	}


	/**
	 * Maps the three RingtoneManager types to display strings. Any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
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
		return getString(resId);
	}


	private boolean canWriteSettings()
	{
		// Before API 23 no special permission was needed, so the result is always true there.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}


	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
		// none.
		boolean hasTelephony =
			null == tm || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType();
		return hasTelephony;
	}


	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}


	@Override public void onStart()
	{
		super.onStart();


		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);


		// The audio service is bound with a START intent only when it is neither bound nor
		// binding. The cache service is bound whenever its connection flag is false.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			final Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so start and stop stay paired.
		if (null == audioServiceReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");


			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (null == ringtoneReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");


			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (null == playlistManagerReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69256.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The UI catches up with a service that is still bound from before. On a first start the
		// service is not yet connected, so this returns early.
		updateNowPlayingUi();
	}


	private void saveListPosition()
	{
		if (null != layoutManager)
		{
			// The first fully visible row is saved, and -1, meaning no such row, becomes 0. The
			// playback state name and current track are saved with it. restoreListPosition reads
			// back only listIndex.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == position)
			{
				position = 0;
			}


			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (null != preferences)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor)
				{
					editor.putInt("listIndex", position);
					if (null != playlist)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance. onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override public void onStop()
	{
		super.onStop();


		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistIsExpandable && !Radio69256_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (null != audioServiceReceiver)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != ringtoneReceiver)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistManagerReceiver)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (null != timeCurrentView)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Views cached by lazy lookup are dropped, so setTrackTitle, setCurrentTimeText and the
		// Stopped handler find them again after restart.
		trackTitleView = null;
		seekBar = null;


		stopRefreshAnimation();
	}


	@Override protected void onRestart()
	{
		super.onRestart();
		// On return, the manager's status picks the next step. EXPANDED asks for a new expand.
		// SAVED reloads the file with the 24-hour max age. Any other status does nothing.
		if (playlistIsExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio69256_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}


	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences)
		{
			int index = preferences.getInt("listIndex", 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}


	/**
	 * If the refresh item is not known yet, the start is deferred through
	 * startProgressWhenActionReady until onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (null != refreshMenuItem)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		startProgressWhenActionReady = pending;
	}


	private void stopRefreshAnimation()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The pending flag is cleared even without a menu item, so a later menu creation does not
		// start the animation.
		startProgressWhenActionReady = false;
	}


	/**
	 * Returns "radio_event", the lowercased "Radio" plus the suffix.
	 */
	private static String getEventKey()
	{
		String eventKey = "Radio".toLowerCase();
		return eventKey + "_event";
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent)
		{
		}
	}


	@Override public void onResume()
	{
		super.onResume();
	}
}
