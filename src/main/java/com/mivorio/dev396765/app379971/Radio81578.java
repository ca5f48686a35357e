/*
 * Shows a list of radio tracks, plays them through a bound AudioService and downloads them through
 * a bound AudioCacheService. onCreate either builds the playlist directly from four resource
 * arrays or asks Radio81578_PlaylistManager to load or expand it. The manager's results arrive as
 * local broadcasts that PlaylistManagerReceiver feeds into the adapter and, through
 * syncServicePlaylist, into the audio service. onStart binds both services and registers the
 * receivers, and onStop undoes all of it. AudioServiceReceiver updates the title, time, seek bar
 * and play/pause buttons, but only while the service is playing this activity's playlist. Track
 * info is fetched in the background when progress dialog 3 is prepared and shown in dialog 2,
 * whose contents survive recreation through the saved-state bundle.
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

/**
 * Acts as the click listener for the inflated control buttons and as the adapter's listener for
 * row taps and row context menus.
 */
public class Radio81578 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getThemeId; the share actions pass it to
	 * AppUtils.getAppName to build their fallback text.
	 */
	int appIndex = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * The list shown in the RecyclerView. onServiceConnected may swap in the service's own
	 * instance when both describe the same list, so that changes to the current index and state
	 * are seen by both sides.
	 */
	private Playlist playlist;
	
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * True between a bindService call and its connection, so that onStart does not bind a second
	 * time while a bind is in flight; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
	 * starts the progress once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenReady;
	private boolean startFromFirst;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra. It is played once both
	 * the playlist and the service are available, and is then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index waiting on
	 * a permission flow; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected,
	 * so a disabled sound type can never be set.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides between
	 * loading and building the list in onCreate, saving it in onStop and reloading it in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The running track-info task. Cancelling the progress dialog and onDestroy cancel it;
	 * showTrackInfo and resetTrackInfo only drop the reference.
	 */
	TrackInfoTask infoLoadTask;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	
	/**
	 * Flipped on each blink tick, so the time view alternates between visible and invisible while
	 * playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created lazily by showToast and then reused, with only its text replaced, for the shuffle
	 * and repeat messages.
	 */
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * Non-null while a track-info fetch is pending for this item. It is saved as
	 * "GettingTrackInfo", so onCreate knows a fetch was in progress when the activity was
	 * recreated.
	 */
	AudioItem infoItem;
	private TrackInfoTask trackInfoTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Rotation of the default display as read in onCreate; it stays -1 if there is no display.
	 */
	private int displayRotation = -1;

	// Track info dialog contents
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * True while dialog 2 should show track info. onPrepareDialog fills the views only when it is
	 * set, and the dialog's OK button or cancel clears it.
	 */
	boolean showingTrackInfo;
	
	// Last stream address whose 7.html could not be read
	volatile String lastBadHtml;

	/**
	 * Created during construction on the main thread, so runnables posted from background task
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

    /**
     * Both colors start at the same fixed constant until applyToolbarColor resolves the real
     * accent and secondary colors.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
	private int swatchColor;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored, and the stop handling
	 * compares it with the no_track string.
	 */
	private String statusText;

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio81578");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81578_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Each menu item's id carries the track index and its group id selects the action, which
	 * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
	 * download and play, 12 download, 13 cancel download, 19 delete download.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		// An invalid index adds nothing, so no context menu entries appear for that row.
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
			return;
		
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			
			contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled && hasPhone())
			contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationEnabled)
			contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		
		if (alarmEnabled)
			contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareEnabled) {
			contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
		
		// Download entries appear only while the cache service is bound. A cached track offers
		// only delete; any other downloadable track offers download-and-play, download and cancel.
		if ((item != null) && item.isDownloadable() && (audioCacheService != null)) {
			if (audioCacheService.isCached(item.uri)) {
				contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
			} else {
				contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			}
		}
	}

    /**
     * Builds "title (album, artist, year)", leaving out whichever parts are empty. For example,
     * title "A", album "B", no artist and year "1999" give "A (B, 1999)", and a remote item then
     * gets " " plus its uri appended. An item with no title falls back to its uri alone, and a
     * null item gives "". The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
	    String text = "";
	    
	    if (item != null) {
		    if ((item.title != null) && (item.title.length() > 0)) {
			    String title = item.title;
			    String album = item.album;
			    String artist = item.artist;
			    String year = item.year;
			
			    boolean haveAlbum = (album != null) && (album.length() > 0);
			    boolean haveArtist = (artist != null) && (artist.length() > 0);
			    boolean haveYear = (year != null) && (year.length() > 0);
			    
			    if (haveAlbum || haveArtist || haveYear) {
				    text = title + " (";
				    if (haveAlbum) {
				    	text += album;
						if (haveArtist) {
							text += ", " + artist;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveArtist) {
						text += artist;
						if (haveYear) {
							text += ", " + year;
						}
				    } else if (haveYear) {
						text += year;
				    }
				    text += ")";
			    } else {
		    	    text = title;
			    }
			    
			    if (item.isRemote()) {
			    	if (text.length() > 0) {
					    text += " ";
				    }

				    text += item.uri;
			    }
		    } else if ((item.uri != null) && (item.uri.length() > 0)) {
			    text = item.uri;
		    }
	    }
	    
	    return getString(R.string.listening_to, text);
    }
    
    /**
     * Registered in onStart and unregistered in onStop, and it listens for the two
     * SetRingtoneService result actions; neither branch acts on them.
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
    
    /**
     * Handles Radio81578_PlaylistManager results: LOADED and EXPANDED install the manager's
     * playlist, NOT_LOADED falls back to expanding, and ERROR can stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// It ends up true only when the service is bound and either has no playlist or
				// already holds the same list; in that case the service is handed the new instance
				// directly below.
				boolean playlistChanged = true;
				
				if (audioService == null) {
					playlistChanged = false;
				} else {
					Playlist currentPlaylist = audioService.getPlaylist();
					
					if ((currentPlaylist != null) && !currentPlaylist.isSameAs(playlist)) {
						playlistChanged = false;
					}
				}
				
				// Every loaded list starts with repeat off and takes the play order stored in
				// preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				
				Playlist.ShuffleMode playOrder = getPlayOrder();
				
				// The manager passes its result through a static slot rather than the intent. A
				// null value leaves the current playlist and UI unchanged.
				Playlist loadedPlaylist = Radio81578_PlaylistManager.getPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					
					// The order matters: the service is synced first, then the rows are rebound,
					// then the list is written back through the manager's SAVE action.
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylistFile();
					
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// If the service is paused on this list, the time display starts blinking
					// again.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkHandler != null)
							blinkHandler.start();
					}
				}
			} else if ("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file exists, so the list is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED, except that nothing is saved here, because the expand request
				// already asked the manager to save, and the refresh progress stops whether or not
				// a playlist came back.
				boolean playlistChanged = true;
				
				if (audioService == null) {
					playlistChanged = false;
				} else {
					Playlist currentPlaylist = audioService.getPlaylist();
					
					if ((currentPlaylist != null) && !currentPlaylist.isSameAs(playlist)) {
						playlistChanged = false;
					}
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				
				Playlist.ShuffleMode playOrder = getPlayOrder();
				
				Playlist loadedPlaylist = Radio81578_PlaylistManager.getPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshProgress();
			} else if ("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds the name of a PlaylistStatus constant, and Enum.valueOf
				// throws for a name that is not one. Only ERROR_EXPANDING has an effect, which is
				// to end the refresh spinner.
				String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
				
				if (status != null) {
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

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null))
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			Playlist.prepare();
			
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;
				
				int index = servicePlaylist.getCurrentIndex();
				
				// If the service's index is unset or no longer points at the item it is playing,
				// the index is recomputed from the new list. For example, if index 2 holds X but
				// the service plays Y, which sits at 5 in the new list, the index becomes 5, found
				// by item identity first and by uri second.
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					} else {
						index = -1;
					}
				}
				
				// An index of -1, or one out of range for the new list, leaves the new list's own
				// current index in place.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			
			// The service's playback state is copied so that the list rows show whether the
			// current track is playing or paused.
			newPlaylist.playbackState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
    
    /**
     * Starts the manager service's LOAD action on "Radio81578_playlist.json", passing maxAgeMillis
     * as the file's maximum-age extra; onCreate passes 0 when track info is involved and one day
     * otherwise. The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.action.LOAD", null, this, Radio81578_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio81578_playlist.json");
		loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * Called from the stream-info task's callback, so the pending state is cleared at once and all
	 * view work is posted to uiHandler. The posted code removes progress dialog 3, fills the
	 * track-info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoLoadTask = null;
		infoItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss progress dialog
					removeDialog(3);
					
					// With no info, or with the very instance StreamInfo.empty() returns, only the
					// item title is shown and the stats section stays empty, so onPrepareDialog
					// hides it.
					if ((info == null) || (info == StreamInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0) {
							// A non-empty song title goes below the station title after a blank
							// line, for example "Station" + newline + newline + "Song".
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// Five stats lines joined by the platform line separator: online if status
						// is non-zero and offline otherwise, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are emptied so that onPrepareDialog hides their rows
					// for streams, and the scroll position is reset so the dialog opens at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					
					// The analytics label depends on isNewHtml, so a uri that the stream-info task
					// already reported as failing is logged as invalid.
					Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * False for a null uri and for the uri last recorded in lastBadHtml. onPrepareDialog uses this
	 * to skip refetching a stream that has already failed and to show its title alone instead.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/** Ends the pending track-info fetch. */
	void resetTrackInfo() {
		// Only drops the references; any running task is left to finish on its own.
		infoLoadTask = null;
		infoItem = null;
	}

	/** Drops the track-info dialog, so the next showDialog builds it afresh. */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/** A fresh info view opens scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index from onCreateItemContextMenu; -1 means an item that this
		// menu did not add.
		int position = menuItem.getItemId();
		
		if (position == -1)
			return super.onContextItemSelected(menuItem);
		
		switch (menuItem.getGroupId()) {
			// The three sound groups share one path: with WRITE_SETTINGS available they go
			// straight to the storage-permission step, and otherwise the user is first sent to the
			// system settings screen.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// Shares the text built for the long-pressed track, not for the track that is
					// playing, and falls back to the app name if the text is empty.
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						
						if (item != null) {
							String text = buildNowPlayingText(item);
							
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
							}
							
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
			// Only records the item and shows progress dialog 3; onPrepareDialog for dialog 3
			// starts the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					
					if (item != null) {
						infoItem = item;
						
						showDialog(3);
					}
				}
				break;
			// Prepares a PLAY intent for the service that is run only after the download finishes.
			// It carries the track index, player type, playlist id, manager key prefix, title and
			// a nested PendingIntent that reloads the playlist file, so the service can rebuild
			// the list without this activity.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							// Separate request codes from RequestCodes.next() keep the autoplay
							// and reload PendingIntents distinct; PendingIntents with the same
							// request code and equal intents would otherwise be shared.
							int requestCode = RequestCodes.next();
							int autoplayTrackIndex = position;
							Playlist autoplayPlaylist = playlist;
							String autoplayTitle = item.title;
							
							Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
							
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", autoplayTrackIndex);
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
							
							if (autoplayPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", autoplayPlaylist.id);
							}
		
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio81578_PlaylistManager.getKeyPrefix());
							
							if ((autoplayTitle != null) && !autoplayTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", autoplayTitle);
							}
							
							Intent loadPlaylistIntent = Radio81578_PlaylistManager.createLoadIntent(this, "Radio81578_playlist.json");
							playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							
							if (autoplayIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							} else {
								// When the cache service is not bound, it is started with a
								// DOWNLOAD intent carrying the autoplay PendingIntent; otherwise
								// the bound instance is called directly with the same arguments.
								if (audioCacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", autoplayIntent);
									
									startService(downloadIntent);
								} else {
									audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio81578");
							}
						}
					}
				}
				break;
			// Plain download, with AUTOPLAY false; live streams and non-downloadable items are
			// skipped here as well.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
								
								startService(downloadIntent);
							} else {
								audioCacheService.download(item.uri);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(position);
					
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio81578");
				break;
			// Pause and stop act only when the chosen row is the current track of the list the
			// service is playing, so a long-press on another row cannot stop playback.
			case 16:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Resets the saved position. For the current track it rewinds the service and zeroes
			// the cached progress; for other tracks it zeroes only the cached progress and needs
			// the cache service. Every row is redrawn afterwards.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean needFullRefresh = false;
					
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						audioService.resetPosition();
						
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						
						needFullRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
							
							needFullRefresh = true;
						}
					}
					
					if (needFullRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the downloaded file, either through a DELETE intent to the unbound cache
			// service or directly through the bound one.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					
					if (item != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
							
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCacheFile(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		// Every handled group reports the item as consumed, even when a guard above skipped the
		// action.
		return true;
	}

	/**
	 * First permission step: remembers the group and track, then explains the request. OK opens
	 * the system write-settings screen with request code 50, which onActivityResult handles;
	 * Cancel or dismissing the dialog clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            // The package URI makes the settings screen open on this app's own entry.
			            intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
			            startActivityForResult(intent, 50);
						break;
					
					default:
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// The user may return without granting, so the permission is checked again; only
				// with a grant and a complete pending pair does the flow continue to the
				// storage-permission step.
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
						setSoundWithPermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
		        	pendingPosition = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step: WRITE_EXTERNAL_STORAGE. When it is missing, the request code is the
	 * menu group, so onRequestPermissionsResult can tell which sound type to set. When it is
	 * granted, group 3 (alarm) maps to sound type 4, groups 1 and 2 keep their number, and the
	 * pending pair is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the stored
								// pendingRequestCode, which was set to the same value as
								// requestCode above.
								ActivityCompat.requestPermissions(Radio81578.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							
							default:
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
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(position, 1);
					break;
				case 2:
					setAsSound(position, 2);
					break;
				case 3:
					setAsSound(position, 4);
					break;
			}
			
			pendingRequestCode = -1;
        	pendingPosition = -1;
		}
	}

	/**
	 * OK and Cancel share one listener that switches on which button was pressed; back or an
	 * outside touch fires the cancel listener instead.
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

	@Override
	public void onClick(View v) {
		// Each branch returns once it has handled its button. Play, pause and stop fall through
		// without any effect when the service is not bound, since no later id matches them.
		if (v == null)
			return;
		
		int id = v.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				// Hands this list to the service and plays its current index, or index 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
				
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio81578");
				return;
			}
		}
		
		if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return;
			}
		}
		
		if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return;
			}
		}
		
		// If the service is playing this list, the service moves to the previous or next track.
		// Otherwise only the list's own current index moves and the rows are redrawn, so the next
		// Play starts from there.
		if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
			return;
		}
		
		if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
			return;
		}
		
		// Toggles between sequential and shuffle, saves the choice and shows a confirming toast.
		if (id == R.id.indicator_shuffle) {
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
			return;
		}
		
		if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or repeat mode counts
			// as OFF.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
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
			
			return;
		}
	}

	/**
	 * The common gate for the receivers and UI updates: false when the service is unbound, when
	 * there is no playlist, or when the service holds a different list.
	 */
	private boolean isPlayingThisPlaylist() {
		if ((audioService == null) || (playlist == null))
			return false;
		
		return playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81578_activity_title);

        // Replaces the controls stub with the radio_controls layout. NO_ID lets the inflated root
        // keep its own id, so findViewById(R.id.music_controls) still finds the bar later.
        ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);

	    if (audioControlsStub != null) {
		    audioControlsStub.setLayoutResource(R.layout.radio_controls);
		    audioControlsStub.setInflatedId(View.NO_ID);

		    View inflated = audioControlsStub.inflate();

		    if (inflated == null) {
			    audioControlsStub.setVisibility(View.GONE);
		    }
	    }

        if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        	playButton.setOnClickListener(this);
        
        if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        
        if (stopButton == null) {
	        stopButton = (ImageButton)findViewById(R.id.stop);
        }

	    if (stopButton != null)
		    stopButton.setOnClickListener(this);
	    
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);

	    recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (appIndex == -1)
		    appIndex = AppUtils.getThemeId(this);

		boolean gettingTrackInfo = false;

        // Restores the track-info dialog contents and the status line. gettingTrackInfo records
        // whether a fetch was pending when the state was saved.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	gettingTrackInfo = (infoItem != null);
        	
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
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	
        	intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

	    // When the manager is idle, an expandable list is loaded from its file, with max age 0
	    // when track info is showing or pending and 86,400,000 ms (one day) otherwise; any other
	    // list is built at once from the four resource arrays.
	    if (!Radio81578_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Radio81578_track_types, R.array.Radio81578_track_files);

		    if (playlistExpandable) {
			    needRefreshAction = true;
			    long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0 : 24L * 60 * 60 * 1000;
			    startLoadPlaylist(maxAgeMillis);
		    } else {
			    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
			    expander.key = "Radio81578/radio_playlist_30";
			    expander = expander.addTracks(this,
					    R.array.Radio81578_track_files,
					    R.array.Radio81578_track_titles,
					    R.array.Radio81578_track_descriptions,
					    R.array.Radio81578_track_types);
			    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			    expander.shuffleMode = getPlayOrder();
			    expander.repeatMode = Playlist.RepeatMode.OFF;
			    expander.ownerClassName = getClass().getName();
			    playlist = expander.build();

			    refreshAdapter();
		    }
	    } else {
	        // While the manager is busy, the playlist arrives later by broadcast. Flags are
	        // computed only on a fresh start (recreation keeps the saved ones), and the spinner
	        // shows if an expansion is running.
	        if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio81578_track_types, R.array.Radio81578_track_files);
	        	needRefreshAction = playlistExpandable;
	        }
        	
        	if (Radio81578_PlaylistManager.isExpanding(this))
        		startRefreshProgress();

	    }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

	    AdManager.loadBanner(this, adLayout);

	    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		Display defaultDisplay = wm.getDefaultDisplay();

		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

	    // -1 tells applyToolbarColor to take the accent from the toolbar theme.
	    applyToolbarColor(-1);
    }

	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// A swatch of -1 means none is available, and the controls bar keeps its background.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);

			if (audioControls != null) {
				audioControls.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColor(accentColor);
	}

	/**
	 * Resolves the accent: -1 takes the primary color of the toolbar_theme attribute when that
	 * attribute resolves, and otherwise keeps the previous accent. The secondary color is derived
	 * from the same theme. The accent then tints the play, pause and stop icons and colors the
	 * title and time text.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			int accentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			
			if (accentTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, accentTheme));
				
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		
		secondaryColor = this.accentColor;

		int backgroundTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (backgroundTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, backgroundTheme), this.accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		
		imageView = (ImageView)findViewById(R.id.stop);
		
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 shows progress while the info loads. Both are
		// managed dialogs, so onPrepareDialog runs each time they are shown.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				// Kept in a field so that onPrepareDialog can fill the view and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		        Dialog dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dlg, int button) {
		        	        // OK and cancel both clear the flag, so onPrepareDialog and the saved
		        	        // state stop treating the dialog as open.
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
	    		
	    		return dialog;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes dialog 3, so
						// the next showDialog(3) builds a new dialog and starts a new fetch.
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							infoItem = null;
							removeDialog(3);
						}
					}
				});
				
				return progressDialog;
        }
        
        return super.onCreateDialog(id);
    }
    
    @Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Each of the five sections (artist, album, year, stats, description) has a heading, a
			// divider line and a text view; all three are shown when the value is non-empty and
			// set to GONE otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				TextView textView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					
					if (textView2 != null) {
						textView2.setText(trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					
					if (view2 != null)
						view2.setVisibility(View.GONE);
					
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					
					if (textView2 != null) {
						textView2.setText(trackInfoAlbum);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					
					if (view2 != null)
						view2.setVisibility(View.GONE);
					
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					
					if (textView2 != null) {
						textView2.setText(trackInfoYear);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					
					if (view2 != null)
						view2.setVisibility(View.GONE);
					
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					
					if (textView2 != null) {
						textView2.setText(trackInfoShoutcast);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					
					if (view2 != null)
						view2.setVisibility(View.GONE);
					
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					
					if (textView2 != null) {
						textView2.setText(trackInfoDescription);
						textView2.setVisibility(View.VISIBLE);
						
						// The restore is posted so that it runs after layout, when the scroll view
						// knows its content height. It is done only when a description is present.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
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
					if (view != null)
						view.setVisibility(View.GONE);
					
					if (view2 != null)
						view2.setVisibility(View.GONE);
					
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the fetch that matches the track type. Live streams ask
			// StreamInfoTask for stream info unless their uri has already failed, in which case
			// the title is shown alone. Other tracks read metadata either from an asset file
			// descriptor or from their uri.
			AudioItem trackInfoItem = infoItem;
			
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					final AudioItem item = trackInfoItem;

					if (isNewHtml(item.uri)) {
						infoItem = item;
						
						StreamInfoTask bg = new StreamInfoTask(new MediaLoader.MediaLoadListener() {
							@Override
							public void onError(String html, int errorCode) {
								// The failing address is remembered so that later requests for the
								// same stream skip the network fetch through isNewHtml.
								lastBadHtml = html;
							}
							
							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}
						});
						
						infoLoadTask = bg;
						
						bg.execute(new String[]{item.uri});
					
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					final AudioItem item = trackInfoItem;
					
					infoItem = item;
					
					if (item.isAsset()) {
						AssetTrackInfoTask bg = new AssetTrackInfoTask(new Radio81578MetadataCallback(this, item));
						infoLoadTask = bg;
						
						try {
							String uri = item.uri;
							
							String folderPrefix = playlist != null ? playlist.folder : null;
							
							// Assets sit under the playlist's folder, so folder "radio" and uri
							// "a.mp3" open "radio/a.mp3"; a null or empty folder leaves the uri
							// unchanged.
							if ((folderPrefix != null) && !"".equals(folderPrefix)) {
								uri = folderPrefix + "/" + uri;
							}
							
							bg.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException e) {
							e.printStackTrace();
							
							infoLoadTask = null;
							infoItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new Radio81578ErrorRunnable(this, item));
							}
						}
					} else {
						TrackInfoTask2 bg = new TrackInfoTask2(new Radio81578MetadataCallback(this, item));
						
						infoLoadTask = bg;
						
						bg.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed and an error toast shown
				// on the UI thread.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							showingTrackInfo = false;

							// Dismiss progress dialog
							removeDialog(3);
							Toast.makeText(Radio81578.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
									
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

	    // The share item is forced into the action bar with an icon; otherwise it is removed from
	    // the menu.
	    if (showShareAction) {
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
	    
	    // Keeps a reference to the refresh item for startRefreshProgress and stopRefreshProgress,
	    // and runs any progress that was requested before the menu existed.
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);

		    if (startProgressWhenReady)
			    startRefreshProgress();

	    } else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		
		// The shuffle cases leave processed false, so the superclass also receives those items.
		switch (item.getItemId()) {
			case R.id.refresh:
				// Saves the scroll position before expanding, so that refreshAdapter can return
				// the list to the same row afterwards.
				saveScrollState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio81578");
				Analytics.trackEvent("Radio", "Refresh", null);
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			case R.id.goto_current_track:
				processed = true;
				// This item is always consumed with a no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.share:
				String text = "";
				
				// Prefers the service's now-playing text, unless it is empty or the no_track
				// string, and adds the stream uri for remote items. Without a service track it
				// describes the list's current item, and with neither it falls back to the app
				// name.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.isRemote()) {
						if (text.length() > 0)
							text += " ";

						text += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);
				
				processed = true;
				break;
		}

		if (!processed)
			processed = super.onOptionsItemSelected(item);

		return processed;
	}

	/**
	 * Applies the mode to the service and to the list, and saves its name under REPEAT_MODE. A
	 * toast appears only when text is given, and the menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
        SharedPreferences pref = getPrefs();

        if (pref != null) {
	        SharedPreferences.Editor ed = pref.edit();

	        if (ed != null) {
	            ed.putString("REPEAT_MODE", mode.name());
	            ed.commit();
	        }
        }
		
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	private SharedPreferences getPrefs() {
		// One preferences file holds PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
		return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
    }

	private void showToast(String text) {
    	if ((text == null) || (text.length() == 0))
    		return;
    	
    	if (toast == null) {
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}
    	
    	if (toast == null)
    		return;
    	
    	toast.setText(text);
    	toast.show();
    }

	/**
	 * Seeds the manager's static slot with an empty list that carries the key, expand mode and
	 * play modes, then sends EXPAND with the ids of the four resource arrays and the file name,
	 * asking for a save afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81578_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.key = "Radio81578/radio_playlist_30";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		Radio81578_PlaylistManager.setPlaylist(expander.build());
		
		expandPlaylistIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81578_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81578_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81578_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81578_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio81578_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandPlaylistIntent);
		
		startRefreshProgress();
	}

	private void startRefreshProgress() {
		boolean pending;
		
		// The spinner is the expanded action view of the refresh item. Without the item, the
		// request is parked in startProgressWhenReady for onCreateOptionsMenu to pick up.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Start once the refresh action exists
			pending = true;
		}
		
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Builds the adapter on the first call and afterwards only swaps in the new playlist. It then
	 * restores the saved scroll row and may start a pending autoplay.
	 */
	private void refreshAdapter() {
        if (recyclerView == null) {
          return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81578));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack takes precedence over startFromFirst. Playback starts only if the
            // service is stopped, or paused on a different list; for example, a service paused on
            // this same list stays paused, though the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean autoplay = playlist.isSameAs(audioService.getPlaylist());
                boolean needAutoplay = audioService.isStopped() || (audioService.isPaused() && !autoplay);

                if (needAutoplay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startFromFirst) {
                boolean autoplay = playlist.isSameAs(audioService.getPlaylist());
                boolean needAutoplay = audioService.isStopped() || (audioService.isPaused() && !autoplay);

                if (needAutoplay) {
                    playTrack(0);
                }
            } else {
                return;
            }

            startFromFirst = false;
        }
    }

	/**
	 * The list's index moves first, so the row is marked even when playback cannot start. Nothing
	 * is sent if the adapter has no item at the index or the service is unbound.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		
		if ((item == null) || (audioService == null))
			return;
		
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);

		startService(playIntent);
		
		// Clearing the cached title view tells updatePlaybackUi to set the title again for the new
		// track.
		trackTitleView = null;
		
		// When the service is not bound yet, it is bound with the same intent; onServiceConnected
		// then refreshes the UI.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	@Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with a START action unless it is already bound or a bind is in
        // flight, and binds the cache service unless it is already bound.
        if (!serviceBound && !serviceBinding) {
	        serviceBinding = true;
	        Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);

	        intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

	        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
	        bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
			        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if its field is null, and onStop
        // unregisters it and nulls the field again, so repeated starts never register one twice.
        if (audioServiceReceiver == null) {
	        IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
	        audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
	        audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
	        audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");

	        audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new AudioServiceReceiver();

	        if (audioServiceReceiver != null)
		        broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
        	IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
        	setRingtoneFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

       		if (setRingtoneReceiver != null)
            	broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

	    if (playlistManagerReceiver == null) {
		    IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistManagerFilter.addAction("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.broadcast.ERROR");

		    playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistManagerReceiver = new PlaylistManagerReceiver();

		    if (playlistManagerReceiver != null)
			    broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
	    }

	    // Brings the controls up to date with a service that may have stayed bound or connected
	    // earlier.
	    updatePlaybackUi();
    }

	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio81578_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// The sync task reads activity fields, so it is cancelled before the services it uses are
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
	    
	    // Removes the pending progress tick that updatePlaybackUi posted on the time view.
	    if (currentTimeView != null) {
		    currentTimeView.removeCallbacks(progressRunnable);
	    }

	    // The cached title view and seek bar are dropped, so they are looked up again after the
	    // next start.
	    trackTitleView = null;
	    seekBar = null;
	    
	    stopRefreshProgress();
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // A pending fetch is saved as its item, so onCreate can tell that info was being fetched.
        if (infoItem != null)
        	savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The dialog's scroll offset is read live from the view, but only while the dialog is
        // showing.
        if (showingTrackInfo && (trackInfoView != null)) {
	        View view = trackInfoView.findViewById(R.id.scrollview);
	
	        if (view != null) {
		        trackInfoScrollY = view.getScrollY();
	
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For an expandable list: status EXPANDED expands again, and status SAVED reloads the file
		// with a one-day maximum age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			
			PlaylistStatus status = Radio81578_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24L * 60 * 60 * 1000; // 1 day
				startLoadPlaylist(maxAgeMillis);
			}
		}
	}
    
    /**
     * The playlist must be placed in the manager's static slot before the SAVE intent is sent,
     * because the service reads it from there.
     */
    private void savePlaylistFile() {
	    Intent savePlaylistIntent = new Intent("com.mivorio.dev396765.app379971.Radio81578.PlaylistManager.action.SAVE", null, this, Radio81578_PlaylistManager.class);
	    savePlaylistIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio81578_playlist.json");

	    Radio81578_PlaylistManager.setPlaylist(playlist);

	    startService(savePlaylistIntent);
    }

	@Override
	public void onResume() {
        super.onResume();
    }

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

	    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

	    AdManager.loadBanner(this, adLayout);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the context-menu group from setSoundWithPermission; group 3 maps to
		// sound type 4. A denial does nothing, and the pending pair is cleared for every code,
		// including ones passed to the superclass.
		switch (requestCode) {
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingPosition, 1);
	            }
	            break;
	        case 2:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingPosition, 2);
	            }
	        	break;
	        case 3:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingPosition, 4);
	            }
	        	break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    
		pendingRequestCode = -1;
    	pendingPosition = -1;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    public void onDestroy() {
    	// Cancels any running fetch and drops the service reference and pending item before the
    	// superclass tears the activity down.
    	if (infoLoadTask != null) {
    		infoLoadTask.cancel(true);
    		infoLoadTask = null;
    	}
    	
    	infoItem = null;
    	
    	audioService = null;
    	// Stops the blink ticks so they no longer toggle the time view of a destroyed activity.
    	if (blinkHandler != null) {
    		blinkHandler.stop();
    	}
    	
        super.onDestroy();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// Every broadcast is ignored while the service is unbound or playing another list, so
        	// this screen never shows another list's progress.
        	if (!isPlayingThisPlaylist())
        		return;
        	
        	if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
        		String stateText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
	            intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
	
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
	            
	            switch (state) {
	            	// Preparing shows the new title and the pause button, stops any blinking and
	            	// resets the seek bar and time to zero.
	            	case Preparing:
		                if (audioService != null)
		                  setTrackTitle(audioService.getNowPlayingText());

		                updateControls(true);

		                if ((blinkHandler != null) && (currentTimeView != null)) {
			                blinkHandler.stop();
			                currentTimeView.setVisibility(View.VISIBLE);
		                }

		                if (seekBar != null)
			                seekBar.setProgress(0);
		              
		                setCurrentTime("0:00");
	            		break;
	            	// Stopped resets the position and shows the play button. It blanks the title
	            	// unless the title already reads no_track.
	            	case Stopped:
	            		if (seekBar == null)
	            			seekBar = (SeekBar)findViewById(R.id.seekbar);
	            		
	            		if (seekBar != null)
	            			seekBar.setProgress(0);
	            		
		                setCurrentTime("0:00");
		                updateControls(false);
		                
		                if ((blinkHandler != null) && (currentTimeView != null)) {
			                blinkHandler.stop();
			                currentTimeView.setVisibility(View.VISIBLE);
		                }
		                
		                if ((statusText != null)
		                		&& !statusText.equals(getString(R.string.no_track)))
		                	setTrackTitle("");
	            		break;
	            	case Playing:
	            		updatePlaybackUi();
		            	
		            	updateControls(true);
		            	
		            	if ((blinkHandler != null) && (currentTimeView != null)) {
		                  blinkHandler.stop();
		                  currentTimeView.setVisibility(View.VISIBLE);
		                }
	            		break;
	            	// Paused shows the play button and starts blinking the time display.
	            	case Paused:
	            		updateControls(false);
		                
		                if (blinkHandler != null) {
			                blinkHandler.start();
		                }
	            		break;
	            	default:
	            		break;
	            }
	            
	            // Every state change redraws all rows, so the per-row playing or paused indicators
	            // follow the service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
        	} else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
        		// Moves the seek bar when one is cached and always updates the time text; the
        		// position is in milliseconds and defaults to 0.
        		if (seekBar != null) {
        			int millis = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
			    	
        			seekBar.setProgress(millis);
        			setCurrentTime(TimeFormatter.format(millis));
        		} else {
        			int millis = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
        			setCurrentTime(TimeFormatter.format(millis));
        		}
        	} else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String newStatusText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");

		        // An empty now-playing text becomes no_track. A non-empty one is blanked while the
		        // service is stopped and the title shows something other than no_track.
		        if ((newStatusText == null) || (newStatusText.length() == 0)) {
			        newStatusText = getString(R.string.no_track);
		        } else {
		        	if ((audioService != null) && 
		        			(audioService.getState() == AudioService.PlaybackState.Stopped) &&
	        				(statusText != null) && !statusText.equals(getString(R.string.no_track)))
			        newStatusText = "";
		        }

		        setTrackTitle(newStatusText);
        	} else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
	            
        	} else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
	            // A service error message replaces the track title.
	            String errorText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");

		        if (errorText != null)
			        setTrackTitle(errorText);
        	}
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio81578 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs once each time the cache service connects and reads activity fields from a
			// worker thread. It returns whether any row needs redrawing.
			Playlist currentPlaylist = activity.playlist;
			boolean updateAdapter = false;
			
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean hasWifi = NetworkState.isWifi();

				// With the audio service bound, it also starts queued downloads on Wi-Fi and
				// corrects play states; without it, only the cached flags are reconciled with the
				// files.
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// When another list is playing, every track is compared against
					// AudioItem.empty().
					AudioItem playingTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					updateAdapter = false;
					
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String url = item.uri;
						
						boolean isPlayingTrack = item.isSameAs(playingTrack);
						
						if (activity.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// A cached entry counts as valid only while its file exists. A
							// DOWNLOADED entry becomes cached when it does and is reset to NONE
							// otherwise.
							if (cacheItem.cached) {
								if (!activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, false);
									updateAdapter = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								updateAdapter = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// On Wi-Fi, downloadable non-live tracks that are queued begin
							// downloading. Otherwise, a PLAYING or STREAMING entry that is not the
							// current track of this list is set to STOPPED.
							if (hasWifi && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!isPlaylistPlaying || !isPlayingTrack)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								updateAdapter = true;
							}
						}
						
						// The current track's cache state follows the player: STREAMING or PLAYING
						// while playing, and PAUSED while paused.
						if (isPlaylistPlaying && isPlayingTrack) {
							CacheItem.CacheState stateToSet;
							
							if (activity.audioService.isPlaying()) {
								stateToSet = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								stateToSet = CacheItem.CacheState.PAUSED;
							} else {
								// Neither playing nor paused, so that track's state is left as it
								// is.
								continue;
							}

							activity.audioCacheService.setItemStatus(url, stateToSet);
							updateAdapter = true;
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					updateAdapter = false;
					
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String url = item.uri;

						if (activity.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.cached) {
								if (activity.hasCachedFile(cacheItem.fileName))
									continue;

								activity.audioCacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							updateAdapter = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return updateAdapter;
		}

		@Override
		protected void onPostExecute(Object updateAdapter) {
			Boolean shouldRefreshAdapter = (Boolean)updateAdapter;

			// A cancelled task does not touch the views; otherwise the rows are redrawn on the
			// main thread when the background pass changed anything.
			if (isCancelled())
				return;

			if (shouldRefreshAdapter && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}

	private boolean hasCachedFile(String fileName) {
		// Needs a bound cache service and a non-empty name, then checks whether the file exists at
		// the service's cache path.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	private void restoreScrollPosition() {
        // The row comes from this activity's private preferences under "listIndex" and defaults to
        // 0, the top of the list.
        SharedPreferences pref = getPreferences(0);

        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
	
	private void saveScrollState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. The playback state name and
            // current index are saved alongside the row.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) firstVisibleItem = 0;

            SharedPreferences pref = getPreferences(0);

            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();

                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);
                    
                    if (playlist != null) {
                    	ed.putString("playerState", playlist.playbackState.name());
                    	ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
	
	/**
	 * The saved PLAYLIST_MODE wins. Without it, the order comes from the activity's playlist, then
	 * from the service, and finally defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = null; // sequential or shuffle
		SharedPreferences pref = getPrefs();
		String savedOrder = (pref != null) ? pref.getString("PLAYLIST_MODE", null) : null;
		if (savedOrder != null)
			playOrder = Playlist.ShuffleMode.valueOf(savedOrder);
		
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playOrder = audioService.getShuffleMode();
			} else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	private void setPlayOrder(Playlist.ShuffleMode order, String toastText) {
		// Applies the order to the activity's list and to the service's list, which may be a
		// different list, then saves it under PLAYLIST_MODE.
		if (playlist != null)
			playlist.shuffleMode = order;
		
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = order;
		
        SharedPreferences pref = getPrefs();

        if (pref != null) {
	        SharedPreferences.Editor ed = pref.edit();

	        if (ed != null) {
	            ed.putString("PLAYLIST_MODE", order.name());
	            ed.commit();
	        }
        }
		
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}
	
	private void updateControls(boolean isPlaying) {
    	// "Playing" counts only when the service is playing this list. Play and pause are shown
    	// one at a time, and the stop button is never changed here.
    	isPlaying = isPlaying && isPlayingThisPlaylist();
    	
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
	
	private void updatePlaybackUi() {
        // Does nothing unless the service is playing this list. The title is set only when
        // trackTitleView is null, which playTrack and onStop use to mark that the title needs a
        // refresh.
        if ((audioService == null) || !isPlayingThisPlaylist())
            return;
    	
        if (audioService.hasTrack()) {
        	if (trackTitleView == null) {
	    		setTrackTitle(audioService.getNowPlayingText());
	    	}
    		
			int millis = audioService.getPosition();
	    	// A position of -1 means no position is known and is shown as "0:00".
	    	String currentTime = (millis != -1) ? TimeFormatter.format(millis) : "0:00";
	    	setCurrentTime(currentTime);
	    	
			if (audioService.isPlaying() && (currentTimeView != null)) {
				// Removing the pending tick first means repeated calls keep at most one progress
				// tick queued on the view.
				currentTimeView.removeCallbacks(progressRunnable);
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
    	} else {
    		setCurrentTime("0:00");
    	}

        updateControls(audioService.isPlaying());
	}

	private void setTrackTitle(String title) {
    	// The text is recorded before the view lookup, so the saved state keeps it even when the
    	// view is not present.
    	statusText = title;
    	
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private String getSoundTypeName(int type) {
        // Accepts only the sound types 1 (ringtone), 2 (notification) and 4 (alarm); any other
        // value throws IllegalArgumentException.
        int resId = -1;
        
        switch (type) {
        	case 1:
        		resId = R.string.ringtone;
        	    break;
        	case 2:
        		resId = R.string.notification_sound;
        	    break;
        	case 4:
        		resId = R.string.alarm_sound;
        	    break;
        	default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(resId);
    }
	
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is available or the phone type is anything other than
		// PHONE_TYPE_NONE.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
	
	private void setAsSound(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone for ringtones. Each failure shows a toast and stops, before the
		// item, folder and type are handed to SetRingtoneService.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!hasPhone() && (type == 1)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service instance, so the activity calls the
            // service directly.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            
            updatePlaybackUi();
          
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHandler != null)
                	blinkHandler.start();
            }
            
            // An empty service (no list or zero tracks) is given this list. If it holds the same
            // list, the activity adopts the service's instance and points the adapter at it; a
            // different list is left alone. Any pending autoplay runs afterwards.
            if ((playlist != null) && (audioService != null)) {
		        Playlist currentPlaylist = audioService.getPlaylist();

		        if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
		        	audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
			        audioService.setAutoPlay(false);
		        } else {
		        	if (playlist.isSameAs(currentPlaylist)) {
				        playlist = currentPlaylist;
				        audioService.playerType = 3;
				        audioService.setAutoPlay(false);
				        
				        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				        if (adapter != null)
				          adapter.setPlaylist(currentPlaylist);
		        	}
		        }

		        if (autoPlayTrack >= 0) {
		          playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  startFromFirst = false;
		        } else if (startFromFirst) {
		          playTrack(0);
		          startFromFirst = false;
		        }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible. The pause handling starts the
     * timer, and the other state handlers stop it and make the view visible again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
          @Override
          public void run() {
            if (currentTimeView != null) {
              currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
              blinkOn = !blinkOn;
            }
          }
        });

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // The cache service switches to the shared cache file before merging this screen's
            // file into it; the sync task then reconciles the rows against the files.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio81578_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio81578.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            
            // Also drops the reference held in trackInfoTask when the cache service disconnects.
            trackInfoTask = null;
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
          // Reposts itself every 1000 ms while the service is playing, on the seek bar when one
          // exists and on the time view otherwise. A position of -1 shows "0:00" and is also
          // written into the seek bar.
          if (audioService != null) {
            if (seekBar != null) {
              int millis = audioService.getPosition();

              if (millis != -1) {
                  seekBar.setProgress(millis);
                  setCurrentTime(TimeFormatter.format(millis));
              } else {
                  seekBar.setProgress(millis);
                  setCurrentTime("0:00");
              }

	          if (audioService.isPlaying()) {
	        	  seekBar.postDelayed(progressRunnable, 1000);
	          }
            } else {
              int millis = audioService.getPosition();

              if (millis != -1) {
                  setCurrentTime(TimeFormatter.format(millis));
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

}
