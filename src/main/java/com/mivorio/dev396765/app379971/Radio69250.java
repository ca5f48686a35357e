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

/**
 * Handles clicks on the player buttons itself, and receives row clicks and long-press menu
 * creation from PlaylistAdapter through the two listener interfaces.
 */
public class Radio69250 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean autoLoadTrackArt = true;
	/**
	 * One checker is shared by all instances of this activity; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString ( R.string.Radio69250_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means the theme id has not been resolved yet; onCreate fills it in once, and the share
	 * fallback messages pass it to AppUtils.getAppName.
	 */
	int toolbarThemeId = -1;
	/**
	 * Set from the light swatch in onToolbarSwatchReady and used as the background of the player
	 * controls.
	 */
	private int toolbarColor;
	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Both fields are -1 when no sound request is pending; otherwise they hold the request code (1
	 * ringtone, 2 notification, 3 alarm) and the list position across the settings screen or
	 * permission dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the request first, so the result of the settings screen can be matched up with it in
	 * onActivityResult; only the positive button leaves the pending values in place.
	 */
	private void requestWriteSettingsPermission ( int requestCode, int trackIndex ) {
		pendingRequestCode	= requestCode;
		pendingTrackIndex	= trackIndex;

		showConfirmDialog ( getString ( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system screen where the user grants this app permission to
						// change system settings; the "package:" URI selects this app's own entry,
						// and 50 is the request code that onActivityResult checks.
						Intent intent = new Intent ( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData ( Uri.parse ( "package:com.mivorio.dev396765.app379971" ) );
						startActivityForResult(intent, 50);
						break;
					}
					// showConfirmDialog only attaches this listener to its two buttons, so this
					// branch covers any other button value by dropping the request.
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	/**
	 * The result code is not used: after returning from the settings screen the code asks
	 * canWriteSettings directly, so backing out of the screen after granting still counts as
	 * granted.
	 */
	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == 50 ) {
			if ( canWriteSettings () ) {
				//	Retry the pending request now that settings may be written
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					setSoundWithPermission( pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// super runs for every request code, so results for other requests still reach the base
		// class.
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Before API 23 there is no runtime grant for writing settings, so older devices report true.
	 */
	private boolean canWriteSettings () {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device with
	 * no phone radio, where the ringtone menu entry is hidden and a ringtone request is refused.
	 */
	private boolean hasTelephony () {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * These flags gate both the menu entries added in onCreateItemContextMenu and the handling in
	 * onContextItemSelected; with the values set here, only the share entry is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the share item is forced into the action bar with its own icon; when false it is
	 * removed from the menu.
	 */
	private boolean shareInActionBar = true;

	/**
	 * The last text passed to setTrackTitle; it is saved and restored with the instance state and
	 * compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Taken from the binder's serviceRef on connect; its get() may yield null, which the null
	 * checks throughout the class handle.
	 */
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, so this connection expects that binder type
			// from AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshes before the playlist sync below, so the UI shows the service state even if
			// the service plays a different list.
			refreshPlaybackUi();

			// A paused service for this playlist freezes the time blink, matching the Paused
			// branch of AudioServiceReceiver.
			if (audioService != null && isPlaybackForThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				stopBlinking();
			}

			//	Sync playlist
			if ( playlist != null && audioService != null ) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that is the same as ours replaces the local instance,
				// so the adapter and the service share one object with one current index; a
				// different non-empty list is left alone and the service keeps playing it.
				if ( serviceList != null && serviceList.size() != 0 ) {
					if ( playlist.isSameAs( serviceList ) ) {
						//	Service list matches local
						playlist = serviceList;
						// Every path in this class that hands the service a playlist sets
						// playerType to 3 and turns auto play off.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if ( pa != null ) {
							pa.setPlaylist( serviceList );
						}
					}
				}
				else {
					//	Service has no list or an empty list, so use ours
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over a pending refresh; the return
				// skips the refresh branch, and both markers are cleared so neither fires again on
				// a later reconnect.
				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					playlistRefreshPending = false;
					return;
				}
				if ( playlistRefreshPending ) {
					playTrack ( 0 );
					playlistRefreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference and
			// bindRequested stays set until onStop.
			serviceBound = false;
		}
	};

	/**
	 * -1 means no track to start; onCreate fills it from the "AutoPlayTrack" extra, and it is
	 * consumed by onServiceConnected or updatePlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called so onStart does not bind a second time while the first bind
	 * is still connecting; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private TextView trackTitleView;
	private TextView currentTimeView;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Replaced in onStart by the value stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop; broadcasts are
	 * dropped unless the service plays this activity's playlist, so playback started from another
	 * screen does not change this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		//	Broadcast receiver for responding to responses and information broadcast by the audio service
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !isPlaybackForThisPlaylist() ) {
				//	Wrong playlist. Ignore it
				return;
			}

			if ( "com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals ( action ) ) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
				intent.getIntExtra( "com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0 );

				// A missing or unknown state name makes valueOf throw, since the extra is passed
				// unchecked.
				switch ( AudioService.PlaybackState.valueOf ( state ) ) {
					// Preparing shows the pause button, starts the blink and resets the seek bar
					// and time to 0:00 before any position arrives.
					case Preparing: {
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons( true );
						startBlinking();

						if (seekBar != null) {
							seekBar.setProgress ( 0 );
						}

						setCurrentTimeText("0:00");
						break;
					}
					// Stopped shows the play button again and blanks the title unless it already
					// shows the no_track text.
					case Stopped: {
						resetSeekBar();

						updatePlayPauseButtons(false);
						startBlinking();

						if ( statusText != null && !statusText.equals ( getString ( R.string.no_track ) ) ) {
							//	Clear the main area track info
							setTrackTitle(  "" );
						}
						break;
					}
					// refreshPlaybackUi also restarts the once-a-second progress polling when the
					// service reports it is playing.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons ( true );
						startBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons( false );
						stopBlinking();
						break;
					}
					default: {
						break;
					}
				}
				//	update custom adapter to reflect current playing track for highlighting
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals ( action ) ) {
				if ( seekBar != null ) {
					int seekPosition = intent.getIntExtra( "com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					seekBar.setProgress( seekPosition );
					setCurrentTimeText ( TimeFormatter.format ( seekPosition ) );
				}
				else {
					int seekPosition = intent.getIntExtra( "com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
					setCurrentTimeText ( TimeFormatter.format ( seekPosition ) );
				}
			}
			else if ( "com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals ( action ) ) {
				String title = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
				if ( title == null || title.length() == 0 ) {
					title = getString ( R.string.no_track );
				}
				else {
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && !statusText.equals ( getString ( R.string.no_track ) ) ) {
							//	Clear the main area track info
							title = "";
						}
					}
				}
				setTrackTitle ( title );
			}
			else if ( "com.mivorio.dev396765.app379971.broadcast.ERROR".equals ( action ) ) {
				String errorMessage = intent.getStringExtra( "com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * True only while the service is known, a local playlist exists and the service's playlist is
	 * the same as it; the buttons and the broadcast handling depend on it.
	 */
	private boolean isPlaybackForThisPlaylist () {
		return audioService != null && playlist != null && playlist.isSameAs ( audioService.getPlaylist() );
	}


	/**
	 * statusText is recorded even when no title view can be found; callers that null
	 * trackTitleView force a fresh lookup here.
	 */
	private void setTrackTitle ( final String title ) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById ( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	/**
	 * Looks the time view up lazily, so it works after onStop has dropped view references.
	 */
	private void setCurrentTimeText ( final String time ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById ( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( time );
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals ( action ) ) {
			}
			else if ( "com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals ( action ) ) {
			}
		}
	}

	//	Track Info loading
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is shown; it is saved across recreation and chooses the max
	 * age passed to loadPlaylist in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings fill the info dialog in onPrepareDialog and are saved and restored
	 * with the instance state, so a rotated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and applied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Non-null while a fetch for this item is running or finishing; it is saved so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoLoadTask;
	/**
	 * Created with the activity, so posted runnables run on the main thread, where dialogs may be
	 * shown and removed.
	 */
	private final Handler handler = new Handler();

	//	Playlist
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once the service connects or the adapter is updated; both
	 * places clear it.
	 */
	private boolean playlistRefreshPending;
	private Playlist playlist;

	//	View references
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TrackInfoLoader cacheLoadTask;

	//	Audio cache service
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect the cache service switches to "audio_cache.dat", merges the older
	 * "Radio69250_cache.dat" into it, and only then starts a CacheSyncTask that reads the cache
	 * entry of each playlist item.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			//	Switch to the folder cache file
			audioCacheService.switchToFile( "audio_cache.dat" );
			//	Merge an old file if it exists
			audioCacheService.mergeCacheFile ( "Radio69250_cache.dat" );
			// A new sync task is made on every connect; onStop cancels the current one.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio69250.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Each tick flips titleBlinkState and shows or hides the time text accordingly; with the flag
	 * false, a tick hides the time and the next tick shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( titleBlinkState ) {
					currentTimeView.setVisibility ( View.VISIBLE );
				}
				else {
					currentTimeView.setVisibility ( View.INVISIBLE );
				}
				titleBlinkState = !titleBlinkState;
			}
		}
	});

	//	Updates the seek bar and time text while playing
	private Runnable updateProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00.
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else {
						seekBar.setProgress( position );
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( updateProgressRunnable, 1000L );
					}
					return;
				}
				// Without a seek bar the time view carries the next tick instead.
				int position = audioService.getPosition();
				if ( position != -1 ) {
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
				else {
					setCurrentTimeText( "0:00" );
				}
				if ( audioService.isPlaying() ) {
					currentTimeView.postDelayed( updateProgressRunnable, 1000L );
				}
			}
		}
	};

	//	Misc
	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyThemeColor; only primaryColor is applied to views.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Blink phase read and flipped by the blink timer's runnable.
	 */
	private boolean titleBlinkState = false;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Null or empty messages are ignored; the toast is created lazily with empty text and then
	 * given the real message.
	 */
	private void showToast ( String message ) {
		if ( message != null && message.length() > 0 ) {
			if (toast == null) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Needs the time view; it is forced visible at the start so the blink begins from a shown
	 * state.
	 */
	private void startBlinking () {
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.start();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void stopBlinking () {
		if ( blinkTimer != null ) {
			blinkTimer.stop();
		}
	}

	/**
	 * Finds the seek bar lazily, so a reset after onStop has dropped the reference still reaches
	 * the view.
	 */
	private void resetSeekBar () {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById ( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Stores the request, then either applies the sound at once when storage permission is held,
	 * or asks for it with the request code itself (1, 2 or 3) as the permission request code, so
	 * onRequestPermissionsResult can tell the sound type apart.
	 */
	private void setSoundWithPermission ( int requestCode, int trackIndex ) {

		pendingRequestCode	= requestCode;
		pendingTrackIndex	= trackIndex;

		int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED ) {
			// The system reports that a rationale should be shown when the user has denied the
			// permission before, so the app explains first and requests only on OK.
			if ( ActivityCompat.shouldShowRequestPermissionRationale ( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				//	Explain first. If response is positive then request the permission
				showConfirmDialog( getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch ( which ) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRequestCode still equals the requestCode stored
										// above, since nothing runs in between except the dialog.
										ActivityCompat.requestPermissions ( Radio69250.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode );
										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				//	Show system permission dialog and wait for result
				ActivityCompat.requestPermissions ( this,
						new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode );
			}
		}
		else {
			// Maps the request code to a RingtoneManager type, e.g. 2 becomes TYPE_NOTIFICATION;
			// other codes apply nothing.
			switch ( requestCode ) {
				case 1: {
					setAsRingtone ( trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone ( trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone ( trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			//	Reset the pending request
			pendingRequestCode = -1;
			pendingTrackIndex  = -1;
		}
	}

	/**
	 * The index comes from pendingTrackIndex, stored before the request; an empty grantResults
	 * array, as when the request is interrupted, is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {

		switch ( requestCode ) {
			case 1: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone ( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone ( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone ( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared for every code, including ones handed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;

	}

	/**
	 * Builds the player controls and list, restores dialog and refresh state, then either asks the
	 * playlist manager for the list or builds it from resources, and finally loads ads and applies
	 * the theme color.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//	Set up broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio69250_activity_title);

		// The stub swaps in the radio_controls layout; -1 (View.NO_ID) leaves the inflated root
		// with the id from its own layout, and a null root hides the stub.
		ViewStub playerStub = (ViewStub) findViewById ( R.id.music_controls );
		if ( playerStub != null ) {
			playerStub.setLayoutResource ( R.layout.radio_controls );
			playerStub.setInflatedId ( -1 );
			View playerRoot = playerStub.inflate ();
			if ( playerRoot == null ) {
				playerStub.setVisibility ( View.GONE );
			}
		}

		//	Attach play button listener
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById ( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		//	Attach pause button listener
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById ( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		//	Attach stop button listener
		if ( stopButton == null ) {
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}

		// The recycler view is used without a null check here and in other methods, so the layout
		// must contain it.
		recyclerView = (RecyclerView) findViewById ( R.id.recycler );
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager ( this );
		recyclerView.setLayoutManager(layoutManager);

		if (toolbarThemeId == -1) {
			toolbarThemeId = AppUtils.getThemeId(this);
		}
		boolean gettingTrackInfo;
		// A fetch counts as in progress when the dialog was shown or a fetch item was saved; that
		// decides the max age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			//	Get saved flag for showing track info window
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		//	See if there's an initial track
		Intent playIntent = getIntent ();
		// The autoplay index is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if ( playIntent != null && savedInstanceState == null ) {
			autoPlayTrack = playIntent.getIntExtra( "AutoPlayTrack", -1 );
			playIntent.getBooleanExtra( "fromNotification", false );
		}

		playlistRefreshPending = false;

		// When the manager is not already busy, an expandable list is requested with a max age of
		// 86400000 ms (24 × 60 × 60 × 1000, one day), or with 0 while track info is being shown or
		// fetched.
		if ( !Radio69250_PlaylistManager.isLoadingOrExpanding ( this ) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio69250_track_types, R.array.Radio69250_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				loadPlaylist( !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L );
			}
			else {
				//	No expansion needed, use array tracks
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Radio69250/radio_playlist_12";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks( this, R.array.Radio69250_track_files,
						R.array.Radio69250_track_titles,
						R.array.Radio69250_track_descriptions,
						R.array.Radio69250_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode ();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistAdapter ();
			}
		}
		else {
			//	Loading or expanding is already running
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio69250_track_types, R.array.Radio69250_track_files);
			}
			if ( Radio69250_PlaylistManager.isExpanding ( this ) ) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//	Load ads for this window
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
	}


	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched; the
	 * info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog ( int id ) {
		switch ( id ) {
			case 2: {
				trackInfoView = LayoutInflater.from ( this ).inflate ( R.layout.audio_track_info, null );
				return new AlertDialog.Builder ( this )
						.setTitle ( R.string.track_info_dialog_title )
						.setView( trackInfoView )

						.setPositiveButton ( android.R.string.ok, new DialogInterface.OnClickListener () {
							@Override
							public void onClick ( DialogInterface dialog, int which ) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener ( new DialogInterface.OnCancelListener () {
							@Override
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						} )

						.create ();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog ( this );
				dialog.setMessage(getString (R.string.getting_track_info ));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch with interruption and removes
				// the dialog, so the next showDialog(3) builds a new one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dlgInterface ) {
						if (trackInfoLoadTask != null) {
							trackInfoLoadTask.cancel(true);
							trackInfoLoadTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: {
				return super.onCreateDialog( id );
			}
		}
	}

	/**
	 * Dialogs built by onCreateDialog are refilled here on every show, so the info dialog reflects
	 * the current trackInfo fields and the progress dialog starts a new fetch each time it
	 * appears.
	 */
	@Override
	protected void onPrepareDialog ( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		switch ( id ) {
			case 2: {
				if ( showingTrackInfo && trackInfoView != null ) {
					TextView textView;
					View viewHeading;
					View viewLine;
					//	Show the info
					textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
					if ( textView != null ) {
						// An empty title falls back to the track_has_no_title string instead of
						// hiding the row.
						textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					//	Artist
					viewHeading = trackInfoView.findViewById( R.id.artist_heading );
					viewLine = trackInfoView.findViewById( R.id.artist_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if ( textView != null ) {
							textView.setText( trackInfoArtist );
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.GONE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.GONE);
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					//	Album
					viewHeading = trackInfoView.findViewById( R.id.album_heading );
					viewLine = trackInfoView.findViewById( R.id.album_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if ( textView != null ) {
							textView.setText( trackInfoAlbum );
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.GONE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.GONE);
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					//	Year
					viewHeading = trackInfoView.findViewById( R.id.year_heading );
					viewLine = trackInfoView.findViewById( R.id.year_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if ( textView != null ) {
							textView.setText( trackInfoYear );
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.GONE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.GONE);
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					//	Shoutcast
					viewHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					viewLine = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if ( textView != null ) {
							textView.setText( trackInfoShoutcast );
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.GONE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.GONE);
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					//	Description
					viewHeading = trackInfoView.findViewById( R.id.description_heading );
					viewLine = trackInfoView.findViewById( R.id.description_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if ( textView != null ) {
							textView.setText( trackInfoDescription );
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be clamped to the old content height.
							final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null ) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								});
							}
						}
					}
					else {
						if ( viewHeading != null ) {
							viewHeading.setVisibility(View.GONE);
						}
						if ( viewLine != null ) {
							viewLine.setVisibility(View.GONE);
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

				}
				break;
			}
			// Preparing the progress dialog starts the fetch for trackInfoItem; a null item posts
			// an error toast and logs the failure instead.
			case 3: {
				final AudioItem item = trackInfoItem;
				if (item == null) {
					if ( handler != null ) {
						handler.post ( new Radio69250ToastRunnable(this) );
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					break;
				}

				// Live streams are queried over the network unless the uri matches lastBadHtml, in
				// which case the dialog is filled from StreamInfo.empty() straight away.
				if ( item.type.isLiveStream() ) {
					if ( isDifferentFromLastBad( item.uri ) ) {
						//	Get it from the stream
						trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio69250StreamInfoListener(this, item));
						trackInfoLoadTask = task;
						task.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
					break;
				}

				//	Start loading the track info
				trackInfoItem = item;
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69250MetadataCallback(this, item));
					trackInfoLoadTask = task;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder when one is set, e.g.
						// folder "audio" and uri "a.mp3" open "audio/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoLoadTask = null;
						trackInfoItem = null;
						if ( handler != null ) {
							handler.post ( new Radio69250ErrorRunnable(this, item) );
						}
					}
				} else {
					TrackInfoTask2 task = new TrackInfoTask2(new Radio69250MetadataCallback(this, item));
					trackInfoLoadTask = task;
					task.execute(new String[]{ item.uri });
				}
				break;
			}
		}
	}

	/** Ends the pending track-info fetch. */
	void resetTrackInfo() {
		trackInfoLoadTask = null;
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
	 * A null uri is never treated as different, so it never triggers a fetch; e.g. lastBadHtml "x"
	 * and uri "y" gives true, uri "x" gives false.
	 */
	boolean isDifferentFromLastBad(String htmlFilename) {
		return (htmlFilename != null && !htmlFilename.equals(lastBadHtml));
	}

	/**
	 * Exactly one of play and pause ends up visible; while the service plays another playlist, the
	 * play button is shown whatever is passed in.
	 */
	private void updatePlayPauseButtons (boolean playing ) {

		if ( !isPlaybackForThisPlaylist() ) {
			playing = false;
		}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById ( R.id.play );
		}
		if ( playButton != null ) {
			if ( playing ) {
				//	Show pause, hide play
				playButton.setVisibility(View.GONE);
			}
			else {
				//	Hide pause, show play
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById ( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( playing ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {

		if (v == null ) {
			return;
		}
		switch(  v.getId() ) {
			case R.id.play: {
				// Play hands the service this playlist and starts it at the playlist's current
				// index, or at 0 when there is no playlist.
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;

					Intent play = new Intent ( audioService.getPlayAction(), null, Radio69250.this, audioService.getClass() );
					play.putExtra( "com.mivorio.dev396765.app379971.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					play.putExtra( "com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3 );
					startService(play);

					String event = getEventKey();
					String label = getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio69250");
				}
				break;
			}
			case R.id.pause: {
				if ( audioService != null ) {
					startService(new Intent(audioService.getPauseAction(), null, Radio69250.this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if ( audioService != null ) {
					startService(new Intent(audioService.getStopAction(), null, Radio69250.this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev: {
				// When the service plays this list, prev and next go through the service;
				// otherwise only the local cursor moves and the rows are redrawn.
				if ( isPlaybackForThisPlaylist() ) {
					startService(new Intent( audioService.getPreviousAction(), null, Radio69250.this, audioService.getClass() ));
				}
				else {
					if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter ();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio69250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				if ( isPlaybackForThisPlaylist() ) {
					startService(new Intent(audioService.getNextAction(), null, Radio69250.this, audioService.getClass()));
				}
				else {
					if ( playlist != null ) {
						playlist.next( Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter ();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio69250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// getShuffleMode reports.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString ( R.string.audio_shuffle_is_on ) );
				}
				else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString ( R.string.audio_shuffle_is_off ) );
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// it is read as OFF, so the next mode is ONE_TRACK.
				switch ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF ) {
					case OFF: {
						//	Go to "repeat one track"
						setRepeatMode ( Playlist.RepeatMode.ONE_TRACK, getString ( R.string.repeating_current_song ) );
						break;
					}
					case ONE_TRACK: {
						//	Go to "repeat all tracks"
						setRepeatMode ( Playlist.RepeatMode.ALL_TRACKS, getString ( R.string.repeating_all_songs ) );
						break;
					}
					case ALL_TRACKS: {
						//	Go back to "repeat off"
						setRepeatMode ( Playlist.RepeatMode.OFF, getString ( R.string.repeat_is_off ) );
						break;
					}
					default: {
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The refresh item is kept only while a refresh is possible, and a spinner requested before
	 * the menu existed is started here now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if ( shareInActionBar ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem ( R.id.refresh );
			if (startRefreshWhenReady) {
				startRefreshAnimation ();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem ( R.id.refresh );
		}
		// Calls the base class's three-argument overload with the inflater.
		return super.onCreateOptionsMenu ( inflater, menu, true );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the activity goes away;
	 * the blink timer is stopped as well.
	 */
	@Override
	public void onDestroy() {
		if ( trackInfoLoadTask != null ) {
			trackInfoLoadTask.cancel(true);
			trackInfoLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Cases that leave handled false, such as the two shuffle entries, are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		boolean handled = false;
		switch ( item.getItemId() ) {
			case R.id.refresh: {
				// The scroll position is saved before expanding, so restoreListPosition can return
				// to it when the new list arrives.
				saveListPosition();
				expandPlaylist();

				String event = getEventKey();
				String label = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio69250");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:{
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(Radio69250.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if ( audioService != null ) {
					startService(new Intent(audioService.getStopAction(), null, Radio69250.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			// The share text is built from the service's now-playing text plus a remote item's
			// uri, joined by a space; otherwise from the local current item; and if both are
			// empty, a generic text naming the app.
			case R.id.share: {
				String message = "";

				//	Share the current track or now playing text
				if ( audioService != null && audioService.hasTrack() ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals ( getString( R.string.no_track ) ) ) {
						message = getString( R.string.listening_to, title );
					}

					//	Add the URL of a remote item
					AudioItem current = audioService.getCurrentItem();
					if ( current != null && current.isRemote()) {
						if ( message.length() > 0 ) {
							message += " ";
						}
						message += current.uri;
					}
				}
				else {
					if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (message.length() == 0 ) {
					//	No track is active. Use generic message
					message = getString( R.string.listening_to, AppUtils.getAppName(this, toolbarThemeId) );
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			default: {
				break;
			}
		}
		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * A shuffle mode stored under "PLAYLIST_MODE" wins; otherwise the mode comes from the
	 * playlist, then the service, then SEQUENTIAL; a stored string that is not an enum name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode () {
		Playlist.ShuffleMode currentMode = null;
		SharedPreferences audioPrefs = getAudioPreferences();
		String savedMode = ( audioPrefs != null ) ? audioPrefs.getString ( "PLAYLIST_MODE", null ) : null;
		if ( savedMode != null ) {
			currentMode = Playlist.ShuffleMode.valueOf ( savedMode );
		}
		if ( currentMode == null ) {
			if (playlist != null) {
				currentMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentMode = audioService.getShuffleMode();
			} else {
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentMode;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object, and stores its enum name so getShuffleMode reads it back.
	 */
	private void setShuffleMode ( Playlist.ShuffleMode mode, String message ) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist;
		if ( audioService != null ) {
			currentPlaylist = audioService.getPlaylist();
		}
		else {
			currentPlaylist = null;
		}
		if ( currentPlaylist != null ) {
			currentPlaylist.shuffleMode = mode;
		}

		//	Remember the mode in the preferences
		SharedPreferences audioPrefs = getAudioPreferences();
		if ( audioPrefs != null ) {
			SharedPreferences.Editor ed = audioPrefs.edit();
			if ( ed != null ) {
				//	Set the shuffle mode as a string which maps to the name of the enum
				ed.putString ( "PLAYLIST_MODE", mode.name() );
				ed.commit();
			}
		}

		//	Show toast if a message was supplied
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	/**
	 * Sets the mode on the service through setRepeatMode, on the local playlist directly, and
	 * stores the enum name under "REPEAT_MODE"; a null or empty message shows no toast.
	 */
	private void setRepeatMode ( Playlist.RepeatMode mode, String message ) {

		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}

		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		//	Store the change in the preferences
		SharedPreferences audioPrefs = getAudioPreferences();
		if ( audioPrefs != null ) {
			SharedPreferences.Editor ed = audioPrefs.edit();
			if ( ed != null ) {
				//	Set the repeat mode as a string which maps to the name of the enum
				ed.putString ( "REPEAT_MODE", mode.name() );
				ed.commit();
			}
		}

		//	Show toast if a message was supplied
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	@Override
	public boolean onPrepareOptionsMenu ( Menu menu ) {
		return super.onPrepareOptionsMenu( menu );
	}

	// Handles item selections from the context menu
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {

		//	The item id is the list position, the group id the menu action
		int position = aItem.getItemId ();
		// Entries with item id -1 do not carry a list position and go to the base class.
		if (position == -1) {
			return super.onContextItemSelected(aItem);
		}
		int groupId = aItem.getGroupId ();

		switch ( groupId ) {
			// Group 6 stores the item and shows the progress dialog, whose onPrepareDialog starts
			// the fetch.
			case 6: {
				if ( playlist != null ) {
					AudioItem item = playlist.getItem( position );
					if ( item != null ) {
						trackInfoItem = item;
						showDialog( 3 );
					}
				}
				break;
			}
			// Sound entries ask for the write-settings grant first; setSoundWithPermission then
			// handles storage permission.
			case 1: {
				if ( ringtoneAllowed ) {
					if ( canWriteSettings () ) {
						setSoundWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission ( 1, position );
					}
				}
				break;
			}
			case 2: {
				if ( notificationAllowed ) {
					if ( canWriteSettings () ) {
						setSoundWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission ( 2, position );
					}
				}
				break;
			}
			case 3: {
				if ( alarmAllowed ) {
					if ( canWriteSettings () ) {
						setSoundWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission ( 3, position );
					}
				}
				break;
			}
			case 4: {
				if ( shareAllowed ) {
					Intent shareIntent = null;
					if ( playlist != null) {
						AudioItem item = playlist.getItem(position);
						if  ( item != null ) {
							String message = buildNowPlayingText( item );
							if (message.length() == 0) {
								//	No track is active. Use generic message
								message = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarThemeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// The play intent is wrapped in a PendingIntent that the cache service fires when the
			// download finishes; it carries the index, player type, playlist id, manager prefix
			// and title.
			case 11: {
				//	Download the item and play it once the download completes
				if ( playlist != null ) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream() ) {

						// Each PendingIntent gets a fresh request code, because with flags 0 a
						// matching PendingIntent that already exists is returned with its old
						// extras.
						int requestCode = RequestCodes.next();

						Playlist downloadList = playlist;
						String itemTitle = item.title;

						//	Intent that starts the play service after the download
						Intent playIntent = new Intent ( "com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
						playIntent.putExtra( "com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

						if (downloadList != null) {
							playIntent.putExtra( "com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", downloadList.id);
						}

						playIntent.putExtra( "com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69250_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty ()) {
							playIntent.putExtra( "com.mivorio.dev396765.app379971.extra.TITLE", itemTitle);
						}

						//	Lets the play service reload the playlist if the app was restarted
						Intent loadIntent = Radio69250_PlaylistManager.createLoadIntent(this, "Radio69250_playlist.json");
						playIntent.putExtra( "com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(	this,
								requestCode,
								playIntent,
								0 );
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download is started by an intent carrying the uri, the autoplay flag
							// and the PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload( item.uri, false, true,  pendingIntent );
							}
							else {
								Intent service = new Intent ( "com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								service.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
								service.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
								service.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(service);
							}
							String event = getEventKey();
							String label = getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio69250");
						}
						else {
							Toast.makeText( Radio69250.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			}
			// Download without playback, through the bound service or through a download intent
			// with autoplay off.
			case 12: {
				if ( playlist != null ) {
					AudioItem trackItem = playlist.getItem(position);
					if ( trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
						if ( audioCacheService == null ) {
							Intent service = new Intent( "com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							service.putExtra( "com.mivorio.dev396765.app379971.extra.FROM_URI", trackItem.uri);
							service.putExtra( "com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
							startService(service);
						}
						else {
							audioCacheService.download( trackItem.uri );
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the entry does nothing.
			case 13: {
				if ( playlist != null && audioCacheService != null ) {
					AudioItem item = playlist.getItem( position );
					if  ( item != null ) {
						audioCacheService.cancelDownload( item.uri );
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack( position );
				String event = getEventKey();
				String label = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio69250");
				break;
			}
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case 16: {
				//	Pause only if it is the same playlist and the same track
				if ( audioService != null && playlist != null &&
						playlist.isSameAs( audioService.getPlaylist() ) &&
						playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent play = new Intent( audioService.getPauseAction(), null, Radio69250.this, audioService.getClass() );
					startService(play);
				}
				break;
			}
			case 17: {
				if ( audioService != null && playlist != null &&
						playlist.isSameAs( audioService.getPlaylist() ) &&
						playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent play = new Intent(audioService.getStopAction(), null, Radio69250.this, audioService.getClass());
					startService(play);
				}
				break;
			}
			// Resets the service position when the row is the current track, and the cached
			// progress to 0 whenever the cache service is bound; rows are redrawn only when
			// something was reset.
			case 18: {
				if ( audioService != null && playlist != null ) {
					boolean handled = false;
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.resetPosition ();

						if ( audioCacheService != null ) {
							audioCacheService.updateProgress ( playlist.getUri ( position ), 0 );
						}
						handled = true;
					}
					else if ( audioCacheService != null ) {
						audioCacheService.updateProgress ( playlist.getUri ( position ), 0 );
						handled = true;
					}
					if ( handled ) {
						//	Update custom adapter to reflect current playing track
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the downloaded file through the bound cache service, or by a delete intent
			// when it is not bound.
			case 19: {
				if ( playlist != null ) {
					AudioItem trackItem = playlist.getItem(position);
					if ( trackItem != null ) {
						if ( audioCacheService == null ) {
							Intent service = new Intent( "com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							service.putExtra( "com.mivorio.dev396765.app379971.extra.FROM_URI", trackItem.uri);
							startService(service);
						}
						else {
							audioCacheService.deleteCacheFile(trackItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(aItem);
			}
		}
		// Every handled group returns true, so the base class sees only unmatched groups.
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present, e.g. title T,
	 * artist A, year Y gives "T (A, Y)" and album B alone gives "T (B)"; a remote item gets its
	 * uri after a space, and an item without a title uses its uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String s;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				//	Determine if the track data is present
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasAlbum) {
						s = s + album;
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasYear) {
						s = s + year;
					}
					s = s + ")";
					title = s;
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				message = title;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		// The result is always passed through the listening_to format, even when the message is
		// empty because the item is null.
		return getString( R.string.listening_to, message );
	}

	/**
	 * Moves the local cursor, then, if the adapter has an item at the index and the service is
	 * known, gives the service this playlist and starts playback at the index.
	 */
	private void playTrack ( int index ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( index );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
		AudioItem listItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if ( listItem != null && audioService != null ) {
			//	Make sure the service has the current playlist and the track is playing
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent play = new Intent ( audioService.getPlayAction(), null, this, audioService.getClass() );
			play.putExtra( "com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index );
			startService(play);

			// refreshPlaybackUi writes the title only while trackTitleView is null, so clearing it
			// here makes the next refresh show the new track's title.
			trackTitleView = null;
			// When not bound yet, the bind reuses the play intent and returns; onServiceConnected
			// then refreshes the UI.
			if ( !serviceBound ) {
				bindRequested = true;
				bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			//	Update the track title now
			refreshPlaybackUi();
		}
	}

	/**
	 * Shuffle and repeat modes are kept in this private preferences file, apart from the
	 * activity's own preferences used for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences( "com.mivorio.dev396765.app379971.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * for ringtones a phone radio; only then is SetRingtoneService started with the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtone ( int index, int ringtoneType ) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if ( audioItem != null ) {
					if ( audioItem.type.isLiveStream() ) {
						CharSequence errorText = getString ( R.string.unable_to_set_live_stream, getRingtoneTypeName ( ringtoneType ) );
						Toast.makeText(this, errorText, Toast.LENGTH_LONG ).show();
					}
					else {
						if ( !hasTelephony () && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else {
							//	Set the ringtone defined by the AudioItem
							Intent message = new Intent ( this, SetRingtoneService.class );
							message.putExtra( "com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem );
							message.putExtra( "com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							message.putExtra( "com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( message );
						}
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
			CharSequence errorText = getString ( R.string.unable_to_set_no_external_storage, getRingtoneTypeName ( ringtoneType ) );
			Toast.makeText( this, errorText, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Alarm is checked first; ringtone and notification map to their names, and any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName ( int ringtoneType ) {
		int nameId;
		if ( ringtoneType != RingtoneManager.TYPE_ALARM ) {
			switch ( ringtoneType ) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString( nameId );
	}

	private static boolean isExternalStorageMounted () {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onSaveInstanceState ( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// The fetch item is saved only while a fetch is running or finishing, so onCreate can tell
		// that info was being fetched.
		if (trackInfoItem != null) {
			//	Loading is running or finishing
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown; otherwise nothing
		// is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * On return to an expandable list, the manager's saved status decides what to refresh:
	 * EXPANDED runs a new expand, SAVED reloads with a one-day max age.
	 */
	@Override
	protected void onRestart () {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.reset();

			//	Check again for the status to refresh the list as needed
			PlaylistStatus status = Radio69250_PlaylistManager.readStatus ( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist ();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	/**
	 * Binds the audio service with a START intent unless bound or a bind is pending, binds the
	 * cache service, and registers each receiver once; onStop nulls the receivers so the next
	 * onStart registers new ones.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType (this);
		if ( !serviceBound  && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
			intent.putExtra( "com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3 );
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( !cacheBound ) {
			bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		//	Set up receivers for broadcast actions
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
			filter.addAction ( "com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction ( "com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED" );
			filter.addAction ( "com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED" );
			filter.addAction ( "com.mivorio.dev396765.app379971.broadcast.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver ();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
			filter.addAction ( "com.mivorio.dev396765.app379971.SetRingtoneService.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver ();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		//	Refresh the UI
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases the sync task, both bindings and all three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		//	Save the playlist if needed
		if ( playlistExpandable && !Radio69250_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if ( serviceBound ) {
			//	Disconnect from the play service
			unbindService( serviceConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if ( cacheBound ) {
			unbindService( cacheServiceConnection );
			cacheBound = false;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver ( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stops the progress polling that refreshPlaybackUi posts on the time view.
		if ( currentTimeView != null ) {
			currentTimeView.removeCallbacks( updateProgressRunnable );
		}

		//	Release the view references which cannot persist
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	//	Syncs the cache state of the playlist items with the audio service's state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads all its state through it.
		 */
		Radio69250 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changedCache = false;
			if ( playlist != null && activity.audioCacheService != null ) {
				boolean internetAccessible = NetworkState.isOnline();

				if ( activity.audioService != null ) {
					boolean isListActive = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					// When the service plays another list, an empty item stands in for its current
					// item, so no row of this playlist matches the service.
					AudioItem serviceAudioItem = isListActive ? activity.audioService.getCurrentItem() : AudioItem.empty ();

					int count = activity.playlist.size();
					changedCache = false;
					for (int i = 0; i < count && !isCancelled (); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean matchesService = item.isSameAs(serviceAudioItem);

							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								// A cached entry whose file has gone loses its cached flag; a
								// DOWNLOADED entry without the flag gets it when the file exists,
								// or falls back to NONE when it does not.
								if (cacheItem.cached) {
									//	Clear the flag if the cached file is gone
									if ( !activity.isCachedFilePresent( cacheItem.fileName ) ) {
										activity.audioCacheService.setItemFlag( path, false);
										changedCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ( activity.isCachedFilePresent( cacheItem.fileName ) ) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changedCache = true;
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;
								// A queued item starts downloading only when the network is online
								// and the item is downloadable and not a live stream.
								if ( internetAccessible && cacheItemState == CacheItem.CacheState.QUEUED ) {
									//	Start the queued download now
									if ( item.isDownloadable() && !item.type.isLiveStream() ) {
										activity.audioCacheService.download( item.uri );
									}
								} else if ( ( cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING ) && ( !isListActive || !matchesService ) ) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									changedCache = true;
								}
							}

							// The service's current row is marked STREAMING or PLAYING while
							// playing, PAUSED while paused, and is left unchanged when the service
							// is neither.
							if ( isListActive && matchesService ) {
								//	Indicate active or paused playback of the current item
								AudioCacheService service;
								CacheItem.CacheState state;
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										service = activity.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if ( !activity.audioService.isPaused() ) {
										continue;
									}
									service = activity.audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(path, state);
								changedCache = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run; entries whose state
					// already matches their file are skipped and do not count as changes.
					int count = activity.playlist.size();
					changedCache = false;
					for (int i = 0; i < count && !isCancelled (); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if ( activity.audioCacheService.containsItem( path ) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.cached) {
									if ( activity.isCachedFilePresent( cacheItem.fileName ) ) {
										continue;
									}
									activity.audioCacheService.setItemFlag( path, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if ( activity.isCachedFilePresent( cacheItem.fileName ) ) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
								}
								changedCache = true;
							}
						}
					}
				}
			}
			return changedCache;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The Boolean returned by doInBackground is unboxed here; a cancelled task does not
		 * redraw.
		 */
		@Override
		protected final void onPostExecute(Object cacheChanged) {
			Boolean changed = (Boolean) cacheChanged;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				//	Update custom adapter for showing audio item as active in cache.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Requires the bound cache service and a non-empty file name, and then checks the disk at the
	 * service's cache path.
	 */
	private boolean isCachedFilePresent ( String fileName ) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getCachePath( fileName ) ).exists();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause, so it survives both leaving the screen and
		// recreation.
		saveListPosition();

		isRetaining = false;
	}

	private int lastRotation = -1;
	private boolean isRetaining;

	/**
	 * Set when the activity hands over an instance across a configuration change; onPause clears
	 * it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist ( long maxAgeMillis ) {
		//	Send an intent to download and load the playlist
		Intent intent = new Intent ( "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.action.LOAD", null, this, Radio69250_PlaylistManager.class );
		intent.putExtra ( "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69250_playlist.json" );
		intent.putExtra ( "com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService ( intent );
	}

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item;
	 * startRefreshWhenReady remembers a spinner asked for before then; needRefreshAction decides
	 * whether the item is shown.
	 */
	private MenuItem refreshMenuItem;
	private boolean startRefreshWhenReady;
	private boolean needRefreshAction;

	/**
	 * The builder's empty template is handed to the manager through setCurrentPlaylist before the
	 * service starts, and the manager saves the result after expanding, so the PLAYLIST_EXPANDED
	 * handler does not save it again.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent ( "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69250_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Radio69250/radio_playlist_12";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio69250_PlaylistManager.setCurrentPlaylist( builder.build() );

		intent.putExtra ( "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69250_track_files );
		intent.putExtra ( "com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69250_track_titles );
		intent.putExtra ( "com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69250_track_descriptions );
		intent.putExtra ( "com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69250_track_types );
		intent.putExtra( "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69250_playlist.json" );
		intent.putExtra( "com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService ( intent );

		//	Start the rotation
		startRefreshAnimation ();
	}

	/**
	 * Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts the
	 * spinner once the item exists.
	 */
	private void startRefreshAnimation () {
		boolean pending;
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView ( refreshMenuItem );
			pending = false;
		}
		else {
			pending = true;
		}
		startRefreshWhenReady = pending;
	}

	private void stopRefreshAnimation () {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView ( refreshMenuItem );
		}

		startRefreshWhenReady = false;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition () {
		//	Scroll to the appropriate position
		SharedPreferences prefs = getPreferences ( Context.MODE_PRIVATE );
		if ( prefs != null ) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	private void saveListPosition () {
		if (layoutManager != null) {
			// -1 means no row is fully visible, such as in an empty list, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					//	Save the playback state of the playlist, too
					if ( playlist != null ) {
						// The playlist's playback state and current index are saved alongside the
						// scroll position.
						editor.putString("playerState", playlist.playbackState.name() );
						editor.putInt("currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the list handed over through setCurrentPlaylist, so it must be set before
	 * the service starts.
	 */
	private void savePlaylist () {
		Intent intent = new Intent ( "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.action.SAVE", null, this, Radio69250_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69250_playlist.json" );
		Radio69250_PlaylistManager.setCurrentPlaylist ( playlist );
		startService ( intent );
	}

	// Called when an item is long-clicked
	@Override
	public void onCreateItemContextMenu (ContextMenu menu, int position) {

		//	The group id identifies the action, the item id the list position
		if ( playlist == null || !playlist.isValidIndex( position ) ) {
			return;
		}

		AudioItem item = playlist.getItem( position );
		if ( item != null ) {
			menu.setHeaderTitle( item.title );
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		//	Ringtone. Menu item should not exist if it doesn't apply
		if ( this.ringtoneAllowed && hasTelephony () ) {
			menu.add ( 1, position, 0, R.string.audio_context_menu_ringtone );
		}

		//	Notification sound
		if ( notificationAllowed ) {
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		}

		//	Alarm sound
		if ( alarmAllowed ) {
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
		}

		//	Share
		if ( shareAllowed ) {
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}

		// A downloadable item with a bound cache service offers delete when it is cached, and
		// otherwise download-and-play, download and cancel.
		if ( item != null && item.isDownloadable() && audioCacheService != null ) {
			if ( audioCacheService.isCached( item.uri ) ) {
				menu.add( 19, position, 0, R.string.audio_context_menu_delete_download );
			}
			else {
				menu.add( 11, position, 0, R.string.audio_context_menu_download_and_play );
				menu.add( 12, position, 0, R.string.audio_context_menu_download );
				menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
			}
		}
	}

	/**
	 * The same listener serves both buttons, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog ( String header, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancel ) {
		new AlertDialog.Builder(this )
				.setMessage ( header )
				.setPositiveButton ( android.R.string.ok, callback )
				.setNegativeButton ( android.R.string.cancel, callback )
				.setOnCancelListener ( cancel )
				.create ()
				.show ();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, restores the
	 * scroll position, then starts an autoplay or pending first track if the service allows it.
	 */
	private void updatePlaylistAdapter() {
		if ( recyclerView == null ) {
			return;
		}

		//	Set the playlist to an adapter. If there is an existing adapter, update it
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter ( this, this, this, playlist, R.layout.audio_list_row_radio69250 ));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}

		//	Scroll to the appropriate position
		restoreListPosition();

		// Without a known service nothing starts here and autoPlayTrack is kept for
		// onServiceConnected.
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean isThisPlaying = playlist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||, so a track starts when the service is stopped, or
				// paused on another playlist; a pause on this playlist is kept.
				boolean startTrack = audioService.isStopped() || audioService.isPaused() && !isThisPlaying;
				if ( startTrack ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if ( !playlistRefreshPending ) {
					return;
				}
				boolean isThisPlaying = playlist.isSameAs( audioService.getPlaylist() );
				boolean startTrack = audioService.isStopped() || audioService.isPaused() && !isThisPlaying;
				if ( startTrack ) {
					playTrack(0);
				}
			}
			playlistRefreshPending = false;
		}
	}

	//	Merges the playback state of the service's playlist into a newly loaded playlist
	private void mergeServicePlaylistState ( Playlist loaded ) {
		if ( audioService != null && loaded != null ) {
			Playlist service = audioService.getPlaylist();
			if ( service != null ) {
				Playlist.prepare();
				if ( !service.matches(playlist ) ) {
					if ( !service.isSameAs( loaded ) ) {
						return;
					}
					int position = service.getCurrentIndex ();
					// The service's own index is used only if its item is the service's current
					// item; otherwise the current item is searched for in the loaded list by item,
					// then by uri, and -1 results leave the loaded index unchanged.
					if ( position == -1 || !AudioItem.areSame( service.getItem( position ), audioService.getCurrentItem() ) ) {
						AudioItem current = audioService.getCurrentItem();
						if ( current != null ) {
							position = loaded.indexOf( current );
							if ( position == -1 ) {
								position = loaded.indexOfUri( current.uri );
							}
						}
						else {
							position = -1;
						}
					}
					if ( loaded.isValidIndex ( position ) ) {
						loaded.setCurrentIndex ( position );
					}
				}
				// The loaded list takes over the service's playback state before the service is
				// given it.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist( loaded );
			audioService.playerType = 3;
		}
	}

	/**
	 * Registered in onStart for the manager's load, save, expand and error broadcasts; the loaded
	 * or expanded list is read from Radio69250_PlaylistManager.getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		//	Broadcast receiver for responses broadcast by the playlist manager
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

				// Computed before the field is replaced: true when the service exists and has no
				// list or the same list as the old local one, e.g. a service playing another
				// screen's list gives false and keeps that list.
				boolean enableServicePlaylist = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs ( playlist ) );

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode ();

				// This local shadows the field, so the assignments below go through
				// Radio69250.this.
				Playlist playlist = Radio69250_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null ) {
					Radio69250.this.playlist = playlist;
					// A loaded list starts with repeat off and with the stored shuffle mode.
					Radio69250.this.playlist.repeatMode = repeatMode;
					Radio69250.this.playlist.shuffleMode = shuffleMode;

					mergeServicePlaylistState( Radio69250.this.playlist );

					//	Now update the adapter and save the list
					updatePlaylistAdapter();
					// The loaded list is saved again through the manager after it is shown.
					savePlaylist();

					if (enableServicePlaylist) {
						audioService.setPlaylist(Radio69250.this.playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi ();

					if ( audioService != null && isPlaybackForThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
						stopBlinking();
					}
				}
			}
			else if ( "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
			}
			else if ( "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

				// Same test as for a loaded list; no save follows here because the expand request
				// asked the manager to save after expanding.
				boolean enableServicePlaylist = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs ( playlist ) );

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode ();

				Playlist playlist = Radio69250_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null ) {
					Radio69250.this.playlist = playlist;
					Radio69250.this.playlist.repeatMode = repeatMode;
					Radio69250.this.playlist.shuffleMode = shuffleMode;

					mergeServicePlaylistState( Radio69250.this.playlist );

					//	Apply this copy to the adapter and the audio service
					updatePlaylistAdapter();

					if (enableServicePlaylist) {
						audioService.setPlaylist(Radio69250.this.playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager supplied no playlist.
				stopRefreshAnimation();
			}
			else if ( "com.mivorio.dev396765.app379971.Radio69250.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String statusString = intent.getStringExtra( "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS" );
				if ( statusString != null ) {
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf ( statusString );
					switch ( status ) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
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

	@Override
	public void onItemClick ( int position ) {
		// Negative positions, such as a row that no longer has a position, are ignored.
		if ( position < 0 ) {
			return;
		}

		//	Play the track at the received index
		playTrack( position );

		String event = getEventKey();
		String label = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio69250");
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventKey() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * -1 for light means no light swatch, so the controls keep their background; the base color
	 * goes to applyThemeColor either way.
	 */
	@Override
	protected void onToolbarSwatchReady ( int light, int base ) {
		if ( light != -1 ) {
			toolbarColor = light;
			LinearLayout controls = ( LinearLayout ) findViewById ( R.id.music_controls );
			if ( controls != null ) {
				controls.setBackgroundColor( toolbarColor );
			}
		}

		applyThemeColor( base );
	}

	/**
	 * With base -1 the primary color comes from the toolbar theme when that theme attribute
	 * resolves, and otherwise the previous primaryColor stays; the player buttons, title and time
	 * are tinted with it.
	 */
	private void applyThemeColor(int base) {

		if ( base == -1  ) {
			//	Try to get the color from the toolbar theme
			int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if (theme != 0) {
				base = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme ) );
				primaryColor = base;
			}
		} else {
			primaryColor = base;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme ), primaryColor );
		}

		ImageView play = ( ImageView ) findViewById ( R.id.play );
		if ( play != null ) {
			play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pause = ( ImageView ) findViewById ( R.id.pause );
		if ( pause != null ) {
			pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		TextView title = ( TextView ) findViewById ( R.id.track_title );
		if ( title != null ) {
			title.setTextColor( primaryColor );
		}

		TextView time = ( TextView ) findViewById ( R.id.time_current );
		if ( time != null ) {
			time.setTextColor( primaryColor );
		}

		ImageView stop = ( ImageView ) findViewById ( R.id.stop );
		if ( stop != null ) {
			stop.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Updates only while the service plays this playlist: the title when its view reference was
	 * dropped, the time, restarted polling while playing, and the buttons.
	 */
	private void refreshPlaybackUi () {
		if ( audioService != null && isPlaybackForThisPlaylist() ) {
			if ( audioService.hasTrack() ) {
				if ( trackTitleView == null ) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getPosition();
				// A position of -1 from the service is shown as 0:00.
				setCurrentTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() && currentTimeView != null ) {
					// Removing first keeps a single polling chain running when this is called
					// repeatedly.
					currentTimeView.removeCallbacks( updateProgressRunnable );
					currentTimeView.postDelayed( updateProgressRunnable, 1000L );
				}
			}
			else {
				setCurrentTimeText( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Set when onCreateDialog builds dialog 2, and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Clears the fetch state at once, so a save during the handoff no longer records a fetch, then
	 * on the main thread closes the progress dialog, fills the fields, resets the scroll and shows
	 * the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoLoadTask = null;
		trackInfoItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Radio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			} );
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only that exact object counts as no
		// info.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			// With a song title the dialog title reads the item title, a blank line, then the song
			// title; otherwise just the item title.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			// A non-zero status reads as online; listener counts and bitrate follow, one per line.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newline + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newline + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			//	None found or offline.
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked so onPrepareDialog hides their rows; the description
		// comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
}
