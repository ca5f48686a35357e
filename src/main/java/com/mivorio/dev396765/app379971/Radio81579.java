/*
 * Shows a list of radio tracks and streams, binds to a playback service and a download cache
 * service, and keeps the play and pause buttons, the title and the time label in step with what
 * the playback service reports. The playlist is either built here from resource arrays or loaded
 * and expanded by Radio81579_PlaylistManager. That manager hands lists back through its static
 * loaded-playlist slot and announces each result with a local broadcast. onStart binds both
 * services and registers the broadcast receivers, and onStop undoes all of it, so state only flows
 * in while the activity is visible. The `playlist` field is shared with the adapter and, once
 * handed over, with the playback service. The per-row context menu drives the track-info dialogs,
 * the ringtone, notification and alarm sound flow with its permission steps, sharing, and
 * downloads.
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
 * The activity is its own click listener for the control buttons, and also the item-click and
 * context-menu listener for the playlist rows; refreshAdapter passes `this` to PlaylistAdapter in
 * all three roles.
 */
public class Radio81579
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean isActive = true;

    /**
     * A single checker shared by every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady, which ignores -1, and used as the background of the
     * control bar.
     */
    private int swatchColor;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * as "StatusText". The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy. It can be null at any moment, so the
     * code that uses it checks it first, directly or through isPlayingQueue.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Guards the cache bind in onStart and the unbind in onStop, so each bind is matched by one
     * unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created on each cache-service connection and is cancelled in onStop; its
     * background loop checks isCancelled on every item.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * The track-info fields below hold the contents of the track-info dialog. setTrackInfo fills
     * them, onPrepareDialog copies them into the views, and they survive recreation through
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog, and
     * onPrepareDialog reads it to start the fetch. It is saved as a parcelable; on restore a
     * non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URI with this value; a live stream whose URI equals it skips the
     * stream-info fetch and shows empty info.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable list. In that case the list comes from
     * the playlist manager, is saved in onStop and is re-synced in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playback service and the playlist are present, in
     * onServiceConnected or refreshAdapter, whichever comes first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is null before the menu exists or when the refresh action was
     * removed, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for while refreshItem was still null; onCreateOptionsMenu
     * starts it once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and the share texts
     * pass it to AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * These two fields carry a sound request (1, 2 or 3) and its list index across the
     * write-settings screen or a permission prompt. -1 means nothing is pending, and every path
     * that ends the request resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast; each call replaces its text and shows it again.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same literal. applyToolbarColor, which onCreate calls, overwrites
     * primaryColor whenever a toolbar theme or a real color is available.
     */
    private int primaryColor = -536870913;
    private int controlColor = -536870913;

    /**
     * serviceBound becomes true only when the connection callback fires. bindingInProgress is set
     * as soon as a bind is requested, so a second onStart before the callback does not bind twice.
     * onStop clears both, while onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * These flags gate the context-menu entries and the matching handlers in
     * onContextItemSelected. An action is offered and run only when its flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility that the next blink tick applies to the time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread, so the runnables posted to
     * it touch views safely.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * The track index taken from the launch intent's "AutoPlayTrack" extra, or -1.
     * onServiceConnected or refreshAdapter consumes it once both the service and the playlist
     * exist, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final private static int DIALOG_TRACK_INFO_ID             = 2;
    final private static int DIALOG_GETTING_TRACK_INFO_ID     = 3;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps the service in a reference, and get() may yield null; the null
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            isLiveStreamPlayer();
            updatePlaybackUi();
            // When the service is already paused on this activity's list, the time label starts
            // blinking at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingQueue()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // This reconciles the two lists. If the service already holds a non-empty list that
            // isSameAs ours, its instance is adopted so both sides share one object and one
            // current index. If the service holds none, or an empty one, ours is handed over. A
            // different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist pendingPlaylist = audioService.getPlaylist();
                if (pendingPlaylist != null && pendingPlaylist.size() != 0) {
                    if (playlist.isSameAs(pendingPlaylist)) {
                        playlist = pendingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isOfflineCacheEnabled());
                        isOfflineCacheEnabled();

                        // The adapter must switch to the adopted instance, or the rows would show
                        // the old object's cursor.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pendingPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isOfflineCacheEnabled());
                }
                isOfflineCacheEnabled();

                // An explicit track from the launch intent takes precedence over the generic
                // autoplay. For example, AutoPlayTrack 2 plays track 2 and clears both requests,
                // and the return skips the track-0 path.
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The same binder unwrap as for playback; cacheBound lets onStop unbind.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The service is first switched to the shared cache file, then the per-activity file
            // is merged into it, so the sync task started next sees the merged records.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio81579_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads everything through this field, so it has to be set before execute().
            cacheTask.activity = Radio81579.this;
            cacheTask.execute();
            isOfflineCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
            isOfflineCacheEnabled();
        }

    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    private Runnable progressUpdater = new Runnable() {

        // Shows the service position once and reposts itself every 1000 ms only while the service
        // reports playing, so the chain ends on its own at pause or stop. A position of -1 is
        // shown as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Only continue while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio81579.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar, only the time label is updated and the repeat is queued on
                // that label.
                isLiveStreamPlayer();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // Only continue while playing
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio81579.this.progressUpdater, 1000L);
                }
            }
        }

    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handles the ringtone service's RINGTONE_SET and ERROR broadcasts that onStart registers
         * it for.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results: LOADED and EXPANDED install the new list,
         * NOT_LOADED starts an expansion, and ERROR may stop the refresh animation. SAVED gets no
         * handling.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThis = true;
                Playlist loaded;
                Playlist.ShuffleMode mode;
                Playlist.RepeatMode repeat;

                // Whether the service is playing this activity's list has to be decided before
                // `playlist` is replaced, because isSameAs compares with the old list. A service
                // with no list counts as playing this one; a missing service does not.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThis = false;
                }

                // The loaded list always gets the default repeat mode and the saved or derived
                // shuffle mode before it is used.
                repeat = getDefaultRepeatMode();
                mode = getShuffleMode();
                loaded = Radio81579_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    // This aligns the new list with the service's current track before the adapter
                    // draws it. That step also hands the list to the service whenever the service
                    // is bound.
                    setQueueTrackIfNeeded(playlist);

                    refreshAdapter();

                    // The adopted list is written back through the manager right away.
                    savePlaylist();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isLiveStreamPlayer();
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingQueue() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isOfflineCacheEnabled();
                }
                return;
            }

            // No saved list was usable, so it is rebuilt from the resource arrays; expandPlaylist
            // also starts the refresh animation.
            if ("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to check for new list
                expandPlaylist();
                return;
            }

            // Same steps as LOADED, except there is no explicit save, since the expand request
            // already asked the manager to save afterwards. The refresh animation stops even when
            // no list came back.
            if ("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = true;
                Playlist loaded;
                Playlist.ShuffleMode mode;
                Playlist.RepeatMode repeat;

                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThis = false;
                }

                repeat = getDefaultRepeatMode();
                mode = getShuffleMode();
                loaded = Radio81579_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    setQueueTrackIfNeeded(playlist);
                    refreshAdapter();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isOfflineCacheEnabled();
                }

                stopRefreshAnimation();
                return;
            }

            // Of the two tests, only the ERROR action passes. A STATUS extra that names no
            // PlaylistStatus constant makes valueOf throw, and only ERROR_EXPANDING has any
            // effect.
            if (!"com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isOfflineCacheEnabled();
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the service is playing this activity's list, so
         * broadcasts about another list never change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingQueue()) return;

            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

                // A missing STATE extra, or a name that is not a PlaybackState constant, makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // On Preparing, the title takes the service's now-playing text, the
                        // buttons show pause, and progress restarts at 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        // On Stopped, a real title such as "Song A" becomes empty. The no_track
                        // text, or a null statusText, is left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // On Playing, updatePlaybackUi restarts the position updater and the buttons
                    // switch to pause.
                    case Playing:
                        isSeekBarEnabled();
                        isLiveStreamPlayer();
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;

                    // On Paused, the play button returns and the time label blinks until playback
                    // resumes or stops.
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isLiveStreamPlayer();
                int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(position));
                return;
            }

            if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
                String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");

                // A null or empty text shows the no_track string. A non-empty text is blanked
                // while the service is stopped, unless the title already shows no_track; for
                // example, "Song A" arriving after a stop shows as empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Of the two tests, only ERROR passes, so TRACK_CHANGED gets no handling; an error
            // message, when present, replaces the title.
            if (!"com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with what the service is playing. It runs off the main thread, reads the activity's fields
     * through `activity`, and returns whether any record changed so that onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio81579 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatePerformed = false;

            // Nothing is done without both a playlist and a bound cache service; Wi-Fi is sampled
            // once per run.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean wifi = NetworkState.isWifi();

                if (activity.audioService != null) {
                    // When the service is on another list, an empty item stands in for the track
                    // to play, so the "current item" branches below are skipped.
                    boolean playingQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem trackToPlay = playingQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    updatePerformed = false;
                    // Cancellation from onStop is checked before each item, so a cancelled run
                    // stops early and returns what it had so far.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isToPlay = item.isSameAs(trackToPlay);

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A file marked downloaded is unflagged when the file is missing.
                            if (cacheItem.cached) {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updatePerformed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updatePerformed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // On Wi-Fi, queued items that are downloadable and not live streams
                            // start downloading; starting a download does not count as a change.
                            if (wifi && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingQueue || !isToPlay)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updatePerformed = true;
                            }
                        }

                        // Force status to reflect that requested item is playing
                        if (playingQueue && isToPlay) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                // When the service is neither playing nor paused, the item's
                                // status is left as it is and no change is counted.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, newStatus);
                            updatePerformed = true;
                        }
                    }
                }
                else {
                    // Without a playback service, only the file checks run: a flagged item whose
                    // file is gone loses the flag, and a DOWNLOADED item is flagged or reset to
                    // NONE depending on its file.
                    int count = activity.playlist.size();
                    updatePerformed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updatePerformed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // False when nothing changed, or when the playlist or the cache service was missing.
            return updatePerformed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean doUpdate) {
            // A cancelled task does not redraw, and a run that changed nothing does not either.
            if (!isCancelled() && doUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything is
        // played or logged.
        if (index < 0) return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio81579");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // An index whose item is null still gets a menu with a generic header, but no info
            // entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone also needs phone hardware, checked through hasPhone, in addition to its flag.
        if (ringtoneAllowed && hasPhone()) {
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

        // Download entries need a bound cache service. Cached items offer only deletion; uncached
        // ones offer the three download actions.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81579_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen opened by requestWriteSettings.
        // If writing is now allowed and a request is still pending, it is retried; otherwise the
        // pending request is dropped. The base class always sees the result too.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingRequestCode, pendingTrackIndex);
                    }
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
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play first hands the current list to the service, then asks it to play from the
            // list's current index. Without a playlist the index is 0; for example, a cursor on 4
            // sends TRACK_INDEX 4.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent i = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
            i.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                    startIndex);
            i.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE",
                    3);

            startService(i);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio81579");
        }

        else if (id == R.id.pause) {
            // Pause and stop do nothing until the service is bound.
            if (audioService == null) return;

            startService(new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()));
        }

        else if (id == R.id.stop) {
            if (audioService == null) return;

            startService(new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
        }

        else if (id == R.id.prev) {
            // When the service is playing this list, it moves to the previous track itself.
            // Otherwise only the local cursor moves and the rows are redrawn, and without a
            // playlist a toast reports it.
            if (isPlayingQueue()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.next) {
            if (isPlayingQueue()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
                return;
            }

            if (playlist != null) {
                // Next mirrors previous; the local cursor advances with MANUAL as the reason.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches to
            // SEQUENTIAL, and the new mode is announced in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // repeatMode starts from the playlist's mode, so each tap sets the next one.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
            // The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (repeatMode) {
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
        // The item ID carries the list index; -1 marks an entry that did not come from the row
        // menu, so the base class handles it.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            // Only pendingItem is stored before showDialog; onPrepareDialog reads it and starts
            // the fetch. The event counts as handled even when no item was found.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            // Cases 1 to 3 go straight to setAsSound when system settings can be written;
            // otherwise the user is sent to the write-settings screen, and the flow resumes in
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(1, listIndex);
                    }
                    else {
                        requestWriteSettings(1, listIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, listIndex);
                    }
                    else {
                        requestWriteSettings(2, listIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, listIndex);
                    }
                    else {
                        requestWriteSettings(3, listIndex);
                    }
                }
                break;

            // Sharing sends a plain-text ACTION_SEND intent built from formatNowPlaying; a missing
            // playlist or item gets an error toast instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String message = formatNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    // Only downloadable items that are not live streams qualify for download and
                    // play.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist queue = playlist;
                        String title = audioItem.title;

                        // The play intent carries the index, the player type, the playlist ID, the
                        // manager's action prefix and a non-empty title. It also carries a
                        // PendingIntent that reloads the saved playlist file, so whoever fires it
                        // can restore the list first.
                        Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                        if (queue != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", queue.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio81579_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio81579_PlaylistManager.createLoadIntent(
                                this,
                                "Radio81579_playlist.json");
                        // Each PendingIntent gets its own RequestCodes.next() value. The platform
                        // treats PendingIntents that differ only in extras as the same one, so
                        // separate codes keep them apart.
                        playIntent.putExtra(
                                "com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent playbackPendingIntent
                                = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                0);

                        // The play PendingIntent goes to the cache service with autoplay set, so
                        // playback starts after the download. A bound service takes it directly;
                        // otherwise the service is started with a DOWNLOAD intent carrying the
                        // same data.
                        if (playbackPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false,
                                        true /* autoPlay */,
                                        playbackPendingIntent);
                            }
                            else {
                                Intent autoDownloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                autoDownloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
                                        audioItem.uri);
                                autoDownloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY",
                                        true);
                                autoDownloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT",
                                        playbackPendingIntent);

                                startService(autoDownloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio81579");
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:    // Make Available Offline
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same bound or started split as download and play, but without autoplay.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:    // Cancel Download
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:    // Load
            case 15:
                playTrack(listIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio81579");
                break;

            case 16:    // Pause
                // Pause and stop act only when this row is the current track of the list the
                // service is playing; autoplay is turned off before the command is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case 17:    // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case 18:    // Reset
                // When the row is the service's current track, its playback position is rewound
                // and its cached progress is set to 0. For any other row only the cached progress
                // is zeroed, and only when the cache service is bound. Rows are redrawn only when
                // something was reset.
                if (audioService != null && playlist != null) {
                    boolean doReset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(listIndex), 0);
                        }
                        doReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(listIndex), 0);
                        doReset = true;
                    }

                    if (doReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise the service
                        // is started with a DELETE intent.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // The handled groups return true even when their guards skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed by onStart, which always runs after this method,
        // to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81579_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The radio control layout is inflated into the stub. With NO_ID, the inflated root
            // keeps the ID it has in its layout.
            viewStub.setLayoutResource(R.layout.radio_controls);

            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)  {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in the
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is assumed to exist in the layout; fixed size lets the RecyclerView skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeId(this);
        }

        boolean needMetadata = false;

        // Restoring mirrors onSaveInstanceState key for key. A restored pendingItem means an info
        // fetch was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before any service broadcast can arrive.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start that track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the list source is chosen here. An expandable list is loaded
        // with a max age of 86400000 ms, 24 × 60 × 60 × 1000, or 0 when track info is pending or
        // showing. A fixed list is built right here.
        if (!Radio81579_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81579_track_types,
                    R.array.Radio81579_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist(needMetadata || showingTrackInfo ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A fixed list is built from four parallel resource arrays with AUTOMATIC
                // expansion, the saved or derived shuffle mode and repeat OFF, then shown at once.
                builder.key = "Radio81579/radio_playlist_31";

                builder = builder
                        .addTracks(this,
                                R.array.Radio81579_track_files,
                                R.array.Radio81579_track_titles,
                                R.array.Radio81579_track_descriptions,
                                R.array.Radio81579_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }

        }
        else {
            // While the manager is busy, only a fresh start recomputes the flags; a restart keeps
            // the restored ones. A running expansion shows the refresh animation, deferred until
            // the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio81579_track_types,
                        R.array.Radio81579_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio81579_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to use the toolbar theme's primary color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch, clears the pending item and removes the
                // dialog so it is built afresh next time. With no task running, the cancel changes
                // nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });

                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when needed, and picks up an animation that was requested
        // before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again when the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Fetch state and the service reference are dropped here; unbinding has already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;

        switch (id) {
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio81579");

                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries need a playlist and pass no message, so they change the mode
                // without a toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String title;
                String url;

                url = "";

                // The shared text is built in three steps. With a track loaded, it is "listening
                // to" plus the now-playing text, and a remote current item adds its URI after a
                // space. Otherwise the playlist's current item goes through formatNowPlaying. When
                // the text is still empty, the app name fills the "listening to" text.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (url.length() > 0) {
                            url += " ";
                        }

                        url += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = formatNowPlaying(playlist.getCurrentItem());
                }

                if (url.length() == 0) {
                    title = AppUtils.getAppName(this, themeColor);

                    url = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);

                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries report themselves unhandled, so the base class also sees
                // them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Any item not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and the playback cursor are saved each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Before each showing, every info section is filled. A null or empty value hides that
        // section's heading, divider and text together.
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                String text;

                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    text = (trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    view.setText(text);
                }

                View vline = trackInfoView.findViewById(R.id.artist_heading);
                View hline = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (hline != null) hline.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (hline != null) hline.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                vline = trackInfoView.findViewById(R.id.album_heading);
                hline = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (hline != null) hline.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (hline != null) hline.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                vline = trackInfoView.findViewById(R.id.year_heading);
                hline = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (hline != null) hline.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (hline != null) hline.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                vline = trackInfoView.findViewById(R.id.shoutcast_heading);
                hline = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (hline != null) hline.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (hline != null) hline.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                vline = trackInfoView.findViewById(R.id.description_heading);
                hline = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (hline != null) hline.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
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
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (hline != null) hline.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // The fetch depends on the kind of item. A live stream gets a stream-info task unless
            // its URI equals lastBadHtml, in which case empty info is shown at once. An asset is
            // read through a file descriptor. Anything else is fetched by URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio81579StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio81579MetadataCallback(this, item));
                    trackInfoTask = task;
                    try {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset path is the playlist folder joined with the asset name when the
                        // folder is non-empty; for example, folder "radio" and "a.mp3" give
                        // "radio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and an error
                        // runnable is posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio81579ErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                TrackInfoTask2 task = new TrackInfoTask2(new Radio81579MetadataCallback(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item means nothing to fetch: an error toast is posted and the event is
            // logged.
            if (handler != null) {
                handler.post(new Radio81579ToastRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the request codes setAsSound passed to requestPermissions. A grant sets
        // the matching sound type for pendingTrackIndex; a denial or an empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whatever the code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable list is re-synced with the manager's status: EXPANDED leads to another
        // expansion, and SAVED to a load accepting data up to 24 hours old. Any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio81579_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // Only sets retainingInstance, which onPause clears again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here must match the ones onCreate reads.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise the key is left out and
        // restoring falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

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
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback bind runs only when neither bound nor pending; its intent carries the START
        // action and player type 3.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent i = new Intent("com.mivorio.dev396765.app379971.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(i,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so one registration pairs with one unregistration.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until audioService has been set, and refreshes the controls when it already
        // has been.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio81579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing both flags lets the next onStart bind afresh.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // The position updater queued on the time label is removed so it stops running while the
        // activity is stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes setTrackTitle and resetProgress look them up again, and
        // makes updatePlaybackUi reset the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int topColor) {
        // -1 means no swatch; only a real color changes the control bar background. topColor
        // always goes on to applyToolbarColor.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout radioLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (radioLayout != null) {
                radioLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(topColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // -1 means: take the color from the toolbar theme
    private void applyToolbarColor(int color) {
        // -1 takes the toolbar theme's primary color. When no toolbar theme is set, primaryColor
        // keeps its previous value. That color tints the play, pause and stop buttons and colors
        // the title and time labels.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        controlColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylist() {
        // The list travels through the manager's static slot, filled before the SAVE request is
        // sent, and the request names only the file.
        Intent i = new Intent("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.action.SAVE",
                null,
                this,
                Radio81579_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio81579_playlist.json");

        Radio81579_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent(
                "com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.action.LOAD",
                null,
                this,
                Radio81579_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio81579_playlist.json");

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio81579.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio81579_PlaylistManager.class);

        // The static slot is seeded with a list built without tracks but with this activity's key,
        // modes and owner. The manager fills it from the resource arrays named below, saves it,
        // and broadcasts EXPANDED or ERROR.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio81579/radio_playlist_31";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio81579_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio81579_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio81579_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio81579_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio81579_track_types);

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio81579_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The animation runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private boolean isPlayingQueue() {
        // True only when both exist and the service's list isSameAs this activity's list.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view cannot be found yet, so it can be saved and
        // compared later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        // The time label is looked up lazily and cached until onStop clears it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private String formatNowPlaying(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts, and adds a remote item's
        // URI after a space. Without a title it uses the URI alone. For example, title "T", album
        // "A", no artist, year "Y" and remote URI "U" give "T (A, Y) U".
        String message = "";

        if (item != null) {
            String text;
            boolean haveAlbum;
            boolean haveArtist;
            boolean haveYear;
            String album;
            String artist;

            text = item.title;
            if (text != null && text.length() > 0) {
                album = item.album;
                artist = item.artist;

                haveAlbum = (album != null && album.length() > 0);
                haveArtist = (artist != null && artist.length() > 0);

                haveYear = (item.year != null &&
                        item.year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";

                    if (haveAlbum) {
                        text += album;

                        if (haveArtist) {
                            text += ", " + artist;
                        }

                        if (haveYear) {
                            text += ", " + item.year;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;

                        if (haveYear) {
                            text += ", " + item.year;
                        }
                    }
                    else if (haveYear) {
                        text += item.year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

                message = text;
            }

            else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the message is empty
        // or the item is null.
        return getString(R.string.listening_to, message);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist cursor moves even when nothing can be played yet.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter at the same index; playback needs both an item and a
        // service.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Playing a chosen track turns off autoplay in the service before the play command
            // goes out.
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                    index);

            startService(i);
            trackTitleView = null;  // Ensure update

            // When the service is not bound, it is bound with the same play intent and the method
            // returns; the connection callback then refreshes the controls.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi() {
        // Nothing is shown unless the service is playing this list. The title is set only when the
        // title view is not cached, which is the case after onStop or playTrack.
        if (audioService != null && isPlayingQueue()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 shows as 0:00.
                setCurrentTimeText(position != -1
                        ? TimeFormatter.format(position)
                        : "0:00");

                // Start updating position
                if (audioService.isPlaying() && currentTimeView != null) {
                    // The updater is removed before it is posted, so only one repeating chain runs
                    // at a time.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    private void startRefreshAnimation() {
        boolean startLater;
        // Without the menu item, the request is remembered and onCreateOptionsMenu starts it
        // later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation() {
        // The deferred request is cleared too, so a stopped animation does not restart when the
        // menu is rebuilt.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO_ID);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new.
        return (url != null && !url.equals(lastBadHtml));
    }

    private SharedPreferences getAudioPreferences() {
        // One private file holds the PLAYLIST_MODE and REPEAT_MODE settings.
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", MODE_PRIVATE);
    }

    private void updateControlButtons(boolean playing) {
        // Play and pause swap visibility. Playing counts only when the service is playing this
        // list, and the stop button is never touched here.
        playing = playing && isPlayingQueue();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The fetch state is cleared at once. The dialog swap is posted to the main-thread
        // handler, where the progress dialog is removed, the info is filled and the info dialog
        // opens scrolled to the top.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);
                    // The analytics label depends on whether the URI differs from lastBadHtml at
                    // the moment the dialog is shown.
                    String state = (isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");

                    Analytics.trackEvent("Radio", "Show Track Info", state);
                }

            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String message;
        // Any info other than the object StreamInfo.empty() returns adds the song title two line
        // breaks under the item title. It also builds five lines: online or offline (a non-zero
        // status means online), current and unique listeners, peak, maximum, and bitrate.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            int messageId =
                    (streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
            message = getString(messageId) + newLine
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners),
                    Integer.valueOf(streamInfo.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            message = "";
        }

        // Artist, album and year are always blanked, so those dialog sections stay hidden; the
        // description comes from the item.
        trackInfoShoutcast = message;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service and a non-empty file name; the path comes from the service
        // and only its existence is checked.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to both the local and the service list, which may be the same
        // object, then saved. commit() writes synchronously. Menu callers pass a null message and
        // get no toast.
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

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The repeat mode reaches the service through its setter, is set on the local list, and is
        // saved as REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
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

    private void setAsRingtone(int listIndex, int type) {
        // Make sure external storage is mounted
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(listIndex)) {
            item = playlist.getItem(listIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String action = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type));
            Toast.makeText(this,
                    action,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without phone capability can't use a ringtone
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The ringtone service gets the item, the playlist folder and the RingtoneManager type;
        // its RINGTONE_SET and ERROR actions are the ones SetRingtoneReceiver is registered for.
        Intent i = new Intent(this,
                SetRingtoneService.class);
        i.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM",
                item);
        i.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        i.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE",
                type);

        startService(i);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Below API 23 there is no runtime write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void requestWriteSettings(int requestCode, final int listIndex) {
        // The request is stored first, so onActivityResult can retry it after the settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = listIndex;

        DialogInterface.OnClickListener listener
                = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(
                    DialogInterface dialog,
                    int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    // The negative button, or any other button, drops the pending request, as a
                    // cancel does.
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setAsSound(int requestCode, int listIndex) {
        // The request is recorded before the permission check, because a prompt resumes it later
        // in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = listIndex;

        // Without the storage permission, either a rationale dialog or the system prompt appears.
        // The request code doubles as the permission code, so the result maps back to the sound
        // type.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field, not the argument, supplies the code, read when OK is
                                // tapped.
                                ActivityCompat.requestPermissions(
                                        Radio81579.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else {
                // Continues in onRequestPermissionsResult()
                String[] permissions
                        = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        requestCode);
            }

            return;
        }

        int type;
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing
        // but still clears the pending request.
        switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(listIndex, type);
                break;

            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(listIndex, type);
                break;

            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setAsRingtone(listIndex, type);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * listener handles both the positive and negative buttons. Its which argument tells them apart.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The one listener serves both the OK and cancel buttons, while cancelListener covers
        // dismissal by back or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String title) {
        // Null or empty text shows nothing.
        if (title != null && title.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(title);
                toast.show();
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        int stringId;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException with the value in the message.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: ".concat(String.valueOf(soundType)));
        }

        return getString(stringId);
    }

    // Keeps the given playlist on the same track as the service's playlist
    private void setQueueTrackIfNeeded(Playlist newPlaylist) {
        // With no service list, the new list is simply handed over. Otherwise, if the service's
        // list neither matches the current list nor isSameAs the new one, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.prepare();
                if (!queue.matches(playlist)) {
                    if (!queue.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's cursor is used when it points at the item the service reports
                    // as current. Otherwise the new list is searched for that item, first by item
                    // and then by URI. For example, a service on URI U at index 5, with U at 7 in
                    // the new list, sets index 7.
                    int originalIndex = queue.getCurrentIndex();
                    if (originalIndex == -1 ||
                            !AudioItem.areSame(queue.getItem(originalIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            originalIndex = newPlaylist.indexOf(current);
                            if (originalIndex == -1) {
                                originalIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            originalIndex = -1;
                        }
                    }

                    // An index that is invalid for the new list, such as -1, leaves its cursor
                    // alone.
                    if (newPlaylist.isValidIndex(originalIndex)) {
                        newPlaylist.setCurrentIndex(originalIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The adapter is created once with this activity as its three listeners; later calls only
        // swap the list it shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio81579));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // After each list change, the view scrolls back to the position onPause saved.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isQueue = playlist.isSameAs(
                        audioService.getPlaylist());
                // An autoplay request plays only when the service is stopped, or paused on a
                // different list, so current playback of this list is not cut off. The request is
                // cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isQueue)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isQueue = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isQueue)) {
                    playTrack(0);
                }
            }
            else {
                // Returning here leaves autoPlayPending untouched when no autoplay was requested.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time label exists, and the label is left visible.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily; without one, only the time text is reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Assume has phone if unsure
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * mode starts as the saved PLAYLIST_MODE, so the fallbacks below run only when none is saved.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            // A saved name that is no longer a ShuffleMode constant makes valueOf throw. Without a
            // saved mode, the playlist's mode is used, then the service's, then SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // Returns OFF in every case; the playlist receiver applies it to each loaded or expanded
        // list.
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        // Delegates to TimeFormatter, which the broadcast and updater paths use to show positions.
        return TimeFormatter.format(position);
    }

    /**
     * These fixed switches describe this player: no seek bar, a live-stream player, now-playing
     * text shown, and no offline cache.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isLiveStreamPlayer() {
        return true;
    }

    private static boolean isNowPlayingTextShown() {
        return true;
    }

    private static boolean isOfflineCacheEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state, which means readable and writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved, with 0 standing in for NO_POSITION. getPreferences
        // keeps these values in a file private to this activity, along with the list's playback
        // state and current track.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or to 0 when none was saved; refreshAdapter calls this
            // after each list change.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

}
