/*
 * Drives a playlist screen for radio tracks and streams: it shows the tracks in a RecyclerView,
 * forwards play, pause, stop and skip requests to a bound AudioService, and mirrors that service's
 * local broadcasts back into the title, time and button views. The playlist either comes straight
 * from resource arrays or is loaded and expanded by Radio69271_PlaylistManager, whose results
 * arrive as broadcasts and are handed on to the service. A bound AudioCacheService supplies
 * download state, which a background task reconciles with the files on disk and with what is
 * playing. Context-menu actions cover ringtones, sharing, downloads and a track-info dialog; the
 * ringtone actions first pass through a chain of permission checks.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Much of its state depends on lifecycle order:
 * services are bound and receivers registered in onStart, and both are released in onStop. Any
 * method that reads audioService or audioCacheService must therefore allow for null before a
 * connection arrives or after onStop.
 */
public class Radio69271 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists. It survives
     * recreation through the "StatusText" key. The receiver compares it against the no_track
     * string to decide whether a stopped player should blank the title or keep the placeholder.
     */
    private String statusText;

    /**
     * Runs off the UI thread to bring each playlist track's cache entry in line with the files on
     * disk and with the audio service's current track. doInBackground returns true when any entry
     * was changed, and onPostExecute only redraws the list in that case. host must be set before
     * execute(), as cacheConnection does, because every step reads the activity through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio69271 host;
        @Override
        protected Boolean doInBackground(Object[] params) {
            // This flag becomes true on any change to an entry; a pass that finds everything
            // consistent returns false, so the list is not redrawn.
            boolean result = false;
            Playlist workList = host.playlist;
            if (workList != null && host.audioCacheService != null) {
                // Connectivity is sampled once before the loop, so a whole pass uses the same
                // answer about whether queued downloads may start.
                boolean connected = NetworkState.isOnline();
                if (host.audioService != null) {
                    // When the service is playing some other playlist, the comparison further on
                    // is made against AudioItem.empty() rather than the service's track, so
                    // playback marks from that other list are not applied to these rows.
                    boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentTrack = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    // The loop also checks isCancelled, because onStop cancels the task and a long
                    // playlist would otherwise keep touching the cache after the activity has
                    // stopped.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean sameAsCurrent = track.isSameAs(currentTrack);
                            if (host.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // Two directions of repair follow. A flagged entry whose file has
                                // vanished loses its flag. An unflagged entry whose state is
                                // DOWNLOADED gets the flag if the file exists, or falls back to
                                // NONE if it does not, so the row stops claiming a download.
                                if (cacheItem.cached) {
                                    // A pinned entry whose file is missing loses its flag.
                                    boolean fileExists = host.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    // Both outcomes of this check change the entry, which is why
                                    // result is set after the if/else rather than inside one
                                    // branch.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = host.cacheFileExists(cacheItem.fileName);
                                        if (fileExists)
                                            host.audioCacheService.setItemFlag(uri, true);
                                        else
                                            host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry only resumes downloading when the device is
                                // online and the track is downloadable and not a live stream; a
                                // stream has no finite file to fetch.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        host.audioCacheService.download(track.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameAsCurrent) {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, depending on isStreaming, or PAUSED. A
                            // stopped service leaves the entry as it is.
                            if (samePlaylist && sameAsCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming())
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service there is no playback state to mirror, so this
                    // loop only repeats the flag and file repair from the branch above.
                    int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (host.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = host.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = host.cacheFileExists(cacheItem.fileName);
                                        if (fileExists)
                                            host.audioCacheService.setItemFlag(uri, true);
                                        else
                                            host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView exists, since cancellation comes from onStop when the views may no
            // longer be shown.
            if (!isCancelled() && result && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist on screen. It can be replaced by the service's own instance when the two are
     * the same list, or by the playlist manager's result when a load or expand finishes.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Starting color until applyThemeColor replaces it. secondaryColor is always recomputed from
     * primaryColor there, so the two fields only differ after that call.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    /**
     * audioServiceBound is true once onServiceConnected has run. audioServiceBinding is set as
     * soon as bindService is called, so onStart does not issue a second bind while the first is
     * still pending. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    private boolean titleVisible = false;
    private int toolbarSwatchColor;
    /**
     * These carry a ringtone request across the permission dialogs and the system settings screen:
     * code 1 is ringtone, 2 notification and 3 alarm, matching the context-menu groups. -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Each tick flips the time view between visible and invisible, which makes the elapsed time
     * blink while playback is paused. titleVisible holds the state for the next tick: with it
     * false, a tick hides the view and sets it true, and the following tick shows the view again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used by
     * whichever of onServiceConnected or setupPlaylistAdapter first runs with both a playlist and
     * a service, and is reset to -1 there so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists, so
     * onCreateOptionsMenu can start it once the refresh item is found. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only when the
     * playlist can be expanded from its track sources.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * The URI of the last live stream whose info fetch came back empty. onPrepareDialog uses it to
     * skip fetching again for the same stream. It is volatile because the stream-info callback
     * writes it and later reads may come from another thread.
     */
    volatile String lastInvalidTrackHtml;
    /**
     * Vertical scroll of the track-info view, saved in onSaveInstanceState and applied by a posted
     * scrollTo once the dialog has been laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Filled once from AppUtils.getThemeId and later passed to AppUtils.getAppName when a share
     * message needs a fallback name.
     */
    int stationIndex = -1;

    private TrackInfoLoader trackInfoLoader;

    /**
     * IDs for the managed dialogs: showDialog creates them through onCreateDialog and refreshes
     * them through onPrepareDialog each time they are shown.
     */
    static final int
            DIALOG_TRACK_INFO = 2,
            DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * On connect, the service reference is taken from the binder's serviceRef, the controls are
     * refreshed, and the two playlists are reconciled. A pending auto-play is then started, now
     * that there is a service to play it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // If the service is already paused on this playlist, the time display starts blinking
            // so the paused state is visible straight away.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTimeBlink();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. The service holds this same non-empty list: its instance is adopted
                // so index and state are shared. It holds a different non-empty list: nothing
                // changes and the service keeps it. It holds nothing or an empty list: this
                // screen's list is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance means later setCurrentIndex calls here
                        // move the service's cursor too, and the adapter is repointed so its rows
                        // show that same object.
                        playlist = servicePlaylist;
                        // The same value 3 that this activity sends as the PLAYER_TYPE extra,
                        // together with auto-play switched off so the service does not start on
                        // its own.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index takes priority over playing the first track; the early
                // return skips the autoPlayPending branch below.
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
            audioServiceBound = false;
        }
    };

    /**
     * The cache file is switched and this screen's file merged in before the sync task starts,
     * since the task reads entries from the service and should see them after both steps.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69271_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Radio69271.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // trackInfoLoader is dropped together with the cache connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Polls the service once a second while it plays, writing the position to the seek bar if one
     * exists and always to the time label. It reposts itself only while isPlaying is true, so the
     * chain ends by itself on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are currently ignored.
            if (!"com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Registered for the audio service's local broadcasts. Every broadcast is ignored while the
     * service is playing a different playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name, so the service must always send a
                // valid PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing, paused or stopped
                // markers in the list follow the service. This step reads recyclerView without a
                // null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int length = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(length);
                    setCurrentTimeText(TimeFormatter.format(length));
                }
                else {
                    int length = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(length));
                }
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A real text that
                // arrives while the service is stopped is blanked, unless the title already shows
                // the placeholder, which keeps it consistent with the Stopped case above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist here and in the service; NOT_LOADED starts an expand; an expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playService = true;
                // Decided before playlist is replaced: the new list goes to the service only when
                // a service exists and either holds no playlist or holds one matching the old
                // list. Example: the service is playing another screen's list, so playService is
                // false and that playback is left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playService = false;
                // Loaded playlists always start with repeat OFF; shuffle follows getShuffleMode,
                // which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio69271_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service playlist is synced before the adapter is rebuilt, and the
                    // playlist is then saved back through the manager.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    savePlaylist();
                    if (playService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            }
            else if ("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt by expanding its track
                // sources, which also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio69271_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Unlike LOADED, no save is sent here: expandPlaylist already asks the manager
                    // to save after expanding.
                    setupPlaylistAdapter();
                    if (playService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation is stopped even when the manager has no playlist, so a failed
                // expand does not leave it running.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. When
     * the service's list differs from the new one, the service's current item is looked up in the
     * new list, first by item and then by URI, and that index is made current. The service's
     * playback state is copied over before the new list replaces the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist to the new list before calling, so this compares the
                // service's list with the new one. If they neither match nor are the same list,
                // the method returns early and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it points at the item the
                    // service reports as current; otherwise the index is searched for again.
                    // Example: service at index 4 on item X, X now at index 6 in the new list, so
                    // index becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // If the item is not found, index stays -1 and isValidIndex keeps the new
                    // list's own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * the file at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * After stopping the blinker the view is forced visible, because the blinker may have stopped
     * on a hidden tick and left the time invisible.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * The seek bar is looked up lazily, because onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * If the refresh menu item does not exist yet, the request is stored in startProgressWhenReady
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        }
        startProgressWhenReady = waitForMenu;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * maxAgeMSec is passed to the manager with the JSON file name. onCreate passes 0 when track
     * info is showing or pending, and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMSec) {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.action.LOAD", null, this, Radio69271_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69271_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSec);
        startService(intent);
    }

    /**
     * Builds a playlist with only a key and modes, registers it as the manager's current playlist,
     * then asks the manager to expand it from the four resource arrays and save the result. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69271_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69271/radio_playlist_20";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist expandingPlaylist = builder.build();
        // The playlist is registered before the service intent is sent, so the manager already has
        // it when it handles EXPAND.
        Radio69271_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69271_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69271_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69271_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69271_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69271_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager saves its current playlist, so this screen's playlist is registered with it
     * before SAVE is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.action.SAVE", null, this, Radio69271_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69271_playlist.json");
        Radio69271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE preference, then this playlist's mode, then the
     * service's mode, then SEQUENTIAL. Example: saved "SHUFFLE" wins even when the playlist is
     * sequential. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Only the list position is read back here; onCreate and setupPlaylistAdapter call it so the
     * list reopens where it was left.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // A list with no fully visible row reports NO_POSITION, which is stored as 0 so the
            // restore scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * A request to show the playing state only counts while the service is on this playlist;
     * otherwise play is shown. Exactly one of the play and pause buttons is visible afterwards
     * whenever both exist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        if (playing) {
            if (isPlayingCurrentPlaylist())
                playing = true;
            else
                playing = false;
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The request is stored first because both the rationale dialog and onRequestPermissionsResult
     * read it back. If storage permission is already granted, the sound is set immediately and the
     * request cleared. Otherwise the user is either asked with a rationale or sent straight to the
     * system prompt.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system prompt is sent the stored code, so
                                // onRequestPermissionsResult can tell which of the three sound
                                // types was requested.
                                ActivityCompat.requestPermissions(Radio69271.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining, or any button other than OK, drops the pending
                                // request so a later result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes 1 to 3 map to the ringtone, notification and alarm types; any other code does
            // nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On API 23 and later, changing system sounds also needs write-settings access, which only the
     * system settings screen can grant. OK opens that screen for this package with request code
     * 50, and onActivityResult continues the chain from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, the request moves on to the storage check only if
        // write access was actually granted and a request is still pending; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the matching sound type when the first result is a grant. An empty
        // result array, as delivered when the prompt is interrupted, counts as a refusal. Other
        // codes go to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including refusals and codes handled
        // by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener handles back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the one on screen instead
            // of queueing behind it. Null or empty messages are ignored.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * A color of -1 means "derive from the toolbar theme". If no theme is found, primaryColor
     * keeps its previous value. secondaryColor starts equal to primaryColor and is replaced by the
     * theme's secondary color when a theme exists. The controls and texts are then tinted with
     * primaryColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row clicked while it is being removed, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69271");
    }

    /**
     * Each item's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. An invalid position yields an empty menu. The ringtone
     * item also requires phone hardware. A cached downloadable track offers delete (19); an
     * uncached one offers download-and-play (11), download (12) and cancel (13).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasPhoneHardware())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            if (track != null && track.isDownloadable() && audioCacheService != null) {
                if (audioCacheService.isCached(track.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, so pressing play
                // takes over from any other list. It then starts the service at the playlist's
                // current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69271");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, skipping goes through the service. Otherwise only
            // the playlist cursor moves and the rows are redrawn, so a later play starts from the
            // chosen track.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
            // playlist or no mode set it starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Write-settings access is a special permission from API 23 (M) on; older releases grant it
     * with the install, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone hardware; only a reported PHONE_TYPE_NONE
        // rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for the ringtone type only, the device has phone hardware.
     * The first failed check shows a toast and stops. On success the work goes to
     * SetRingtoneService, whose result comes back as a broadcast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex))
                    track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Callers only pass the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static String buildEventName() {
        // Lower-casing "Radio" gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist's current index is set first, but the track is fetched through the adapter.
     * Nothing is started unless both the track and the service exist. Clearing trackTitleView
     * makes the next updatePlaybackUi set the title again, since it only sets the title when that
     * reference is null.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If no connection exists yet, the play intent is also used to bind;
            // onServiceConnected will refresh the controls. Otherwise they are refreshed now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                Radio69271.this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text can be saved and
        // restored later.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It restores the list
     * position and then runs any pending auto-play.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69271));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Auto-play only starts when the service is stopped, or paused on a different list, so
            // a track already playing or paused here is not restarted. autoPlayTrack is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the controls from a ViewStub, wires the buttons, sets up the list, restores saved
     * state, reads the auto-play extra on a fresh start, and then either loads, builds or waits
     * for the playlist depending on whether the playlist manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Radio69271.this);
        setToolbarTitle(R.string.Radio69271_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, so the later findViewById calls for play,
            // pause and stop still find its buttons.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1)
            stationIndex = AppUtils.getThemeId(this);
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Track info counts as pending when the dialog was showing or when a fetch was still
            // running at save time, shown by a saved pendingTrackItem.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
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
        else
            trackInfoPending = false;
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example after rotation, does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio69271_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from its saved JSON, or expanded if that fails. A
            // fixed one is built directly from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69271_track_types, R.array.Radio69271_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean autoRefresh = !showingTrackInfo && !trackInfoPending;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted. 0 is passed instead while track info is showing or pending.
                long fileExpire = autoRefresh ? (long)24 * (long)60 * (long)60 * (long)1000 : 0;
                loadPlaylist(fileExpire);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio69271/radio_playlist_20";
                builder = builder.addTracks(this, R.array.Radio69271_track_files, R.array.Radio69271_track_titles, R.array.Radio69271_track_descriptions, R.array.Radio69271_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // While the manager is still busy from an earlier instance, only the menu flags are
            // recomputed, and only on a fresh start since otherwise they came from the bundle. The
            // running job's broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69271_track_types, R.array.Radio69271_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio69271_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned as an always-visible action with its own icon. The refresh item is kept
        // only for expandable playlists, and a refresh animation requested before the menu existed
        // is started now.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                setShareIcon(shareItem);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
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
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The mode is written to both this playlist and the service's, since they can be different
     * objects, and saved as PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat is pushed through the service's setter as well as onto this playlist, and saved as
     * REPEAT_MODE. Loads and expands still start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setShareIcon(MenuItem item) {
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
    }

    /**
     * Does nothing unless the service plays this playlist. It shows the current position, or
     * "0:00" with no track, and restarts the one-second poller while playing. removeCallbacks
     * comes first so a second poller chain is never started alongside a running one.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only rewritten when trackTitleView is null, which playTrack and
                // onStop arrange.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int length = audioService.getPosition();
                if (length != -1)
                    setCurrentTimeText(TimeFormatter.format(length));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else
                setCurrentTimeText("0:00");
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method reports true for items it fully handles; shuffle items leave it false and
        // also fall through to the superclass.
        boolean updateNow = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                updateNow = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                updateNow = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69271");
                Analytics.trackEvent("Radio", "Refresh", null);
                updateNow = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    updateNow = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    updateNow = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    updateNow = true;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // The share text prefers the service's now-playing title, skipping the no_track
                // placeholder, and appends the URI of a remote track. Without a service track it
                // describes the playlist's current item. An empty result falls back to "listening
                // to" the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatListeningTo(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String name = AppUtils.getAppName(this, stationIndex);
                    message = getString(R.string.listening_to, name);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                updateNow = true;
                break;
            }
            default:
                break;
        }
        return updateNow || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position from onCreateItemContextMenu, and -1 marks items
        // that did not come from a row.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        boolean updateAdapter = false;
        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    // Ringtone, notification and alarm share one chain: with write-settings access
                    // it goes straight to the storage-permission step, otherwise the settings
                    // screen is requested first. The group number doubles as the request code.
                    if (canWriteSettings())
                        handleStoragePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            }
            case 2: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        handleStoragePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            }
            case 3: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        handleStoragePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String message = formatListeningTo(track);
                            if (message.length() == 0) {
                                String name = AppUtils.getAppName(this, stationIndex);
                                message = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingTrackItem = track;
                        // The track is kept in pendingTrackItem before the loading dialog is
                        // shown, because onPrepareDialog reads it to start the fetch.
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Download the track, then play it once cached.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two request codes come from RequestCodes.next(), one per PendingIntent.
                        // PendingIntents that differ only in extras are treated as the same, so
                        // separate codes keep the play intent apart from the playlist-load intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent carries the track index, player type, playlist id and
                        // the manager's preferences prefix. It also embeds a PendingIntent that
                        // reloads the playlist JSON, so playback can start once the download
                        // finishes even if this activity is gone.
                        Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69271_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                        Intent loadIntent = Radio69271_PlaylistManager.createLoadIntent(this, "Radio69271_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is started directly with the
                            // play intent attached; otherwise the same request goes to
                            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            else {
                                Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio69271");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    Intent intent = null;
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(track.uri);
                        else {
                            intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                        }
                    }
                    if (intent != null)
                        startService(intent);
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;
            }
            case 14:
            case 15:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69271");
                break;
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean hasIndex = playlist.isCurrentIndex(trackIndex);
                    // Pause and stop (16, 17) only act when the row is the current track of the
                    // playlist the service is playing, so they never touch another list's
                    // playback.
                    if (samePlaylist && hasIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean hasIndex = playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist && hasIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean hasIndex = playlist.isCurrentIndex(trackIndex);
                    // Group 18 rewinds the service only when the row is its current track; in
                    // either case the cache's stored progress for the row's URI is reset to 0 and
                    // the rows are redrawn.
                    boolean sameTrack = sameList && hasIndex;
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        updateAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        updateAdapter = true;
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    Intent intent = null;
                    if (track != null) {
                        // Delete uses the bound cache service when available, otherwise it sends a
                        // DELETE intent so the file is still removed.
                        if (audioCacheService != null)
                            audioCacheService.deleteCacheFile(track.uri);
                        else {
                            intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
                        }
                    }
                    if (intent != null)
                        startService(intent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (updateAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListScroll has it after any
        // restart.
        saveListPosition();
        // Reset here and set again in onRetainCustomNonConfigurationInstance when the pause
        // belongs to a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled, and the service reference dropped, so late
        // callbacks do not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastInvalidTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. A last status of EXPANDED expands
        // again; SAVED reloads the file, accepting one that is up to a day old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio69271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long fileExpire = (long) 24 * (long) 60 * (long) 60 * (long) 1000;
                loadPlaylist(fileExpire);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both services are bound only if not already bound or binding, and each receiver is
        // registered only when its field is null. onStop nulls them after unregistering, so a
        // start/stop cycle never registers a receiver twice.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            Radio69271.this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this, AudioCacheService.class);
            Radio69271.this.bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The controls are refreshed at once; if the service is not yet connected this does
        // nothing, and onServiceConnected refreshes them later.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so this
        // does not compete with a job in progress.
        if (playlistExpandable && !Radio69271_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached view references are dropped, so they are looked up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog dialogObject) {
        super.onPrepareDialog(dialog, dialogObject);
        switch (dialog) {
            case DIALOG_LOADING_TRACK_INFO: {
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream whose last fetch came back empty is not fetched again; empty
                        // info is shown directly. Otherwise a StreamInfoTask fetches it, and an
                        // empty result records the URI in lastInvalidTrackHtml before the info is
                        // shown.
                        if (isNewInvalidHtml(track.uri)) {
                            pendingTrackItem = track;
                            MediaLoader.MediaLoadListener streamCallback = new MediaLoader.MediaLoadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    if (info == null || info == StreamInfo.empty())
                                        lastInvalidTrackHtml = track.uri;
                                    showTrackInfo(track, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = track;
                        if (track.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoMetadataCallback(this, track));
                            trackInfoTask = task;
                            try {
                                String assetUri = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set. Example: folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3"; with no folder the uri is used as is.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, track));
                                }
                            }
                        }
                        else {
                            TrackInfoTask2 task = new TrackInfoTask2(new TrackInfoMetadataCallback(this, track));
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                }
                else {
                    // A null pending track means nothing can be shown, so an unavailable message
                    // is posted and the error is counted.
                    if (handler != null) {
                        handler.post(new TrackInfoUnavailableRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Each of the artist, album, year, stream and description sections is shown with
                // its heading and divider when its text is non-empty, and hidden together
                // otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionScrollView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionScrollView != null) {
                            descriptionScrollView.setText(trackInfoDescription);
                            descriptionScrollView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; scrolling before
                                // the text is measured would have no room to move into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionScrollView != null)
                            descriptionScrollView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private boolean isNewInvalidHtml(String uri) {
        // True when the URI differs from the last stream that returned empty info. A null URI
        // returns false.
        return uri != null && !uri.equals(lastInvalidTrackHtml);
    }

    /**
     * May be called from a fetch callback, so only the pending-fetch fields are cleared here. The
     * dialog work is posted to the UI-thread handler: the loading dialog is closed, the fields
     * filled, and the info dialog opened scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Evaluated after any callback has recorded the URI, so an empty stream result
                    // is counted as "Invalid 7.html".
                    String detail = isNewInvalidHtml(item.uri)? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", detail);
                }
            });
        }
    }

    /**
     * With real stream info the title gains the song title after a blank line, and the stream
     * section lists status, listeners, peak, maximum and bitrate. Example: item "Morning" and song
     * "Tune" give "Morning", a blank line, then "Tune". Artist, album and year are always cleared;
     * the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastInfo;
        if (info != null && info != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Any non-zero status is shown as online and 0 as offline.
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Cancelling the loading dialog cancels the fetch and removes the dialog, so the next
            // request builds a fresh one. It does nothing if the fetch has already finished.
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds "title (album, artist, year)" from whichever details are present, or just the title,
     * and adds the URI for remote tracks. Example: title "Song", album "A", year "1999" gives
     * "Song (A, 1999)". A track without a title uses its URI. The result is wrapped in the
     * listening_to string.
     */
    private String formatListeningTo(AudioItem item) {
        String details = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }
                else
                    details = title;
                if (item.isRemote())
                    details += (details.length() > 0) ? (" " + item.uri) : item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    details = item.uri;
            }
        }
        return getString(R.string.listening_to, details);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        // A swatch of -1 leaves the controls' background unchanged. The content color is always
        // forwarded, and applyThemeColor treats -1 as a request to use the toolbar theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mainLayout != null)
                mainLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColor(contentColor);
    }

    @Override
    protected void setContentView() {
        // The superclass calls this to set the layout, which must contain the music_controls stub,
        // recycler and contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
