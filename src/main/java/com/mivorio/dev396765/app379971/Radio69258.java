/*
 * Drives a radio-style playlist screen: it gets a playlist of tracks, shows it in a RecyclerView,
 * and controls playback by binding to AudioService and sending it play, pause, stop, previous and
 * next intents. Loading, expanding and saving the playlist run in Radio69258_PlaylistManager,
 * which answers with local broadcasts to PlaylistManagerReceiver; that receiver swaps in the new
 * playlist and hands it to the service through updateServicePlaylist. AudioServiceReceiver copies
 * playback state into the title, time and play/pause views, while positionUpdater reposts itself
 * once a second and BlinkTimer flashes the clock when paused. A second binding to
 * AudioCacheService backs the download entries of the row context menu, and CacheSyncTask checks
 * cache records against files on disk. Both bindings and the three receivers are set up in onStart
 * and released in onStop, and audioService stays null until the first connection arrives.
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
 * Acts as its own button click, row click and row context-menu listener, so the control bar and
 * every PlaylistAdapter row route back into onClick, onItemClick and onCreateItemContextMenu.
 */
public class Radio69258 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * True when the track arrays can be expanded by the playlist manager. It decides whether
     * onCreate loads a saved playlist file, whether onRestart re-syncs and whether onStop saves.
     * It is kept across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    int themeColor = -1;
    /**
     * Last toolbar background color from onToolbarSwatchReady, also painted on the control bar.
     */
    private int toolbarColor;

    /**
     * Text last given to setTrackTitle. It is saved and restored so the title survives recreation,
     * and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Both fields park one sound request while a permission prompt or the write-settings screen is
     * open: the code (1 ringtone, 2 notification, 3 alarm) and, in pendingRequestType, the list
     * position. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already showing instead
     * of queuing another one.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and text; applyToolbarColors overwrites both colors from the
     * toolbar theme or the swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioService audioService;
    /**
     * bindRequested stops onStart and playTrack from binding again while a bind is in flight;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches for the row context menu and the share menu. As initialized here only the
     * two share switches are on, so the ringtone, notification and alarm entries are not added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Flipped on each blink tick; holds the visibility the next tick gives the time view.
     */
    private boolean timeViewVisible = false;
    /**
     * Created with the activity on the main thread, so work posted from track-info callbacks runs
     * on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Started by cacheConnection on each connect and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private int lastRotation = -1;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is saved in onSaveInstanceState so a recreated
     * dialog reopens at the same place, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts of the info dialog, set by setTrackInfo and saved and
     * restored across recreation under the TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
     * ends or is cancelled; onSaveInstanceState stores it so onCreate can treat the fetch as still
     * pending.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * An item whose uri equals this value skips the stream lookup and shows empty stream info. It
     * is volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * When true, track 0 is played once both the playlist and the service are present; onCreate
     * resets it and each path that plays clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshList and onServiceConnected first sees both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and also null when no refresh action is wanted;
     * showRefreshButton then defers through startProgressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressPending says the refresh spinner should show once the menu exists;
     * refreshPending says the refresh item belongs in the menu at all. Both are saved with the
     * instance state.
     */
    private boolean startProgressPending;
    private boolean refreshPending;

    /**
     * True while the info dialog is meant to be open; saved so onCreate can pass maxAge 0 to
     * loadPlaylist when it is restored.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. After onServiceConnected or updateServicePlaylist it may be the
     * very object the service plays, so index and mode changes on it reach the service too.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Views looked up lazily with findViewById and then cached; onStop clears trackTitleView and
     * seekBar so they are found again on return.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Binding to AudioService. On connect it takes the service instance, mirrors its state, and
     * reconciles playlists: a service with no tracks receives this activity's playlist, while a
     * service playlist that isSameAs this one replaces the local object. Pending auto-play is
     * started last, once both sides share a list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The casts rely on the bound service returning a ServiceBinder whose serviceRef holds
            // an AudioService; any other binder type would throw ClassCastException here.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Radio69258.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist swap below, so it compares the service with the activity's
            // own playlist.
            updateFromService();
            // A paused session of this playlist starts the clock blinking again, so the pause is
            // visible when the screen returns.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // If the service already holds a non-empty playlist that isSameAs() reports as
                    // this one, the service's object replaces the activity's own. Both then share
                    // one current index and playback state. Any other non-empty service playlist
                    // is left untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Copy service playlist to activity playlist
                        playlist = servicePlaylist;
                        // Player type 3 and autoplay off are set each time this screen hands the
                        // service a playlist; playTrack and the pause and stop menu cases set the
                        // same pair.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by this one, so the service
                    // has tracks to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over the generic auto-play of
                // track 0; both flags are cleared so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it switches the cache to the shared audio_cache.dat
     * file, merges this screen's own file into it, then starts CacheSyncTask to check the records
     * against disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Radio69258.this.audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // The switch runs before the merge, so the merged entries are added with
            // audio_cache.dat as the active file.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69258_cache.dat");
            // The task gets the activity through a field rather than a constructor, and a new task
            // is built on every connect.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio69258.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick toggles the current time view between visible and invisible, making the paused
     * clock blink; stopBlinking stops the timer and forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (timeViewVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    timeViewVisible = !timeViewVisible;
                }
            }
        });

    /**
     * Refreshes the seek bar and time text from the service and reposts itself after 1000 ms while
     * the service reports playing. Once playback stops the loop ends, and updateFromService starts
     * it again later.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    // getPosition returns -1 when there is no known position; the text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    // With no seek bar the repost goes through currentTimeView; setCurrentTimeText
                    // just above looks that view up if needed, so it is normally set by then.
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then any album, artist and year in parentheses
     * joined by commas, then the uri for a remote item. Example: title A, no album, artist B, year
     * 1999 gives "A (B, 1999)"; a remote item adds a space and its uri. Without a title the uri
     * alone is used, and the result is always passed through the listening_to format string,
     * including the empty case.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                nowPlayingText = audioItem.title;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlayingText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs one sound action once the storage write permission is held. Without it the request is
     * parked and either a rationale dialog or the system prompt is shown, and
     * onRequestPermissionsResult picks up the answer. With it, code 1, 2 or 3 maps to the
     * ringtone, notification or alarm type and the parked request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // Stored before any prompt, so the dialog callbacks, onActivityResult and
        // onRequestPermissionsResult can all find the request.
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            // Rationale path: a dialog explains first. OK requests the permission with the parked
            // code; Cancel or dismissing the dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Reads pendingRequestCode when the button is pressed rather
                                    // than the method's argument.
                                    ActivityCompat.requestPermissions(Radio69258.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
                return;
            }

            // Returns without clearing the parked request, because onRequestPermissionsResult
            // needs the position when the answer arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1: {
                setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Codes other than 1 to 3 do nothing, but the parked request is still cleared below.
            default: {
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load Radio69258_playlist.json, passing maxAge in
     * milliseconds; onCreate passes one day normally and 0 while track info is shown or being
     * restored, and onRestart passes one day. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.action.LOAD", null, this,
            Radio69258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69258_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives fetched info for an item. It ends the pending fetch at once, then on the handler's
     * thread swaps the progress dialog (3) for the info dialog (2), which lets background
     * callbacks reach the dialogs.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so a fresh progress dialog is built for
                    // the next lookup.
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    // Reset before showDialog, so onPrepareDialog scrolls the new text to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label records whether isTrackInfoChanged held for the item's uri.
                    Analytics.trackEvent("Radio", "Show Track Info",
                        isTrackInfoChanged(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's one, since they may be
     * different objects, then stores the mode's name under PLAYLIST_MODE, where getPlaylistMode
     * and newly built playlists read it. commit writes synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Only toolbar and indicator clicks pass a message; the options-menu items pass null and
        // stay silent.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode and the local playlist directly; the name
     * is then stored under REPEAT_MODE with a synchronous commit.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Fills the info dialog fields. With real stream info the title gains the current song after a
     * blank line, and a block of status, current and unique listeners, peak, maximum and bitrate
     * is built one item per line; otherwise only the title and description are set. Artist, album
     * and year are always cleared, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        // The test against StreamInfo.empty() is by reference; that value is what onPrepareDialog
        // passes when the lookup is skipped.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // A status of 0 picks the offline string; any other value picks online.
            shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                    streamInfo.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Pause shows only when playing is true and the service plays this playlist; otherwise play
     * shows. When both views exist exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last one whose lookup failed; null always
     * gives false.
     */
    private boolean isTrackInfoChanged(String trackInfoHtml) {
        return (trackInfoHtml != null) && !trackInfoHtml.equals(lastBadTrackInfoHtml);
    }

    /**
     * Parks the request and explains why, then on OK opens the system page that grants
     * write-settings access to this app, with request code 50. onActivityResult resumes the parked
     * request if access was granted; Cancel or dismissing drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: URI points the settings page at this app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. The index is carried over only if the service playlist differs from the
     * current local one yet isSameAs() as the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a new playlist; otherwise nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();

                // A service still holding the current local playlist takes the new list with the
                // new list's own index. Otherwise a service playlist that isSameAs the new one
                // keeps its track: its index is reused if it still points at the service's current
                // item, else that item is searched in the new list, first as an item and then by
                // uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service's index is 4, but its item 4 is not the item playing.
                    // The playing item is looked up in the new list, say found at 6, and 6 becomes
                    // the current index; if both lookups give -1, isValidIndex fails and the new
                    // list keeps its own index.
                    int current = servicePlaylist.getCurrentIndex();
                    if ((current == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Can we find the audio item by URI
                            current = newPlaylist.indexOf(audioItem);
                            if (current == -1) {
                                // Try looking up by filename
                                current = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // The playback state is copied whenever the service had a playlist, including the
                // matches() case.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, which hands the new list over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Resolves the primary tint: -1 means take it from the toolbar theme, any other value is used
     * as given. The secondary color is derived from the theme when one exists and otherwise equals
     * the primary. The primary then tints the play, pause and stop icons and colors the title and
     * time text.
     */
    private void applyToolbarColors(int color) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for the ringtone type only, the device has telephony;
     * each failure shows a long toast and stops. On success SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtoneForType(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone radio cannot take a ringtone; notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and does nothing if the layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local playlist to position, then, if the adapter has an item there and the service
     * is bound, hands the service this playlist and starts it with a TRACK_INDEX extra.
     * trackTitleView is nulled so that updateFromService rewrites the title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, so this assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            // When not bound, the same play intent is used to bind and the method returns;
            // onServiceConnected then calls updateFromService.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateFromService();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the saved state still carries the
        // title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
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

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a new playlist with this screen's key, automatic expansion, the stored shuffle mode,
     * repeat off and this class as owner, and publishes it as the manager's current playlist. It
     * then starts the EXPAND action with the resource ids of the file, title, description and type
     * arrays, asking the manager to save afterwards. The answer comes back as PLAYLIST_EXPANDED,
     * or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio69258_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69258/radio_playlist_16";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Published before startService, so the manager finds this playlist when it handles the
        // intent.
        Radio69258_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio69258_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio69258_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio69258_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio69258_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69258_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll position,
     * then handles auto-play. Playback starts only if the service is stopped, or paused on a
     * different playlist, so a paused session of this same list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69258));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Example: the service is paused on this same playlist, so samePlaylist is true
                // and isPaused is true; the condition fails and the paused track stays put.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when playback was not started, so a later refresh does not replay
                // it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Without pending auto-play nothing more happens.
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences file shared by audio screens, opened in private mode 0; it holds the
        // PLAYLIST_MODE and REPEAT_MODE keys.
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the local playlist, then the service, then
     * SEQUENTIAL decides. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String modeName = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Scrolls to the row index saved by saveListPosition in this activity's own preferences, or to
     * 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's playback state and index. onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(0);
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

    private void stopBlinking() {
        // Does nothing until the time view has been looked up.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a service whose playlist isSameAs the local one; receivers and controls use
     * it before acting on service state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the answer is true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets
     * startProgressPending so onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshButton() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu build does not show the
     * spinner.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Mirrors the service only when it plays this playlist: the title (only while the cached title
     * view is unset), the time, the one-second updater and the play/pause buttons. removeCallbacks
     * before postDelayed keeps repeated calls from running more than one updater loop.
     */
    private void updateFromService() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the local playlist to the manager before starting SAVE, so the manager writes this
     * object to Radio69258_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.action.SAVE", null, this,
            Radio69258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69258_playlist.json");
        Radio69258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics reporting code
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69258");
    }

    /**
     * Each entry's group id names the action and its item id is the row position, which
     * onContextItemSelected decodes. Group ids: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, 19 delete download, 11 download and play, 12 download, 13 cancel download.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm need only their
            // switch.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a downloadable item and a bound cache service; a cached item
            // offers only delete, an uncached one the three download actions.
            if ((audioItem != null) && audioItem.isDownloadable() && (audioCacheService != null)) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings page. If access was granted the parked sound request
     * is retried through setRingtoneWithPermission, which may still ask for the storage
     * permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: { // Write settings request
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over this playlist and sends its current index, or 0 with no playlist,
            // together with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics reporting code
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69258");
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
                // When the service plays another list, previous and next only move this list's
                // index and redraw the rows, leaving playback alone.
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
                // The current mode comes from getPlaylistMode, so a stored preference wins over
                // the playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, taking OFF
                // when there is no playlist.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the row position and the group id the action, as set up in
        // onCreateItemContextMenu; an id of -1 and any unlisted group go to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // The lookup runs through dialog 3: the item is parked in pendingTrackItem and
                // onPrepareDialog starts the fetch.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Each sound type first needs write-settings access; with it,
                // setRingtoneWithPermission goes on to check the storage permission.
                case 1: { // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: { // Notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: { // Alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // buildNowPlayingText always goes through the listening_to format,
                                // and this branch swaps in the app name for an empty result.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                        getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                case 14:
                case 15: { // Play
                    playTrack(position);

                    // Analytics reporting code
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69258");
                    break;
                }
                case 12: { // Cache item
                    if (playlist != null) {
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent starts the service with autoplay off. Live streams and
                        // non-downloadable items are skipped either way.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        } else {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                    Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }

                        }
                    }
                    break;
                }
                case 13: { // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 11: { // Play cached item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            // Download and play: a PLAY intent for AudioService carries the row
                            // index, player type 3, the playlist id, the manager's action prefix,
                            // the title if any, and a PendingIntent that loads the saved playlist
                            // file. The PLAY intent is itself wrapped in a PendingIntent and
                            // handed to the cache service as the autoplay intent.
                            int id = RequestCodes.next();
                            PendingIntent autoplayReceiver = null;

                            Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this,
                                AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio69258_PlaylistManager.getActionPrefix());

                            final String title = audioItem.title;
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio69258_PlaylistManager.createLoadIntent(
                                this, "Radio69258_playlist.json");
                            // Each PendingIntent takes its own code from RequestCodes.next(), so
                            // the load and play PendingIntents do not match and replace each
                            // other.
                            PendingIntent loadHandler = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);

                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", loadHandler);
                            autoplayReceiver = PendingIntent.getService(this, id, playIntent, 0);
                            if (autoplayReceiver != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                        audioItem.uri, false, true, autoplayReceiver);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", autoplayReceiver);
                                    startService(intent);
                                }

                                // Analytics reporting code
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio69258");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete cached item
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        } else {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                case 16: { // Pause
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio69258.this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Radio69258.this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: { // Reset position
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList = false;

                        // The current track is reset in the service before its saved progress is
                        // cleared. The progress is cleared only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                                updateList = true;
                            }
                        }

                        // The rows are redrawn only when some progress was actually reset.
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list, restores dialog
     * and title state, then gets a playlist. Expandable arrays go through the manager's saved
     * file; other arrays are built into a playlist directly. If the manager is already loading, no
     * new request is made and its broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio69258_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);

            View findViewResult = viewStub.inflate();
            if (findViewResult == null) {
                viewStub.setVisibility(View.GONE);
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
        // Rows do not change the list's size, so RecyclerView can skip relayout of the list itself
        // on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not yet set". The value stored afterwards is a resource id from
        // AppUtils.getThemeId, not a color, and it is passed on to AppUtils.getAppName.
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, so it counts as restoring track
            // info.
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is busy loading, no second load is started.
        if (!Radio69258_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69258_track_types,
                R.array.Radio69258_track_files);
            if (playlistExpandable) {
                refreshPending = true;

                long maxAge = 86400000; // One day
                // With the info dialog open or being restored, maxAge 0 is passed instead of one
                // day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable arrays become a playlist here and are shown at once, without the
                // manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Radio69258/radio_playlist_16";
                builder = builder.addTracks(this, R.array.Radio69258_track_files, R.array.Radio69258_track_titles,
                    R.array.Radio69258_track_descriptions, R.array.Radio69258_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On recreation during a load, refreshPending and playlistExpandable were already
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69258_track_types,
                    R.array.Radio69258_track_files);
                refreshPending = playlistExpandable;
            }

            if (Radio69258_PlaylistManager.isExpanding(this)) {
                // Display the refresh button
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad calls the same loader again into contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the primary color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the info dialog, whose inflated view onPrepareDialog fills; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch. OK and cancel on dialog
     * 2 both clear showingTrackInfo, so the saved state no longer reports it open.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2: { // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
            }
            case 3: { // Track info progress dialog
                ProgressDialog tracInfoProgressDialog = new ProgressDialog(this);
                dialog = tracInfoProgressDialog;

                tracInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                tracInfoProgressDialog.setIndeterminate(true);
                tracInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // removeDialog makes the next lookup build a new progress dialog.
                                removeDialog(3);
                            }
                        }
                    });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Create the menu items (if any) for the toolbar.
     *
     * @param menu The menu being populated.
     *
     * @return true if the menu was initialized, otherwise false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar when there is room and given its icon here;
        // without the switch it is removed.
        if (shareMenuAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                // The Share menu icon is set programmatically rather than in the .xml.
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while refreshPending; if an expansion began before the menu
        // existed, its spinner shows now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshButton();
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

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen has no current-track jump, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio69258.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                // Analytics reporting code
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69258");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // With a playing track the text is the service's now-playing text, unless it
                // equals no_track, plus the uri for a remote item; otherwise the local current
                // item is used. An empty result falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // handled stays false for the shuffle items, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position and playback state survive leaving the
        // screen.
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Dialog 2 copies the saved texts into the view, hiding each heading, divider and text trio
     * whose value is empty. Dialog 3 starts the matching fetch: stream info for live streams
     * unless the uri last failed, asset metadata for bundled files, or a uri-based metadata task
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Track info dialog
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // before that the view has no height to scroll into.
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // Track info progress dialog
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        // A uri whose last lookup failed skips the network and shows the dialog
                        // with empty stream info.
                        if (isTrackInfoChanged(pendingTrackItem.uri)) {
                            final AudioItem trackItem = pendingTrackItem;
                            pendingTrackItem = trackItem;

                            StreamInfoTask task = new StreamInfoTask(new Radio69258StreamInfoListener(this, trackItem));
                            trackInfoTask = task;

                            task.execute(pendingTrackItem.uri);
                        } else {
                            showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem trackItem = pendingTrackItem;
                        pendingTrackItem = trackItem;

                        if (pendingTrackItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69258MetadataCallback(this, trackItem));
                            trackInfoTask = task;
                            try {
                                String fileName = trackItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String filename = fileName;
                                // The asset path is folder/uri when the playlist has a non-empty
                                // folder. Example: folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);

                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Radio69258ErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            TrackInfoTask2 task = new TrackInfoTask2(new Radio69258MetadataCallback(this, trackItem));
                            trackInfoTask = task;

                            task.execute(pendingTrackItem.uri);
                        }
                    }
                } else {
                    // With no item parked, a toast runnable is posted and the event is logged.
                    if (handler != null) {
                        handler.post(new Radio69258ToastRunnable(this));
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
        }
    }

    /**
     * Allow the menu to be modified just before it is,
     * about to be shown.
     *
     * @param menu The menu that is about to be shown.
     *
     * @return true if the menu should be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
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


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those passed to requestPermissions; the parked position is used only
        // when the first result is a grant. The parked request is cleared for every code,
        // including ones passed to the superclass.
        switch (requestCode) {
            case 1: { // Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background re-syncs an expandable playlist from the manager's
        // stored status: EXPANDED re-expands, SAVED reloads with a one-day age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio69258_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks that the activity is being recreated for a configuration change.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so onCreate can tell an interrupted fetch from
        // none.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the info dialog shows; otherwise
        // TrackInfoScrollY is not written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        // Saved so a recreated menu still shows the refresh item and its spinner.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters and nulls
        // it, so each start registers a new one.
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
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Covers a service reference kept from an earlier connection; a new connection calls it
        // again.
        updateFromService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless a save is already running, then the cache scan is
        // cancelled, both services are unbound, the receivers are unregistered and the time
        // updater is stopped.
        if (playlistExpandable && !Radio69258_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // Dropped so they are looked up again on return; trackTitleView being null also lets
        // updateFromService rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        // A -1 background leaves the control bar's color alone; the text color is passed on, where
        // -1 again means use the theme.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;

            LinearLayout group = (LinearLayout) findViewById(R.id.music_controls);
            if (group != null) {
                group.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stub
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets the clock to 0:00
                        // before sound starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateFromService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null) {
                            String noTrackText = getString(R.string.no_track);
                            if (!statusText.equals(noTrackText)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, which can show the playing row's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, incoming text becomes an empty title unless the title already
                    // reads no_track. Example: stopped with title "Song", text "Song" arrives, and
                    // the title is cleared.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED swap in the manager's playlist with repeat off and the stored shuffle
     * mode, pass it to the service and redraw the list; LOADED also saves it again and restarts
     * blinking when paused. NOT_LOADED falls back to expanding from the arrays, and an ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new playlist to the service is decided before the local
                // playlist is replaced. After the swap, isSameAs would compare against the new list.
                boolean syncWithService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio69258_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    // syncWithService was worked out against the old playlist, so a service
                    // playing an unrelated list is not switched.
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateFromService();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // With no usable saved playlist, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean syncWithService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio69258_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshButton();
            } else if ("com.mivorio.dev396765.app379971.Radio69258.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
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

    /**
     * Runs in the background over each playlist item and checks its cache record. A cached record
     * whose file is gone loses its flag; a DOWNLOADED one gains the flag or drops to NONE; QUEUED
     * items are requested again when online; PLAYING or STREAMING on anything but the service's
     * current item becomes STOPPED. The result says whether anything changed, so onPostExecute can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio69258 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Online state is read once, before the loop.
                boolean networkCacheAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    // For a different playlist items are compared with AudioItem.empty(), so an
                    // item counts as current only if it isSameAs that empty item.
                    if (isSamePlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int numItems = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    // A cached entry is kept only while its file still exists on
                                    // disk. Otherwise its cached flag is cleared.
                                    boolean canPlayLocalCacheFile = false;
                                    if (activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                                            String localCachePath = activity.audioCacheService.getCachePath(cacheFileName);
                                            if (new File(localCachePath).exists()) {
                                                canPlayLocalCacheFile = true;
                                            }
                                        }
                                    }

                                    boolean canPlayCachedVersion = canPlayLocalCacheFile;

                                    // Cached but the cached file doesn't exist
                                    if (!canPlayCachedVersion) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        updateList = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canPlayLocalCacheFile = false;
                                        if (activity.audioCacheService != null) {
                                            String cacheFileName = cacheItem.fileName;
                                            if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                                                String localCachePath = activity.audioCacheService.getCachePath(cacheFileName);
                                                if (new File(localCachePath).exists()) {
                                                    canPlayLocalCacheFile = true;
                                                }
                                            }
                                        }

                                        boolean canPlayCachedVersion = canPlayLocalCacheFile;
                                        if (canPlayCachedVersion) {
                                            activity.audioCacheService.setItemFlag(filename, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }

                                        updateList = true;
                                    }
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (networkCacheAllowed && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    // Ensure downloads are actually happening
                                    if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                    (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    // Mark items that are not the current playing item as stopped
                                    if (!isSamePlaylist || !isCurrentAudioItem) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // Always update the audio cache service with the current AudioService status
                            if (isSamePlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename,
                                        CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued and playing states are
                    // left alone.
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    boolean canPlayLocalCacheFile = false;
                                    if (activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                                            String localCachePath = activity.audioCacheService.getCachePath(cacheFileName);
                                            if (new File(localCachePath).exists()) {
                                                canPlayLocalCacheFile = true;
                                            }
                                        }
                                    }

                                    boolean canPlayCachedVersion = canPlayLocalCacheFile;

                                    // Cached but the cached file doesn't exist
                                    if (!canPlayCachedVersion) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        updateList = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canPlayLocalCacheFile = false;
                                        if (activity.audioCacheService != null) {
                                            String cacheFileName = cacheItem.fileName;
                                            if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                                                String localCachePath = activity.audioCacheService.getCachePath(cacheFileName);
                                                if (new File(localCachePath).exists()) {
                                                    canPlayLocalCacheFile = true;
                                                }
                                            }
                                        }

                                        boolean canPlayCachedVersion = canPlayLocalCacheFile;
                                        if (canPlayCachedVersion) {
                                            activity.audioCacheService.setItemFlag(filename, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }

                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed to a Boolean for onPostExecute.
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean boolResult = (Boolean) resultObj;
            // Skipped after a cancel; the cast and unboxing rely on doInBackground returning a
            // Boolean.
            if (!isCancelled() && boolResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
