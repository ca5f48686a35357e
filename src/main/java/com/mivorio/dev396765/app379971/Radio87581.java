/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and binds to
 * AudioService for playback and to AudioCacheService for download state. The playlist is either
 * built directly from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio87581_PlaylistManager, which hands the result back through a static slot and a local
 * broadcast. Playback commands go to the service as intents, and state comes back as local
 * broadcasts that update the title, elapsed time, seek bar, buttons and list rows. Bindings and
 * receivers are set up in onStart and released in onStop. Binding the cache service starts a
 * background pass that reconciles cache records with the files on storage. Context-menu entries
 * set ringtones behind two permission gates, share, download, delete, and open a track-info flow
 * that moves through progress dialog 3 into info dialog 2.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause and stop buttons and as the PlaylistAdapter's
 * row-click and row context-menu listener, so row taps and context actions all end in handlers of
 * this class.
 */
public class Radio87581 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Starts as STREAM and is replaced in each onStart with the player type stored in
     * PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new shuffle or repeat message replaces the
     * one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only from a toolbar swatch in onToolbarSwatchReady and used as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Replaced by applyThemeColors, which onCreate calls as its last step and onToolbarSwatchReady
     * calls again; after that it tints the play, pause and stop icons and colors the title and
     * time text.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind twice; cleared with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * These four flags gate both the context-menu entries and the matching branches in
     * onContextItemSelected; with these initial values only the share entry of the four is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Obtained from the binder in onServiceConnected and only dropped in onDestroy, so it can
     * remain non-null after an unbind; code that needs a live connection checks serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Flipped on every blinker tick; it decides whether the next tick shows or hides the
     * elapsed-time view.
     */
    private boolean blinkVisible = false;
    private TextView titleView;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private TrackInfoLoader trackInfoLoader;
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * Set when a configuration-change retain happens and cleared again on every onPause.
     */
    private boolean wasRetained;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Decides whether the refresh item stays in the options menu; true whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; also saved across recreation.
     */
    private boolean refreshSpinning;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index asked for by the launching intent, or -1 for none; cleared once it has been
     * acted on so a reconnection does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 once the service and playlist are both ready; onCreate resets
     * it to false on every creation.
     */
    private boolean autoPlayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * The six trackInfo fields plus the scroll offset hold what dialog 2 displays; they are saved
     * in onSaveInstanceState so a rotated dialog is refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; parcelled as
     * "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the running CacheSyncTask so onStop can cancel it.
     */
    private CacheSyncTask trackInfoTask;
    private boolean playlistExpandable;
    /**
     * Resolved lazily in onCreate and passed to AppUtils.getAppName for share-text fallbacks.
     */
    int themeIndex = -1;
    /**
     * Ringtone type 1 to 3 of a pending ringtone, notification or alarm request, or -1 when none;
     * it also serves as the permission request code.
     */
    private int permissionRequest = -1;
    /**
     * Playlist position of the pending ringtone request, or -1; kept across the trip to the system
     * settings screen and the runtime permission prompt.
     */
    private int permissionItem = -1;
    /**
     * Uri of the last live stream whose info lookup came back empty; volatile because it is
     * written from the info-task callback and read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Mirrors the text last put in the title view, kept even when the view is missing, and saved
     * as "StatusText".
     */
    private String statusText;
    /**
     * True while dialog 2 is meant to be visible; both of its dismiss paths clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the
     * service's and starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself, so this cast relies on
            // the service running in the same process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons right away, because broadcasts sent before the
            // bind would have been missed.
            updateNowPlayingUi();
            // A paused player of this playlist makes the elapsed time blink as soon as the
            // activity reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service already holds a non-empty playlist that is the same as ours, the
            // service's instance is adopted so both sides share one current index and state;
            // otherwise ours is given to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The player-type value 3 is set here and everywhere else this activity
                        // hands a playlist to the service, and is also sent as the PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance too, so the rows reflect
                        // the service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one; the activity's
                    // playlist becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over the generic track-0 request;
                // both flags are cleared and the method returns so only one play intent is sent.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same in-process binder pattern as the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service switches to its main record file first and then merges this
            // activity's own cache file into it; the sync pass below reads the merged records, so
            // this order matters.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio87581_cache.dat");
            // The host must be set before execute, because doInBackground reads the playlist and
            // both services through it.
            trackInfoTask = new CacheSyncTask();
            trackInfoTask.host = Radio87581.this;
            trackInfoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the loader together with the flag so nothing keeps using it after the cache
            // service is gone.
            trackInfoLoader = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each call flips blinkVisible after applying it, so successive ticks alternate visible
        // and invisible; nothing happens until the time view has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and elapsed time; it reschedules itself
     * only while the service reports playing, so pausing or stopping ends the loop until
     * updateNowPlayingUi posts it again.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none yet, and the text then reads
                    // 0:00; for example 65000 is passed to TimeFormatter and shown as formatted
                    // time instead.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Rescheduling goes through whichever view is present, the seek bar when
                        // it has been looked up and otherwise the time view.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // region Overrides

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics title.
        return getString(R.string.Radio87581_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row taps with a negative position are ignored; RecyclerView reports -1 for rows no longer
     * bound. The return values of buildEventName and getActivityTitleForAnalytics are not used;
     * the event sent uses fixed strings.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio87581");
    }

    /**
     * The group id of each entry encodes the action and the item id carries the playlist position,
     * which is how onContextItemSelected later finds the track: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel, 19 delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist produce no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices with a phone radio, matching the later check
            // in setRingtoneFromItem.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a downloadable item and a bound cache service: a cached file
            // offers only deletion, otherwise download-and-play, download and cancel are offered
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

    /**
     * Play, pause and stop go to the service as intents only while it is bound. Previous and next
     * go to the service when it holds this playlist, and otherwise just move the local cursor and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over on every play press, so the service plays what
                    // this screen shows.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio87581");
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the local cursor changes which row the adapter highlights, hence the
                    // full redraw.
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
                // The current mode comes from getPlayOrderMode, so the saved preference decides
                // which way the toggle goes.
                if (getPlayOrderMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF; each press moves OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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

    /**
     * Decodes the group id set in onCreateItemContextMenu as the action and the item id as the
     * playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist position, so the entry belongs to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info opens progress dialog 3; onPrepareDialog for that dialog reads pendingTrack
        // and starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrack = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // For ringtone, notification and alarm the type number 1, 2 or 3 is carried
                // through both permission steps: write-settings first, then the storage permission
                // in checkRingtonePermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // The intent stays null when the item or playlist is missing, so only the
                    // toast is shown.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String shareText = buildTrackTitle(selected);
                            // buildTrackTitle normally returns text; the app-name message is used
                            // only when it comes back empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Download-and-play: a PendingIntent that asks AudioService to play this position is
            // built and given to the cache service to fire once the file is downloaded.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Live streams are never downloaded, even if the item reports itself
                    // downloadable.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; with flags of 0 a matching
                        // earlier PendingIntent would be reused with its old extras, so distinct
                        // codes keep each download's track index and title.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // The playlist id, manager prefix and load intent let the service
                            // reload this playlist from "Radio87581_playlist.json" if it no longer
                            // holds it when the download finishes.
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio87581_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio87581_PlaylistManager.createLoadIntent(this,
                                "Radio87581_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio87581");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download: the same two routes as above, with AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling requires a bound cache service; otherwise the entry is consumed
                // without effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Both groups start playback of the chosen position exactly as a row tap does.
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio87581");
                break;

            case 16:
                // Pause and stop act only when the chosen row is the service's current track of
                // this same playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resetting progress: for the service's current track the live position is reset as
            // well as the cached progress; for any other track only the cached progress is zeroed,
            // which needs the cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the downloaded file, through the bound cache service or by starting it with
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(selected.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass; every handled group returns true below.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed as request codes by
     * checkRingtonePermission, so the code alone says which sound to set for permissionItem.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, granted, denied or unrelated, so a stale
        // position cannot be reused.
        permissionRequest = -1;
        permissionItem = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int defaultColor) {
        // A value of -1 means no swatch color; the controls bar then keeps its background and only
        // the theme colors are reapplied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's default color becomes the primary tint for buttons and text.
        applyThemeColors(defaultColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered; onStart and onStop rely on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87581_activity_title);

        // The controls stub is filled with the radio layout; an inflated id of NO_ID leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached; updatePlayPauseButtons uses the same fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row content changes never resize the list, so the fixed-size hint lets RecyclerView skip
        // relayout on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeId(this);
        }

        // Restore saved state
        boolean restoringTrackInfo = false;
        // Restores track-info and refresh state; a pending fetch also counts as restoring track
        // info, which makes the playlist load below use a max age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key is spelled as in onSaveInstanceState; the two must match exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
                // Reapplies the saved title text so the header is not blank before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh launch, so a recreation after rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no second request is sent; the result
        // arrives through PlaylistManagerReceiver.
        if (Radio87581_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed from the type and file arrays;
                // after recreation the saved value is kept.
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio87581_track_types,
                                R.array.Radio87581_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio87581_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the spinner, or records it for when the menu
                // exists.
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio87581_track_types,
                            R.array.Radio87581_track_files);

            // Expandable playlists are loaded from the saved file by the manager; a not-loaded
            // reply makes the receiver expand the playlist instead.
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // 24 * 60 * 60 * 1000 = 86400000 milliseconds; 0 is passed instead while track
                    // info is showing or being restored.
                    maxAge = 86400000; // 24 hours
                }
                loadPlaylist(maxAge);
            } else {
                // Configure defaults that will be applied to the new playlist.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // The same key is used in expandPlaylist, so both ways of building give the
                // playlist the same key.
                expander.key = "Radio87581/radio_playlist_3";

                expander = expander.addTracks(this,
                        R.array.Radio87581_track_files,
                        R.array.Radio87581_track_titles,
                        R.array.Radio87581_track_descriptions,
                        R.array.Radio87581_track_types);

                // Set play order mode.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the saved preference, while repeat always starts OFF.
                expander.shuffleMode = getPlayOrderMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            // Recorded only when a default display is available; otherwise the field stays -1.
            displayRotation = disp.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Keeps the share item as an always-visible action when showShareAction is set, and keeps the
     * refresh item only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        //noinspection PointlessBooleanExpression,ConstantConditions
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // available.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the field makes later start and stop calls fall back to the refreshSpinning
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass overload that takes the inflater, with the final flag set to
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled only when it consumed the item; otherwise the superclass sees the
     * same selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode order;
        Playlist.RepeatMode repeat;

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.refresh: {
                // The list position is saved first so it can be restored after the expanded
                // playlist replaces the adapter's data.
                saveScrollPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio87581");

                // A second event goes out under the activity type, with no label.
                Analytics.trackEvent(getActivityTypeForAnalytics(),
                        "Refresh", null);

                handled = true;
            }
            break;

            // Shuffle selections update the mode without a toast.
            case R.id.shuffle_mode_on: {
                order = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(order, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(order, null);
            }
            break;

            case R.id.repeat_mode_all: {
                // Repeat selections are ignored without a playlist and then fall through to the
                // superclass.
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;

            // Builds the share text from the service when it has a track, otherwise from the
            // playlist's current item, and falls back to the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    // Remote items add their uri; for example the text for "Song" becomes the
                    // listening_to message followed by a space and the stream uri.
                    if (item2 != null && item2.isRemote()) {
                        String streamUri = item2.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += streamUri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = buildTrackTitle(item2);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Both dialogs are managed dialogs, built once per id and cached by the activity until
     * removeDialog; onPrepareDialog refills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read from it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Both the OK button and cancelling clear the flag, so the dialog
                                // is not shown again after recreation.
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
            }
            break;

            case 3: {
                // An indeterminate spinner shown while track info is fetched; showTrackInfo
                // removes it when the result is posted.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the track; the dialog is removed
                        // only when a fetch was running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the saved trackInfo fields; dialog 3 starts the fetch for
     * pendingTrack, so showing it again after recreation restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to a fixed placeholder string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections shows its heading, divider and text only when its text
                // is non-empty, and otherwise hides all three so no empty heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description can be long enough to scroll, so only this branch
                        // restores the scroll offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query the station page, local assets read their file descriptor, and
            // everything else is read from the uri by TrackInfoTask2.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream whose last lookup came back empty is not fetched again and goes
                    // straight to an empty result.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask htmlTask = new StreamInfoTask(new MediaLoader.MediaLoadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A null or empty result records this uri, so the next request for
                                // it skips the network.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        });
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{track.uri});
                        // Returning here leaves dialog 3 up until showTrackInfo removes it.
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                // Stored again because the asset error path below clears it.
                pendingTrack = track;
                if (track.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio87581MetadataCallback(this, track));
                    infoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set; for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            // Posted, because this runs while the dialog is being prepared and
                            // the fallback removes that dialog.
                            handler.post(new Radio87581ErrorRunnable(this, track));
                        }
                        return;
                    }
                }
                // Everything that is neither a live stream nor an asset is read from its uri by
                // TrackInfoTask2.
                TrackInfoTask2 mediaLoader = new TrackInfoTask2(new Radio87581MetadataCallback(this, track));
                infoTask = mediaLoader;
                mediaLoader.execute(new String[]{track.uri});
                return;
            }

            // With no pending track the error toast is posted rather than shown directly, and the
            // failure is logged to analytics.
            if (handler != null) {
                handler.post(new Radio87581ToastRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, so a change made in the preferences screen applies when
        // returning here.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type tell it which player this client wants.
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Guarded only by cacheBound, which is set in the connection callback, so two quick starts
        // before it connects can both bind.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so there is exactly one registration per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called here as well as on connect, because an already-bound service does not connect
        // again.
        updateNowPlayingUi();
    }

    /**
     * Releases everything onStart set up, in reverse: first backs up an expandable playlist, then
     * cancels the cache sync, unbinds, unregisters receivers and stops the ticker.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Backup playlist
        if (playlistExpandable && !Radio87581_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
            currentTimeView.removeCallbacks(progressTicker);
        }

        // Forgetting the cached title view makes updateNowPlayingUi write the title again on the
        // next start; the seek bar is looked up again on the next Stopped state.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled before super.onDestroy so its result is not posted to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null) {
            // Stops the pause blinker so it does not keep ticking after the activity is gone.
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track is saved only while a fetch is pending; onCreate treats its presence as a
        // fetch to resume.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state to preferences each time the activity leaves
        // the foreground.
        saveScrollPosition();
        wasRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only the flag is recorded; the retained object comes from the superclass.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist resumes the manager's work according to the status
        // it last wrote: EXPANDED expands again, SAVED reloads with a 24-hour max age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            // Ad state is reset before a reload so banners are requested again.
            AdManager.reset();
            PlaylistStatus status = Radio87581_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again once the superclass signals a delayed load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the write-settings screen was opened; the grant is read
        // again here because that screen returns no useful result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Settings write permission granted
                if (permissionRequest != -1 && permissionItem != -1) {
                    // With write access granted, the pending request moves on to the storage
                    // permission step.
                    checkRingtonePermission(permissionRequest, permissionItem);
                }
            } else {
                // Settings write permission not granted
                permissionRequest = -1;
                permissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // endregion

    private static String buildEventName() {
        // Lowercases the fixed prefix and appends a suffix, always giving "radio_event".
        String eventPrefix = "Radio";
        return eventPrefix.toLowerCase() + "_event";
    }

    /**
     * Ringtone copying and cache-file checks both need storage in the MEDIA_MOUNTED state;
     * read-only mounts do not count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager types to their display names for error messages; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Devices without a TelephonyManager are assumed to have telephony; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            return (type != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so only newer devices
        // ask Settings.System.canWrite.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true :
                Settings.System.canWrite(this));
    }

    /**
     * Records the pending request first, because the answer comes back later in onActivityResult;
     * OK opens the system write-settings screen for this package, and Cancel or dismissing clears
     * the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int menuItemIndex) {
        permissionRequest = ringtoneType;
        permissionItem = menuItemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev396765.app379971");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                });
    }

    private boolean isNewBadHtml(String html) {
        boolean result;
        // True for any non-null uri except the one that last gave empty stream info; null counts
        // as already bad.
        result = (html != null
                && !html.equals(lastBadHtml));
        return result;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A file counts as available only when the cache service is bound, a file name is set, and
        // the path the service builds for it exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // region Internal Helpers

    private void applyThemeColors(int defaultColor) {
        // With -1 the primary color is read from the toolbar theme; if that theme attribute is 0
        // the previous primary color is kept.
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = defaultColor;
        }

        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // color when the theme exists.
        accentColor = primaryColor;

        int actionBarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (actionBarTheme != 0) {
            int textColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, actionBarTheme), primaryColor);
            accentColor = textColor;
        }

        ImageView buttonView = findViewById(R.id.play);
        if (buttonView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the primary color.
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Change colors of other elements
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the list
     * position, and then starts a requested auto-play once the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity passes itself three times: as context, as item-click listener and as
            // context-menu listener.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio87581));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Start a requested auto-play once the service is available.
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on a different playlist;
            // for example a service paused on this same playlist keeps its place and the request
            // is dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so it is honoured at most once.
                autoPlayTrack = -1;

            } else {
                if (!autoPlayPending) {
                    // Returning early leaves autoPlayPending as it was.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Sets the playlist cursor, then asks the service to play that index if the adapter has an
     * item there; it needs recyclerView to exist and does nothing more without a service
     * reference.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (audioItem != null) {
            if (audioService != null) {
                // The playlist is handed over before the play intent, so the index refers to this
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Get the new track info.
                titleView = null;

                // If the bind was lost, the play intent itself is used to bind again, and the
                // connection callback refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index to
     * this activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = 0;
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // ListView.INVALID_POSITION has the same value, -1, that LinearLayoutManager returns when
        // no row is fully visible, so an empty or partly scrolled list saves position 0.
        if (listIndex == ListView.INVALID_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri for
     * remote items, and wraps the result in the listening_to message.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String streamTitle = audioItem.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist =
                        (artist != null && artist.length() > 0);
                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);

                // For example title "Song", artist "A", no album and year "1999" gives "Song (A,
                // 1999)"; with none of the three the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    streamTitle += " (";

                    if (hasArtist) {
                        streamTitle += artist;

                        if (hasAlbum) {
                            streamTitle += ", " + album;
                        }

                        if (hasYear) {
                            streamTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        streamTitle += album;

                        if (hasYear) {
                            streamTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        streamTitle += year;
                    }

                    streamTitle += ")";
                }

                if (audioItem.isRemote()) {
                    if (streamTitle.length() > 0) {
                        streamTitle += " ";
                    }
                    streamTitle += audioItem.uri;
                }

                trackTitle = streamTitle;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the max age in
     * milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.action.LOAD",
                        null,
                        Radio87581.this,
                        Radio87581_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87581_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Starts expanding the template playlist and saving it to a file. */
    private void expandPlaylist() {
        // The application context is used so the service intent does not hold on to this activity.
        Intent intent =
                new Intent("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio87581_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.key = "Radio87581/radio_playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayOrderMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template playlist is handed over through the manager's static slot before the intent
        // is sent, because it is not part of the intent's extras.
        Radio87581_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87581_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87581_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87581_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87581_track_types);

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87581_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not save again.
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Records the pending request, then either sets the sound at once when storage permission is
     * already granted or asks for it, with the ringtone type as request code; the answer arrives
     * in onRequestPermissionsResult.
     */
    private void checkRingtonePermission(int ringtoneType, int menuItemIndex) {
        permissionRequest = ringtoneType;
        permissionItem = menuItemIndex;

        if (ContextCompat.checkSelfPermission(Radio87581.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due,
            // usually after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = this.getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Radio87581.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequest = -1;
                                        permissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    setRingtoneFromItem(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    setRingtoneFromItem(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    setRingtoneFromItem(menuItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }

            // With permission already present the request is finished here, so the pending fields
            // are cleared immediately.
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Without a menu item the request is remembered in refreshSpinning, and onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears a remembered request, so a spinner that never got its item is not started
        // later.
        refreshSpinning = false;
    }

    /**
     * Checks storage, playlist and item, rejects live streams, and refuses ringtones on devices
     * without a phone radio; in every failure case a toast names the reason. Otherwise
     * SetRingtoneService does the copying.
     */
    private void setRingtoneFromItem(int menuItemPosition, int ringtone) {
        boolean externalMounted = isExternalStorageMounted();

        if (externalMounted) {
            if (playlist != null) {
                // This is a user-visible action so rather than continuing, we display a message if the item is null.
                AudioItem audioItem = (playlist.isValidIndex(menuItemPosition) ?
                        playlist.getItem(menuItemPosition) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtone);
                        String message = getString(R.string.unable_to_set_live_stream,
                                typeName);
                        Toast.makeText(Radio87581.this, message, Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtone == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio87581.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(Radio87581.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder goes along because asset uris are relative to it, as in the
                        // asset info path.
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtone);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Radio87581.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Radio87581.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtone);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Radio87581.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Backs up the current playlist to the same file that loadPlaylist reads, handing it to the
     * manager through its static slot.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.action.SAVE",
                        null,
                        Radio87581.this,
                        Radio87581_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87581_playlist.json");
        Radio87581_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist; a service without a
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the current one but is the same list
                // as the new one, the service's current track is located in the new list; a
                // completely different service playlist is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched for, first as an item and
                    // then by uri.
                    if (playlistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = newPlaylist.indexOf(audioItem);
                            if (playlistIndex == -1) {
                                // The expanded list may have a different index so find the same URL.
                                playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes over the service's playback state, so the rows draw the right
                // play marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean result;
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        result =
                (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    private SharedPreferences getPrefs() {
        // A named preference file shared under an activity-level name, separate from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlayOrderMode() {
        // Get current mode.
        Playlist.ShuffleMode playOrder = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            playOrder = Playlist.ShuffleMode.valueOf(savedOrder);
        }
        // Without a saved mode the order falls back to the playlist, then the service, then
        // SEQUENTIAL.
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

    /**
     * Applies the order to both the local and the service playlist, since they can be separate
     * objects, and saves it so getPlayOrderMode returns it next time.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist =
                (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // Show a message
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and saves it; the playlist
     * receiver still resets repeat to OFF when a loaded or expanded playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        // Tell the user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the reused toast's text is replaced and shown
     * again.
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

    private void setTrackTitle(String text) {
        // The text is recorded even when no title view exists, so it is saved and restored with
        // the instance state.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and then cached; the blinker and ticker use the same field.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playback) {
        boolean playing;
        // Pause shows only when playback is true and the service holds this playlist; in every
        // other case play shows.
        if (playback && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        // Show play button if paused.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show pause button if playing.
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, and its which argument tells OK from
        // Cancel; back or outside taps go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates only when the service holds this playlist; otherwise the controls keep whatever they
     * last showed.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is written only when the cached view was cleared, by onStop or
                    // playTrack, so a title set by a broadcast is not overwritten.
                    if (titleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int seekPos = audioService.getPosition();
                    String timeText = "0:00";
                    if (seekPos != -1) {
                        timeText = TimeFormatter.format(seekPos);
                    }
                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing before posting keeps at most one ticker pending, however
                            // often this runs.
                            currentTimeView.removeCallbacks(progressTicker);
                            currentTimeView.postDelayed(progressTicker, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // Runs even without a track, so a stopped player shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // endregion

    // region Track Info

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        infoTask = null;
        pendingTrack = null;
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
     * Clears the pending fetch at once and posts the dialog work to the main thread, since task
     * callbacks may not run there.
     */
    void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final StreamInfo info = streamInfo;
            final AudioItem track = audioItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(3);

                    String shoutcast = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");

                        String title = info.getSongTitle();
                        // With a song title the dialog title reads station title, a blank line,
                        // then the song; otherwise the station title alone.
                        if (title.length() > 0) {
                            title = track.title + sep + sep + info.getSongTitle();
                        } else {
                            title = track.title;
                        }

                        trackInfoTitle = title;

                        String statusText;
                        // A non-zero status reads as online; the listener counts, peak, maximum
                        // and bitrate then follow on separate lines.
                        if (info.status != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        statusText += sep;
                        statusText += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        statusText += sep;
                        statusText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusText += sep;
                        statusText += getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusText += sep;
                        statusText += getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcast = statusText;
                    } else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so those sections are cleared and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Each new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    String validity;
                    // Checked after the callback may have recorded this uri as bad, so an empty
                    // result is logged as invalid.
                    if (isNewBadHtml(track.uri)) {
                        validity = "Valid 7.html";
                    } else {
                        validity = "Invalid 7.html";
                    }
                    Analytics.trackEvent(getActivityTypeForAnalytics(),
                            "Show Track Info", validity);
                }
            });
        }
    }

    // endregion Track Info

    // region Classes

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio87581 host;

        @Override
        protected Boolean doInBackground(Void... unused) {
            Playlist playlist = host.playlist;
            boolean result = false;

            if (playlist != null && host.audioCacheService != null) {
                // Storage and network are checked once per pass rather than per item.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isOnline();

                if (host.audioService != null) {
                    boolean samePlaylist =
                            host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem nowPlayingItem =
                            (samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = host.playlist.size();
                    // The loop checks for cancellation on each item, so onStop can end a long pass
                    // early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = host.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                            if (host.audioCacheService.containsItem(fileUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(fileUrl);
                                // A cached flag whose file is gone, or whose storage is unmounted,
                                // is cleared.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && host.isCachedFileAvailable(cacheItem.fileName))) {
                                        host.audioCacheService.setItemFlag(fileUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(fileUrl, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are resumed only while online, and never for
                                // live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isNowPlaying)) {
                                    host.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The now-playing row gets the live state: streaming or playing, or
                            // paused; a stopped player leaves the record as it is.
                            if (samePlaylist && isNowPlaying) {
                                CacheItem.CacheState playState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(fileUrl, playState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag and downloaded-state checks run; no
                    // play states are written.
                    int trackCount = host.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = host.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fileUrl = item.uri;
                            if (host.audioCacheService.containsItem(fileUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(fileUrl);
                                if (cacheItem.cached) {
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemFlag(fileUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(fileUrl, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the pass finished and changed something, and only if the list
            // still exists.
            if (!isCancelled() && result && host.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        host.recyclerView.getAdapter();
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
     * Handles the manager's replies: a loaded or expanded playlist replaces the current one, a
     * missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old list;
                // true also when the service has no playlist yet.
                boolean samePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrderMode();

                // The manager leaves its result in a static slot; a null slot leaves the screen
                // unchanged.
                Playlist temp = Radio87581_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // Repeat always restarts as OFF, while shuffle comes from the saved
                    // preference.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = playOrder;

                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    // The loaded list is saved back at once so the file reflects the adopted
                    // shuffle setting.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused player of this playlist makes the elapsed time blink again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Build the playlist from this activity as a last resort.
                expandPlaylist();
                return;

            } else if ("com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as the loaded case, but no save here, because the expansion was
                // requested with save-after-expanding.
                boolean samePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrderMode();

                Playlist temp = Radio87581_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = playOrder;

                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the slot is empty, so the spinner never stays on after an
                // expansion reply.
                stopRefreshAnimation();

                return;

            } else if (!"com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev396765.app379971.Radio87581.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here; valueOf throws if the status text is not a
                // PlaylistStatus name.
                String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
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
     * Applies the service's state, position, title and error broadcasts to the controls, ignoring
     * all of them while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        // The seek bar is looked up again here because onStop cleared it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The blinker may have left the time view invisible, so it is made visible
                        // again after stopping it.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            String trackTitle = "";
                            setTrackTitle(trackTitle);
                        }
                    }
                    break;

                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        // The pause button appears while preparing, so the user can interrupt a
                        // slow start.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // The full update restarts the one-second ticker, which stopped while
                        // paused.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {
                        // Pausing shows play and starts blinking the elapsed time; the ticker ends
                        // on its own because the service no longer reports playing.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Refresh the list so the playing item is redrawn.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position =
                            intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; text arriving while the player is
                // stopped blanks the title unless it already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message; an error without a message leaves
                // the title as it is.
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

    // endregion Classes
}
