/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService. A bound AudioCacheService tracks downloads, and a background CacheSyncTask
 * matches its records against files on disk and against the player's state. The playlist is either
 * built at once from four resource arrays or loaded and expanded by Radio87592_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop undoes each of these steps and saves an
 * expandable playlist. Track info uses two managed dialogs: id 3 shows progress and starts a
 * fetch, and id 2 shows the result.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so every user action on the list and the controls arrives in this
 * class.
 */
public class Radio87592 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Playlist file name put into every load, save and expand intent, and into the pending load
	 * intent built for download-and-play.
	 */
	private static final String DEFAULT_PLAYLIST_FILE = "Radio87592_playlist.json";
	/**
	 * Cache store opened when the cache service connects; entries from LEGACY_CACHE_FILE are
	 * merged in right after that switch.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String LEGACY_CACHE_FILE = "Radio87592_cache.dat";
	/**
	 * Key given to every Playlist built here, both the one built in place and the one published
	 * before expansion.
	 */
	private static final String PLAYLIST_PATH = "Radio87592/radio_playlist_7";

	/**
	 * Preference keys under which enum names are stored, so getPlaybackOrder can turn the shuffle
	 * string back into a constant with valueOf.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms. It is passed as the playlist's maximum age to
	 * loadPlaylist; 0 is passed instead when track info is being restored.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24; // = 24 hours

	/**
	 * Request code for the system write-settings screen. It is kept apart from 1, 2 and 3, which
	 * onRequestPermissionsResult reads as ringtone, notification and alarm.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	int appIconId = -1;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row position held while a
	 * permission prompt is open. A value of -1 means nothing is pending, and each result, decline
	 * or cancel path sets both fields back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	private View trackInfoView = null;
	private Toast toast = null;
	/**
	 * Both start as 0xdfffffff and are overwritten by applyToolbarColor, which tints the control
	 * icons and texts with primaryColor.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested covers the gap between
	 * bindService and that callback, so onStart does not bind twice; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private String statusText;
	private CacheSyncTask cacheTask;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blink runnable applies on its next tick; the runnable flips it after each
	 * tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at creation.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent.
	 * refreshPlaylistView or onServiceConnected consumes it once and then sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	private static boolean isFirstRun = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	/**
	 * Content and scroll offset of the track-info dialog. They are kept in fields so
	 * onPrepareDialog can refill dialog 2 and onSaveInstanceState can carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 is up. It is saved as a parcelable, so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream address whose info is not fetched again. isNewHtml compares against it, and it is
	 * saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87592_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * True when the playlist comes from the playlist manager rather than being built in place. It
	 * decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView and onServiceConnected play track 0 if the service is idle.
	 * onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * progressPending marks a refresh spinner requested before the menu existed; needRefreshAction
	 * keeps the refresh item in the menu. Both survive recreation through the saved state.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. Its OK and cancel handlers clear it, so a closed dialog is not
	 * reopened after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Sets up the controls, the list and the restored state, and then takes one of three paths. It
	 * builds the playlist in place, or asks the playlist manager to load it, or, when the manager
	 * is already busy, only reflects the manager's progress without starting a second request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87592_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			View mediaBar = controlsStub.inflate();
			// Passing 8 (View.GONE) hides the stub when inflation yields no bar.
			if (mediaBar == null) {
				controlsStub.setVisibility(8);
			}
		}

		// Each button is looked up only if its field is still unset, and it gets this activity as
		// its click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Initialise the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appIconId is passed later when looking up the app name for share texts.
		if (appIconId == -1)
			appIconId = AppUtils.getThemeId(this);

		// True when the saved state shows that dialog 2 was open or a fetch was pending.
		// loadPlaylist then gets a maximum age of 0 instead of ONE_DAY.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
			// Restoring the title through setTrackTitle puts it back on screen and into statusText
			// in one step.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent callerIntent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not replay the
		// auto-play request.
		if (callerIntent != null && savedInstanceState == null) {
			autoPlayTrack = callerIntent.getIntExtra("AutoPlayTrack", -1);
			callerIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		//
		// Load the playlist
		//

		if (!Radio87592_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track-type and track-file arrays. An expandable
			// list goes through the manager, whose answer arrives as a PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED broadcast.
			this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app379971.R.array.Radio87592_track_types, com.mivorio.dev396765.app379971.R.array.Radio87592_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? ONE_DAY : 0);
			} else {
				// A list that is not expandable is built synchronously. Shuffle comes from the
				// stored preference, repeat starts at OFF, and the adapter is attached straight
				// away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_PATH;
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, com.mivorio.dev396765.app379971.R.array.Radio87592_track_files, com.mivorio.dev396765.app379971.R.array.Radio87592_track_titles, com.mivorio.dev396765.app379971.R.array.Radio87592_track_descriptions, com.mivorio.dev396765.app379971.R.array.Radio87592_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			// The manager is busy. On a fresh start only the flags are computed, and the spinner
			// is shown if an expansion is running; PlaylistManagerReceiver picks up the result.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app379971.R.array.Radio87592_track_types, com.mivorio.dev396765.app379971.R.array.Radio87592_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio87592_PlaylistManager.isExpanding(this))
				this.showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads if allowed
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Store rotation so we can detect after a delay
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Show ads if allowed
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Runs before each showing of a managed dialog. For id 2, each of the five sections (artist,
	 * album, year, info block, description) shows its heading, divider and text when its value is
	 * non-empty, and hides all three otherwise; the title falls back to a placeholder string. For
	 * id 3 it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Set correct text for title
			if (showingTrackInfo && trackInfoView != null) {
				// Dialog 2 is filled only while showingTrackInfo is set and trackInfoView exists;
				// onCreateDialog assigns that view when it builds dialog 2.
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							// The scroll is posted so that it runs after the new text has been
							// laid out, restoring the offset captured in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Get track info dialog
			AudioItem track = pendingTrackItem;
			if (track != null) {
				// Live streams get a stream-info fetch unless their address equals lastBadHtml. In
				// that case the dialog opens at once with StreamInfo.empty(), which applyTrackInfo
				// treats as no stream data.
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						pendingTrackItem = track;
						final AudioItem streamTrack = track;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio87592StreamInfoListener(this, streamTrack));
						// Save task so it can be cancelled if the dialog is dismissed
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { track.uri });
					} else {
						// Don't try again to get info for the same stream 7.html address
						showTrackInfo(track, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = track;
					final AudioItem fileTrack = track;

					// Bundled assets are opened under the playlist folder: folder "music" and uri
					// "a.mp3" give "music/a.mp3", while a null or empty folder gives "a.mp3". If
					// opening fails, the pending state is cleared and an error runnable is posted
					// to the handler.
					if (track.isAsset()) {
						// Get MP3 track info from the bundled asset
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio87592MetadataCallback(this, fileTrack));
						trackInfoTask = assetTask;
						try {
							String uri = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio87592ErrorRunnable(this, fileTrack));
							}
						}
					} else {
						// Get MP3 track info
						TrackInfoTask2 urlTask = new TrackInfoTask2(new Radio87592MetadataCallback(this, fileTrack));
						// Save task so it can be cancelled if the dialog is dismissed
						trackInfoTask = urlTask;
						// Files that are not assets are read from their uri by a URL task. Each
						// branch reports back through callback objects that hold this activity.
						urlTask.execute(new String[] { track.uri });
					}
				}
			} else {
				// With no pending item, a toast runnable is posted and the failure is sent to
				// analytics.
				if (handler != null) {
					handler.post(new Radio87592ToastRunnable(this));
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Builds each managed dialog once, and later showDialog calls reuse it until removeDialog
	 * drops it. Dialog 2 inflates trackInfoView, which onPrepareDialog fills in. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev396765.app379971.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(com.mivorio.dev396765.app379971.R.string.track_info_dialog_title)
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

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(com.mivorio.dev396765.app379971.R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							// Cancel the track info loading task
							trackInfoTask.cancel(true);
							// removeDialog discards the cached instance, so the next showDialog(3)
							// creates a fresh progress dialog.
							trackInfoTask = null;
							pendingTrackItem = null;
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

	/**
	 * Cancels a running fetch and drops the references to the pending item and to the service.
	 * stopBlink stops the blink timer if the time view was looked up.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			// Cancel the track info loading task
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		stopBlink();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev396765.app379971.R.menu.radio_list_options_menu, menu);

		// With showShareAction set, share is kept as an always-visible action with its icon;
		// otherwise the item is removed.
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev396765.app379971.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev396765.app379971.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share action
			menu.removeItem(com.mivorio.dev396765.app379971.R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. It is stored so
		// showRefreshAction and hideRefreshAction can expand and collapse its action view, and a
		// spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev396765.app379971.R.id.refresh);
			if (progressPending)
				this.showRefreshAction();
		} else {
			refreshMenuItem = null;
			// Remove the refresh action
			menu.removeItem(com.mivorio.dev396765.app379971.R.id.refresh);
		}

		// Delegates to the base class's three-argument variant with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases set handled to false after acting, and the repeat cases do so when
		// there is no playlist, so the base class also receives those items through the final OR.
		boolean handled = true;
		switch (item.getItemId()) {

			case com.mivorio.dev396765.app379971.R.id.stop:
				// Stop player
				if (audioService != null)
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			case com.mivorio.dev396765.app379971.R.id.shuffle_mode_on:
				// Turn shuffle on
				this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case com.mivorio.dev396765.app379971.R.id.shuffle_mode_off:
				// Turn shuffle off
				this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case com.mivorio.dev396765.app379971.R.id.goto_current_track:
				// Go to current track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case com.mivorio.dev396765.app379971.R.id.repeat_mode_off:
				if (this.playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case com.mivorio.dev396765.app379971.R.id.repeat_mode_all:
				if (this.playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case com.mivorio.dev396765.app379971.R.id.repeat_mode_single:
				if (this.playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			// With a loaded track, the share text is the listening_to string around the
			// now-playing text (left out when empty or the "no track" string), then a space and
			// the uri for a remote item. Without a loaded track it is the description of the
			// playlist's current item. If it is still empty, listening_to is used around the app
			// name.
			case com.mivorio.dev396765.app379971.R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.mivorio.dev396765.app379971.R.string.no_track))) {
						shareText = getString(com.mivorio.dev396765.app379971.R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
					shareText = getString(com.mivorio.dev396765.app379971.R.string.listening_to, AppUtils.getAppName(this, appIconId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;

			// The scroll position is saved first, because the expanded playlist is shown through
			// refreshPlaylistView, which scrolls back to the saved row.
			case com.mivorio.dev396765.app379971.R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio87592");
				Analytics.trackEvent("Radio", "Refresh", null);
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
   	}

    /**
     * Writes every key that onCreate reads back, so a key renamed on only one side would be lost.
     * The dialog scroll offset is read from the live view and written only while dialog 2 is
     * showing; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reads the player-type preference, binds the audio and cache services, and registers the
	 * three receivers on the local broadcast manager. Each registration is guarded by a null
	 * check, and onStop nulls the field after unregistering, so each receiver is registered at
	 * most once per start/stop pair.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the service if it's already started
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
			// The player-type extra 3 matches the playerType value this class assigns on the
			// service everywhere else.
			intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Hook up to the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Hook up to the ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// Hook up to the playlist manager service
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Has an effect only once audioService is set; on a first start, onServiceConnected
		// repeats the update.
		updatePlaybackUi();
	}

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds both services and unregisters the receivers. Clearing trackTitleView
	 * makes the next updatePlaybackUi rewrite the title, and resetProgress looks seekBar up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		//
		// Save the playlist
		//

		if (playlistExpandable && !Radio87592_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// The flags are cleared together with the unbind, so the next onStart binds again.
			unbindService(audioConnection);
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

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Removes any pending progressUpdater tick from the time view.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Stores the first fully visible row so that restoreListPosition can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	// Implemented to update the play/pause buttons
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout mediaBar = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaBar != null)
				mediaBar.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	/**
	 * Handles the return from the system write-settings screen. If write access is now granted and
	 * a request is pending, the ringtone flow resumes at its storage-permission step; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (this.canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						setAudioWithPermission(pendingRequestCode, pendingPosition);
					}
				} else {
					// User denied permission
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the context-menu group ids passed on by setAudioWithPermission,
	 * mapped here to the ringtone, notification and alarm types. setAsAudio runs with
	 * pendingPosition before both pending fields are reset, and the reset happens whatever the
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 3) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsAudio(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
		} else if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsAudio(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
		} else if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsAudio(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * The chosen action is encoded in the group id and the row position in the item id;
	 * onContextItemSelected decodes both. Ringtone is offered only on phone devices. Download
	 * entries appear only for downloadable items while the cache service is bound: 19 (delete)
	 * when the file is cached, else 11, 12 and 13.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return; // Invalid request

		AudioItem audio = playlist.getItem(position);
		if (audio != null) {
			menu.setHeaderTitle(audio.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (canSetRingtone && isPhoneDevice())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (canSetNotification)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (canSetAlarm)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		if (audio != null && audio.isDownloadable() && cacheService != null) {
			if (cacheService.isCached(audio.uri)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
		}
	}

	/**
	 * Group 6 stores the row's item and opens dialog 3, whose preparation starts the fetch. Groups
	 * 1 to 3 go straight to the storage-permission step when system settings are writable, and
	 * otherwise prompt for write-settings access first.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audio = playlist.getItem(itemId);
				if (audio != null) {
					pendingTrackItem = audio;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings())
						setAudioWithPermission(1, itemId);
					else
						promptWriteSettings(1, itemId);
				}
				break;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings())
						setAudioWithPermission(2, itemId);
					else
						promptWriteSettings(2, itemId);
				}
				break;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings())
						setAudioWithPermission(3, itemId);
					else
						promptWriteSettings(3, itemId);
				}
				break;

			case 4:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audio = playlist.getItem(itemId);
						if (audio != null) {
							String description = describeTrack(audio);
							if (description.length() == 0)
								description = getString(com.mivorio.dev396765.app379971.R.string.listening_to, AppUtils.getAppName(this, appIconId));
							// Share the track description
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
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

			// Download-and-play builds a pending PLAY intent carrying the row index, playlist id,
			// manager prefix, title and a pending load intent for the default playlist file. It is
			// handed to the cache service, directly when bound or through a DOWNLOAD intent with
			// AUTOPLAY set. Each pending intent gets its own RequestCodes.next() code, since
			// PendingIntent.getService with flags 0 returns an existing matching PendingIntent
			// with its old extras.
			case 11:
				// Play and cache
				if (playlist != null) {
					AudioItem audio = playlist.getItem(itemId);
					if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audio.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio87592_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
						}
						Intent loadIntent = Radio87592_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILE);
						playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audio.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audio.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio87592");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Cache file
				if (playlist != null) {
					AudioItem audio = playlist.getItem(itemId);
					if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audio.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(audio.uri);
						}
					}
				}
				break;

			case 13:
				// Stop caching
				if (playlist != null && cacheService != null) {
					AudioItem audio = playlist.getItem(itemId);
					if (audio != null) {
						cacheService.cancelDownload(audio.uri);
					}
				}
				break;

			case 14:
			case 15:
				this.playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio87592");
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; other rows are ignored.
			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Restart from the beginning. For the service's current track the player position is
			// reset; for any row the cached progress is set to 0 when the cache service is bound.
			// The adapter is then redrawn.
			case 18:
				// Start at beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged(); // Progress may have dropped to zero
					}
				}
				break;

			// Deletes the cached file, through the bound service or through a DELETE intent when
			// the service is unbound.
			case 19:
				// Clear cache
				if (playlist != null) {
					AudioItem audio = playlist.getItem(itemId);
					if (audio != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audio.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCacheFile(audio.uri);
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
	 * Marks the index as current. Then, if the adapter has the item and the service is connected,
	 * it hands the playlist to the service and starts a PLAY intent with that index.
	 * trackTitleView is cleared so the next updatePlaybackUi writes the new title. When unbound it
	 * binds with the same intent; when bound it refreshes the controls itself, since no connection
	 * callback will follow.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audio = adapter != null ? adapter.getItem(index) : null;
		if (audio != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Service is already active, must manually show "Buffering"
				updatePlaybackUi();
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions come from ad or header rows and start nothing.
		if (position < 0) {
			// This is an ad or header item
			return;
		}
		this.playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio87592");
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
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
	 * Can be reached from fetch callbacks, so the dialog work is posted to the handler, which was
	 * created on the thread that built the activity. The pending fields are cleared first, so a
	 * state save before the post runs records no fetch. The posted work removes progress dialog 3,
	 * fills the fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		// Clear flags
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // ProgressDialog to show "waiting..."
					applyTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * False for a null address and for the address stored in lastBadHtml; any other address gets a
	 * fresh fetch.
	 */
	private boolean isNewHtml(String html) {
		// Don't try again to get info for the same stream 7.html address
		return html != null && !html.equals(lastBadHtml);
	}

	private void applyTrackInfo(AudioItem track, StreamInfo info) {
		// StreamInfo.empty() is compared by identity, so only that shared instance means no stream
		// data.
		if (info != null && info != StreamInfo.empty()) {
			// With stream data, the song title is appended after a blank line: "Station" and
			// "Tune" give "Station", two line separators, "Tune". The info block lists the status
			// (online when status is non-zero), current and unique listeners, peak, maximum and
			// bitrate, one per line.
			String br = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? (track.title + br + br + info.getSongTitle()) : track.title;
			trackInfoShoutcast = getString(info.status != 0 ? com.mivorio.dev396765.app379971.R.string.metadata_status_online : com.mivorio.dev396765.app379971.R.string.metadata_status_offline) + br
					+ getString(com.mivorio.dev396765.app379971.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
					+ getString(com.mivorio.dev396765.app379971.R.string.metadata_peak_listeners, info.peakListeners) + br
					+ getString(com.mivorio.dev396765.app379971.R.string.metadata_max_listeners, info.maxListeners) + br
					+ getString(com.mivorio.dev396765.app379971.R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked, so onPrepareDialog hides those sections; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Builds "title (details)" from the non-empty artist, album and year, joined by ", " in that
	 * order. Artist "A" and year "1999" give "Song (A, 1999)", and album "B" alone gives "Song
	 * (B)". Remote items add a space and their uri. With no title, the uri alone is used, or an
	 * empty string. The result is passed through the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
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
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					} else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Play hands the playlist to the service and starts at its current index, or at 0 with no
	 * playlist. Previous and next go to the service when it holds this playlist, and otherwise
	 * only move the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each with a toast.
	 */
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio87592");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The current repeat mode is taken from the playlist, or OFF when there is none
				Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
					case OFF:
						// Repeat current track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Repeat Playlist
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Don't repeat Playlist
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
				}
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be a separate
	 * object, then stores the enum name with commit for later getPlaybackOrder calls. A null or
	 * empty message, as the menu items pass, shows no toast.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets repeat through the service, on the local playlist and in preferences. The in-place
	 * builder and both broadcast handlers in this class start a new list at OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Publishes the playlist object to the manager before starting the SAVE intent, so the manager
	 * has it when the intent is handled.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.action.SAVE", null, this, Radio87592_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		Radio87592_PlaylistManager.setCurrentPlaylist(playlist); // Make available internally in case of low memory
		startService(saveIntent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
	 * receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.action.LOAD", null, this, Radio87592_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Publishes a playlist built without adding tracks but with the same key and modes. It passes
	 * the resource ids of the four track arrays and asks the manager to save after expanding; the
	 * PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, does not save. The spinner shows
	 * until that broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio87592_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = PLAYLIST_PATH;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		// Make the playlist available internally in case of low memory
		Radio87592_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev396765.app379971.R.array.Radio87592_track_files);
		expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev396765.app379971.R.array.Radio87592_track_titles);
		expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev396765.app379971.R.array.Radio87592_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev396765.app379971.R.array.Radio87592_track_types);
		expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		this.showRefreshAction();
	}

	/**
	 * Attaches an adapter the first time and swaps the playlist into it afterwards, then scrolls
	 * to the saved row. With the service connected, a pending autoPlayTrack plays only if the
	 * service is stopped, or paused on another playlist, and it is cleared either way. For
	 * example, track 2 with the service paused on this same playlist is dropped unplayed.
	 * autoPlayFirst plays track 0 under the same test. Without a service, both wait for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev396765.app379971.R.layout.audio_list_row_radio87592));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		this.restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst)
					return;

				// Auto-play if the service is idle or paused on another playlist
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Looks first at the stored preference, then the local playlist, then the service, and falls
	 * back to SEQUENTIAL. A stored string that is not a ShuffleMode constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString(KEY_PLAYLIST_MODE, null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0. The playlist's playback state and current index are written alongside.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * True only when the service holds a playlist that isSameAs the local one. The audio
	 * broadcasts, the button visibility and the routing of previous and next all depend on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Records the pending request, then requires external-storage write permission. Without it, a
	 * rationale dialog or a direct request goes out, and onRequestPermissionsResult finishes the
	 * job under the same code. With it, codes 1, 2 and 3 map to ringtone, notification and alarm,
	 * and the pending fields are cleared.
	 */
	private void setAudioWithPermission(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// Ask for permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio87592.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Do nothing, cancel the request
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
		} else {
			switch (requestCode) {
				case 1:
					setAsAudio(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsAudio(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsAudio(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingPosition = -1;
		}
	}

	/**
	 * Opens the system screen that grants settings-write access for this package, and
	 * onActivityResult continues under WRITE_SETTINGS_REQUEST. Declining or cancelling clears the
	 * pending request.
	 */
	private void promptWriteSettings(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;

		// Ask for permission
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Attempt to launch Settings to enable save permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Do nothing, cancel the request
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 takes the primary color of the toolbar theme; if no such theme is found,
	 * primaryColor keeps its last value. accentColor comes from the theme's secondary color, with
	 * primaryColor as fallback. Play, pause, stop and both texts are then tinted with
	 * primaryColor.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor != -1) {
			primaryColor = textColor;
		} else {
			// Fall back to the toolbar theme's text color
			int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev396765.app379971.R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = textColor;
			}
		}

		accentColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev396765.app379971.R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null)
			stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Requires mounted external storage, a valid index and an item that is not a live stream, and
	 * refuses a ringtone on devices without a phone radio; each failure shows a toast. The item,
	 * the playlist folder and the type are sent to SetRingtoneService, whose RINGTONE_SET and
	 * ERROR broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsAudio(int position, int ringtoneType) {
		// Check for External Storage
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// Get a reference to the AudioItem at position
				AudioItem audio = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audio != null) {
					// Cannot set ringtone from a stream
					if (audio.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Save a copy of the audio in external storage
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audio);
					intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Post a Toast and exit
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types, and any other value throws
	 * IllegalArgumentException; every caller in this class passes one of those three.
	 */
	private String getAudioTypeName(int type) {
		int nameResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameResId);
	}

	/**
	 * Below API 23 the check always passes; from 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as a device
	 * without a phone radio.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * progressPending, so onCreateOptionsMenu shows the spinner once the menu is built.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Menu not created yet, show progress once it is
			pending = true;
		}
		progressPending = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Applies the playlist manager's answers: a loaded or expanded list replaces the current one,
	 * a missing list starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncPlayer;
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// syncPlayer is decided against the old playlist before the field is replaced, so
				// the service receives the new list only if it held none or the same one. The new
				// list gets repeat OFF and the stored shuffle, is synced with the service state,
				// shown, and saved back.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					syncPlayer = true;
				else
					syncPlayer = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio87592_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshPlaylistView();

					// Save the synced playlist
					savePlaylist();

					if (syncPlayer) {
						// Refresh the audio service's internal copy of the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the play/pause button and refresh the list
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Blink the time while paused
						startBlink();
					}
				}
			} else if ("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Force expansion of the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					syncPlayer = true;
				else
					syncPlayer = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expandedPlaylist = Radio87592_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshPlaylistView();

					if (syncPlayer) {
						// Refresh the audio service's internal copy of the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app379971.Radio87592.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name turned back into a constant with valueOf; only
				// ERROR_EXPANDING leads to any action, hiding the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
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
	 * Ignores every broadcast while the service holds another playlist. STATE_CHANGED sets the
	 * play and pause buttons, starts blinking on pause and stops it in the other handled states,
	 * and then redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive())
				return; // Only handle broadcasts for this activity's playlist

			if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						// Clear the seek bar/time field so stale value will not show
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// On Stopped, any title other than the "no track" string is replaced with
					// blank text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Show blank text instead of "No Track", but allow error text through
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar
				if (seekBar != null) {
					// The position extra defaults to 0 and is formatted by TimeFormatter; the seek
					// bar is updated only once it has been looked up.
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text is shown as the "no track" string. Non-empty text arriving while the
				// service is stopped is blanked, unless the current title is null or already the
				// "no track" string.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Show blank text instead of "No Track", but allow error text through
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
				// Display the error
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Refreshes an expandable playlist from the manager's status: EXPANDED triggers a new
	 * expansion, SAVED a load with a one-day maximum age, and other statuses leave the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			// Reload or re-expand the playlist depending on the manager's status
			PlaylistStatus status = Radio87592_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(ONE_DAY);
			}
		}
	}

	/**
	 * Runs off the main thread, reading the activity's fields through activity, which must be set
	 * before execute. It returns whether any cache record changed, and onPostExecute redraws the
	 * list only in that case and only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio87592 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean canDownload = NetworkState.isOnline();
				// With the service, each item is checked in turn. Cache flags are matched against
				// files on disk, and queued downloads start while online. A PLAYING or STREAMING
				// mark on any item other than the service's current one becomes STOPPED. The
				// current item gets STREAMING, PLAYING or PAUSED, and is left unmarked when it is
				// neither playing nor paused.
				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						// Check for cached file corresponding to the item
						if (activity.cacheService.containsItem(uri)) {
							CacheItem cached = activity.cacheService.getItem(uri);
							// If the flag is set but the file was deleted, the flag is cleared. If
							// the state is DOWNLOADED with the flag clear, the flag is set when
							// the file exists, and the state becomes NONE otherwise.
							if (cached.cached) {
								// Was cached, check file availability
								if (!activity.cachedFileExists(cached.fileName)) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(cached.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Check state
							CacheItem.CacheState state = cached.state;
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								// Queued for download, start it now
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Mark the current item with the player's state
						if (playlistActive && isCurrent) {
							CacheItem.CacheState playerState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									playerState = CacheItem.CacheState.STREAMING;
								else
									playerState = CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused())
									continue;
								playerState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(uri, playerState);
							changed = true;
						}
					}
				} else {
					// Without the service, only the flag and file checks run.
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (activity.cacheService.containsItem(uri)) {
							CacheItem cached = activity.cacheService.getItem(uri);
							if (cached.cached) {
								if (activity.cachedFileExists(cached.fileName))
									continue;
								activity.cacheService.setItemFlag(uri, false);
							} else {
								if (cached.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (activity.cachedFileExists(cached.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * After updating the controls, a service with no playlist or an empty one receives this
	 * playlist. A service holding the same playlist has its copy adopted, so the activity and the
	 * service share one object and index changes show in both. A pending autoPlayTrack, or track 0
	 * under autoPlayFirst, is then played.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// Blink the time while paused
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// Service has no playlist
					audioService.setPlaylist(playlist); // Provide one so the user can start playback
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						// Use the service's copy of the same playlist
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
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
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Switches the cache store, merges the legacy file into it, then starts a CacheSyncTask with
	 * this activity attached; onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile(CACHE_FILE);
			cacheService.mergeCacheFile(LEGACY_CACHE_FILE);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio87592.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	// Progress UI methods

	private Runnable progressUpdater = new Runnable() {
		// Shows the service position and reposts itself every 1000 ms while playing, so the chain
		// ends by itself once playback stops. A position of -1 shows as "0:00". It posts on the
		// seek bar when present, and otherwise on the time view.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				} else {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Each tick applies blinkVisible and then flips it: starting from false, the first tick hides
	 * the time and the second shows it again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Does nothing unless the service holds this playlist. The title is written only while
	 * trackTitleView is null, that is before its first lookup or after playTrack or onStop cleared
	 * it. The updater is removed before being reposted, so only one one-second chain runs from the
	 * time view.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int currentPos = audioService.getPosition();
				setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Makes the time visible again, so stopping the blink never leaves it hidden mid-cycle.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkController != null)
			blinkController.start();
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state and the checks made on Stopped.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		this.setTimeText("0:00");
	}

	/**
	 * Exactly one of play and pause is visible, and pause is visible only while this activity's
	 * playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isActive = isPlaying && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isActive ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isActive ? View.VISIBLE : View.GONE);
	}

	/**
	 * Copies the service's current track and player state into the target playlist,
	 * then hands the target playlist to the audio service.
	 * @param target  The playlist to sync with the audio service.
	 */
	private void syncPlaylist(Playlist target) {
		// Callers assign the playlist field before calling, so playlist and target are the same
		// object here.
		if (audioService != null && target != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service list differs in content but isSameAs the target, the service's
				// current item is located in the target. Its old index is kept if the item still
				// sits there; otherwise it is searched for by item and then by uri. For example,
				// if the service is at index 4 playing X and X is now at 6 in the target, index 6
				// is set. A service list that is not the same playlist ends the method with no
				// handover.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(target))
						return;

					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						// Current item is no longer at the same index, look it up in the target
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = target.indexOf(currentItem);
							if (index == -1) {
								index = target.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// Mark the target playlist with the same index so the UI will be updated
					if (target.isValidIndex(index)) {
						target.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the target, and the target is handed
				// to the service, whether or not the lists matched.
				target.playbackState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = 3;
		}
	}

	/**
	 * Last swatch color other than -1, used to paint the media bar.
	 */
	private int toolbarColor;
}
