/*
 * Shows a radio playlist in a RecyclerView with transport buttons, and plays it through a bound
 * audio service while a bound cache service tracks downloads. The playlist is either built here
 * from resource arrays or obtained from a playlist manager service. That service loads, expands
 * and saves a JSON file and reports back through local broadcasts, which PlaylistManagerReceiver
 * adopts into the list and hands to the audio service. Playback commands go to the audio service
 * as intents, and its state, position, title and error broadcasts come back through
 * AudioServiceReceiver to drive the title, time label, seek bar and play/pause buttons.
 * Context-menu choices are routed by group id to track info, sharing, ringtone setting (behind
 * write-settings and storage permission prompts) and cache downloads. Services are bound and
 * receivers registered in onStart and released in onStop; once the cache service connects,
 * CacheSyncTask brings cache entries in line with the playlist and the files on disk.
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
 * Acts as its own click listener for the transport buttons, and as both the item-click and the
 * context-menu listener that updateAdapter passes to PlaylistAdapter.
 */
public class Radio87590 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean shouldAutoPlay = true;

    /**
     * A single static checker shared by every instance of this activity; isParentReachable asks it
     * about the key "material".
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * Holds the last swatch colour reported to onToolbarSwatchReady other than -1; it is painted
     * onto the music controls background.
     */
    private int toolbarSwatchColor;

    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and the
     * share code passes it to AppUtils.getAppName for the fallback text.
     */
    int accentColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu when the refresh action is kept, and null otherwise.
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true for expandable
     * playlists and is carried across recreation in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can replay showRefreshAction once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Inflated once in onCreateDialog for dialog 2 and then reused: onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The metadata fetch now running for the progress dialog. Cancelling that dialog or destroying
     * the activity cancels it, and showTrackInfo or resetTrackInfo clear it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the user presses OK or cancels it;
     * onPrepareDialog fills the info view only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description text. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog posts it back after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. A null or empty value hides that section's heading,
     * divider and text instead of showing a blank row.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, and when it comes back on
     * restore onCreate treats track info as showing, which makes an expandable playlist load with
     * an age limit of zero.
     */
    AudioItem trackInfoItem;
    /**
     * The live-stream URI whose last stream-info lookup gave nothing back; isNewTrackInfoHtml then
     * skips another lookup for that URI. Being volatile, a write made in the listener callback is
     * visible to every thread that reads it.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * The last text given to setTrackTitleText. It is kept in the instance state, and the Stopped
     * handling compares it against the no-track string.
     */
    private String statusText;
    /**
     * Both are -1 when no request is waiting. Otherwise they hold the sound type (1 ringtone, 2
     * notification, 3 alarm) and the row index while a permission dialog, the permission prompt or
     * the system settings screen is open.
     */
    private int pendingPermissionType = -1, pendingItemIndex = -1;
    /**
     * Replaced in every onStart with the player type read from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The list on screen. It can be replaced by the audio service's own instance when both are the
     * same list, or by the playlist the manager hands over after a load or expand.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays describe a playlist that the manager has to expand. It
     * selects the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained, and cleared again on the next onPause.
     */
    private boolean configurationChanging;
    /**
     * All three start false, so the ringtone, notification and alarm menu entries are never added,
     * and selecting their groups does nothing while these stay false.
     */
    private boolean canSetRingtone = false, canSetNotificationSound = false, canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean shareActionEnabled = true;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are ready. onCreate
     * sets it to false, and whichever path plays the track clears it again.
     */
    private boolean autoPlayPending;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    /**
     * audioServiceBinding is raised before bindService so a second onStart does not bind again
     * while a connection is still pending; both flags drop together on unbind.
     */
    private boolean audioServiceBound = false, audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Comes from the launch intent extra AutoPlayTrack on first creation only. It is played once,
     * either by the service connection or by updateAdapter, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Set only inside onServiceConnected, so it stays false for a bind request that has not yet
     * connected.
     */
    private boolean cacheServiceBound;
    private CacheSyncTask cacheUpdateTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One Toast is reused by showToast, so repeated mode changes update that single toast instead
     * of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Display rotation captured when the activity is created; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Semi-transparent white defaults, used until applyToolbarTheme computes colours from the
     * toolbar theme or a reported swatch text colour.
     */
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;

    /**
     * Flipped by each titleBlinker tick; its value decides whether the next tick shows or hides
     * the time label.
     */
    private boolean titleBlinkOn = false;

    /**
     * Bound to the thread that constructs the activity; task callbacks post dialog work through
     * it.
     */
    private final Handler mainHandler = new Handler();

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The request code for the system write-settings screen. It stays apart from the codes 1 to 3
     * that requestSetTrackAsSound uses for the storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int PROGRESS_UPDATE_MS = 1000; // how often to refresh seek bar

    // State keys
    private static final String SAVED_LIST_INDEX = "listIndex";
    /**
     * This key, SAVED_CURRENT_TRACK and SAVED_LIST_INDEX go into the activity's private
     * preferences in saveScrollPosition; the keys after them belong to the instance-state Bundle.
     */
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_7HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is read through the binder's serviceRef; the null checks below
            // cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlists are reconciled, so it only has an effect when the service
            // already holds a playlist that isSameAs this one.
            updateNowPlayingUi();

            // A connection to a paused service on this playlist starts the time label blinking
            // straight away, the same as a Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // A non-empty service playlist that isSameAs this one replaces the local instance, so
            // the screen and the service share one index and state. An empty or missing service
            // playlist is replaced by this one. A non-empty service playlist for some other list
            // is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index requested by the launch intent takes priority over
                // autoPlayPending; the return keeps the pending track-0 start from also firing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service switches to the shared audio_cache.dat file first and then merges
            // the entries from this activity's own cache file, so the sync task that follows sees
            // both.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio87590_cache.dat");
            // A new sync task is started on every connection; onStop cancels it and drops the
            // reference.
            cacheUpdateTask = new CacheSyncTask();
            cacheUpdateTask.activity = Radio87590.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible, giving the paused blink;
     * stopTimeBlink stops the timer and makes the label visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and the time label, and reposts itself every
     * PROGRESS_UPDATE_MS only while the service reports that it is playing, so the updates stop on
     * their own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted through the seek bar when there is one, and
                        // through the time label otherwise.
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored before anything touches
        // the playlist.
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Analytics
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio87590");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id of each entry encodes the action and the item id carries the row index;
        // onContextItemSelected decodes the pair. An invalid row produces no menu.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, so tablets without a phone radio never see it.
        if (canSetRingtone && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // Download entries appear only for downloadable items and only while the cache service is
        // bound. A cached item offers delete (19); any other offers download-and-play (11),
        // download (12) and cancel (13).
        if (item != null && item.isDownloadable() && audioCacheService != null) {
            if (audioCacheService.isCached(item.uri)) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87590_activity_title);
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
        // The parent activity class names come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the system write-settings screen. If writing is now allowed and a
        // request is waiting, it goes on to the storage permission step; otherwise the waiting
        // request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        requestSetTrackAsSound(pendingPermissionType, pendingItemIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the current playlist to the service and then sends the play action
                // with the playlist's current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Analytics
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio87590");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // While the service is not on this playlist, previous and next only move the local
            // cursor and redraw the list; once it is, the service's previous and next actions are
            // sent instead.
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            }
        }
        else if (id == R.id.next) {
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, with a toast
            // describing the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The mode is read from the playlist (OFF when unknown), and each tap cycles
            // OFF to ONE_TRACK to ALL_TRACKS to OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; an id of -1 is passed to
        // the superclass untouched.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 follow the same path. With settings writable they go straight to
            // the storage permission step; otherwise the system write-settings screen is requested
            // first. Each group number travels on as the pending type.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetTrackAsSound(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSetTrackAsSound(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSetTrackAsSound(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // formatTrackLabel already wraps the text in the listening_to string,
                            // so the app-name fallback applies only when it returns an empty
                            // string.
                            String shareString = formatTrackLabel(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is remembered before dialog 3 is shown, because onPrepareDialog
                        // reads trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams are excluded because there is no finished file to download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart from earlier ones,
                        // since extras alone do not make Android treat two PendingIntents as
                        // different.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio87590_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                        }
                        // The nested load intent names Radio87590_playlist.json, the same file
                        // that savePlaylist and loadPlaylist use, so the service side can restore
                        // this playlist before playing.
                        Intent loadIntent = Radio87590_PlaylistManager.createLoadIntent(
                                this, "Radio87590_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise it
                            // is started with a DOWNLOAD intent that carries the same URI and
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false,
                                        true, playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }

                            // Analytics
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio87590");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
                                    audioItem.uri);
                            // Same as group 11, but with AUTOPLAY false and no play intent, so the
                            // file is only fetched.
                            cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // play
            case 15: // play save
                playTrack(index);

                // Analytics
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio87590");
                break;
            case 16: // pause
                // Pause and stop act only when this row is the current row of the service's own
                // playlist, so the menu on another row cannot halt what is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: // reset
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    // For the row now loaded in the service, playback is rewound and the stored
                    // cache progress set to 0. For any other row only the cache progress is
                    // zeroed, which needs the cache service. The list is redrawn only when one of
                    // these ran.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        doUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service, deletion is asked for by starting it with
                        // a DELETE intent for the item's URI.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass and return its answer; every handled group
                // falls through to return true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // This local shadows the field. The check before loadPlaylist reads both, so either a
        // restored flag or a pending info item forces an age limit of zero.
        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Radio87590_activity_title);

        // The controls stub inflates radio_controls, and setInflatedId(View.NO_ID) makes the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated, since they live in the
        // inflated layout.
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

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getThemeId(this);
        }

        if (savedInstanceState != null) {
            // The chained assignment sets both the field and the local from the saved flag.
            showingTrackInfo =
                    this.showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadTrackInfoHtml =
                    savedInstanceState.getString(SAVED_LAST_BAD_7HTML);
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // A restored status text is written to the title at once, before any service
            // connection.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        // Check parent Intent for track to auto-play
        Intent intent = getIntent();
        // Read only on first creation, so recreating the activity after rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is loading or expanding, its broadcast delivers the playlist;
        // otherwise the playlist is built here or loaded with an age limit.
        boolean hasSavedPlaylist = Radio87590_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is idle, an expandable playlist is loaded from its JSON file with an
        // age limit of 1000 × 60 × 60 × 24 = 86,400,000 ms (24 hours), or 0 while track info is
        // showing; a fixed playlist is built here straight from the resource arrays.
        if (!hasSavedPlaylist) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87590_track_types,
                    R.array.Radio87590_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long ageLimit = 1000 * 60 * 60 * 24; // 24 hours
                if (this.showingTrackInfo || showingTrackInfo) {
                    ageLimit = 0;
                }
                loadPlaylist(ageLimit);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio87590/radio_playlist_6";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio87590_track_files,
                        R.array.Radio87590_track_titles, R.array.Radio87590_track_descriptions,
                        R.array.Radio87590_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // updateAdapter attaches the new list and may start auto-play if the service is
                // already connected.
                updateAdapter();
            }
        }
        else {
            // While the manager is busy its broadcast delivers the playlist. On a fresh start the
            // expandable flag and the refresh flag are recomputed here; on restore the saved
            // values stay.
            if (savedInstanceState == null) {
                needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87590_track_types, R.array.Radio87590_track_files);
            }
            // An expansion already running in the playlist manager should show the refresh progress
            // at once.
            if (Radio87590_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Control volume with hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Fills the content ad area when the activity is created; onDelayedAdLoad loads it again
        // later.
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // With -1 the text colour comes from the toolbar theme rather than from a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog, built once around trackInfoView; OK and cancel both
        // clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops
        // the fetch and removes the dialog so the next show builds a new one.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept as an always-visible action with its own icon; with sharing
        // turned off it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that can be refreshed. A progress request made
        // before the menu existed is replayed here through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's three-argument overload with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Update content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped before the superclass tears the
        // activity down; stopTimeBlink also makes the time label visible again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can restore it when the
                // expanded playlist arrives.
                saveScrollPosition();
                refreshPlaylist();
                handled = true;

                // Analytics
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio87590");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.share:
                handled = true;
                String shareString = "";
                // The service's now-playing text is used unless it equals the no-track string,
                // with the stream URI of a remote item appended after a space. Without a service
                // track, the playlist's current item is formatted instead, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, name);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareString = formatTrackLabel(item1);
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                break;
            // The shuffle items leave handled false, so after setPlaylistMode they are also passed
            // to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(orderMode, null);
                break;
            case R.id.shuffle_mode_on:
                orderMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(orderMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they reach
                // the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row current whenever the activity leaves
        // the screen.
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise; the title falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    }
                    else {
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
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    }
                    else {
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
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    }
                    else {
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
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    }
                    else {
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
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; before layout there is nothing to scroll.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item1 = trackInfoItem;
                if (item1 != null) {
                    // Live streams get a stream-info lookup on their URI unless that URI failed
                    // last time, in which case empty info is shown at once. Other items read tags
                    // through an asset task or a URI task.
                    if (item1.type.isLiveStream()) {
                        final String html = item1.uri;
                        if (isNewTrackInfoHtml(html)) {
                            trackInfoItem = item1;
                            MediaLoader.MediaLoadListener listener = new MediaLoader.MediaLoadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // A null result, or one that is identical to
                                    // StreamInfo.empty(), marks this URI as failed so the next
                                    // request skips the lookup.
                                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                        lastBadTrackInfoHtml = html;
                                    }
                                    showTrackInfo(item1, streamInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{html});
                        }
                        else {
                            showTrackInfo(item1, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item1;
                        if (item1.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio87590MetadataCallback(this, item1));
                            trackInfoTask = task;
                            try {
                                String audioFile = item1.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is joined to the file name; for
                                // example, folder audio and uri a.mp3 open audio/a.mp3 from the
                                // assets.
                                if (folder != null && !"".equals(folder)) {
                                    audioFile = folder + "/" + audioFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(audioFile);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the task is dropped and the
                                // error runnable is posted to the main handler so the user sees
                                // the failure.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio87590ErrorRunnable(this, item1));
                                }
                            }
                        }
                        else {
                            TrackInfoTask2 task = new TrackInfoTask2(new Radio87590MetadataCallback(this, item1));
                            trackInfoTask = task;
                            task.execute(new String[]{item1.uri});
                        }
                    }
                }
                else {
                    // Reached when dialog 3 is shown without an item; a toast runnable is posted
                    // and the error is recorded in analytics.
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoToastRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type passed as requestCode in requestSetTrackAsSound, for
        // example 2 maps to TYPE_NOTIFICATION. Nothing is set unless the first result is a grant.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether granted, refused or meant for
        // the superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart. An EXPANDED status triggers a new expansion,
        // a SAVED status reloads with the 24-hour age limit, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio87590_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long ageLimit = 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(ageLimit);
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
        // Marks that the activity is being recreated; the next onPause clears the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The info item is saved only while a fetch is pending; lastBadTrackInfoHtml and the flags
        // are saved every time.
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_LAST_BAD_7HTML, lastBadTrackInfoHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind starts service
        if (!audioServiceBound && !audioServiceBinding) {
            // Binding with BIND_AUTO_CREATE creates the audio service if it is not running; the
            // START action and player type 3 go with the bind intent.
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Unlike the audio binding, this one has no pending flag; cacheServiceBound turns true
        // only once the connection callback arrives.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // The receivers are registered with the local broadcast manager only when they are null;
        // onStop unregisters them and sets them back to null, so each start registers exactly one
        // of each.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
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
            intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Has an effect only when an already connected service holds this playlist; otherwise the
        // service connection callback does the refresh.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio87590_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding, since a save started during those would overlap its work.
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind stops service
        if (audioServiceBound) {
            // Unbinding resets both the bound and the binding flags, so the next onStart binds
            // again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        if (currentTimeView != null) {
            // The pending progress tick posted through the time label is removed so it cannot run
            // while stopped.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so that the next setTrackTitleText or resetSeekAndTime
        // looks them up again; updateNowPlayingUi also rewrites the title once this is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textBodyColor) {
        // A swatch of -1 means none was found; the controls background is then left alone, but the
        // text colour is still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(textBodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarTheme(int textColor) {
        // With -1 the primary colour comes from the toolbar theme, and if the theme is 0 the
        // previous primary colour stays. The secondary colour is then derived from the theme and
        // the primary colour.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context resId = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryColor(resId);
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context resId = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(resId, primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the cached fields on purpose, so tinting does not fill the view
        // caches.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.action.SAVE",
                null, this, Radio87590_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio87590".concat("_playlist.json"));
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // starts, because the service reads it from there rather than from the intent.
        Radio87590_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private static String buildEventName() {
        // Always returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    // Called when expanding playlist
    private void refreshPlaylist() {
        // The manager is seeded with a playlist built with no tracks added, carrying the key and
        // modes. The EXPAND intent then supplies the resource array ids and the file name, and
        // asks for a save once expansion is done. The progress action is shown at once.
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio87590_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio87590/radio_playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio87590_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87590_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87590_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87590_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87590_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio87590".concat("_playlist.json"));
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Called when loading playlist
    private void loadPlaylist(long infoTimeout) {
        // The age limit in milliseconds goes through unchanged; onCreate passes 86,400,000 or 0
        // and onRestart passes 86,400,000.
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.action.LOAD",
                null, this, Radio87590_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio87590".concat("_playlist.json"));
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", infoTimeout);
        startService(intent);
    }

    private String formatTrackLabel(AudioItem audioItem) {
        // For a title Song with artist A and album B the text becomes Song (A, B); a remote item
        // then gets a space and its URI appended. With no title only the URI is used, and the
        // result is always wrapped in the listening_to string.
        String shareString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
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
                shareString = title;
            }
            else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    shareString = audioItem.uri;
                }
            }
        }
        shareString = getString(R.string.listening_to, shareString);
        return shareString;
    }

    private void hideRefreshAction() {
        // Collapses the progress action and also cancels any deferred request to show it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode comes from the saved preference, then the playlist, then the service, and is
        // SEQUENTIAL when none exists.
        Playlist.ShuffleMode orderMode = null;
        // Playlist.ShuffleMode.valueOf throws IllegalArgumentException for a stored name that is
        // not one of its constants; the preference is written only by setPlaylistMode using
        // mode.name().
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            orderMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            }
            else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // One preferences file shared by name, where setPlaylistMode and setRepeatMode store the
        // modes.
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", MODE_PRIVATE);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local cursor moves even when playback cannot start, so the list still highlights
            // the chosen row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Playback starts only when the adapter yields an item and a service reference exists; the
        // playlist, player type and play action are sent together.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            // If the service is not bound it is bound with the same play intent, and the method
            // returns early because the connection callback updates the UI.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    // Copies the playing position from the service playlist into a newly loaded one
    private void syncServicePlaylist(Playlist syncPlaylist) {
        // When the service playlist does not match the current list and is not the same list as
        // the new one, the method returns before handing anything to the service. Otherwise the
        // service's index is kept if its item agrees with the service's current item; if not, the
        // current item is looked up in the new list by object and then by URI. A valid index is
        // applied and the playback state copied.
        if (audioService != null && syncPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(syncPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        // Fall back to looking the item up by URL
                        if (currentAudioItem != null) {
                            currentIndex = syncPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = syncPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (syncPlaylist.isValidIndex(currentIndex)) {
                        syncPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                syncPlaylist.playbackState = audioService.getState();
            }
            // Any new playlist that gets past the checks above becomes the service's playlist,
            // whether or not the service had one before.
            audioService.setPlaylist(syncPlaylist);
            audioService.playerType = 3;
        }
    }

    // Handles actions from audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds a playlist that isSameAs this one,
            // so another list's playback never touches these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

                // The STATE extra is parsed with valueOf, which throws for a missing or unknown
                // state name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateText);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked, but a no-track message stays as it is.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; the seek bar is updated only
                    // when it has been looked up.
                    position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no-track string. A title that arrives while the service
                // is stopped is blanked unless the current status is already the no-track string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null) {
                    String noTrack = getString(R.string.no_track);
                    if (!statusText.equals(noTrack)) {
                        title = "";
                    }
                }
                setTrackTitleText(title);
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a broadcast without a message
                // leaves the title unchanged.
                String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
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

            }
            else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before the playlist is swapped, so it asks whether the service
                // had no playlist or the one being replaced; only then is the new one pushed to
                // the service.
                boolean serviceHasCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist longPlaylist = Radio87590_PlaylistManager.getLoadedPlaylist();
                if (longPlaylist != null) {
                    // The loaded list always gets repeat OFF and the saved shuffle mode, whatever
                    // the file stored.
                    playlist = longPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The adopted list is written back through the manager right after loading.
                    savePlaylist();
                    if (serviceHasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceHasCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist longPlaylist2 = Radio87590_PlaylistManager.getLoadedPlaylist();
                if (longPlaylist2 != null) {
                    playlist = longPlaylist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Unlike the load case there is no savePlaylist here, since refreshPlaylist
                    // asked the manager to save after expanding; the progress action is collapsed
                    // in every case.
                    if (serviceHasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("com.mivorio.dev396765.app379971.Radio87590.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra is parsed with valueOf; only ERROR_EXPANDING changes
                    // anything, and it collapses the progress action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    private void updatePlayPauseButtons(boolean shouldPlay) {
        // The pause button shows only when playback is requested and the service holds this
        // playlist; in every other case the play button shows. Exactly one of the two is visible
        // whenever both exist.
        boolean isPlaying = shouldPlay && isPlayingThisPlaylist();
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

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, paused or stopped
        // included, not only while audio plays.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateNowPlayingUi() {
        // Does nothing until a connected service holds this playlist. The title is written only
        // when the cached title view is null, and the time comes from the service position, with
        // -1 shown as 0:00.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Track
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                // Time
                int pos = audioService.getPosition();
                String timeString;
                if (pos != -1) {
                    timeString = TimeFormatter.format(pos);
                }
                else {
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the callback before posting keeps a single progress tick chain
                    // running however often this is called.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Play - Pause
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void resetSeekAndTime() {
        // Looks up and caches the seek bar if needed, then zeroes it and the time label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopTimeBlink() {
        // Stops the blink timer only when the time label exists, and leaves the label visible so a
        // hidden phase cannot stick.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void setTrackTitleText(String s) {
        // The status is recorded even when no title view can be found, so it can be saved and
        // compared later.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        // Looks up and caches the time label on first use; the text is dropped silently if the
        // layout has none.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist, and the saved scroll row is restored after both.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio87590));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit launch index plays when the service is stopped, or when it is paused on
            // another playlist (&& binds tighter than ||); the index is used up either way.
            if (autoPlayTrackIndex >= 0) {
                boolean serviceHasCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !serviceHasCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without an index, track 0 plays only when autoPlayPending is set, and under the
                // same stopped-or-paused-elsewhere rule.
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceHasCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !serviceHasCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void saveScrollPosition() {
        int scrollPosition;
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION turned into 0, together with
            // the playlist's playback state name and current index. commit writes synchronously,
            // so the values are on disk before the activity can be killed.
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor viewEditor = preferences.edit();
                if (viewEditor != null) {
                    viewEditor.putInt(SAVED_LIST_INDEX, scrollPosition);
                    if (playlist != null) {
                        viewEditor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        viewEditor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    viewEditor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the stored row, or to row 0 if none was saved.
            int scrollPosition = preferences.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void setTrackAsSound(int index, int type) {
        // The ringtone service needs mounted external storage, a valid row and a non-live item; a
        // ringtone additionally needs a phone-capable device, while notification and alarm sounds
        // do not.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService, which reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types are named; any other value throws
        // IllegalArgumentException, and every caller here passes one of the three.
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

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone capable; only PHONE_TYPE_NONE counts as
        // no phone.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to the local playlist, to the service's playlist if one exists, and
        // to the PLAYLIST_MODE preference that getShuffleMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, to the local playlist and to the REPEAT_MODE preference; a
        // null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created empty on first use and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int permissionType, int index) {
        // The pending request is stored before the dialog opens. OK opens the system
        // write-settings screen for this package under request code 50, which onActivityResult
        // handles; Cancel, any other button, or dismissing the dialog clears it.
        pendingPermissionType = permissionType;
        pendingItemIndex = index;

        String messageString = getString(R.string.write_settings_permission_request);

        showPermissionDialog(messageString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void requestSetTrackAsSound(int type, int index) {
        // The pending pair is stored first because the dialog callbacks, the permission result and
        // the dispatch below all read it.
        pendingPermissionType = type;
        pendingItemIndex = index;

        int permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, either an explanation dialog or the system prompt is shown,
        // using the sound type as request code. The method then returns, and
        // onRequestPermissionsResult finishes the work.
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                String messageString = getString(R.string.file_save_permission_request);

                showPermissionDialog(messageString,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87590.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }
        // Permission already granted: the type is dispatched at once (1 ringtone, 2 notification,
        // 3 alarm) and the pending pair cleared.
        switch (pendingPermissionType) {
            case 1:
                setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void showPermissionDialog(String messageString, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the button constant
        // it receives.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(messageString)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so it is always
        // allowed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The task and item are cleared right away; the dialog work is posted to the main handler
        // because the result may come from a task callback.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is shown, so both are never
                    // on screen together.
                    removeDialog(3);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        // A non-empty song title is added under the station title after a blank
                        // line; the stream block lists online status, current and unique
                        // listeners, peak, maximum and bit rate, one per line.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + streamInfo.getSongTitle();
                        }
                        // Any non-zero status reads as online, and zero as offline.
                        String online = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                        trackInfoShoutcast =
                                online + newline +
                                        currentListeners + newline +
                                        peakListeners + newline +
                                        maxListeners + newline +
                                        bitRate;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared on this path, so only title,
                    // stream and description sections can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label reads Invalid when this URI is the one recorded as failed, and
                    // Valid otherwise.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(audioItem.uri) ?
                                    "Valid 7.html" :
                                    "Invalid 7.html");
                }
            });
        }
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        trackInfoTask = null;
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

    private boolean isNewTrackInfoHtml(String html) {
        // Null never counts as new, and only the most recent failure is remembered; after URI A
        // fails and then URI B fails, A is looked up again.
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    private boolean isCachedFile(String path) {
        // False when the cache service is unbound or the path is empty; otherwise the service maps
        // the name to a cache path and the file's existence decides.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is deferred through startProgressWhenReady until
        // onCreateOptionsMenu finds one.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Raw AsyncTask types, so the result is a boxed Boolean. The activity field must be set before
     * execute, since every step reads the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87590 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            AudioCacheService audioCacheService = this.activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                int count;
                // Wi-Fi state is read once per run and decides whether queued items start
                // downloading.
                boolean wifiAvailable = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the comparison item is
                    // AudioItem.empty().
                    AudioItem currentAudioItem =
                            isPlayingThisPlaylist ?
                                    this.activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.containsItem(url)) {
                                CacheItem item = audioCacheService.getItem(url);
                                // A pinned item stays pinned only while its file is present; a
                                // downloaded item is pinned in that case and reset to NONE
                                // otherwise.
                                if (item.cached) {
                                    // Drops the pinned flag when the file behind a cached item is
                                    // gone.
                                    if (!this.activity.isCachedFile(item.fileName)) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFile(item.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is the one read before the fixes above. With Wi-Fi and
                                // state QUEUED, a downloadable non-live item is downloaded;
                                // otherwise a PLAYING or STREAMING entry that is not the service's
                                // current item becomes STOPPED.
                                CacheItem.CacheState status = item.state;
                                if (!wifiAvailable || status != CacheItem.CacheState.QUEUED) {
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isCurrentAudioItem) {
                                            audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only file-presence checks run; the continue statements
                    // skip entries that need no fix, so changed is set only when a flag or state
                    // was rewritten.
                    count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioCacheService.containsItem(url)) {
                                CacheItem item = audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (!this.activity.isCachedFile(item.fileName)) {
                                        audioCacheService.setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFile(item.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                if (this.activity.audioCacheService != null) {
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The list is redrawn only when the task was not cancelled and at least one cache
            // entry changed.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
