/*
 * Runs a radio playlist screen that shows the station list in a RecyclerView and mirrors the
 * playback service in play, pause and stop buttons, a time label and a title line. onStart binds
 * the audio and cache services and registers three local broadcast receivers, and onStop saves,
 * cancels, unbinds and unregisters in the reverse direction. A playlist manager service loads the
 * saved JSON playlist or expands one from resource arrays, then broadcasts back; the receiver
 * adopts the result, hands it to the audio service and redraws the list. Context menus add track
 * info dialogs, sharing, downloads and setting a track as a system sound behind write-settings and
 * storage permission steps.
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
 * Acts as the click listener for the control buttons and as the item click and context menu
 * listener for PlaylistAdapter, which receives this activity three times when refreshPlaylistView
 * builds it.
 */
public class Radio87586 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Player types
    private PlayerType playerMode = PlayerType.STREAM;

    // Controls
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blinker toggles its visibility and progressUpdater
     * reschedules itself on it.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop null it, and syncPlaybackState only
     * copies the service's now-playing text while it is null, so clearing it forces a fresh title
     * on the next sync.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast object is created on first use and reused, so a new message replaces the text of
     * the previous one instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getThemeId; it is then passed to
     * AppUtils.getAppName when building fallback share text.
     */
    int accentColor = -1;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * replays the animation once the item is found, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu or is removed.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource playlist must be expanded by the playlist manager rather than built
     * in place; gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers which sound request (1 ringtone, 2 notification, 3 alarm) is waiting on a
     * permission dialog, settings screen or permission result; -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Holds the playlist index of the item chosen in the context menu, which setItemAsRingtone
     * later receives as its index argument; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    // Colors
    private int primaryColor = -536870913;
    /**
     * Derived in applyThemeColors from the themed toolbar context and primaryColor; it falls back
     * to primaryColor when the theme attribute is missing.
     */
    private int secondaryColor = -536870913;
    /**
     * Background colour of the controls strip, taken from onToolbarSwatchReady when it reports a
     * colour other than -1.
     */
    private int swatchColor;

    // Options
    private boolean bindRequested = false;
    /**
     * True between the cache service's onServiceConnected and onServiceDisconnected or the unbind
     * in onStop; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which
     * selections onContextItemSelected acts on; nothing in this class changes them after
     * initialization.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareActionVisible = true;

    // UI elements
    private MenuItem refreshMenuItem;

    // Status variables
    private String statusText;

    // Track Info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by showTrackInfo or by the error path in onPrepareDialog,
     * read by onPrepareDialog for dialog 2, and carried across recreation in the saved instance
     * state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; set by context menu group 6, consumed by
     * onPrepareDialog for dialog 3 and saved as a Parcelable so a rotation restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and resetTrackInfo drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isDifferentFromLastBad; when they match,
     * onPrepareDialog skips the network fetch and shows empty stream info. Being volatile, a write
     * on any thread is seen by the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is requested to show until its OK button or cancel
     * clears it; it also forces an immediate playlist reload in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // RecyclerView
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Set by the audio connection callbacks and cleared by the unbind in onStop; playTrack binds
     * again only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the binder on connection and nulled in onDestroy; most methods test it for null
     * before use, because it is absent until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Reset to false in onCreate; when true, onServiceConnected and refreshPlaylistView start
     * track 0 and then clear it, unless autoPlayTrack asks for a specific track first.
     */
    private boolean startPlaybackPending;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The cache reconciliation started by the cache connection; onStop cancels it, and
     * doInBackground checks isCancelled on each loop pass.
     */
    private CacheSyncTask cacheTask;

    private static boolean autoStartEnabled = true;
    /**
     * Toggle state for the blinker; each tick shows the time label when this is true, hides it
     * otherwise, then flips it.
     */
    private boolean titleVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runnables posted to it may update views.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none, and it is reset to -1 after the first attempt so the track starts at most once.
     */
    private int autoPlayTrack = -1;

    private TrackInfoLoader activeTaskLoader;

    // Connection to the audio player service
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; the checks below
            // guard against audioService being null after this line.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Brings the title, time and buttons in line with the service before deciding whether
            // to blink or hand over the playlist.
            syncPlaybackState();

            // If our playlist is currently playing and it's paused, then start blinking
            if (audioService != null && isPlaylistPlaying()) {
                // A connection made while our playlist is paused starts the blinking time label,
                // matching what the Paused broadcast would do.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If we have a playlist we need to update audioService if it's empty or stale
            if (playlist != null && audioService != null) {
                // An empty service list takes ours; a service list that isSameAs ours replaces our
                // object so both share one instance and its current index; any other list is left
                // alone.
                final Playlist serviceList = audioService.getPlaylist();
                // An empty service playlist is filled with ours without starting playback;
                // setAutoPlay(false) keeps the service from playing on its own just because it
                // got a list.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A specific auto-play track wins over the generic start-from-zero request; both
                // are cleared so connecting again does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // methods that test it for null still reach the old object.
            serviceBound = false;
        }
    };

    // Connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service) {
            // The cache service first switches to the shared cache file, then merges this
            // activity's own cache file into it, and only then starts the reconciliation task,
            // which therefore sees the merged entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio87586_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task is not an inner instance bound to this activity, so it reads playlist and
            // services through this owner field, which must be set before execute.
            cacheTask.owner = Radio87586.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again; activeTaskLoader is dropped
            // together with the service.
            cacheBound = false;
            activeTaskLoader = null;
        }
    };

    /**
     * Toggles the time label's visibility on each tick to show a paused state; the Paused
     * broadcast and a paused connection start it, and Preparing, Stopped, Playing and onDestroy
     * stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick before the time label has been found does nothing, leaving titleVisible
            // unchanged.
            if (currentTimeView != null) {

                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the position from the service and reposts itself one second later only while the
     * service reports playing, so the chain ends by itself on pause or stop; syncPlaybackState
     * starts it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // -1 means the service has no position; the seek bar receives -1, which
                    // SeekBar clamps to its minimum, and the label shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on the same view that exists now, which keeps
                        // the chain tied to that view's message queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // With no seek bar only the text is updated; the repost uses currentTimeView,
                    // which setCurrentTimeText has just tried to look up.
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a human-readable description of a track's title, album, artist and year.
     * @param item the AudioItem describing the track
     * @return a parenthesized string with the title, album, artist and year, if they have values
     */
    private String describeTrack(AudioItem item) {
        String trackString = "";
        // A title is needed for the detailed form; with title "Song", no album, artist "A" and
        // year "1999" the text becomes "Song (A, 1999)", and with none of the three it is just
        // "Song".
        if (item != null && item.title != null && item.title.length() > 0) {

            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;

            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

            // Only the present parts appear, separated by ", "; album comes first, then artist,
            // then year.
            if (hasAlbum || hasArtist || hasYear) {
                trackString = item.title + " (";
                if (hasAlbum) {
                    trackString += album;
                    if (hasArtist) {
                        trackString += ", " + artist;
                    }
                    if (hasYear) {
                        trackString += ", " + year;
                    }
                }
                else if (hasArtist) {
                    trackString += artist;
                    if (hasYear) {
                        trackString += ", " + year;
                    }
                }
                else if (hasYear) {
                    trackString += year;
                }
                trackString += ")";
            }
            else {
                trackString = item.title;
            }

            // Remote items also carry their URI after a space, so shared text names the stream
            // address.
            if (item.isRemote()) {
                if (trackString.length() > 0) {
                    trackString += " ";
                }
                trackString += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackString = item.uri;
        }

        // Every branch ends here, so the result is always the listening_to resource formatted with
        // the assembled text, even when that text is empty.
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Stores the request before any dialog or system prompt, because the rationale dialog,
     * onRequestPermissionsResult and onActivityResult read the pending fields later rather than
     * these parameters.
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // With storage access already granted the sound is set at once; ringtoneType here carries
        // the item index, and requestCode picks the RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Codes other than 1, 2 and 3 do nothing but still clear the pending fields.
            switch (requestCode) {
                case 1:
                    setItemAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        } else {
            // When the system asks for a rationale, the explanation dialog comes first; its OK
            // button requests the permission with pendingPermissionCode as read at click time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87586.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button clear the pending request, so a late
                            // permission result finds nothing to act on.
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown directly; its answer arrives in
                // onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given age limit; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(final long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.action.LOAD", null, this, Radio87586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87586_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Requests to display the audio track info for an item.
     * @param item the item to describe
     * @param info stream information, or null or empty when there is none
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Clearing the task and pending item at once means a rotation after this point restores no
        // fetch to restart.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The dialog work is posted so it runs on the handler's thread, the main thread, whichever
        // thread delivered the result.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Removes the "getting track info" progress dialog before showing the result
                    // dialog.
                    removeDialog(3);

                    String infoString = "";
                    // The empty check is by reference, so only the exact object from
                    // StreamInfo.empty() counts as empty; any other instance is read field by
                    // field.
                    if (info == null || info == StreamInfo.empty()) {
                        trackTitle = item.title;
                    }
                    else {
                        final String newline = System.getProperty("line.separator");

                        // A non-empty song title is appended after a blank line; item "Station"
                        // playing "Song" gives "Station", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // Builds five lines: online or offline status from status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        infoString += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // only title, stream info and description are shown for this path.
                    trackShoutcast = infoString;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog for id 2 builds the dialog in onCreateDialog, and every
                    // showing runs onPrepareDialog, which copies these fields into the views.
                    showDialog(2);
                    // The analytics label records whether the item's URI differs from the last
                    // failing one.
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Both the local playlist and the service's list get the mode, since they may be separate
     * objects; the mode name is stored so getPlaylistMode returns it first next time.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String messageString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service list stays null when the service is not bound, so only the local playlist
        // and preferences change then.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so an immediate getPlaylistMode sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the toolbar indicator passes a
        // message to confirm the change.
        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    /**
     * The service gets the mode through its own setter while the local playlist's field is set
     * directly; the name is also stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String messageString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    /**
     * One listener receives both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or outside touch, which clicks no button.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    /**
     * The button state shows "playing" only when the caller says playback is on and the service is
     * also working with this activity's playlist; otherwise the play button is shown and pause
     * hidden.
     */
    private void updateControlVisibility(boolean playbackChanged) {
        boolean isPlaying = false;
        if (playbackChanged) {
            if (isPlaylistPlaying()) {
                isPlaying = true;
            }
        }

        // Buttons are looked up lazily, so this works before or after onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null URI yields false, so an item without a URI is handled like the last failing one and
     * gets empty stream info.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On Android versions that need it, the user must allow this app to modify system settings
     * before a sound can be set; the settings screen returns to onActivityResult with request code
     * 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly
                        // rather than the full list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Declining clears the pending request, so onActivityResult has nothing to
                    // continue.
                    default:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; others reuse the single toast.
     */
    private void showToast(final String messageString) {
        if (messageString != null && messageString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageString);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 derives the primary colour from the toolbar theme; without that theme attribute,
     * primaryColor keeps its previous value, initially the field's starting value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // secondaryColor starts as primaryColor and is replaced only when the toolbar theme
        // exists.
        secondaryColor = primaryColor; // in case we have no theme
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour with primaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a device with phone hardware; each failure shows a long toast instead of
     * starting the service.
     */
    private void setItemAsRingtone(final int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams cannot be stored as a sound, so they are refused with the sound
                    // type named in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The actual work is done by SetRingtoneService, which receives the item,
                        // the playlist folder and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            // getRingtoneTypeName throws for anything other than the three RingtoneManager types,
            // so only those may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily and keeps it in currentTimeView, which the blinker and progress
     * updater also use.
     */
    private void setCurrentTimeText(final String needle) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(needle);
        }
    }

    /**
     * recyclerView must already exist, which onCreate ensures; an index the adapter has no item
     * for stops here after only the playlist's current index has been changed.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem testItem = null;
        if (adapter != null) {
            testItem = (AudioItem) adapter.getItem(index);
        }

        if (testItem != null) {
            // Without a service nothing is sent; the later connection does not replay this
            // request.
            if (audioService != null) {

                // Tell the audio service to use the same playlist as us
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Uses the service's own play action and class, so the request reaches whichever
                // AudioService subclass is bound; the track index travels as an extra.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
                startService(intent);

                // Don't leave the old title in there.
                trackTitleView = null;

                // When not bound, binding with the same play intent lets onServiceConnected sync
                // the controls; when bound, the controls are synced right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    syncPlaybackState();
                }
            }
        }
    }

    /**
     * statusText mirrors what is shown; it is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private void setTrackTitle(final String titleString) {
        statusText = titleString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringIndex = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringIndex = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringIndex = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringIndex = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringIndex);
    }

    // Returns a lowercase string suitable for Analytics events describing
    // this activity.  The string is derived from the activity type.
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    // Expands (or "refreshes") the playlist
    private void expandPlaylist() {
        // The application context is used, so the service intent does not hold this activity.
        final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87586_PlaylistManager.class);

        // The manager expands into the static current playlist, so a playlist carrying only key,
        // modes and owner is set there before the service starts; the PLAYLIST_EXPANDED broadcast
        // later reads it back.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio87586/radio_playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio87586_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays supply files, titles, descriptions and track types, which the
        // manager reads index by index.
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87586_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87586_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87586_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87586_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87586_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Safe to call before onCreate sets up the list, in which case it does nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        final PlaylistAdapter adapter;

        // The adapter is created once, with this activity as item click, context menu and context
        // listener; later calls swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87586);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different playlist,
            // so playback already under way is never interrupted; the request is cleared either
            // way.
            if (autoPlayTrack >= 0) {

                boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on another list, so isTheSamePlaylist is false
                // and the requested track starts; paused on this list, nothing starts and the user
                // resumes manually.
                if (audioService.isStopped() || (audioService.isPaused() && !isTheSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            }
            else if (startPlaybackPending) {
                boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTheSamePlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Uses a fixed file name, unlike getPreferences, which restoreListPosition and
     * saveListPosition use for a file of this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the stored preference, then the local playlist, then the service, then
     * SEQUENTIAL; a stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                playlistMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Defaults to index 0 when nothing was saved; scrollToPosition moves the first visible row
     * there.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current track.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * True whenever the service's playlist isSameAs this activity's, whatever the playback state;
     * callers test the service's state separately.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) the app needs explicit permission to write system settings; earlier versions
     * always report true.
     */
    private boolean canWriteSettings() {

        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
     * phone hardware, gives false.
     */
    private boolean isCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even with no menu item, so a later menu creation does not start
     * a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is working with this activity's playlist, so another
     * screen's playback never changes these controls.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlaylistPlaying()) {

            // Sync the media controls in the activity
            if (audioService.hasTrack()) {
                // The title is copied only when the view is not cached; playTrack and onStop clear
                // the cache to force this.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                final int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single one-second update chain running even
                    // when this method is called repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Passes the service's playing state; updateControlVisibility combines it with
            // isPlaylistPlaying.
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is placed there before the
     * service starts and writes it to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.action.SAVE", null, this, Radio87586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87586_playlist.json");
        Radio87586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new list; with no service list, the new one is
        // handed over directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list matches our old playlist, only the playback state is
                // copied; when it neither matches nor isSameAs the new list, the service is
                // playing something else and is left untouched.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if its item is the service's current item;
                    // otherwise the current item is searched in the new list, first as an item and
                    // then by URI.
                    int index = serviceList.getCurrentIndex();
                    // Example: the service index is -1 but its current item sits at position 5 of
                    // the new list, so indexOf gives 5 and the new list's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the adapter draws the playing or paused row
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Reacts to the playlist manager's broadcasts; PLAYLIST_SAVED is in the registered filter but
     * matches no branch below, so it is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it asks whether the service held
                // nothing or the old playlist.
                final boolean isCurrent =
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat OFF and the stored or derived
                // shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio87586_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synced first so refreshPlaylistView's
                    // auto-play checks see its updated list, and the result is saved back to JSON
                    // last.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the controls are resynced and, if the service is paused on
                    // this list, the time label starts blinking.
                    syncPlaybackState();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built by expanding the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The expanded branch follows the loaded branch but does not save or resync,
                // because expandPlaylist asked the manager to save after expanding.
                final boolean isCurrent =
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio87586_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String string = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (string != null) {
                    // Only ERROR_EXPANDING is acted on, by stopping the refresh animation; other
                    // statuses are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            }
            else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Every broadcast is ignored unless the service is working with this activity's playlist, so
     * another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant; each case then sets the
                    // title, buttons, time label and blinker for that state.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new track's title, the pause button and a zero time
                        // with the blinking stopped.
                        case Preparing:

                            // Refresh the title of the track being prepared.
                            if (audioService != null) {
                                final String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            updateControlVisibility(true);

                            // Stop the blinking and show the time.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time, shows the play button and stops
                        // blinking.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updateControlVisibility(false);

                            // Stop the blinking and show the time.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title (so we don't show it until playback kicks in again)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing resyncs, which also restarts the one-second progress chain.
                        case Playing:
                            syncPlaybackState();

                            updateControlVisibility(true);

                            // Stop the blinking and show the time.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Paused shows the play button and blinks the time label until another
                        // state stops it.
                        case Paused:
                            updateControlVisibility(false);

                            // Start the time blinking:
                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                    }

                    // Redraws the rows so the current item's state icon follows the service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position extra defaults to 0 when absent.
                        final int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        final int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String titleString = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track; while the service is stopped, a real title is
                    // blanked, as the Stopped case does, unless no_track already shows.
                    if (titleString == null || titleString.length() == 0) {
                        titleString = getString(R.string.no_track);
                    }
                    else if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        // Keep the title cleared while playback is stopped.
                        titleString = "";
                    }

                    setTrackTitle(titleString);
                }
                else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title line in place of the track name.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * the audio service's current track on a background thread, returning whether anything changed
     * so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; all state is read through it.
         */
        Radio87586 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                final boolean online = NetworkState.isOnline();
                String uri;

                if (owner.audioService != null) {
                    // True when the service is working with this playlist; only then are cache
                    // entries marked playing, streaming or paused.
                    final boolean syncServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    boolean sameTrack;

                    // The item to compare with: the service's current item if the playlists
                    // are the same, otherwise an empty one.
                    final AudioItem current = syncServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int len = owner.playlist.size();
                    // The isCancelled check lets onStop's cancel end the loop between items.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            sameTrack = item.isSameAs(current);

                            // Check valid cache items...
                            if (owner.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A pinned entry is unpinned unless its file exists.
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (owner.cacheService != null) {
                                        final String path = cacheItem.fileName;
                                        isCached = path != null && path.length() > 0 && new File(owner.cacheService.getCachePath(path)).exists();
                                    }

                                    if (!isCached) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (owner.cacheService != null) {
                                        final String path = cacheItem.fileName;
                                        isCached = path != null && path.length() > 0 && new File(owner.cacheService.getCachePath(path)).exists();
                                    }

                                    if (isCached) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The status is taken from the cacheItem fetched above.
                                final CacheItem.CacheState status = cacheItem.state;

                                // Queued items are downloaded only while online, and only when
                                // downloadable and not a live stream.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!syncServicePlaylist || !sameTrack) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set this item to playing/paused?
                            if (syncServicePlaylist && sameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Check valid cache items...
                    final int len = owner.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            if (owner.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (owner.cacheService != null) {
                                        final String path = cacheItem.fileName;
                                        isCached = path != null && path.length() > 0 && new File(owner.cacheService.getCachePath(path)).exists();
                                    }

                                    if (!isCached) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (owner.cacheService != null) {
                                        final String path = cacheItem.fileName;
                                        isCached = path != null && path.length() > 0 && new File(owner.cacheService.getCachePath(path)).exists();
                                    }

                                    if (isCached) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                final AudioCacheService serviceNotNull = owner.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87586_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen is reachable for the "material"
        // style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Returns an array of parent classes
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingPermissionCode, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Tell the audio service to use the same playlist as us
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio87586");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service as intents with its own actions; nothing
                // happens before the service is bound.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.prev) {
                // When the service is on this list, previous is forwarded to it; otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Moves to the next track as a manual advance, which Playlist receives as
                        // the reason.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast; any mode other
                // than SEQUENTIAL switches back to SEQUENTIAL.
                final Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    // Context menu callbacks start here:
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {

                menu.setHeaderTitle(item.title);

                // Group 6 opens the track info dialog for this index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone hardware, matching the check in
            // setItemAsRingtone.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Downloadable items offer delete (19) when cached, otherwise download and play (11),
            // download (12) and cancel download (13); this needs the cache service bound.
            if (item != null && item.isDownloadable() && cacheService != null) {
                if (cacheService.isCached(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Setting a sound first needs write-settings access, then the storage permission; the
            // index travels as the second argument.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // The share text comes from describeTrack; if it is empty, the
                            // listening_to text names the app instead.
                            String trackString = describeTrack(item);
                            if (trackString.length() == 0) {
                                trackString = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: the cache service gets a PendingIntent that starts the audio
            // service's PLAY action for this track once handed over.
            case 11:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        // Get a code for our auto-play request
                        final int code = RequestCodes.next();

                        // Get our playlist that will be used for auto-play
                        final Playlist itemPlaylist = playlist;
                        final String itemTitle = item.title;

                        // Create the intent that starts auto-play
                        final Intent serviceIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

                        if (itemPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", itemPlaylist.id);
                        }

                        serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio87586_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", itemTitle);
                        }

                        // A second PendingIntent lets the audio service ask the playlist manager
                        // to load this activity's saved playlist.
                        final Intent loadIntent = Radio87586_PlaylistManager.createLoadIntent(this, "Radio87586_playlist.json");
                        final PendingIntent pplIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", pplIntent);

                        final PendingIntent intent = PendingIntent.getService(this, code, serviceIntent, 0);
                        if (intent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // the service.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, intent);
                            }
                            else {
                                final Intent cacheServiceIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheServiceIntent);
                            }

                            final String eventName = getEventName();
                            final String activityName = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio87586");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: a direct call when bound, otherwise a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups play the item at this index.
            case 14:
            case 15: {
                playTrack(index);

                final String eventName = getEventName();
                final String activityName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio87586");
                break;
            }
            // Pause, stop and reset act only when the service is on this playlist and the index is
            // its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    final boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (isTheSamePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    final boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (isTheSamePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resetting sets the stored progress to 0 in the cache service and, for the current
            // track, also resets the service's position; the list is redrawn if anything was
            // cleared.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressCleared = false;
                    final boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (isTheSamePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }

                        progressCleared = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                        progressCleared = true;
                    }

                    if (progressCleared) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService == null) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.deleteCacheFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            final String eventName = getEventName();
            final String activityName = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio87586");
        }
    }
    // Context menu callbacks end here.

    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean wasShowingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87586_activity_title);

        // The controls layout is inflated into the stub; an inflate returning null hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup play button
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

        // RecyclerView initialization must happen before calling
        // refreshPlaylistView(), which may set the adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so it can skip full relayouts when items
        // change.
        recyclerView.setHasFixedSize(true);

        // LinearLayoutManager is used here; the layout manager positions views within your RecyclerView.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getThemeId(this);
        }

        // savedInstanceState is null on a fresh start.
        if (savedInstanceState != null) {
            // Check saved instance for track info stuff
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info, which makes the playlist reload
            // immediately below.
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore current playback status text
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title so the screen does not go blank while the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // While the manager is already loading, no second request is sent; its broadcast will
        // deliver the playlist.
        if (Radio87586_PlaylistManager.isLoading(this)) {

            // If there was no saved instance state, get the playlist status
            if (savedInstanceState == null) {
                // Expandability is recomputed only without saved state; with it, the saved flags
                // stand.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio87586_track_types,
                        R.array.Radio87586_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh animation if the running job is an expansion.
            if (Radio87586_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio87586_track_types,
                    R.array.Radio87586_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Refresh a stale playlist, or always when track info is being shown.
                long maxAgeMilliseconds = 86400000L;
                if (wasShowingTrackInfo || showingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }

                loadPlaylistIfStale(maxAgeMilliseconds);
            }
            else {
                // Create a new playlist
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio87586/radio_playlist_5";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Radio87586_track_files,
                        R.array.Radio87586_track_titles,
                        R.array.Radio87586_track_descriptions,
                        R.array.Radio87586_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up an ad to be displayed in the content area.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Get a rotation value:
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady applies the swatch
        // colours later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch(id) {
        case 2:
            // Build the dialog
            final LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Closing by OK or cancel clears showingTrackInfo, so the dialog is not
                    // restored after rotation.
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

            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the running fetch with interruption and removes the
            // dialog so it is built afresh next time.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {

                        // Cancel the thread
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        // Close the dialog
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

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        boolean result = false;
        switch(id) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.refresh:
            // The list position is saved before expanding, so restoreListPosition can return to it
            // when the new list arrives.
            saveListPosition();
            expandPlaylist();

            final String eventName = getEventName();
            final String activityName = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio87586");
            Analytics.trackEvent("Radio", "Refresh", null);

            result = true;
            break;
        case R.id.share:
            String trackString = "";
            // With a current track, the share text uses the service's now-playing text, unless it
            // is the no_track text, plus the URI of a remote item.
            if (audioService != null && audioService.hasTrack()) {

                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackString = getString(R.string.listening_to, title);
                }

                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the local playlist's current item is described instead.
                trackString = describeTrack(playlist.getCurrentItem());
            }

            if (trackString.length() == 0) {
                trackString = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackString);
            startActivity(intent);
            result = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                result = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                final Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent1);
            }
            result = true;
            break;
        }

        // The base class is consulted only when no case above set result.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {

        //---Show information about the selected recording---
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                                    : getString(R.string.track_has_no_title));
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll back to where we left off:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3: {
            // Without a pending item the error dialog is shown and an error event recorded.
            final AudioItem itemToUse = pendingTrackItem;
            if (itemToUse != null) {

                if (itemToUse.type.isLiveStream()) {

                    // Live streams are fetched unless their URI matches the last failing one, in
                    // which case empty stream info is shown at once.
                    if (isDifferentFromLastBad(itemToUse.uri)) {

                        // Save this so that rotations can restore it
                        pendingTrackItem = itemToUse;

                        final StreamInfoTask task = new StreamInfoTask(new TrackMediaLoadListener(this, itemToUse));
                        trackInfoTask = task;
                        task.execute(itemToUse.uri);
                    }
                    else {
                        showTrackInfo(itemToUse, StreamInfo.empty());
                    }
                }
                else {

                    // Save this so that rotations can restore it
                    pendingTrackItem = itemToUse;

                    // Asset items are opened from the app's assets, inside the playlist folder
                    // when one is set.
                    if (itemToUse.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackMetadataCallback(this, itemToUse));
                        trackInfoTask = task;

                        try {
                            String fileName = itemToUse.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give the asset path
                            // "music/a.mp3".
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }

                            // Get the asset file descriptor
                            final AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(fd);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, itemToUse));
                            }
                        }
                    }
                    else {

                        // Other items are fetched by URI.
                        TrackInfoTask2 task = new TrackInfoTask2(new TrackMetadataCallback(this, itemToUse));
                        trackInfoTask = task;
                        task.execute(itemToUse.uri);
                    }
                }

            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackTitle = "";
                            trackShoutcast = getString(R.string.error_getting_track_info);
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = "";
                            showingTrackInfo = true;

                            showDialog(2);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        break;
        }
    }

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
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status = Radio87586_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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

        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Save current playback status
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Tell the audio service to start
        if (!serviceBound && !bindRequested) {

            // Time to go ahead and start and bind the service...
            bindRequested = true;
            // bindRequested stays true until onStop so a repeated onStart does not bind twice
            // before the connection arrives.
            final Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound each time it is not connected; its connection then starts the
        // cache reconciliation.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the Audio Service receiver:
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the Playlist manager receiver:
        if (playlistReceiver == null) {

            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87586.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy leaves the file to the job already running.
        if (playlistExpandable && !Radio87586_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Stop any running tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing bindRequested as well lets the next onStart bind again.
        if (serviceBound) {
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Throw away title and seek bar since those need to updated on our next trip
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        if (bgColor != -1) {
            swatchColor = bgColor;

            final LinearLayout mediaControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsView != null) {
                mediaControlsView.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
