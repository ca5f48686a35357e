/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, sends play, pause, stop,
 * previous and next requests to AudioService as intents, and feeds the service's local broadcasts
 * back into the controls, title and elapsed time. onStart binds AudioService and AudioCacheService
 * and registers three broadcast receivers, and onStop undoes each of these and saves an expandable
 * playlist. The playlist is either built from resource arrays in onCreate or loaded, expanded and
 * saved by Radio69278_PlaylistManager, whose broadcasts replace the shared playlist field and push
 * it into the service. Context-menu actions download, delete, share or set a track as a system
 * sound, and a two-dialog flow fetches and shows track details.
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

public class Radio69278 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * SharedPreferences key under which saveScrollPosition stores the name of the playlist's
	 * playback state.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	
	/**
	 * Managed-dialog ids passed to showDialog and removeDialog: the info dialog shows the fetched
	 * details, and the other id is the progress dialog shown while they load.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	/**
	 * Preparing this dialog in onPrepareDialog is what starts the background fetch, so showDialog
	 * with this id is the only entry point to the fetch.
	 */
	private static final int DIALOG_GETTING_TRACKINFO = 3;
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so the info dialog,
	 * its scroll offset, a pending fetch, the refresh state and the status text survive
	 * recreation.
	 */
	private static final String EXTRA_SHOWING_TRACKINFO = "ShowingTrackInfo";
	private static final String EXTRA_GETTING_TRACKINFO = "GettingTrackInfo";
	private static final String EXTRA_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACKINFO_SCROLLY = "TrackInfoScrollY";
	private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String EXTRA_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_STATUS_TEXT = "StatusText";

	/**
	 * LISTINDEX_KEY lives in the activity's own preferences; the shuffle and repeat keys live in
	 * the shared file returned by getPrefs, so other screens using that file see the same modes.
	 */
	private static final String LISTINDEX_KEY = "listIndex";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	/**
	 * Codes for the ringtone, notification and alarm flows; each value is used both as the
	 * permission request code and as pendingPermissionCode, which setTrackAsSound and
	 * onRequestPermissionsResult switch on.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request only when the setting is granted on return.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Static helper shared by every instance; isParentReachable asks it whether this screen's
	 * parent can be reached.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	
	/* These keep track of permission request state */
	private int pendingPermissionCode = -1;
	/**
	 * Together with pendingPermissionCode this remembers which sound type and which row a
	 * permission or settings prompt is for; -1 means nothing is pending, and cancelling a prompt,
	 * a denied settings check or a finished request sets both back to -1.
	 */
	private int pendingTrackIndex = -1;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand
	 * instead of a list built directly; it enables the refresh item, the reload in onRestart and
	 * the save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Stream address whose metadata fetch last came back empty; isNewBadHtml compares against it
	 * so that address is not fetched again. Declared volatile so a write from the fetch callback
	 * is visible to later reads on any thread.
	 */
	volatile String lastBadTrackHtml;

	/**
	 * The list shown by the adapter; it is replaced by the manager's playlist on the loaded and
	 * expanded broadcasts, and by the service's own instance when onServiceConnected finds the two
	 * are the same list.
	 */
	private Playlist playlist;

	/**
	 * trackInfoItem is the item whose details are being fetched and is non-null only while a fetch
	 * is pending; the string fields below hold the text that onPrepareDialog puts into the info
	 * dialog.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open; its OK button and cancel listener clear it, and
	 * onSaveInstanceState reads the live scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Set when the activity is kept across a configuration change and cleared again in onPause.
	 */
	private boolean retainedForConfigChange;

	/**
	 * Resolved once in onCreate and used only to get the app name for the fallback share text.
	 */
	int themeId = -1;
	
	/**
	 * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a request for refresh progress made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean progressOnActionReady;
	
	/**
	 * The running detail fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Created lazily by showToast and reused, so successive shuffle and repeat messages go through
	 * one toast.
	 */
	private Toast toast = null;
	
	/**
	 * Switches for the sound and share entries; they are checked both when the context menu is
	 * built and again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    
	/**
	 * When true, the first track is played once both a playlist and the service are available;
	 * onCreate sets it false, and each consumer clears it after use.
	 */
	private boolean playFirstOnConnect;

	/**
	 * Last text given to setTrackTitle; it is saved in the instance state and compared with the
	 * no-track string when playback stops.
	 */
	private String statusText;
	
	/**
	 * True between the cache service connecting and onStop unbinding it, so onStart binds it only
	 * once.
	 */
	private boolean cacheServiceBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	
    private boolean showShareMenu = true;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Tint for the control buttons, the title and the elapsed time; applyToolbarColor overwrites
	 * this and accentColor.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarSwatchColor;
	
	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect;
	 * serviceBindRequested keeps onStart from binding a second time while a bind is still in
	 * flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService audioCacheService;
	private View trackInfoView;

	private AudioService audioService;
	/**
	 * Cached view lookups; clearing trackTitleView makes the next updateNowPlaying call write the
	 * service's now-playing text into the title.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Visibility phase for the blink runnable; each tick flips it.
	 */
	private boolean timeBlinkState = false;

	/**
	 * Created during construction on the activity's thread, so runnables posted to it in
	 * showTrackInfo and onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display, captured in onCreate.
	 */
	private int displayRotation = -1;
	
	private CacheUpdateTask cacheUpdateTask;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected or setupRecyclerAdapter first has both a playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Binding callback for AudioService: it stores the service, refreshes the now-playing views,
     * restarts the blink when paused, and then reconciles playlists so the service and the screen
     * share one instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The service comes from the binder's serviceRef; the null checks that follow cover
        	// the case where that yields no service.
        	ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
	            // If the service is already paused on this playlist, the blinking elapsed time is
	            // started so the paused state is visible on entry.
	            if (playlist != null && isPlaylistActive()) {
	            	AudioService.PlaybackState state = audioService.getState();
	            	
		            if (state == AudioService.PlaybackState.Paused) {
		            	if (Radio69278.this.blinkTimer != null) {
		            		Radio69278.this.blinkTimer.start();
		            	}
		            }
	            }
            }
            
	    	if (playlist == null || audioService == null) {
	    		/* Nothing to do */
	        } else {
                /* Sync playlist with service */
                Playlist servicePlaylist = audioService.getPlaylist();
                /* Take over the service's playlist if it matches ours, otherwise give the service our playlist */
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                	// A matching service list is adopted, so later index and state changes are
                	// seen by both sides; a different non-empty service list is left alone and
                	// this screen keeps its own.
                	if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist; 
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                        	recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                	}
                } else {
                	/* Service has no playlist yet, hand it ours */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                
	            // A pending auto-play index takes priority over playFirstOnConnect, and each
	            // branch clears the flags it used so the track starts only once.
	            if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
            	} else if (playFirstOnConnect) {
	            	playTrack(0);
	            	playFirstOnConnect = false;
	            }
	        }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; once connected, cacheServiceReady prepares the cache
     * files and starts the consistency pass over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	ServiceBinder binder = (ServiceBinder) service;
            Radio69278.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Radio69278.this.cacheServiceBound = true;
            cacheServiceReady();        
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	Radio69278.this.cacheServiceBound = false;
        }
    };

    /**
     * Started when playback pauses and stopped when the service reports playing, preparing or
     * stopped; each tick alternates the elapsed-time view between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	
    	@Override
    	public void run() {
    		/* Toggles the elapsed time view while playback is paused */
    		if (timeCurrentView != null) {
    			if (timeBlinkState) {
    				timeCurrentView.setVisibility(View.VISIBLE);
    			} else {
    				timeCurrentView.setVisibility(View.INVISIBLE);
    			}
    			timeBlinkState = !timeBlinkState;
    		}
    	}
    });
    
    /**
     * Polls the service position and writes it to the seek bar, when there is one, and to the
     * elapsed-time text, showing 0:00 for a position of -1; it reposts itself one second later
     * only while isPlaying is true, so a pause or stop ends the loop.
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
						seekBar.postDelayed(this, 1000);
					}
            	} else {
	                int position = audioService.getPosition();
	                if (position != -1) {
	                	setTimeText(TimeFormatter.format(position));
	                } else {
	                	setTimeText("0:00");
	                }
	                if (audioService.isPlaying()) {
	            		timeCurrentView.postDelayed(this, 1000);
	                }
            	}
            }
        }
    };

    /**
     * Passes the fixed key material to the shared parent helper.
     */
    @Override
	protected boolean isParentReachable() {
		return Radio69278.parentHelper.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Back from the write-settings screen: the result code is ignored and canWriteSettings is
     * checked afresh; if granted and a request is pending it continues, otherwise the pending
     * request is dropped.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setTrackAsSound(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
			    pendingPermissionCode = -1;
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

    @Override
    public final void onItemClick(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    	if (position < 0) {
    		return;
    	}
    	playTrack(position);
    	getEventName();
    	getActivityTitleForAnalytics();
    	Analytics.trackEvent("Radio", "Play", "Radio69278");
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected reads back; an invalid position or a missing playlist
     * gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem audioItem = playlist.getItem(position);
    		// A null item still gets the sound and share entries, but no track-info entry and no
    		// download entries.
    		if (audioItem != null) {
    			menu.setHeaderTitle(audioItem.title);
    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// The ringtone entry also needs hasTelephony, so devices without a phone type do not
    		// offer it.
    		if (ringtoneEnabled && hasTelephony()) {
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationEnabled) {
    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmEnabled) {
    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
    		}
    		// Download entries need a downloadable item and a bound cache service; a cached item
    		// offers only delete, otherwise download-and-play, download and cancel are offered
    		// together.
    		if (audioItem != null && audioItem.isDownloadable() && audioCacheService != null) {
    			if (audioCacheService.isCached(audioItem.uri)) {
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
    public void onClick(View view) {
    	if (view == null) {
    		return;
    	}

    	// Hands the current playlist to the service and asks it to play the playlist's current
    	// index, or index 0 without a playlist.
    	switch (view.getId()) {
    		case R.id.play:
		        if (audioService != null) {
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 3;
        			
        			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                int track = 0;
	                if (playlist != null) {
	                	track = playlist.getCurrentIndex();
	                }
	                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", track);
	                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
		            startService(playIntent);

		            getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio69278");
    			}
	            break;
    		case R.id.pause:
		        if (audioService != null) {
	                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(pauseIntent);
		        }
	            break;
    		case R.id.stop:
    			if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
    			}
	            break;
    		// When the service is playing this playlist the service moves to the previous track;
    		// otherwise only the local current index moves and the list is redrawn to move the
    		// highlight.
    		case R.id.prev:
    			if (isPlaylistActive()) {
	                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(prevIntent);
    			} else if (playlist != null) {
    				playlist.previous();
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged(); // Update highlight
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    			break;
    		// Mirrors prev, advancing with the MANUAL reason when only the local playlist moves.
    		case R.id.next:
    			if (isPlaylistActive()) {
        			Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(nextIntent);
    			} else if (playlist != null) {
    				playlist.next(Playlist.AdvanceReason.MANUAL);
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged(); // Update highlight
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
	            break;
		    // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode that
		    // getPlaylistMode returns, and shows the new state as a toast.
		    case R.id.indicator_shuffle:
	            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            } else {
	            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
		        break;
		    case R.id.indicator_repeat:
		    	// The cycle starts from the playlist's current mode, or from OFF without a playlist.
		    	Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced with
	            // a toast.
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
	            }
		        break;
    	}
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row
     * index; every listed group returns true even when its guards stop it from doing anything, and
     * unknown groups go to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean needRestart;

    	// An item id of -1 is not a row, so the superclass handles the item.
    	int selectedTrack = item.getItemId();
    	if (selectedTrack == -1) {
    		return super.onContextItemSelected(item);
    	}

    	switch (item.getGroupId()) {
            case 11: // Download and Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) { // Can't download live streams
                                // Play it as soon as the download is ready
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", selectedTrack);
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69278_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                                }
                                // The playlist load intent points back to this activity's playlist file
                                Intent loadIntent = Radio69278_PlaylistManager.createLoadIntent(this, "Radio69278_playlist.json");
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise a DOWNLOAD intent carrying the same uri, auto-play
                                    // flag and PendingIntent starts it.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio69278");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Plain download: same downloadable and not-live checks as above, with auto-play off.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // Can't download live streams
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
                // Fall through	
			case 15: // Play track
		    	playTrack(selectedTrack);
		    	getEventName();
		    	getActivityTitleForAnalytics();
		    	Analytics.trackEvent("Radio", "Play", "Radio69278");
				break;
			case 16: // Pause playback
				if (audioService != null && playlist != null) {
			    	boolean playlistActive = isPlaylistActive();
			    	// Pause, stop and reset act on the service only when the chosen
			    	// row is the track the service is currently playing from this list. For other
			    	// rows the pause and stop groups do nothing.
			    	if (playlistActive && playlist.isCurrentIndex(selectedTrack)) {
			    		// Track belongs to the service's playlist and is its current track
	    				audioService.playerType = 3;
	    				audioService.setAutoPlay(false);
			    		
			    		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
			    	}
				}
				break;
			// Same guard as pause: the stop request is sent only when the row is the service's
			// current track in this playlist.
			case 17: // Stop playback
				if (audioService != null && playlist != null) {
			    	boolean playlistActive = isPlaylistActive();
			    	if (playlistActive && playlist.isCurrentIndex(selectedTrack)) {
			    		// Track belongs to the service's playlist and is its current track
	    				audioService.playerType = 3;
	    				audioService.setAutoPlay(false);

			    		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
			    	}
				}
				break;
			// For the playing track the service position is reset and stored progress set to 0;
			// for any other row only the stored progress is zeroed, which needs the bound cache
			// service. The list is redrawn only when one of these happened.
			case 18: // Reset position
				if (audioService != null && playlist != null) {
			    	boolean playlistActive = isPlaylistActive();
			    	if (playlistActive && playlist.isCurrentIndex(selectedTrack)) {
			    		// Track belongs to the service's playlist and is its current track
	    				audioService.playerType = 3;
	    				audioService.setAutoPlay(false);
	    				
	    				// The player resets the track before its stored progress is set to 0.
	    				audioService.resetPosition();

	    				if (audioCacheService != null) {
	    					audioCacheService.updateProgress(playlist.getUri(selectedTrack), 0);
	    				}
	    				
			    		needRestart = true;
			    	} else {
			    		// Not playing this track, just reset its stored progress
	    				if (audioCacheService != null) {
	    					audioCacheService.updateProgress(playlist.getUri(selectedTrack), 0);
			    	        needRestart = true;
	    				} else {
	    					needRestart = false;
	    				}
			    	}
			    	
			    	if (needRestart) {
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
			    	}
				}
				break;
			// Deletes the downloaded copy of the row's uri, through the bound cache service or,
			// when unbound, through a DELETE intent that starts it.
			case 19: // Delete track
				if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(selectedTrack);
			    	if (audioItem != null) {
			    		if (audioCacheService == null) {
			    			// Not bound to the cache service, ask it to delete the item via intent
			    			intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    	        intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
							startService(intent);
			    		} else {
			    			audioCacheService.deleteCacheFile(audioItem.uri);
			    		}
			    	}
				}
				break;
			/*---- Sharing actions ----*/
	        case 1: // Set as ringtone
	        	// Each sound action first needs the system write-settings permission; without it
	        	// requestWriteSettings asks the user and onActivityResult resumes the request with
	        	// the stored code and row.
	        	if (ringtoneEnabled) {
	    			if (canWriteSettings()) {
						setTrackAsSound(RINGTONE_PERMISSION_REQUEST_CODE, selectedTrack);
					} else {
						requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, selectedTrack);
					}
	        	}
	        	break;
	        case 2: // Set as notification sound
	        	if (notificationEnabled) {
	    			if (canWriteSettings()) {
						setTrackAsSound(NOTIFICATION_PERMISSION_REQUEST_CODE, selectedTrack);
					} else {
						requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, selectedTrack);
					}
	        	}
	        	break;
	        case 3: // Set as alarm sound
	        	if (alarmEnabled) {
	    			if (canWriteSettings()) {
						setTrackAsSound(ALARM_PERMISSION_REQUEST_CODE, selectedTrack);
					} else {
						requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, selectedTrack);
					}
	        	}
				break;
			// Shares the row as plain text through the system chooser flow of ACTION_SEND, or
			// shows a toast when there is no playlist or item.
			case 4: // Share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedTrack);
						if (audioItem != null) {
					    	// Falls back to a listening-to line with the app name when the
					    	// formatted text is empty.
					    	String stringContent = formatTrackTitle(audioItem);
					    	if (stringContent.length() == 0) {
					    		stringContent = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, stringContent);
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
            // Records the item and opens the progress dialog; preparing that dialog in
            // onPrepareDialog starts the actual fetch.
            case 6: // Show track info
	        	if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(selectedTrack);
	        		if (audioItem != null) {
		        		trackInfoItem = audioItem;
		    			showDialog(DIALOG_GETTING_TRACKINFO);
	        		}
	        	}
	        	break;
	        default:
	        	return super.onContextItemSelected(item);
    	}

    	return true;
    }

	/**
	 * Checks, in order, external storage, a playlist, a valid row, that the item is not a live
	 * stream, and that a ringtone has a phone type, showing a toast for the first failing check;
	 * otherwise it sends the item, playlist folder and sound type to SetRingtoneService.
	 */
	private void startSetRingtone(int selectedTrack, final int ringtoneType) {
		boolean sdCard = isStorageMounted();
		if (sdCard) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(selectedTrack)) {
					audioItem = playlist.getItem(selectedTrack);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use, restores the saved
	 * scroll row, and then runs any pending auto-play.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69278));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
		
		// Auto-play starts the track only if the service is stopped, or paused on a different
		// playlist, so a paused track of this list is not restarted; either way the pending flag
		// is cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstOnConnect = false;
			} else if (playFirstOnConnect) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
					playTrack(0);
				}
				playFirstOnConnect = false;
			}
		}
	}

    /**
     * Builds share text: the title, then album, artist and year in parentheses joined by commas
     * and skipping empty ones, then the uri for remote items; with no title only the uri is used.
     * Example: title "T", no album, artist "B", year "Y", remote uri "u" gives "T (B, Y) u", which
     * is then wrapped in the listening_to string.
     */
    private String formatTrackTitle(AudioItem audioItem) {
    	String stringContent = "";
    	if (audioItem != null) {
    		String n = audioItem.title;
        	if (n != null && n.length() > 0) {
        		// Has a name, append whatever details are available

        		String album = audioItem.album;
        		String artist = audioItem.artist;
        		String year = audioItem.year;
        		
        		String content = n;

        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		
        		boolean hasDetails = hasAlbum || hasArtist || hasYear;
        		// Only the first present field skips the comma: album leads if present, otherwise
        		// artist, otherwise year.
        		if (hasDetails) {
        			content += " (";
            		if (hasAlbum) {
            			content += album;
            			if (hasArtist) {
            				content += ", " + artist;
            			}
            			if (hasYear) {
            				content += ", " + year;
            			}
            		} else if (hasArtist) {
            			content += artist;
            			if (hasYear) {
            				content += ", " + year;
            			}
            		} else if (hasYear) {
            			content += year;
            		}
            		content += ")";
        		}

        		if (audioItem.isRemote()) {
        			// content already holds the title here, so a space always separates it from
        			// the uri.
        			if (content.length() > 0) {
        				content += " ";
        			}
        			content += audioItem.uri;
        		}
        		
    			stringContent += content;
        	} else {
        		// No name, fall back to the URI
        		String s = audioItem.uri;
        		if (s != null && s.length() > 0) {
        			stringContent += audioItem.uri;
        		}
        	}
		}
    	
        return getString(R.string.listening_to, stringContent);
    }

    /**
     * Records the pending request, then needs WRITE_EXTERNAL_STORAGE: without it the user is
     * asked, with an explanation first when the system suggests one, and
     * onRequestPermissionsResult continues; with it the request code picks the ringtone,
     * notification or alarm type and the pending state is cleared.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
    	this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        		!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the permission requirement, then ask again when the dialog is accepted
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // The permission request reuses pendingPermissionCode as its request code,
                        // so onRequestPermissionsResult can tell which sound type was asked for.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Bring up permission dialog
                            ActivityCompat.requestPermissions(Radio69278.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        	// Cancel
                        	pendingPermissionCode = -1;
                        	pendingTrackIndex = -1;
                            break;
                        default:
                        	pendingPermissionCode = -1;
                        	pendingTrackIndex = -1;
                            break;
                        }
                    }
                    
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
	                	pendingPermissionCode = -1;
	                	pendingTrackIndex = -1;
					}
                	
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
	        // Any other request code starts nothing, but the pending state is still cleared below.
	        switch (requestCode) {
	        case RINGTONE_PERMISSION_REQUEST_CODE:
	            startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
	            break;
	        case NOTIFICATION_PERMISSION_REQUEST_CODE:
	            startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        case ALARM_PERMISSION_REQUEST_CODE:
	            startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
	        	break;
	        }
	        
        	pendingPermissionCode = -1;
        	pendingTrackIndex = -1;
        }
	}

	/**
	 * One listener serves both buttons, and cancelling the dialog goes to cancelListener so the
	 * caller can clear its pending state.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this)
    		.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog d = ad.create();
		d.show();
	}
	
	/**
	 * Stores the pending request, explains the need, and on OK opens the system write-settings
	 * screen for this package; the answer returns through onActivityResult under
	 * REQUEST_CODE_MANAGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
    				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    				intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
    				Radio69278.this.startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                	pendingPermissionCode = -1;
                	pendingTrackIndex = -1;
                    break;
                default:
                	pendingPermissionCode = -1;
                	pendingTrackIndex = -1;
                    break;
                }
            }
            
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
            	pendingPermissionCode = -1;
            	pendingTrackIndex = -1;
			}
        	
        };
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, listener, cancelListener);
	}

	/**
	 * -1 means take the primary color from the toolbar theme; when no toolbar theme exists in that
	 * case the previous primaryColor is kept. The accent starts as the primary color and is
	 * replaced by the theme's secondary color when a toolbar theme exists.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
    			this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.primaryColor = color;
		}

		this.accentColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}
	
		// Only the primary color is applied: it tints the play, pause and stop buttons and colors
		// the title and elapsed-time text.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.primaryColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns true when no TelephonyManager is available, and otherwise when the phone type is
	 * anything but PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED, i.e. it is readable and writable.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId;
        switch (ringtoneType) {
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
			    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
    	return getString(resId);
    }

    /**
     * Called when a fetch finishes: it clears the pending task and item, then on the handler's
     * thread closes the progress dialog, fills the info fields and opens the info dialog. Artist,
     * album and year are always cleared here, so this path shows only title, stream stats and
     * description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
    	trackInfoTask = null;
    	trackInfoItem = null;
		if (handler != null) {
    		handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACKINFO);

					String nl = System.getProperty("line.separator");
					// Null or the shared empty instance gives just the item title and no stats;
					// the empty instance is compared by identity.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title "R" with song title "S" gives "R", a blank line,
						// then "S"; an empty song title leaves just "R".
						String name = item.title;
						if (info.getSongTitle().length() > 0) {
							name += nl + nl + info.getSongTitle();
						}
						trackInfoTitle = name;
						// A non-zero status shows the online string and zero the offline string;
						// the five stat lines are joined with the system line separator.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String max = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = status + nl + listeners + nl + peak + nl + max + nl + bitRate;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					
					// The analytics label depends on whether the uri differs from the last failing
					// stream address.
					String label;
					if (isNewBadHtml(item.uri)) {
						label = "Valid 7.html";
					} else {
						label = "Invalid 7.html";
					}
					Analytics.trackEvent("Radio", "Show Track Info", label);
				}
			});
    	}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        /* For Action Bar, not visible content view */
		setToolbarTitle(R.string.Radio69278_activity_title);

    	// Inflates the radio control layout into the stub; if nothing is inflated the stub is
    	// hidden.
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.radio_controls);
    		stub.setInflatedId(-1);
			if (stub.inflate() == null) {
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
		
        // The list and its layout manager must exist before any playlist arrives, since
        // setupRecyclerAdapter and the scroll helpers depend on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
        	themeId = AppUtils.getThemeId(this);
        }

        // Restores what onSaveInstanceState saved; a saved trackInfoItem means a fetch was
        // pending, so the info flow counts as active and the playlist below is not reloaded from
        // the manager's saved copy.
        boolean showTrackInfoNow = false;
        if (savedInstanceState != null) {
        	showTrackInfoNow = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACKINFO);
        	showingTrackInfo = showTrackInfoNow;
            lastBadTrackHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACKINFO);
            if (trackInfoItem != null) {
            	showTrackInfoNow = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACKINFO_SCROLLY, 0);
            
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // A saved status text is put back into the title view at once.
            if (statusText != null) {
		        setTrackTitle(statusText);
            }
            
            progressOnActionReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay a
        // track.
        if (intent != null && savedInstanceState == null) {
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
        }

    	playFirstOnConnect = false;

        // If the playlist manager is already loading, this screen waits for its broadcast instead
        // of starting another load; a running expansion shows the refresh progress.
        if (Radio69278_PlaylistManager.isLoading(this)) {
	    	if (savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio69278_track_types, R.array.Radio69278_track_files);
	    		refreshNeeded = playlistExpandable;
	    	}

	        if (Radio69278_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
        } else {
			// Expandable playlists go through the manager; other playlists are built at once from
			// the track resource arrays with the saved shuffle mode and repeat OFF.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio69278_track_types, R.array.Radio69278_track_files);
	        if (playlistExpandable) {
	        	refreshNeeded = true;
	        	boolean playlistLoadFromWeb = false;
	        	if (!showingTrackInfo && !showTrackInfoNow) {
	        		playlistLoadFromWeb = true;
	        	}
				// 86400000 ms is one day: a saved copy up to that age is accepted, while track
				// info being restored passes a max age of 0.
				loadPlaylist(playlistLoadFromWeb ? 86400000L : 0L);
	        } else {
        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        		builder.key = "Radio69278/radio_playlist_23";
        		Playlist.PlaylistBuilder withTracks = builder.addTracks(this, R.array.Radio69278_track_files, R.array.Radio69278_track_titles, R.array.Radio69278_track_descriptions, R.array.Radio69278_track_types);
        		withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        		withTracks.shuffleMode = getPlaylistMode();
        		withTracks.repeatMode = Playlist.RepeatMode.OFF;
        		withTracks.ownerClassName = getClass().getName();
	    		this.playlist = withTracks.build();
	    		setupRecyclerAdapter();
	        }
        }
    	        
		// The hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 asks applyToolbarColor to take the color from the toolbar theme.
		applyToolbarColor(-1);
    }

	/**
	 * Builds both managed dialogs. Closing the info dialog clears showingTrackInfo; cancelling the
	 * progress dialog cancels a running fetch and removes the dialog so it is built afresh next
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACKINFO:
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Radio69278.this.showingTrackInfo = false;
						}
						
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							Radio69278.this.showingTrackInfo = false;
						}
						
					});
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACKINFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Radio69278.this.removeDialog(DIALOG_GETTING_TRACKINFO);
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
	 * For the info dialog, fills each section and hides its heading, divider and text when the
	 * field is empty; for the progress dialog, starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACKINFO:
			// Sections are filled only while showingTrackInfo is set, so a dialog reshown after
			// closing keeps its old views until refilled.
			if (showingTrackInfo && trackInfoView != null) {
	            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (tv != null) {
	                String title = trackInfoTitle;
	                if (title == null || title.length() == 0) {
	                    title = getString(R.string.track_has_no_title);
	                }
	                tv.setText(title);
	            }
	            View heading = trackInfoView.findViewById(R.id.artist_heading);
	            View line = trackInfoView.findViewById(R.id.artist_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
	            heading = trackInfoView.findViewById(R.id.album_heading);
	            line = trackInfoView.findViewById(R.id.album_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
	            heading = trackInfoView.findViewById(R.id.year_heading);
	            line = trackInfoView.findViewById(R.id.year_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
	            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            line = trackInfoView.findViewById(R.id.shoutcast_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
	            heading = trackInfoView.findViewById(R.id.description_heading);
	            line = trackInfoView.findViewById(R.id.description_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                    	heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                    	line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

    		            // The scroll is posted so it runs after the text change has been applied,
    		            // restoring the offset from trackInfoScrollY.
    		            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                        	scrollView.post(new Runnable() {
    
    							@Override
    							public void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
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
        case DIALOG_GETTING_TRACKINFO:
        	// Three paths: stream stats for live streams, an asset descriptor read for bundled
        	// files, and a remote metadata task otherwise; the stream path ends in showTrackInfo
        	// and the other two report through Radio69278MetadataCallback.
        	final AudioItem pendingTrackInfo = trackInfoItem;
        	if (pendingTrackInfo != null) {
        	    // A stream whose address last failed is not fetched again and goes straight to
        	    // showTrackInfo with empty info.
        	    if (pendingTrackInfo.type.isLiveStream()) { // Stream
        	    	if (isNewBadHtml(pendingTrackInfo.uri)) {
	        	    	trackInfoItem = pendingTrackInfo;
	        	        MediaLoader.MediaLoadListener callback = new MediaLoader.MediaLoadListener() {
							
							@Override
							public void onStreamInfo(StreamInfo info) {
								// An empty result records this address as failing before the info
								// is shown, so the next request for it skips the fetch.
								if (info == null || info == StreamInfo.empty()) {
									// Remember the failing address so it is not retried
									lastBadTrackHtml = pendingTrackInfo.uri;
								}
								showTrackInfo(pendingTrackInfo, info);
							}
							
						};
	        	        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
	        	        trackInfoTask = streamInfoTask;
	        	        streamInfoTask.execute(new String[]{pendingTrackInfo.uri});
        	    	} else {
        	    		showTrackInfo(pendingTrackInfo, StreamInfo.empty());
        	    	}
        		} else {
    				trackInfoItem = pendingTrackInfo;
        	    	if (pendingTrackInfo.isAsset()) { // On-device item
	        	    	AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio69278MetadataCallback(this, pendingTrackInfo));
	        	    	trackInfoTask = assetTask;
	        			try {
	        				// Asset paths are relative to the playlist folder when that is
	        				// non-empty; for example folder "f" and uri "a.mp3" open "f/a.mp3".
	        				String filename = pendingTrackInfo.uri;
	        				String folder = playlist != null ? playlist.folder : null;
	        				if (folder != null && !"".equals(folder)) {
	            				filename = folder + "/" + filename;
	        				}
	        				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        				trackInfoTask = null;
	        				trackInfoItem = null;
	        				if (handler != null) {
	            	    		handler.post(new Radio69278ErrorRunnable(this, pendingTrackInfo));
	            			}
	        			}
	        		} else { // Remote file
	        	    	TrackInfoTask2 remoteTask = new TrackInfoTask2(new Radio69278MetadataCallback(this, pendingTrackInfo));
	        	    	trackInfoTask = remoteTask;
	        	    	remoteTask.execute(new String[]{pendingTrackInfo.uri});
	        		}
        		}
        	} else {
        		// With no pending item the progress dialog is closed and a no-info toast is shown.
        		if (handler != null) {
    	    		handler.post(new Runnable() {

    					@Override
    					public void run() {
    						Radio69278.this.removeDialog(DIALOG_GETTING_TRACKINFO);
				    		Toast.makeText(Radio69278.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
    					}
    					
    				});
        		}
        		
				String label = "Error (AudioItem null)";
		        Analytics.trackEvent("Radio", "Show Track Info", label);
        	}

        	break;
		}

	}

    /**
     * Share is shown as an always-visible action with its icon; refresh is kept only when
     * refreshNeeded, and a progress request made before the menu existed is started now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Mark share as action bar item
        if (showShareMenu) {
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

        // refreshMenuItem is set here and nowhere else, so startRefreshProgress can only expand it
        // after this method has run.
        if (refreshNeeded) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        
	        if (progressOnActionReady) {
	        	startRefreshProgress();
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
	 * Cancels a running fetch and stops the blink before the superclass is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
        super.onDestroy();
    }

	/**
	 * Shuffle items leave handled false, so the superclass also receives them; repeat items count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Playlist.RepeatMode repeatModeA;
		
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatModeA = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatModeA, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatModeA = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatModeA, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatModeA = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatModeA, null);
				handled = true;
			}
			break;
		// Saves the scroll row first so setupRecyclerAdapter can restore it when the expanded
		// playlist arrives.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio69278");
			Analytics.trackEvent("Radio", "Refresh", null);
			
			handled = true;
			break;
		case R.id.stop:
      		if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
	    	}
			handled = true;
			break;
		// Prefers the service's now-playing text, ignoring the no-track placeholder, plus the uri
		// of a remote current item; otherwise formats the playlist's current item; otherwise falls
		// back to the app name.
		case R.id.share:
			String stringContent = "";
        	if (audioService != null && audioService.hasTrack()) {
				String s = audioService.getNowPlayingText();
				if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
				    stringContent = getString(R.string.listening_to, s);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (stringContent.length() > 0) {
						stringContent += " ";
					}
    				stringContent += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    	stringContent = formatTrackTitle(playlist.getCurrentItem());
			}
        	if (stringContent.length() == 0) {
        		stringContent = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, stringContent);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		if (!handled) {
            handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the sound request for pendingTrackIndex when the first result is granted; the
     * pending state is cleared for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
    	case RINGTONE_PERMISSION_REQUEST_CODE:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    		}
    		break;
    	case NOTIFICATION_PERMISSION_REQUEST_CODE:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    		}
    		break;
    	case ALARM_PERMISSION_REQUEST_CODE:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    		}
    		break;
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
    	pendingPermissionCode = -1;
    	pendingTrackIndex = -1;
    }

	/**
	 * Reconciles each playlist row's cache entry with the files on disk and with the player state
	 * in the background, then redraws the list if any entry changed. serviceInstance must be set
	 * before execute.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		
		Radio69278 serviceInstance;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = serviceInstance.playlist;
			boolean changed = false;
			
			if (currentPlaylist != null && serviceInstance.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				
				if (serviceInstance.audioService != null) {
					boolean isCurrentPlaylist = serviceInstance.playlist.isSameAs(serviceInstance.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in so no row
					// matches as the current track.
					AudioItem currentTrackInfo = isCurrentPlaylist ? serviceInstance.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = serviceInstance.playlist.size();
	                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
	                	AudioItem audioItem = serviceInstance.playlist.getItem(i);
	                	if (audioItem == null) {
	                		continue;
	                	}

	                	String fromUri = audioItem.uri;
	                	boolean currentTrack = audioItem.isSameAs(currentTrackInfo);

	                	// An entry flagged cached loses the flag if its file is gone; a DOWNLOADED
	                	// entry gains the flag if the file exists and falls back to NONE if not.
	                	if (serviceInstance.audioCacheService.containsItem(fromUri)) {
							// Check cache item state for consistency
		                	CacheItem cacheItem = serviceInstance.audioCacheService.getItem(fromUri);
		                	if (cacheItem.cached) {
		                		// A kept entry loses its flag unless the file is still present.
		                		if (!serviceInstance.isCacheFilePresent(cacheItem.fileName)) {
		                			serviceInstance.audioCacheService.setItemFlag(fromUri, false);
		                			changed = true;
		                		}
		                	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                		if (serviceInstance.isCacheFilePresent(cacheItem.fileName)) {
		                			serviceInstance.audioCacheService.setItemFlag(fromUri, true);
		                		} else {
		                			serviceInstance.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
		                		}
		                		changed = true;
		                	}

		                	// cacheState is read from the entry fetched before the updates above,
		                	// so the checks below see the earlier state.
		                	CacheItem.CacheState cacheState = cacheItem.state;
		                	// On wifi, queued downloadable non-stream items start downloading;
		                	// PLAYING or STREAMING entries that are not the service's current
		                	// track are set to STOPPED.
		                	if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
		                		if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // Can't cache live streams
		                			serviceInstance.audioCacheService.download(audioItem.uri);
		                		}
		                	} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
		                			&& (!isCurrentPlaylist || !currentTrack)) {
		                		serviceInstance.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
		                		changed = true;
		                	}
		                }

	                	// The current track mirrors the player: STREAMING or PLAYING while
	                	// playing, PAUSED while paused; a player that is neither leaves the entry
	                	// untouched.
	                	if (isCurrentPlaylist && currentTrack) {
	                		// Mirror the player state on the current track
	                		CacheItem.CacheState playerState;
	                		if (serviceInstance.audioService.isPlaying()) {
	                			if (serviceInstance.audioService.isStreaming()) {
	                				playerState = CacheItem.CacheState.STREAMING;
	                			} else {
	                				playerState = CacheItem.CacheState.PLAYING;
	                			}
	                		} else {
	                			if (!serviceInstance.audioService.isPaused()) {
	                				continue;
	                			}
	                			playerState = CacheItem.CacheState.PAUSED;
	                		}
	                		serviceInstance.audioCacheService.setItemStatus(fromUri, playerState);
	                		changed = true;
	                	}
	        		}
				} else {
					// Without the audio service only the file consistency checks run, and rows
					// with a consistent entry are skipped without marking a change.
					int playlistSize = serviceInstance.playlist.size();
	                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
	                	AudioItem audioItem = serviceInstance.playlist.getItem(i);
	                	if (audioItem == null) {
	                		continue;
	                	}
	                	String fromUri = audioItem.uri;
	                	if (serviceInstance.audioCacheService.containsItem(fromUri)) {
	                		CacheItem cacheItem = serviceInstance.audioCacheService.getItem(fromUri);
	                		if (cacheItem.cached) {
	                			if (serviceInstance.isCacheFilePresent(cacheItem.fileName)) {
	                				continue;
	                			}
	                			serviceInstance.audioCacheService.setItemFlag(fromUri, false);
	                		} else {
	                			if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	                				continue;
	                			}
	                			if (serviceInstance.isCacheFilePresent(cacheItem.fileName)) {
	                				serviceInstance.audioCacheService.setItemFlag(fromUri, true);
	                			} else {
	                				serviceInstance.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
	                			}
	                		}
	                		changed = true;
	                	}
	                }
				}
			}
        	return changed;
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
		/**
		 * A cancelled task, as in onStop, never touches the views.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result && serviceInstance.recyclerView != null) {
					// Update views showing download state
					RecyclerView.Adapter adapter = serviceInstance.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}

	/**
	 * False for a missing cache service or an empty file name; otherwise checks that the file at
	 * the service's cache path exists.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

    @Override
	public void onPause() {
    	super.onPause();

    	saveScrollPosition();
    	
		retainedForConfigChange = false;
    }

	/**
	 * Stores the first fully visible row, 0 when none is, and with a playlist its playback state
	 * name and current index, in this activity's private preferences; restoreScrollPosition reads
	 * back only the row.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LISTINDEX_KEY, listIndex);
				if (playlist != null) {
					String state = playlist.playbackState.name();
					editor.putString(PREF_PLAYER_STATE, state);
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the saved row, or row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LISTINDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
    /**
     * The playlist goes to the manager through its static current-playlist slot before the SAVE
     * intent starts it, and is written to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.action.SAVE", null, Radio69278.this, Radio69278_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69278_playlist.json");
		Radio69278_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** Ends the pending track-info fetch. */
	void resetTrackInfo() {
		// Clearing both stops onSaveInstanceState from saving a pending fetch.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** Drops the track-info dialog, so the next showDialog builds it afresh. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACKINFO);
	}

	/** A fresh info view opens scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

    /**
     * True unless fromUri equals the last failing address; a null address gives false. Example:
     * with lastBadTrackHtml "a", "b" gives true and "a" gives false.
     */
    private boolean isNewBadHtml(String fromUri) {
    	if (fromUri == null) {
    		return false;
    	}
    	String html = lastBadTrackHtml;
    	return html == null || !html.equals(fromUri);
	}
    
    /**
     * Before Android M the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/**
	 * Moves the playlist's current index, then, if the adapter has an item there and the service
	 * is bound, gives the service this playlist and starts PLAY for that index; without the
	 * service nothing is played.
	 */
	private void playTrack(int trackIndex) {
		int position = trackIndex;
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;
				audioService.setAutoPlay(false);
    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
    			startService(intent);

				// Clearing the cached title view makes the next updateNowPlaying write the new
				// now-playing text.
				trackTitleView = null;
				// If not yet bound, the play intent doubles as the bind intent; otherwise the
				// views are refreshed at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service's playlist and persists it, so
	 * getPlaylistMode returns it on later starts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
            	editor.putString(PLAYLIST_MODE_KEY, mode.name()).commit();
        	}
		}
        
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode through the service and to the local playlist and persists it; a null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name()).commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The shared preference file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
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

	/**
	 * Asks the manager to load the saved playlist file, passing the largest age of a saved copy to
	 * accept; the result comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.action.LOAD", null, this, Radio69278_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69278_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * A saved name wins; otherwise the playlist's mode, then the service's mode, then SEQUENTIAL.
	 * valueOf throws if the saved string is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		// Without a saved mode, the playlist's mode is used, then the service's, then SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Runs on each cache-service connection: calls switchToFile and mergeCacheFile with the two
	 * cache file names, then starts a CacheUpdateTask bound to this activity.
	 */
	private void cacheServiceReady() {
	    audioCacheService.switchToFile("audio_cache.dat");
	    audioCacheService.mergeCacheFile("Radio69278_cache.dat");
	    cacheUpdateTask = new CacheUpdateTask();
	    cacheUpdateTask.serviceInstance = this;
	    cacheUpdateTask.execute();
	}
	
	/**
	 * True only when the service is bound, a playlist exists and the service is playing the same
	 * list.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/* Brings a freshly loaded playlist in line with the one the service is playing, then hands it to the service */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list differs from the current one but is the same list as
				// newPlaylist, the new list takes over the service's current track; if the
				// service's list does not match newPlaylist either, nothing is handed over.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is reused if it still points at the playing item;
					// otherwise the item is looked up in the new list by identity and then by uri.
					// Example: playing item at index 4 in the service's list and index 2 in the
					// new list gives index 2.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the current track's position in the new playlist
						AudioItem currentTrackInfo = audioService.getCurrentItem();
						if (currentTrackInfo != null) {
							trackIndex = newPlaylist.indexOf(currentTrackInfo);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrackInfo.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Whenever the service has a playlist, the new list takes over its playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
    /**
     * A builder with the same key and modes but no tracks goes into the manager's static slot,
     * then EXPAND carries the resource array ids and asks for a save afterwards; the receiver
     * handles the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69278_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Radio69278/radio_playlist_23";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio69278_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69278_track_files);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69278_track_titles);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69278_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69278_track_types);
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69278_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh progress runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
		// stops it.
		startRefreshProgress();
    }

	/**
	 * If the refresh item exists its action view is expanded now; otherwise progressOnActionReady
	 * makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshProgress() {
		boolean startOnActionReady;
        if (refreshMenuItem != null) {
        	MenuItemCompat.expandActionView(refreshMenuItem);
        	startOnActionReady = false;
        } else {
        	startOnActionReady = true;
        }
        progressOnActionReady = startOnActionReady;
    }

    /**
     * Collapses the refresh action view, if any, and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
        	MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnActionReady = false;
    }

	/**
	 * Binds both services, registers the three local receivers once each and refreshes the
	 * now-playing views; onStop undoes each step.
	 */
	@Override
    public void onStart() {
		super.onStart();
	
		playerType = PodcastPreferences.getPlayerType(this);
	
        // The START intent with the player type is only the bind intent; binding with
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
    		Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// Receivers are kept in fields and registered only when null, so repeated starts do not
		// register them twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        	}
        }

        if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter;
			playlistManagerFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
        }

        updateNowPlaying();
    }
    
    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds both services, unregisters the
     * receivers and stops the progress loop and refresh progress.
     */
    @Override
    public void onStop() {
    	super.onStop();

    	// An expandable playlist is saved unless the manager is already saving.
    	if (playlistExpandable && !Radio69278_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}
    	
	    if (cacheUpdateTask != null) {
	    	cacheUpdateTask.cancel(true);
	    	cacheUpdateTask = null;
	    }

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
		
        if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

        // Cached views are dropped so the next setters look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();    	
    }

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the toolbar color is always passed
	 * on to applyToolbarColor.
	 */
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio69278_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * For expandable playlists the manager's status picks the reload: EXPANDED triggers a new
	 * expansion and SAVED a load of a copy up to one day old.
	 */
	@Override
	protected void onRestart() {
    	super.onRestart();
    	
    	if (playlistExpandable) {
	    	AdManager.reset();

	    	PlaylistStatus status = Radio69278_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(86400000L);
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

	/**
	 * Marks the instance as kept for a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch and dialog state read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(EXTRA_GETTING_TRACKINFO, trackInfoItem);
		}
        outState.putString(EXTRA_LAST_BAD_7_HTML, lastBadTrackHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACKINFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog is open; otherwise the key is left
        // out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View v = trackInfoView.findViewById(R.id.scrollview);
        	if (v != null) {
        		trackInfoScrollY = v.getScrollY();
        		outState.putInt(EXTRA_TRACKINFO_SCROLLY, trackInfoScrollY);
        	}
        }
        outState.putString(EXTRA_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACKINFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, progressOnActionReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
	protected void onUserLeaveHint() {
    }
	
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Shows pause instead of play only when playing and the service's playlist is this one.
	 */
	private void updateControlButtons(boolean playing) {
		boolean active = playing && isPlaylistActive();
		
		if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist; then it refreshes the title, the
	 * elapsed time and the play and pause buttons.
	 */
	private void updateNowPlaying() {
    	if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				if (time != -1) {
	            	setTimeText(TimeFormatter.format(time));
				} else {
	            	setTimeText("0:00");
				}
				
	            // The updater is removed before it is posted, so only one update loop runs at a
	            // time.
	            if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			
			updateControlButtons(audioService.isPlaying());
    	}
	}

	/**
	 * Looks the view up on first use, and again after onStop cleared it.
	 */
	private void setTimeText(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, ignoring every broadcast while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if (!isPlaylistActive()) {
				return; // Not our playlist
			}

			if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is null or is not an AudioService.PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Paused starts the blink and shows the play button.
				case Paused:
					updateControlButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				// Stopped resets the seek bar and time, stops the blink with the time visible, and
				// clears the title unless it is the no-track text.
				case Stopped:
                    if (seekBar == null) {
			    	    seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
	                    seekBar.setProgress(0);
                    }
                    setTimeText("0:00");

                    updateControlButtons(false);

                    if (blinkTimer != null && timeCurrentView != null) {
	                    // Stop blinking and make sure the time stays visible
						blinkTimer.stop();
	                	timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
                    }
					break;
				// Preparing shows the new now-playing text and resets the seek bar and time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updateControlButtons(true);

					if (blinkTimer != null && timeCurrentView != null) {
	                    // Stop blinking and make sure the time stays visible
						blinkTimer.stop();
	                	timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
					break;
				case Playing:
					updateNowPlaying();

					updateControlButtons(true);

					if (blinkTimer != null && timeCurrentView != null) {
	                    // Stop blinking and make sure the time stays visible
						blinkTimer.stop();
	                	timeCurrentView.setVisibility(View.VISIBLE);
                    }
					break;
				default:
					break;
				}
				
                // Each state change redraws the list so the play and pause indicators follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Update play/pause indicators
				}

            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
            		nowPlayingText = getString(R.string.no_track);
            	} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            		nowPlayingText = "";
                    }
				}
            	setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
	                int time = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(time);
	                setTimeText(TimeFormatter.format(time));
            	} else {
	                int time = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
	                setTimeText(TimeFormatter.format(time));
            	}
			} else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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

            if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
            	
            }
        }

    }

	/**
	 * Handles the playlist manager's broadcasts: loaded and expanded lists replace the shared
	 * playlist, a failed load starts an expansion, and an expansion error ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist currentPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			
			String action = intent.getAction();
			
            if ("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// The service gets the new list only if it is bound and had no playlist or was
            	// playing the old local one; this is decided before playlist is replaced.
            	boolean updateService = true;
            	if (audioService == null
						|| (audioService.getPlaylist() != null
			    				&& !audioService.getPlaylist().isSameAs(playlist))) {
            		updateService = false;
            	}
            	repeatMode = Playlist.RepeatMode.OFF;
            	shuffleMode = getPlaylistMode();
                currentPlaylist = Radio69278_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                	// The loaded list gets repeat OFF and the saved shuffle mode, is synced into
                	// the service and the adapter, and is saved again.
                	playlist = currentPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                	syncServicePlaylist(playlist);

                	setupRecyclerAdapter();

                	savePlaylist();

                	if (updateService) {
            			audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
            		}

                	updateNowPlaying();
                	
	                if (audioService != null) {
	    	            if (isPlaylistActive()) {
		                	AudioService.PlaybackState state = audioService.getState();
		    	            if (state == AudioService.PlaybackState.Paused) {
				            	if (Radio69278.this.blinkTimer != null) {
				            		Radio69278.this.blinkTimer.start();
				            	}
		    	            }
	    	            }
	                }
                }
			} else if ("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy the playlist is built by expanding the resource
				// arrays.
				expandPlaylist();
            } else if ("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean updateService = true;
            	if (audioService == null
						|| (audioService.getPlaylist() != null
			    				&& !audioService.getPlaylist().isSameAs(playlist))) {
            		updateService = false;
            	}
            	repeatMode = Playlist.RepeatMode.OFF;
            	shuffleMode = getPlaylistMode();
                currentPlaylist = Radio69278_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                	// Expanded lists are adopted like loaded ones but not saved here, since EXPAND
                	// already asks the manager to save.
                	playlist = currentPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                	syncServicePlaylist(playlist);

                	setupRecyclerAdapter();

                	if (updateService) {
            			audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
            		}
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev396765.app379971.Radio69278.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status that is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect, ending the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
}
