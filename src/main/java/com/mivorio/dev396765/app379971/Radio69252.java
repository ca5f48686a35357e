/*
 * Runs one station's screen. onCreate either builds the playlist from resource arrays or asks
 * Radio69252_PlaylistManager to load a saved file. The manager answers by local broadcast, and
 * setPlaylist hands the result to the list adapter and to the bound AudioService. onStart binds
 * the service and registers both receivers. onStop saves an expandable playlist, unbinds and
 * unregisters, so broadcasts reach the screen only while it is started. Track info flows from a
 * row's context menu through trackInfoItem and dialog 3, whose preparation starts a lookup task.
 * The callbacks created there, or showTrackInfo, fill the trackInfo fields and show dialog 2, and
 * onSaveInstanceState keeps those fields across recreation.
 */
package com.mivorio.dev396765.app379971;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The station's screen: its playlist, loaded and expanded by Radio69252_PlaylistManager, played
 * through AudioService, with track info from the stream's status page or the file's tags.
 */
public class Radio69252 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed-dialog ids: onCreateDialog and onPrepareDialog switch on them and removeDialog takes
	 * them, so the two must differ.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Sent with every manager intent, so loading, saving and expanding all act on the same file.
	 */
	private static final String PLAYLIST_FILE = "Radio69252_playlist.json";
	/**
	 * Taken from the manager so the action and broadcast names built here match the ones it uses.
	 */
	private static final String MANAGER_PREFIX = Radio69252_PlaylistManager.getActionPrefix();
	private static final String MANAGER_EXTRA = "com.mivorio.dev396765.app379971.PlaylistManager.extra.";
	private static final String APP_PREFIX = "com.mivorio.dev396765.app379971.";
	/**
	 * Shared by every instance of this screen; isParentReachable asks it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The trackInfo fields are package-private so callbacks in this package can fill them.
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog renders
	 * them.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A live stream whose uri equals this value skips the status lookup and gets empty stream
	 * info. volatile makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog. It is read from the live view when state is saved, reset
	 * to 0 by updateTrackInfoViews, and reapplied each time dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is pending. The context menu sets it before showing dialog 3, and
	 * clearPendingTrack sets it back to null.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, kept so onDestroy and a cancelled progress dialog can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Null until dialog 2 is first created; onCreateDialog replaces it each time that dialog is
	 * rebuilt.
	 */
	private View trackInfoView;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * True only when bindService returned true, so onStop unbinds only a connection that was made.
	 */
	private boolean serviceBound;
	private Playlist playlist;
	/**
	 * Fixed in onCreate; it decides whether the playlist is saved on stop and whether the menu
	 * keeps the refresh item.
	 */
	private boolean playlistExpandable;
	private RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * start the spinner once the item is there.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the two receivers from being registered or unregistered twice.
	 */
	private boolean receiversRegistered;

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once the service is reached through the binder, the screen's playlist is offered to
			// it and the controls are redrawn.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			syncPlaylistWithService();
			updateNowPlayingUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the reference cleared, each later call that needs the service returns early
			// through its null check.
			audioService = null;
		}
	};

	/** The player's broadcasts update the controls while it plays this station's playlist. */
	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another playlist, or any that arrive while unbound, leave this
			// screen unchanged.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if ((APP_PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
				// The position falls back to 0 when the broadcast carries none.
				setTime(intent.getIntExtra(APP_PREFIX + "extra.SEEK_POSITION", 0));
			} else if ((APP_PREFIX + "broadcast.ERROR").equals(action)) {
				setTitleText(intent.getStringExtra(APP_PREFIX + "extra.ERROR_MESSAGE"));
			} else {
				// State, now-playing text and track changes all take the full redraw.
				updateNowPlayingUi();
			}
		}
	};

	/** A loaded or expanded playlist replaces the list; a playlist that is not loaded is expanded. */
	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// The manager hands the playlist over through a static getter; setPlaylist ignores
				// a null result.
				setPlaylist(Radio69252_PlaylistManager.getLoadedPlaylist());
				hideRefreshAction();
			} else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// With nothing loaded, the playlist is rebuilt from the arrays, and the expansion
				// request asks the manager to save it afterwards.
				loadAndExpandPlaylist();
			} else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
				// A manager error stops the spinner and keeps the current list.
				hideRefreshAction();
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio69252_activity_title);

		// The null check covers a layout without the stub. With NO_ID as the inflated id, the
		// inflated controls keep the id from their own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			stub.inflate();
		}
		// A layout may leave out any of these buttons; onClick switches on the id of the one
		// pressed.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next}) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Keys must match those written in onSaveInstanceState. Managed dialogs are restored after
		// onCreate, so a reopened dialog 2 finds these fields already set. A reopened dialog 3
		// restarts the lookup for the restored trackInfoItem.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
		}

		// A station with a feed among its tracks keeps its expanded playlist in a file, reused for
		// a day; the others are built from the arrays at once.
		playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio69252_track_types, R.array.Radio69252_track_files);
		if (playlistExpandable) {
			// An expansion still running from an earlier start keeps the refresh spinner going
			// until its broadcast arrives.
			if (Radio69252_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
			// 86400000 ms is 24 × 60 × 60 × 1000, sent as the saved file's maximum age.
			loadPlaylist(86400000L);
		} else {
			setPlaylist(newPlaylistBuilder().addTracks(this, R.array.Radio69252_track_files,
					R.array.Radio69252_track_titles, R.array.Radio69252_track_descriptions,
					R.array.Radio69252_track_types).build());
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running; the intent also carries the
		// start action and player type 3.
		if (!serviceBound) {
			Intent service = new Intent(APP_PREFIX + "audio.action.START", null, this, AudioService.class);
			service.putExtra(APP_PREFIX + "extra.PLAYER_TYPE", 3);
			serviceBound = bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers live only while the screen is started; the updateNowPlayingUi call below
		// catches up on changes missed while stopped.
		if (!receiversRegistered) {
			IntentFilter filter = new IntentFilter(APP_PREFIX + "broadcast.STATE_CHANGED");
			filter.addAction(APP_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(APP_PREFIX + "broadcast.POSITION_CHANGED");
			filter.addAction(APP_PREFIX + "broadcast.TRACK_CHANGED");
			filter.addAction(APP_PREFIX + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(audioServiceReceiver, filter);

			filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
			filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			receiversRegistered = true;
		}
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The saved playlist keeps the current track and the shuffle and repeat modes.
		if (playlistExpandable && playlist != null) {
			savePlaylist();
		}
		// unbindService does not call onServiceDisconnected, so the reference is cleared here by
		// hand.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioService = null;
		}
		if (receiversRegistered) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			receiversRegistered = false;
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a lookup still running and forgets the pending track before the activity goes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		clearPendingTrack(this);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a lookup is pending; without the key, onCreate restores null.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// The live offset is read just before saving, since the field itself changes only when
		// reset.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio69252_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Playlist

	private Playlist.PlaylistBuilder newPlaylistBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The key names this station's playlist and ownerClassName records this screen as its
		// owner; both builders here share them.
		builder.key = "Radio69252/radio_playlist_13";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.ownerClassName = getClass().getName();
		return builder;
	}

	private Intent managerIntent(String action) {
		// The action is built as the prefix plus "action." plus a name such as LOAD, sent
		// explicitly to the manager service, with the playlist file always attached.
		Intent intent = new Intent(MANAGER_PREFIX + "action." + action, null, getApplicationContext(),
				Radio69252_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		return intent;
	}

	private void loadPlaylist(long maxAgeMillis) {
		startService(managerIntent("LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// is sent.
		Radio69252_PlaylistManager.setLoadedPlaylist(playlist);
		startService(managerIntent("SAVE"));
	}

	/** The manager fills a bare playlist from the arrays, saves it and broadcasts PLAYLIST_EXPANDED. */
	private void loadAndExpandPlaylist() {
		// An empty playlist with this station's key and settings is handed over first. The intent
		// then names the four arrays to fill it from.
		Radio69252_PlaylistManager.setLoadedPlaylist(newPlaylistBuilder().build());
		Intent intent = managerIntent("EXPAND");
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio69252_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio69252_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio69252_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio69252_track_types);
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/** A new playlist keeps the modes chosen for the one it replaces. */
	private void setPlaylist(Playlist update) {
		// A null update leaves the current list untouched.
		if (update == null) {
			return;
		}
		if (playlist != null) {
			update.shuffleMode = playlist.shuffleMode;
			update.repeatMode = playlist.repeatMode;
		}
		playlist = update;
		syncPlaylistWithService();
		// The first playlist creates the adapter, with this screen as both tap and menu listener;
		// later playlists reuse it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69252));
		} else {
			adapter.setPlaylist(playlist);
		}
		updateNowPlayingUi();
	}

	/**
	 * An idle service takes this playlist. A service playing this station's playlist takes the new
	 * copy, moved to the track it plays; another station's playlist is left alone.
	 */
	private void syncPlaylistWithService() {
		if (audioService == null || playlist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist == null || servicePlaylist.size() == 0) {
			// An empty or missing service playlist is replaced by this one outright.
			audioService.setPlaylist(playlist);
		} else if (servicePlaylist != playlist && playlist.isSameAs(servicePlaylist)) {
			// Example: the service plays a track that sits at index 4 in the new copy. indexOf
			// gives 4, the copy moves there, takes the player state and replaces the service's
			// playlist. With no track playing, the index is -1.
			int index = audioService.hasTrack() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
			playlist.setCurrentIndex(index);
			playlist.playbackState = audioService.getState();
			audioService.setPlaylist(playlist);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Player

	private void sendToPlayer(String action, int trackIndex) {
		if (audioService == null) {
			return;
		}
		// Each command first sets player type 3 and turns auto-play off on the bound service.
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(action, null, this, AudioService.class);
		// A negative index means the command names no track, so the extra is left out.
		if (trackIndex >= 0) {
			intent.putExtra(APP_PREFIX + "extra.TRACK_INDEX", trackIndex);
		}
		startService(intent);
	}

	private void playTrack(int position) {
		// Does nothing while unbound, without a playlist, or for an index the playlist rejects.
		if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
			// The service gets the playlist already moved to the position, and the play command
			// carries the same index.
			playlist.setCurrentIndex(position);
			audioService.setPlaylist(playlist);
			sendToPlayer(audioService.getPlayAction(), position);
			Analytics.trackEvent("Radio", "Play", "Radio69252");
		}
	}

	@Override
	public void onItemClick(int position) {
		playTrack(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.play:
				if (playlist != null) {
					// Replays the selected track; playTrack ignores an index the playlist rejects.
					playTrack(playlist.getCurrentIndex());
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					sendToPlayer(audioService.getPauseAction(), -1);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					sendToPlayer(audioService.getStopAction(), -1);
				}
				break;
			case R.id.prev:
			case R.id.next:
				// The player moves through the playlist it plays; otherwise only the selection moves.
				boolean next = v.getId() == R.id.next;
				if (isPlayingCurrentPlaylist()) {
					sendToPlayer(next ? audioService.getNextAction() : audioService.getPreviousAction(), -1);
				} else if (playlist != null) {
					if (next) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
					} else {
						playlist.previous();
					}
					// Redraws the list so the activated row follows the moved selection.
					recyclerView.getAdapter().notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}

	private void updateNowPlayingUi() {
		boolean current = isPlayingCurrentPlaylist();
		// Playing means the service holds this playlist and is neither stopped nor paused. Exactly
		// one of play and pause is shown when both views exist.
		boolean playing = current && !audioService.isStopped() && !audioService.isPaused();
		View play = findViewById(R.id.play);
		View pause = findViewById(R.id.pause);
		if (play != null && pause != null) {
			play.setVisibility(playing ? View.GONE : View.VISIBLE);
			pause.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
		// A paused track keeps its text and position; otherwise the title reads no track and the
		// time 0.
		if (current && !audioService.isStopped()) {
			setTitleText(audioService.getNowPlayingText());
			setTime(audioService.getPosition());
		} else {
			setTitleText(getString(R.string.no_track));
			setTime(0);
		}
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private void setTitleText(String text) {
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setText(text);
		}
	}

	private void setTime(int seconds) {
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setText(TimeFormatter.format(seconds));
		}
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// A negative position shows as 0 on the seek bar.
			seekBar.setProgress(Math.max(seconds, 0));
		}
	}

	// Menus

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The go-to-current-track item is always removed, and refresh stays only for an expandable
		// station.
		menu.removeItem(R.id.goto_current_track);
		if (playlistExpandable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/** The refresh item spins until the expanded playlist or an error comes back. */
	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered; onCreateOptionsMenu calls back here
		// once the item exists.
		refreshPending = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshAction() {
		refreshPending = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				loadAndExpandPlaylist();
				Analytics.trackEvent("Radio", "Refresh", "Radio69252");
				return true;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				if (playlist != null) {
					playlist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on
							? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				}
				return true;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				if (playlist != null) {
					// Off, single and all map to OFF, ONE_TRACK and ALL_TRACKS.
					playlist.repeatMode = item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
							: item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
							: Playlist.RepeatMode.ALL_TRACKS;
				}
				return true;
			case R.id.share: {
				// The track the service holds comes first, even from another playlist. After that
				// it is the selected track, and otherwise null.
				AudioItem track = audioService != null && audioService.hasTrack() ? audioService.getCurrentItem()
						: playlist != null ? playlist.getCurrentItem() : null;
				share(track);
				return true;
			}
			case R.id.stop:
				if (audioService != null) {
					sendToPlayer(audioService.getStopAction(), -1);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** Shares "listening to" the track's title, with its address when it has one to share. */
	private void share(AudioItem track) {
		// Example: title Jazz with remote uri U shares "Jazz U". An empty title shares U alone,
		// and a null track shares the app's name. Every case goes through the listening_to string.
		String text = AppUtils.getAppName(this, AppUtils.getThemeId(this));
		if (track != null) {
			text = track.title != null ? track.title : "";
			if (track.isRemote()) {
				text = text.length() > 0 ? text + " " + track.uri : track.uri;
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
		startActivity(intent);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The group id picks the action, 6 for info and 4 for share, and the item id carries
			// the row position that onContextItemSelected reads back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position stored when the menu was built.
		AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
		switch (item.getGroupId()) {
			case 4:
				if (track != null) {
					share(track);
				}
				return true;
			case 6:
				// Even a null track is stored; preparing dialog 3 then posts the failure toast.
				trackInfoItem = track;
				showDialog(GETTING_TRACK_INFO_DIALOG);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	// Track info

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each creation inflates a new view, and onPrepareDialog fills it from the fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Both cancelling and the OK button clear showingTrackInfo.
						showingTrackInfo = false;
					}
				};
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(closed)
						.create();
			case GETTING_TRACK_INFO_DIALOG:
				// Cancelling the progress dialog cancels the task, forgets the pending track and
				// removes the dialog so it is not restored.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
						}
						clearPendingTrack(Radio69252.this);
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 3 starts the lookup for the pending track: the status page for a stream, the tags for
	 * an asset or a remote file. Its helpers close it (posted, as this runs while it is prepared)
	 * and show dialog 2, which shows the fields that are not empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG && trackInfoView != null) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			// A null or empty title shows track_has_no_title instead.
			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription);
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posted so the saved offset is applied after the current work, once the dialog shows
			// its content.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			AudioItem item = trackInfoItem;
			if (item == null) {
				handler.post(new Radio69252ToastRunnable(this));
			} else if (item.type.isLiveStream()) {
				// A stream whose status page failed before is not asked again.
				if (item.uri != null && !item.uri.equals(lastBadHtml)) {
					StreamInfoTask task = new StreamInfoTask(new Radio69252StreamInfoListener(this, item));
					// The task is stored before it starts so a cancel from the dialog or onDestroy
					// can reach it.
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(this, item, StreamInfo.empty());
				}
			} else if (item.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				// Example: folder audio and uri a.mp3 open audio/a.mp3; a null or empty folder
				// opens a.mp3.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				try {
					AssetFileDescriptor file = getAssets().openFd(path);
					AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69252MetadataCallback(this, item));
					trackInfoTask = task;
					task.execute(file);
				} catch (IOException e) {
					// An asset that cannot be opened still shows the item's own title and
					// description.
					handler.post(new Radio69252ErrorRunnable(this, item));
				}
			} else {
				// Anything neither a live stream nor an asset is looked up by its uri.
				TrackInfoTask2 task = new TrackInfoTask2(new Radio69252MetadataCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
	}

	private void showSection(int headingId, int lineId, int textId, String value) {
		// A null or empty value hides the heading, rule and text together; otherwise all three
		// show.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setVisibility(visibility);
		text.setText(value);
	}

	/** Ends the pending track-info lookup. */
	static void clearPendingTrack(Radio69252 radio) {
		// Called when a stream result arrives, when the progress dialog is cancelled, and on
		// destroy.
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
	}

	/** Drops the track-info dialog, so the next showDialog builds it afresh. */
	static void refreshTrackInfoDialog(Radio69252 radio) {
		radio.removeDialog(TRACK_INFO_DIALOG);
	}

	/** A fresh info view opens scrolled to the top. */
	static void updateTrackInfoViews(Radio69252 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Shows a stream's info: the track's title with the song the stream plays, and the status page's
	 * figures, unless the page could not be read.
	 */
	static void showTrackInfo(final Radio69252 radio, final AudioItem track, final StreamInfo info) {
		// Pending state is cleared at once on the calling thread; the dialog work is posted to the
		// main thread.
		clearPendingTrack(radio);
		radio.handler.post(new Runnable() {
			@Override
			public void run() {
				radio.removeDialog(GETTING_TRACK_INFO_DIALOG);
				String newLine = System.getProperty("line.separator");
				radio.trackInfoTitle = track.title;
				radio.trackInfoShoutcast = "";
				// The identity check against StreamInfo.empty() treats that shared value like
				// null. Example: track Radio with song Blue gives the title Radio, a blank line,
				// then Blue.
				if (info != null && info != StreamInfo.empty()) {
					if (info.getSongTitle().length() > 0) {
						radio.trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
					}
					// A nonzero status reads as online. The next lines give current and unique
					// listeners, then peak, maximum and bitrate.
					radio.trackInfoShoutcast = radio.getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newLine + radio.getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners)
							+ newLine + radio.getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ newLine + radio.getString(R.string.metadata_max_listeners, info.maxListeners)
							+ newLine + radio.getString(R.string.metadata_bitrate, info.bitrate);
				}
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
				radio.trackInfoDescription = track.description;
				updateTrackInfoViews(radio);
				radio.showingTrackInfo = true;
				radio.showDialog(TRACK_INFO_DIALOG);
				// The label says whether this track's uri matches the remembered failed value.
				Analytics.trackEvent("Radio", "Show Track Info",
						track.uri != null && track.uri.equals(radio.lastBadHtml) ? "Invalid 7.html" : "Valid 7.html");
			}
		});
	}
}
