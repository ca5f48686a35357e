/*
 * Runs a radio screen that lists streams and tracks in a RecyclerView, controls playback through a
 * bound AudioService and keeps each row's download state in line with a bound AudioCacheService.
 * The playlist is built directly from resource arrays, or, when it is expandable, it is loaded,
 * expanded and saved by Radio69285_PlaylistManager, and the results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers three receivers, and
 * onStop undoes all of it, so the bindings and receivers exist only between those two calls.
 * Buttons and menus send intents to the service, and the service's broadcasts update the title,
 * elapsed time, seek bar and play/pause buttons. Track info, ringtone setting, downloads and
 * sharing are side paths driven by dialogs, permission prompts and context-menu group ids.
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
 * The activity is its own control-button listener and both PlaylistAdapter callbacks, so one
 * instance receives row taps, long-press menus and clicks on play, pause, stop, shuffle, repeat,
 * previous and next.
 */
public class Radio69285 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of the screen; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Theme id, -1 until onCreate fills it from AppUtils.getThemeId; it is also passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int appTheme = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request code of the ringtone flow (1 ringtone, 2 notification, 3 alarm), held across the
     * settings screen and the permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for that flow; it is always reset to -1 together with
     * pendingRequestCode when the flow ends, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls; applyToolbarColor replaces it from the toolbar theme or from
     * the toolbar swatch.
     */
    private int tintColor = -536870913;
    /**
     * Derived from tintColor by ThemeUtils.getSecondaryColor whenever a toolbar theme exists,
     * otherwise equal to tintColor.
     */
    private int secondaryTint = -536870913;
    /**
     * Background color of the music controls, taken from onToolbarSwatchReady when it reports a
     * title color.
     */
    private int toolbarColor;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Service instance taken from the binder on connect; it is cleared only in onDestroy, not on
     * unbind, so most callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has already been called, so onStart and playTrack do not issue a
     * second bind while the connection is still on its way.
     */
    private boolean bindPending = false;
    /**
     * On connect this connection reconciles the screen's playlist with the one the service holds,
     * then runs any autoplay that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef gives the AudioService; the
            // null checks below allow for that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The display is refreshed first, before any playlist handling, so the title, time and
            // buttons show what the service is already doing.
            updateNowPlaying();

            // A service that is paused on this playlist stops the blink timer, the same as the
            // Paused state broadcast does.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopBlinkTimer();
                }
            }

            // Reconciliation: if the service holds a non-empty playlist that isSameAs ours, the
            // screen adopts the service's instance so both share one current index and state; if
            // the service holds none or an empty one, ours is handed over; a different non-empty
            // playlist is left playing untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        // Whenever the screen adopts or hands over a playlist it also sets player
                        // type 3 and turns the service's autoplay off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Pending autoplay runs once the service is known: an AutoPlayTrack index from the
                // launching intent wins over playOnLoad, which starts track 0, and both are
                // cleared so a later reconnect does not start playback again. Example:
                // AutoPlayTrack 4 plays index 4 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * True while AudioCacheService is bound; set on connect, cleared in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * On connect the cache service is switched to "audio_cache.dat", this screen's
     * "Radio69285_cache.dat" is merged into it, and a CacheSyncTask starts reconciling every row
     * against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The sync task is started after the switch and the merge, so its reconciliation reads
            // the cache records those two calls leave behind.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69285_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's fields from its worker thread, so the field must be
            // set before execute; onStop cancels the task.
            cacheSyncTask.activity = Radio69285.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The track-info loader reference is dropped along with the binding.
            trackInfoLoader = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Per-feature switches for the menus: the ringtone, notification and alarm context entries
     * appear only when their flag is true, sharing needs shareAllowed, and shareMenuShown decides
     * whether the share action stays in the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Current phase of the blinking time display, flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the elapsed-time view, so a running timer makes it blink;
     * resetBlinkTimer forces the view back to visible when it starts the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Tied to the thread that constructs the activity; showTrackInfo and the track-info error
     * paths post to it so dialog work runs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none; the
     * service connection or refreshAdapter consumes it, whichever reaches it first with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once a playlist and a service are both available; onCreate sets it
     * to false.
     */
    private boolean playOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainingInstance;
    private Radio69285.CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the options menu exists, so onCreateOptionsMenu
     * starts the spinner later; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; on a fresh start it is true exactly when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from Radio69285_PlaylistManager rather than being built directly;
     * it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list; after reconciliation it can be the very instance the service
     * holds, so changes to it reach the service too.
     */
    private Playlist currentPlaylist;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state: the flag is true while dialog 2 is up, and the strings and scroll
     * offset below are what onPrepareDialog puts into it; all of them are saved in
     * onSaveInstanceState so a recreated activity can show the same dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; saved as a
     * Parcelable so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri most recently recorded as bad; isNewHtml compares against it so a live stream with that
     * uri skips the fetch. Volatile so a write made on another thread is seen by reads on the UI
     * thread.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Control views are looked up by id on first use and cached; onStop nulls seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle; it is saved and restored across recreation and compared
     * with the no_track string by the state and text broadcasts.
     */
    private String statusText;
    /**
     * Polls the service once a second while it plays: each run shows the position on the seek bar
     * and as text, and reposts itself only while isPlaying is true, so the chain ends by itself
     * after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the lower-cased event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track: the title, then whichever of album, artist and year are
     * non-empty inside parentheses, comma-separated and in that order, then the uri after a space
     * when the item is remote. With no title the uri alone is used. The result is always passed
     * through the listening_to string, so even a null track yields listening_to formatted with "".
     */
    private String describeItem(AudioItem track) {
        String description = "";
        if (track != null) {
            String trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Example: title "Song", album "Live", artist "Band" and no year give "Song (Live,
                // Band)"; title "Song" with only artist "Band" gives "Song (Band)"; with nothing
                // but a title there are no parentheses at all.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += trackAlbum;
                        if (hasArtist) {
                            trackName += (", " + trackArtist);
                        }
                        if (hasYear) {
                            trackName += (", " + trackYear);
                        }
                    } else if (hasArtist) {
                        trackName += trackArtist;
                        if (hasYear) {
                            trackName += (", " + trackYear);
                        }
                    } else {
                        if (hasYear) {
                            trackName += trackYear;
                        }
                    }
                    trackName += ")";
                }
                // A remote item gets its uri appended after a space, for example "Song (Band) "
                // followed by the uri.
                if (track.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += track.uri;
                }
                description = trackName;
            } else {
                // Without a title the description is the uri alone, or stays "" when the uri is
                // null or empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }
        description = this.getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Last step of the ringtone flow before setRingtone: it records the pending request and track,
     * then either asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the
     * system says one should be shown, or, if the permission is already granted, calls setRingtone
     * at once. A real permission request is answered in onRequestPermissionsResult under the same
     * request code.
     */
    private void requestStoragePermission(final int requestCode, int trackId) {
        // Stored before any prompt, because the dialog's buttons and the asynchronous permission
        // answer both read these fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button requests the permission under the stored
                                // pendingRequestCode, not the parameter.
                                ActivityCompat.requestPermissions(Radio69285.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog without a button clears the pending state, just
                // as the negative button does.
                showConfirm(getString(R.string.file_save_permission_request), buttonListener, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio69285.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: request codes 1, 2 and 3 set the track as ringtone, notification or
            // alarm sound, any other code does nothing, and the pending state is cleared in every
            // case.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio69285_PlaylistManager to load "Radio69285_playlist.json", passing how old the
     * saved copy may be in milliseconds; PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long cacheLimit) {
        Intent loadIntent =
                new Intent("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.action.LOAD", null, this, Radio69285_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69285_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheLimit);
        startService(loadIntent);
    }

    /**
     * Final step of a track-info fetch: the fetch state is cleared, and then, on the handler's
     * thread, the progress dialog (id 3) is removed, the trackInfo fields are filled and the info
     * dialog (id 2) is shown. Real stream info adds the current song to the title and fills the
     * Shoutcast section with status, listeners, peak, maximum and bitrate, one per line; without
     * it only the title and description are set.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stationInfo) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info = "";
                    // StreamInfo.empty() is compared by identity, so only that one instance counts
                    // as having no stream info.
                    if (stationInfo != null && stationInfo != StreamInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        if (stationInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune"; an empty song title leaves just
                            // "Station".
                            trackInfoTitle = item.title + br + br + stationInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status is shown as online, zero as offline.
                        String statusMsg = getString(stationInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String status = statusMsg;
                        status += (br + getString(R.string.metadata_current_listeners,
                                stationInfo.currentListeners, stationInfo.uniqueListeners));
                        status += (br + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners));
                        status += (br + getString(R.string.metadata_max_listeners, stationInfo.maxListeners));
                        status += (br + getString(R.string.metadata_bitrate, stationInfo.bitrate));
                        info = status;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are always cleared here, so values left from an
                    // earlier track never show in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly shown dialog starts at the top of its scroll view; only a restored
                    // dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the item's uri differs from the last one
                    // recorded as bad.
                    Analytics.trackEvent("Radio", "Show Track Info", (isNewHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist (which can be
     * the same object), saves its name as PLAYLIST_MODE so getShuffleMode returns it later, and
     * shows the message only when one is given.
     */
    private void setPlayOrder(Playlist.ShuffleMode newMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
        }
        Playlist playing = (audioService != null) ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlayOrder for repeat: the service is told through setRepeatMode, this
     * screen's playlist field is set directly, and the name is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers dismissal without pressing
     * either.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play and pause: pause only when the caller reports playing and the service is
     * playing this screen's playlist, play in every other case, so playback of a different
     * playlist leaves the play button showing.
     */
    private void updatePlayControls(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * @return true if the parameter html isn't the last html recorded as bad
     */
    private boolean isNewHtml(String html) {
        // A null uri never counts as new, so a live stream without a uri goes straight to an info
        // dialog with empty stream info.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for a file at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * First step of the ringtone flow when the app may not write system settings: it stores the
     * pending request, asks for confirmation and, on OK, opens the system manage-write-settings
     * screen for this package under request code 50. onActivityResult continues with
     * requestStoragePermission if the permission was granted there.
     */
    private void requestSettingsPermission(final int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackId;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                        // Request code 50 is the one onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };
        showConfirm(getString(R.string.write_settings_permission_request), buttonListener, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused and only its text replaced, so rapid messages update a single toast
     * instead of queueing several; null or empty messages show nothing.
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
     * Sets the control tint: -1 takes the primary color of the toolbar theme, leaving the old tint
     * when that theme attribute resolves to 0, and any other value is used as given. Play, pause
     * and stop are tinted with PorterDuff SRC_IN, which keeps each icon's shape and replaces its
     * color, and the title and time text take the same color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            tintColor = color;
        }
        secondaryTint = tintColor;
        // The secondary tint is computed from the final tintColor, so it follows either source of
        // the primary color.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony; each failed check shows a long toast and stops. When all pass, the item, the
     * playlist folder and the type go to SetRingtoneService as intent extras.
     */
    private void setRingtone(int trackId, int ringtoneType) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem track = currentPlaylist.isValidIndex(trackId)
                        ? currentPlaylist.getItem(trackId) : null;
                if (track != null) {
                    // Live streams are refused; the toast names the target through
                    // getRingtoneLabel, for example the notification sound label.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone type is refused there.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneReceiver, registered in onStart, listens for this service's
                    // RINGTONE_SET and ERROR broadcasts.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", track);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use and caches it; when the layout has none the text is
     * silently dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts a track by index: it marks the index as current in this screen's playlist, hands the
     * playlist to the service and sends the service's play action with TRACK_INDEX. When the
     * adapter has no item at that index or there is no service instance yet, only the current
     * index moves.
     */
    private void playTrack(int trackId) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackId);
        }
        // The item comes from the adapter, so a playlist that refreshAdapter has not yet shown
        // cannot be started here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(trackId) : null);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent resumeIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                resumeIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackId);
                startService(resumeIntent);

                // Clearing the cached title view makes updateNowPlaying write the title again for
                // the new track.
                trackTitleView = null;
                // When not bound, binding with the same intent brings the connection, and
                // onServiceConnected refreshes the screen; when already bound the refresh happens
                // right here.
                if (!serviceBound) {
                    bindPending = true;
                    // Automatically creates the service
                    bindService(resumeIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives recreation
     * and still feeds the no_track comparisons.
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

    /**
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other; its only caller, setRingtone, passes one of those
     * three.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Starts the blink timer and makes the time view visible; both steps are skipped until the
     * time view has been found.
     */
    private void resetBlinkTimer() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blinking; the time view keeps whatever visibility the last tick left it with.
     */
    private void stopBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Returns the seek bar and the time text to zero; the Stopped state broadcast uses it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /*
     * Playlist adapter click listeners
     */

    @Override
    public void onItemClick(final int trackId) {
        // Row taps play the tapped track; negative indexes are ignored.
        if (trackId < 0) {
            return;
        }

        playTrack(trackId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69285");
    }

    /*
     * Create track context menu
     */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackId) {
        // Builds the long-press menu for one row. Each entry's group id names the action that
        // onContextItemSelected dispatches on, and its item id carries the track index: 6 is track
        // info, TYPE_RINGTONE and TYPE_NOTIFICATION are used directly, 3 is alarm, 4 is share, and
        // 11, 12, 13 and 19 are download actions. Nothing is added for an invalid index.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackId)) {
            AudioItem item = currentPlaylist.getItem(trackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setRingtone makes later.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RingtoneManager.TYPE_RINGTONE, trackId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(RingtoneManager.TYPE_NOTIFICATION, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackId, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a downloadable item and a bound cache service: a cached item
            // offers only deletion, an uncached one offers download-and-play, download and cancel.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                if (audioCacheService.isCached(item.uri)) {
                    menu.add(19, trackId, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, trackId, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackId, 0, R.string.audio_context_menu_download);
                    menu.add(13, trackId, 0, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69285_activity_title);
    }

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
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Lifecycle handlers
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestSettingsPermission. If the app may now write settings and a request is still
        // pending, the flow goes on to the storage permission; otherwise the pending state is
        // dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id. Play, pause and stop reach the service as
        // intents and need a service instance; shuffle and repeat switch persisted modes; previous
        // and next go to the service only when it plays this screen's playlist and otherwise just
        // move this playlist's current index.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and resumes at its current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69285");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with its own toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap then gives ONE_TRACK.
                Playlist.RepeatMode repeat = (currentPlaylist != null && currentPlaylist.repeatMode != null)
                        ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            } else {
                if (id == R.id.prev) {
                    // isPlayingPlaylist is true only with a service instance, so audioService is
                    // non-null inside this branch.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Not playing this playlist: only the local current index moves, and the
                        // adapter is told to redraw so the rows reflect the new index.
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the entries built in onCreateItemContextMenu: the item id is the track index and
        // the group id selects the action. An item id of -1 or an unknown group goes to super;
        // every known group returns true, even when its own checks skip the work.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int type = item.getGroupId();
            switch (type) {
                // Ringtone, notification and alarm follow one route: with write-settings access
                // they go straight to the storage permission step, otherwise they ask for
                // write-settings first; request codes 1, 2 and 3 travel through the whole flow to
                // setRingtone.
                case RingtoneManager.TYPE_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, menuItemIndex);
                        } else {
                            requestSettingsPermission(1, menuItemIndex);
                        }
                    }
                    break;
                case 6:
                    // Track info stores the item and opens the progress dialog; onPrepareDialog
                    // for id 3 then starts the fetch.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, menuItemIndex);
                        } else {
                            requestSettingsPermission(2, menuItemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, menuItemIndex);
                        } else {
                            requestSettingsPermission(3, menuItemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Share uses describeItem's text, or listening_to with the app name when
                        // that text is empty; a missing playlist or item shows a toast and nothing
                        // is sent.
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appTheme))
                                        : description;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download and play: a play intent for AudioService carries the track index,
                // player type 3, playlist id, the manager's preferences prefix, the title and a
                // PendingIntent that loads the playlist file; it is wrapped in a PendingIntent and
                // passed with the download request as the autoplay intent. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), since
                            // PendingIntents with the same code and an equal intent are treated as
                            // one and would be matched with an earlier request.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio69285_PlaylistManager.getPreferencesPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio69285_PlaylistManager.createLoadIntent(this,
                                    "Radio69285_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the request goes straight to it;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio69285");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track, like a row tap.
                case 14:
                case 15:
                    playTrack(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69285");
                    break;
                // Download only: same checks as group 11 but with no play intent, and AUTOPLAY
                // false when it has to go through an intent.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent addItemIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                addItemIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                addItemIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                startService(addItemIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent route
                // for it.
                case 13:
                    if (currentPlaylist != null && audioCacheService != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 16 and 17 pause or stop, but only when the row is the current track of a
                // playlist the service holds that isSameAs this one; any other row is ignored.
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        boolean currentTrack = currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(menuItemIndex);
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        boolean currentTrack = currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(menuItemIndex);
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 restarts from zero: for the current track it resets the service
                // position and, with a bound cache service, the cached progress; for any other row
                // only the cached progress, which needs that service. Rows are redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean currentTrack = currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(menuItemIndex);
                        boolean changed = false;
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(currentPlaylist.getUri(menuItemIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(currentPlaylist.getUri(menuItemIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting a download goes directly through the bound cache service, otherwise
                // through a DELETE intent to it.
                case 19:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the radio controls into the music_controls stub, wires the buttons and list,
        // restores the saved track-info and menu state, and then obtains the playlist in one of
        // three ways.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio69285_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTheme == -1) {
            appTheme = AppUtils.getThemeId(this);
        }

        boolean trackInfoRestored;
        // The track-info dialog counts as restored when it was showing or when a fetch was in
        // progress (a saved pendingItem), and that later sets the playlist load's maximum age to
        // 0.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown again at once; time and buttons are refreshed later by the
            // service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The menu flags come back so the refresh item and a waiting spinner survive
            // recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;

        // Three cases: the manager is not loading and the playlist is expandable, so a load from
        // the saved file starts; the manager is not loading and the playlist is fixed, so it is
        // built here from the resource arrays and shown; or a load is already running, so only
        // flags and spinner are set and the result arrives as a broadcast.
        if (!Radio69285_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69285_track_types, R.array.Radio69285_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be up to 86400000 ms, one day, old; 0 is passed instead when
                // the track-info dialog was showing or restored.
                long maxAgeMillisecs = !showingTrackInfo && !trackInfoRestored ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same key.
                base.key = "Radio69285/radio_playlist_25";
                Playlist.PlaylistBuilder builder = base.addTracks(this, R.array.Radio69285_track_files,
                        R.array.Radio69285_track_titles, R.array.Radio69285_track_descriptions,
                        R.array.Radio69285_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from getShuffleMode; repeat always starts OFF.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();
                refreshAdapter();
            }
        } else {
            // On recreation these flags were restored from the saved state, so they are computed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69285_track_types, R.array.Radio69285_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion keeps the refresh spinner going; startRefreshProgress defers it
            // when the menu does not exist yet.
            if (Radio69285_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the tint from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: id 2 is the track-info dialog around an inflated
        // audio_track_info view, id 3 an indeterminate progress dialog shown while info is
        // fetched. Their content is filled in onPrepareDialog, which runs before every showDialog.
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both end the showing state, so onSaveInstanceState
                                // stops recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch, clears the
                        // pending item and removes the dialog so the next request builds a new
                        // one; with no task running none of that happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, keeps or removes share and refresh according to
        // shareMenuShown and needRefreshAction, and starts a spinner that was requested before the
        // menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is kept so startRefreshProgress and stopRefreshProgress can expand
            // and collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again each time the base class reports a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch, drops the pending item and the service reference and stops the
        // blinking; bindings and receivers are released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinkTimer();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items that set handled return true; the shuffle items leave it false, so they are passed
        // to super as well, and the repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69285");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Going to the current track only shows a toast saying there is none.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service: its now-playing text wrapped in listening_to
                // unless that text is empty or equals no_track, plus the uri of a remote current
                // item. Without a track in the service it uses describeItem on this playlist's
                // current item, and as a last resort listening_to with the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null) {
                        if (text.length() > 0 && (!text.equals(getString(R.string.no_track)))) {
                            nowPlaying = getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        nowPlaying = describeItem(currentPlaylist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The first fully visible row, the playback state name and the current index are written
        // on every pause for restoreListPosition.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showDialog: for id 2 it fills the track-info view from the stored
        // fields, and for id 3 it starts the fetch that matches the pending item's kind.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, Shoutcast, description) has a heading, a line
                // and a text view, all made VISIBLE when its string is non-empty and GONE
                // otherwise; the title always shows and falls back to track_has_no_title when
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumDivider = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearDivider = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post, after the scroll view has
                            // laid out the new description text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The fetch depends on the item: a live stream whose uri differs from lastBadHtml
                // gets a StreamInfoTask, one matching it or with a null uri shows the dialog at
                // once with empty stream info, an asset item is read through an
                // AssetFileDescriptor, and any other item goes to TrackInfoTask2 by uri.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem pendingItemCallback = pendingItem;
                            pendingItem = pendingItemCallback;
                            Radio69285StreamInfoListener callback = new Radio69285StreamInfoListener(this, pendingItemCallback);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pendingItemCallback.uri});
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem pendingItemCallback = pendingItem;
                        pendingItem = pendingItemCallback;
                        Radio69285MetadataCallback callback = new Radio69285MetadataCallback(this, pendingItemCallback);
                        if (pendingItemCallback.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                // Asset names are resolved inside the playlist folder when it has
                                // one: folder "radio" and uri "a.mp3" open "radio/a.mp3", while no
                                // folder opens "a.mp3".
                                String fileName = pendingItemCallback.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch state is cleared and
                                // an error runnable for the item is posted to the handler, so the
                                // progress dialog is not left with no task behind it.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio69285ErrorRunnable(this, pendingItemCallback));
                                }
                            }
                        } else {
                            TrackInfoTask2 task = new TrackInfoTask2(callback);
                            infoTask = task;
                            task.execute(new String[]{pendingItemCallback.uri});
                        }
                    }
                } else {
                    // Without a pending item a toast runnable is posted and the failure is
                    // recorded in analytics.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio69285ToastRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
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
        infoTask = null;
        pendingItem = null;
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answer to the storage permission request: codes 1, 2 and 3 set the pending track as
        // ringtone, notification or alarm sound when the first result is a grant, and a denial
        // does nothing. Other codes go to super. The pending state is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen with an expandable playlist, ads are reset and the
        // manager's last status decides: EXPANDED runs the expansion again, SAVED reloads the file
        // with a one-day maximum age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio69285_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves every value onCreate restores: the pending info item, the last bad uri, the
        // track-info texts and scroll offset, the menu flags and the title text.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise
        // TrackInfoScrollY is not written and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds AudioService and AudioCacheService unless already bound or pending, registers the
        // audio, ringtone and playlist-manager receivers on the local broadcast manager, each only
        // when not registered yet, and refreshes the now-playing display.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent asks for player type 3; bindPending then keeps playTrack from binding a
        // second time before the connection arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Actions handled by AudioServiceReceiver: state change, now-playing text, position, track
        // change and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // This refresh only has effect when the service is already known; otherwise
        // onServiceConnected does the same refresh later.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless a save is already running, cancels
        // the cache sync, unbinds both services, unregisters the three receivers, stops the
        // progress polling and the refresh spinner, and forgets the cached title view and seek
        // bar.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio69285_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Stops the once-a-second progress chain; updateNowPlaying starts it again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Private preferences file used by setPlayOrder, setRepeatMode and getShuffleMode for
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity",
                        android.content.Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Shuffle mode by priority: the saved PLAYLIST_MODE name, then this playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saveListPosition stored, or to 0 when none was stored; it uses the
     * activity's own getPreferences file, not getAudioPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topOfList = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topOfList);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1, meaning no row is fully visible, saved as 0;
     * with a playlist it also stores the playback state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist isSameAs this screen's; the play/pause
     * buttons, updateNowPlaying, previous/next routing and every AudioServiceReceiver broadcast
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && ((currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so this is true
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device counts as having telephony unless its phone type is PHONE_TYPE_NONE; when no
     * TelephonyManager is available it is assumed to have one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; storage mounted read-only reports a different state and
     * fails this check.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and always clears the deferred request, so a spinner asked for
     * before the menu existed is dropped as well.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the display in line with the service, but only while it plays this screen's playlist:
     * the title (only when no title view is cached yet), the elapsed time with -1 shown as "0:00",
     * the progress polling and the play/pause buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1
                        ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a repeated call from starting a second chain that would
                    // tick twice a second.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Starts an expansion by the playlist manager: a playlist built with this screen's key and
     * modes but without adding tracks is registered through the static setCurrentPlaylist, the
     * intent carries the resource ids of the track files, titles, descriptions and types and asks
     * for a save afterwards, and the spinner starts. PlaylistManagerReceiver stops it on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio69285_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69285/radio_playlist_25";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio69285_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69285_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69285_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69285_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69285_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69285_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use with this activity as
     * its three listeners or else swapping the playlist into the existing one, restores the scroll
     * position, and then handles pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio69285.this, Radio69285.this, Radio69285.this, currentPlaylist, R.layout.audio_list_row_radio69285));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            restoreListPosition();
            if (currentPlaylist != null && audioService != null) {
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist, because && binds tighter than ||; a service that is playing, or paused
                // on this same playlist, is left alone. Example: autoPlayTrack 2 with the service
                // paused on this playlist plays nothing, yet autoPlayTrack is still reset to -1.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean readyOrDifferent = audioService.isStopped()
                            || audioService.isPaused() && !samePlaylist;
                    if (readyOrDifferent) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                } else if (playOnLoad) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean readyOrDifferent = audioService.isStopped()
                            || audioService.isPaused() && !samePlaylist;
                    if (readyOrDifferent) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending, and playOnLoad is already false, so the reset below is not
                    // needed.
                    return;
                }
                playOnLoad = false;
            }

        }
    }

    /**
     * Hands currentPlaylist to the manager through its static slot and then asks it to write
     * "Radio69285_playlist.json"; the slot is filled before the intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.action.SAVE", null, this, Radio69285_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69285_playlist.json");
        Radio69285_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * position when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match this screen's, it keeps its track
                // only if it isSameAs the new playlist: the position is the service playlist's
                // current index when that still names the service's current item, otherwise the
                // new playlist is searched for that item, first by object and then by uri. Any
                // other service playlist is left as it is, and nothing is handed over.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = playlist.indexOf(audioItem);
                            if (position == -1) {
                                position = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied onto the playlist about to be handed
                // over.
                playlist.playbackState = audioService.getState();
            }
            // With no service playlist at all the new one is simply handed over, without any index
            // carried across.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int primaryTextColor) {
        // A title color of -1 leaves the controls' background unchanged; the tint is always
        // reapplied from primaryTextColor, where -1 again means the toolbar theme's color.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback for every row of this screen's playlist, off the UI thread, and redraws the list
     * when anything changed. The activity field must be set before execute, as cacheConnection
     * does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio69285 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started again only when NetworkState.isOnline() is true.
                boolean onMobile = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds a different playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int originalCount = activity.currentPlaylist.size();
                    // The loop checks isCancelled() on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < originalCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item stays pinned only while its cache file still
                                // exists. Otherwise the flag is cleared and the row is marked
                                // changed.
                                if (cacheItem.cached) {
                                    boolean available = activity.cacheFileExists(cacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item that is not yet pinned is pinned when its
                                    // file exists, or reset to NONE when it does not; either way
                                    // the row counts as changed.
                                    boolean available = activity.cacheFileExists(cacheItem.fileName);
                                    if (available) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: a QUEUED row for a downloadable, non-stream item is
                                // requested again while online, and a row still marked PLAYING or
                                // STREAMING that is not the service's current track on this
                                // playlist becomes STOPPED.
                                if (onMobile && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; in any
                            // other service state the row is left as it is.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: pinned rows whose file is gone
                    // are unpinned, DOWNLOADED rows are pinned or reset to NONE, and every other
                    // row is skipped.
                    int originalCount = activity.currentPlaylist.size();
                    for (int i = 0; i < originalCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean available = activity.cacheFileExists(cacheItem.fileName);
                                    if (available) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean available = activity.cacheFileExists(cacheItem.fileName);
                                    if (available) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * as currentPlaylist with repeat OFF and the saved shuffle mode, sync it to the service and
     * redraw, and LOADED also writes it back to the file. NOT_LOADED falls back to an expansion,
     * and an ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service receives the new
                // playlist when it had none or held one that isSameAs the old playlist.
                boolean playCurrentTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(currentPlaylist)) {
                        playCurrentTrack = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio69285_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    savePlaylist();

                    // playCurrentTrack can only be true when audioService was non-null above.
                    if (playCurrentTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Same paused-blink handling as on service connect.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopBlinkTimer();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // On PLAYLIST_NOT_LOADED the list is built by an expansion, which also starts the
                // spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playCurrentTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(currentPlaylist)) {
                        playCurrentTrack = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio69285_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    if (playCurrentTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev396765.app379971.Radio69285.PlaylistManager.broadcast.ERROR".equals(action)) {
                String str = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (str != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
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

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Audio service broadcast receiver
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback of a different playlist never touches these controls.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState playback = AudioService.PlaybackState.valueOf(str);
                switch (playback) {
                    // Preparing shows the service's title and the pause button at once and zeroes
                    // the time; Stopped zeroes progress, shows play and blanks the title unless it
                    // already reads no_track; Playing refreshes everything from the service;
                    // Paused shows play and stops the blink timer.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayControls(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        resetBlinkTimer();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        resetBlinkTimer();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        stopBlinkTimer();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar when present and always the time text; a
                // missing extra counts as 0, shown as "0:00".
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track; a real text is blanked while the service
                // is stopped, unless the title already reads no_track.
                if (text == null || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes are reflected through the state and text broadcasts
            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a broadcast without a
                // message changes nothing.
                String str = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (str != null) {
                    setTrackTitle(str);
                }
            }
        }
    }

}
