/*
 * Runs a radio screen that lists a playlist in a RecyclerView. Playback goes through a bound
 * AudioService, downloads through a bound AudioCacheService, and ringtones through
 * SetRingtoneService. The playlist is either built directly from resource arrays or, when those
 * arrays mark it expandable, loaded, expanded and saved by Radio69299_PlaylistManager; the manager
 * hands results back through its static shared playlist plus local broadcasts. onStart binds both
 * services and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * the receivers only run between those two calls. When the activity and the service hold the same
 * list, one Playlist instance is handed over so current index, modes and state stay in step, while
 * track-info state is saved to the bundle so its dialogs survive rotation.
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

public class Radio69299 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" label.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Swatch title colour from onToolbarSwatchReady, used as the background of the music_controls
     * dock.
     */
    private int toolbarColor;
    /**
     * -1 marks "not yet known"; onCreate fills it from AppUtils.getThemeId before
     * AppUtils.getAppName uses it to build the fallback share text.
     */
    int themeColor = -1;

    /**
     * Obtained in onCreate before anything registers; all three receivers register through it in
     * onStart, so they hear only broadcasts sent inside this process through
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null, which keeps a
     * second onStart from registering it twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved to
     * the bundle and compared with the no_track string to decide whether a stopped player clears
     * the title.
     */
    private String statusText;
    /**
     * Set by cacheConnection once bound and null until then; the download, delete and
     * download-and-play menu actions fall back to starting AudioCacheService with an intent while
     * it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created and run on every cache-service connection; onStop cancels it before the cache
     * service is unbound.
     */
    private CacheSyncTask cacheTask;
    /**
     * Taken from the binder's serviceRef on connect, so it can be null even after binding, which
     * is why nearly every use checks it; onDestroy clears it, while onServiceDisconnected leaves
     * the old reference in place.
     */
    private AudioService audioService;
    /**
     * Ringtone type code (1 ringtone, 2 notification sound, 3 alarm, the same numbers as the
     * context-menu groups) and the playlist index waiting for a permission answer; -1 in either
     * means nothing is pending, and every answer path resets both.
     */
    private boolean cacheServiceBound;
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bundle keys; the stored strings need not match the field names, for example KEY_REFRESHING
     * holds startProgressWhenReady and KEY_GETTING_TRACK_INFO holds the parcelable
     * pendingTrackItem.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_REFRESHING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * The list shown by the adapter; it can be replaced by the service's own instance when both
     * describe the same list, so changes to its index or modes can reach the playing service.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it, and a
     * restored true value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved on rotation and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; a null or empty field hides its heading, divider line and text view
     * there.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TrackInfoLoader infoLoader;
    /**
     * Item whose info is being fetched; set before dialog 3 is shown and cleared by showTrackInfo,
     * resetTrackInfo, cancellation or an asset that cannot be opened. It is saved as a parcelable
     * and, on restore, makes onCreate treat the playlist as already refreshed.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch started for dialog 3; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch reported an error; volatile, so a write on any
     * thread is visible to later reads. A matching uri makes the next info request skip the
     * network.
     */
    volatile String lastBadTrackHtml;

    /**
     * Starting tint until applyThemeColors assigns the swatch colour or the toolbar theme's
     * primary; it stays as it is when neither source is available.
     */
    private int currentColor = -536870913;
    private int currentAccentColor = -536870913;
    /**
     * Bound turns true only in onServiceConnected, while binding turns true as soon as bindService
     * is called, so onStart does not bind again while a connection is still pending; onStop resets
     * both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean configRetained;
    /**
     * When true and no autoPlayIndex is pending, the first track starts once both the playlist and
     * the service are ready; each place that acts on it resets it.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Whether the resource arrays let the playlist manager expand the list; it chooses between
     * loading and building in onCreate, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu then starts the animation, and startRefreshAnimation or
     * stopRefreshAnimation clear the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;

    /**
     * Fixed switches for the context menu: with these values only the track-info, share and
     * download entries appear, and the ringtone, notification and alarm handlers return without
     * acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick; each tick applies its current value before flipping it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; fetch results use
     * it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is played
     * once after both service and playlist exist, then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * The refresh item, captured only when the menu keeps it; while null, animation requests are
     * deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Views are looked up lazily; onStop drops trackTitleView and seekBar so the next use looks
     * them up again, and playTrack drops trackTitleView so updatePlaybackUi writes the new title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * On connect the service is stored, the controls are refreshed, and the two playlists are
     * reconciled: an empty service gets this list, a service holding the same list lends its
     * instance to the activity and adapter, and a service on another list is left alone. A pending
     * auto-play request is honoured last, after the service knows which list to use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes through serviceRef, which can yield null; the checks below cover
            // that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // While the service is paused on this list the time display stops blinking; the
                // state receiver starts the blink again on stop, preparing or play.
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.stop();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Both hand-over branches call setAutoPlay(false), so connecting never starts
                    // playback by itself; only autoPlayIndex or pendingPlaylistLoad below do that.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes the current index and playback
                        // state shown here the very ones the service uses.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // autoPlayIndex takes priority over pendingPlaylistLoad, and both are cleared
                    // after one use so a later reconnect does not restart playback.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        pendingPlaylistLoad = false;
                    } else if (pendingPlaylistLoad) {
                        playTrack(0);
                        pendingPlaylistLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is switched to the shared cache file and this screen's own cache
            // file is merged into it before CacheSyncTask starts, so the sync reads the merged
            // entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69299_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it has to
            // be set before execute.
            cacheTask.activity = Radio69299.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text: blinkVisible starts false, so the first tick
     * hides the text and sets the flag, the second shows it, and so on; nothing happens while the
     * view has not been looked up.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Polls the service once a second while it plays, updating the seek bar and time text, with a
     * position of -1 shown as "0:00". It reposts itself only while isPlaying is true, so it stops
     * on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on currentTimeView, the view onStop clears.
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio-service broadcasts, but ignores each broadcast unless the
     * service holds this screen's playlist, so playback started from another list does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                // The STATE extra has to carry the exact name of a PlaybackState constant, since
                // valueOf throws for anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar is looked up on demand here; stopping resets progress and
                        // time, shows the play button and keeps the time text blinking.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already reads no_track; for
                        // example a stop while the title reads "Song A" leaves it empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // Preparing already shows the now-playing text and the pause button,
                            // before any sound plays.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes title and time and restarts progressUpdater
                        // for the new playback.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Pausing stops the blink, leaving the time text as the last tick set it.
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.stop();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so each row's indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, shown as "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped a real text is
                // replaced by an empty one unless the title currently reads no_track: stopped with
                // title "Song A" and text "Song B" gives "", while title no_track and text "Song
                // B" shows "Song B".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies results from Radio69299_PlaylistManager, which passes the playlist through its
     * static shared playlist rather than the intent, so a null shared playlist means there is
     * nothing to apply.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // still holds the old one, so it may take the new list. It is only set inside the
                // null check, so audioService is non-null whenever it is true.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                }
                // A loaded list always starts with repeat off and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio69299_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is offered the new list first, then the adapter shows it, then
                    // savePlaylist hands it back to the manager to be written.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Same pause handling as in the service connection: a service paused on this
                    // list stops the blink.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTicker != null) {
                                    blinkTicker.stop();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is rebuilt from the resource arrays
                // and comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving here, since expandPlaylist asks
                // the manager to save after expanding; the refresh animation ends even when no
                // list came back.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio69299_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS has to be a PlaylistStatus name; only ERROR_EXPANDING ends the refresh
                // animation, other statuses change nothing.
                String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, carrying over the current track and playback state
    // when the service was already playing the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens; with a service that holds no list, the
        // new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the activity's list, the hand-over only
                // goes ahead if the service list is the same list as newPlaylist; otherwise the
                // method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when its item equals the
                    // service's current item; otherwise that item is looked up in the new list by
                    // equality and then by uri. Example: the current item has uri U and moved from
                    // index 4 to 7 after expansion, so indexOf or indexOfUri gives 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show the same
                // state as the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69299_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio";
    }

    /**
     * A title colour of -1 means the swatch gave none and leaves the dock as it is. The accent
     * colour, not the title colour, is passed on to tint the controls; -1 there makes
     * applyThemeColors fall back to the toolbar theme's primary.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout playerDock = (LinearLayout) findViewById(R.id.music_controls);
            if (playerDock != null) {
                playerDock.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The layout has to contain recycler, music_controls and contentAdLayout, which onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the banner into contentAdLayout after the base class's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart registers any receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69299_activity_title);
        // The controls stub is replaced by radio_controls; NO_ID keeps the id from the inflated
        // layout instead of one set on the stub, and a null inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View contents = stub.inflate();
            if (contents == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub is inflated, so buttons from radio_controls can be found; each
        // button found sends its clicks to onClick.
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

        // The recycler is required: it is used without a null check here and in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeId(this);
        }

        // Set when a track-info fetch was pending at save time; it makes the playlist load below
        // accept no saved data, using a maximum age of 0.
        boolean alreadyRefreshed = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadTrackHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                alreadyRefreshed = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The saved status text is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_REFRESHING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
         }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the launch request.
            if (savedInstanceState == null) {
                autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistLoad = false;

        // When the manager is not already busy the list is loaded or built now; when it is busy,
        // its broadcast delivers the list later.
        if (!Radio69299_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Radio69299_track_types, R.array.Radio69299_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero forces a fresh list while a track-info dialog is open or a fetch was
                // pending; otherwise a saved list up to 24 × 60 × 60 × 1000 = 86,400,000 ms old is
                // accepted.
                long maxAgeMillis = ((showingTrackInfo || alreadyRefreshed) ? 0L : 24 * 60 * 60 * 1000L);

                // Make the PlaylistManager load the saved playlist
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key as expandPlaylist uses, so both paths build the list under one name.
                builder.key = "Radio69299/radio_playlist_29";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio69299_track_files,
                        R.array.Radio69299_track_titles,
                        R.array.Radio69299_track_descriptions,
                        R.array.Radio69299_track_types);
                // The resource-built list gets repeat off and the stored shuffle mode, like the
                // lists that come from the manager.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after rotation the restored values
            // stand, and a running expansion restarts the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69299_track_types, R.array.Radio69299_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio69299_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's primary colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the options menu: share is shown or removed by showShareAction, and refresh is kept
     * only when needRefreshAction is true. A kept refresh item is stored for the animation
     * methods, and an animation asked for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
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

    /**
     * Handles menu actions; the shuffle items leave handled false, so the base class's
     * onOptionsItemSelected also runs after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // The scroll position is saved first so the rebuilt list reopens at the same row; the
            // expansion result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69299");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // The text starts from the service's now-playing text when it is not empty or
                // no_track, and a remote current item adds its uri: text "Song" and uri U give
                // listening_to("Song") followed by " U". Without a service track the playlist's
                // current item is formatted instead, and an empty result falls back to the app
                // name.
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = null;
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += item2.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            trackDescription = formatTrackLabel(item2);
                        }
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                // Stop is sent to the service with startService and its stop action.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * 50 is the request code used by requestWriteSettingsPermission. The permission is checked
     * again instead of trusting resultCode; when granted, the pending ringtone request goes on to
     * the storage-permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone type codes that setRingtoneWithPermission passes;
     * a grant runs the ringtone, notification or alarm action on the pending item, and any other
     * code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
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
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog,
            // and OK and cancel both clear showingTrackInfo so a rotation does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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

            // Dialog 3 is an indeterminate wait while info is fetched. Cancelling stops the task
            // and removes the dialog, so the next showDialog(3) builds it again and
            // onPrepareDialog starts a new fetch.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills dialog 2 from the trackInfo fields each time it is shown; a missing title
            // shows track_has_no_title.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    // Artist, album, year, the listener text and the description all follow one
                    // rule: a non-empty value shows its heading, divider and text, and a null or
                    // empty value hides all three.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out.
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
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch, so each showing fetches again.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams have their stream info fetched over the network unless this uri
                // failed last time, in which case the dialog opens at once with empty info.
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        MediaLoader.MediaLoadListener listener = new MediaLoader.MediaLoadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // A failed fetch records the uri, so the next request for it skips
                                // the network.
                                lastBadTrackHtml = trackItem.uri;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }

                } else {
                    pendingTrackItem = trackItem;
                    // Asset tracks are opened under the playlist folder when one is set; folder
                    // "radio" and uri "a.mp3" open "radio/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69299MetadataCallback(this, trackItem));
                        trackInfoTask = task;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = uri;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch and posts the error
                            // handling to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio69299ErrorRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Other tracks are read from their uri by TrackInfoTask2.
                        TrackInfoTask2 urlTask = new TrackInfoTask2(new Radio69299MetadataCallback(this, trackItem));
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch: the dialog is removed and a toast
                // shown on the next main-thread turn, and the failure is reported to analytics.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding; the START intent carries the PLAYER_TYPE
        // extra the service receives.
        if (!audioServiceBound && ! audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service whenever it is not connected; cacheConnection then starts the
        // cache sync.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists the five service actions that AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
            }
        }
        // The filter lists the five manager actions that PlaylistManagerReceiver handles.
        if (playlistReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, serviceFilter);
            }
        }
        // Does nothing until audioService is set; the connection callback calls it again once
        // bound.
        updatePlaybackUi();
    }

    /**
     * A real colour is used as given, while -1 takes the primary colour of the theme named by the
     * toolbar_theme attribute when one is set.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor != -1) {
            currentColor = titleColor;

        } else {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context context = ThemeUtils.getThemedContext(this, resId);
                currentColor = ThemeUtils.getPrimaryColor(context);
            }
        }
        // The accent starts equal to the main colour and becomes the theme's secondary colour when
        // a toolbar theme exists.
        currentAccentColor = currentColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context context = ThemeUtils.getThemedContext(this, resId);
            currentAccentColor = ThemeUtils.getSecondaryColor(context, currentColor);
        }

        ImageView iv;

        // Play, pause and stop icons are tinted with SRC_IN and the title and time texts are
        // coloured, all with currentColor; any view that is absent is skipped.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            int color = currentColor;
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            int color = currentColor;
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            int color = currentColor;
            tv.setTextColor(color);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            int color = currentColor;
            tv.setTextColor(color);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            int color = currentColor;
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are written back on stop unless the manager is already saving one.
        if (playlistExpandable && !Radio69299_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, since it reads that
        // service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Removes progress updates queued on currentTimeView, so none of those run after stop.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The title view and seek bar are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadTrackHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read live only while it is showing; otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_REFRESHING, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Records the first fully visible row, the playlist's state and its current index on every
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Cancels any fetch, drops the pending item and the service reference, and stops the blink
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTicker != null) {
            blinkTicker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio69299");
        }
    }

    /**
     * Only expandable lists react: an EXPANDED status expands the list again and a SAVED status
     * reloads the saved one, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio69299_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Maximum 24 hours
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and starts the play action at its current index,
            // or 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69299");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next are sent to the service;
                // otherwise only the playlist's own current index moves and the rows are redrawn,
                // with a toast when there is no list at all.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // repeatMode starts from the playlist's mode, so each tap moves to the next one.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // OFF gives ONE_TRACK, ONE_TRACK gives ALL_TRACKS and ALL_TRACKS gives OFF, each
                // step with its own toast.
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

    /**
     * Group ids name the action and item ids carry the row index, so onContextItemSelected reads
     * both back from the chosen item; nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony on the device.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Download entries need a downloadable item and a bound cache service: a cached item
            // offers delete (19), others offer download and play (11), download (12) and cancel
            // (13).
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                if (audioCacheService.isCached(item.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row index; -1 goes straight to the base class.
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm run in two steps: the write-settings
                    // permission first, through the system screen when missing, then the storage
                    // permission inside setRingtoneWithPermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    // Shares the formatted label of the row's item, falling back to the app name
                    // when the label is empty.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String trackDescription = formatTrackLabel(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = this.getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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

                case 6:
                    // Stores the item and opens dialog 3, whose preparation starts the fetch.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download and play, for downloadable items that are not live streams: a
                    // PendingIntent that plays this index in AudioService, carrying the playlist
                    // id, the manager prefix and a PendingIntent that loads the saved JSON list,
                    // is handed to the cache service as the autoplay intent. Two separate codes
                    // from RequestCodes.next keep the two PendingIntents distinct.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = item2.title;
                            PendingIntent extraIntent = null;
                            Intent j = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                            j.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemIndex);
                            j.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                j.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", p.id);
                            }
                            j.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69299_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                j.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                            }
                            intent = Radio69299_PlaylistManager.createLoadIntent(this, "Radio69299_playlist.json");
                            j.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                            extraIntent = PendingIntent.getService(this, requestCode, j, 0);
                            if (extraIntent != null) {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri, false, true, extraIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", extraIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio69299");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only: through the bound service when present, otherwise a DOWNLOAD
                    // intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(item2.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69299");
                    break;

                case 16:
                    // Pause and stop act only when the service holds this list and its current
                    // index is this row.
                    if (audioService == null || playlist == null || ! playlist.isSameAs(audioService.getPlaylist()) || ! playlist.isCurrentIndex(itemIndex)) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;

                case 17:
                    if (audioService == null || playlist == null || ! playlist.isSameAs(audioService.getPlaylist()) || ! playlist.isCurrentIndex(itemIndex)) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;

                case 18:
                    // Restart from the beginning: for the current row the service position and the
                    // stored progress are both reset; for other rows only the stored progress is
                    // reset, and only with a bound cache service.
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean dirty = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        }
                        dirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        dirty = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Deleting goes through the bound service or, without one, a DELETE intent.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(item2.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the base class; each known group reports true even when its
                // checks made it do nothing.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set on the playlist before the service gets the list, so both agree on
            // the row.
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter at the same position; without an item or a service
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi write the new now-playing text.
            trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind, and the
            // connection callback then refreshes the controls.
            if (! audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Writes the mode to the activity's list, the service's list and PLAYLIST_MODE in the
     * preferences; a null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String menssage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist musicServicePlaylist = null;
        if (audioService != null) {
            musicServicePlaylist = audioService.getPlaylist();
        }
        if (musicServicePlaylist != null) {
            musicServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is committed synchronously, so getPlaylistMode reads it back at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (menssage != null && menssage.length() > 0) {
            showToast(menssage);
        }
    }

    /**
     * Sends the mode to the service through setRepeatMode, sets it on the activity's list and
     * stores it as REPEAT_MODE, then toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; otherwise
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean mine = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the uri for remote items,
     * and falls back to the bare uri when there is no title: title "T", no artist, album "B", year
     * "Y" gives "T (B, Y)", and no title with uri U gives "U". The result is always wrapped in
     * listening_to.
     */
    private String formatTrackLabel(AudioItem track) {
        String title = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            title = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (track.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.uri;
            }
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            title = track.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * codecType (1, 2 or 3) is stored and also used as the permission request code, so
     * onRequestPermissionsResult knows which action to run; with storage permission already
     * granted the action runs now and the pending values clear.
     */
    private void setRingtoneWithPermission(int codecType, int position) {
        pendingPermissionRequest = codecType;
        pendingPermissionItem = position;
        boolean granted = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due a dialog explains first: OK requests the permission, while
            // cancel or decline drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio69299.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Otherwise the permission is requested at once and the pending values stay until
                // the answer arrives.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codecType);
            }
        } else {
            granted = true;
        }
        if (granted) {
            switch (codecType) {
                case 1:
                    setAudioAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Shows a confirm dialog whose OK opens the system write-settings screen for this package with
     * request code 50, answered in onActivityResult; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int codecType, int position) {
        pendingPermissionRequest = codecType;
        pendingPermissionItem = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                    Radio69299.this.startActivityForResult(intent, 50);
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks run in order, each failure with its own toast: no external storage, no playlist, no
     * item at the index, a live stream, or a ringtone on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setAudioAsRingtoneType(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a list with no tracks added, with the same key and modes as onCreate's builder, into
     * the manager's shared playlist, then asks the manager to fill it from the four resource
     * arrays and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED, so the
     * refresh animation starts here and ends in the receiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69299_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69299/radio_playlist_29";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio69299_PlaylistManager.setSharedPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69299_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69299_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69299_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69299_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69299_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The shared playlist is set before the SAVE request starts, so the manager writes this list.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.action.SAVE", null, this, Radio69299_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69299_playlist.json");
        Radio69299_PlaylistManager.setSharedPlaylist(playlist);
        startService(i);
    }

    /**
     * Asks the manager for the saved JSON list no older than maxAgeMillis; success arrives as
     * PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app379971.Radio69299.PlaylistManager.action.LOAD", null, this, Radio69299_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69299_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Ends the fetch at once, then on the main thread removes the wait dialog, fills the info
     * fields and shows dialog 2. With real stream info the title gains two line breaks and the
     * song title, and the listener text lists status, current and unique listeners, peak, maximum
     * and bitrate; otherwise only the item title shows, and artist, album and year are blanked so
     * their sections hide.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfoTitle = null;
                    String trackInfoShoutcast = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        trackInfoTitle = title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    Radio69299.this.trackInfoShoutcast = trackInfoShoutcast;
                    Radio69299.this.trackInfoTitle = trackInfoTitle;
                    Radio69299.this.trackInfoArtist = "";
                    Radio69299.this.trackInfoAlbum = "";
                    Radio69299.this.trackInfoYear = "";
                    Radio69299.this.trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String streamInfo;
                    // The analytics label depends on whether this uri is the one that last failed.
                    if (isDifferentFromLastBad(item.uri)) {
                        streamInfo = "Valid 7.html";
                    } else {
                        streamInfo = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", streamInfo);
                }
            });
        }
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
     * A null uri counts as the last failure, so it never starts a network fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadTrackHtml);
    }

    /**
     * Creates the adapter on first use and swaps the list in afterwards, then restores the saved
     * row. An auto-play request plays only when the service is stopped, or paused on another list,
     * and the index is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69299));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAs = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! sameAs)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (pendingPlaylistLoad) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAs = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! sameAs)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, pendingPlaylistLoad is left as it is.
                return;
            }
            pendingPlaylistLoad = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; scroll state goes to this
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved mode comes first, then this playlist's, then the service's.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode =  Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * NO_POSITION, as when no row is fully visible, is stored as 0; the playlist's state name and
     * current index are stored with it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index =  0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * True whenever the service holds this screen's list, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean mine = false;
        mine = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        return mine;
    }

    /**
     * Before Android M no such permission exists, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists, otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears a deferred request even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this list. The title is rewritten only while trackTitleView
     * is null, the time shows the position or "0:00", and while playing progressUpdater is removed
     * and posted again so only one copy runs.
     */
    private void updatePlaybackUi() {
        String text;
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    } else {
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    text = "0:00";
                    setCurrentTimeText(text);
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved text still matches
     * what should show.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reconciles this playlist's cache entries with the files on storage and with playback, off
     * the main thread; doInBackground returns whether anything changed, and onPostExecute then
     * redraws the rows unless the task was cancelled. It reads the activity's fields through
     * activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio69299 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and network are checked once per run; with storage not mounted every
                // cached file counts as missing.
                boolean validExternalMount = isExternalStorageMounted();
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean mine = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, current is a placeholder from
                    // AudioItem.empty instead of the service's item.
                    AudioItem current = (mine) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && ! isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone loses its cached flag; a
                                // DOWNLOADED entry without the flag gets it when the file exists
                                // and otherwise drops to NONE.
                                if (cacheItem.cached) {
                                    boolean exists = validExternalMount &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (! exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = validExternalMount &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // QUEUED downloads resume when online, except live streams and
                                // items that cannot be downloaded; PLAYING or STREAMING on any row
                                // other than the service's current one becomes STOPPED.
                                if (online && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if ((! mine) || ! itemIsCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current row's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (mine && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && ! isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = validExternalMount &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (! exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = validExternalMount &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean dirty = (Boolean) result;
            if (! isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
