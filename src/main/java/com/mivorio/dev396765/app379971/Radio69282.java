/*
 * Runs a radio playlist screen: a RecyclerView track list with play, pause and stop controls, kept
 * in step with a bound AudioService that does the playing and a bound AudioCacheService that
 * tracks downloads. onCreate either builds the playlist from resource arrays or asks
 * Radio69282_PlaylistManager to load a saved one. The manager answers through local broadcasts,
 * and the new playlist is merged with what the service is playing before it is shown and handed
 * back to the service. onStart binds both services and registers the receivers; onStop saves,
 * cancels the cache sync, unbinds and unregisters, so each binding and receiver lives between
 * those two calls. Context-menu items start track-info lookups (progress dialog 3, then info
 * dialog 2), downloads, shares, and a permission chain that ends in SetRingtoneService setting a
 * system sound.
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
 * Audio Activity.
 */
public class Radio69282 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request code used when asking the user for permission to modify system settings.
     */
    private static final int REQUEST_SETTINGS_FOR_RINGTONE = 50;

    /**
     * Request codes (and pending event types) for the storage permission.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * Each of these three values does three jobs: it is a context-menu group id, the pending event
     * type held in pendingType, and the request code passed to requestPermissions, so
     * onRequestPermissionsResult can map the code straight back to a sound type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Preference keys.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both keys are written to the private preferences file returned by getAudioPreferences, and
     * each stores an enum name() so it can be read back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static, so the value is shared by every instance of this activity in the process.
     */
    private static boolean enabled = true;

    /**
     * Static as well, so a single checker is shared by all instances; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Local broadcast receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every branch below runs only while the service's playlist is the one shown here, so
         * broadcasts about another screen's playlist leave this UI untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // isPlayingThisPlaylist is false whenever the service is unbound or no playlist is
            // loaded, and then the whole broadcast is ignored.
            boolean active = isPlayingThisPlaylist();
            if (active) {
                if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold the name of an AudioService.PlaybackState
                    // constant: Enum.valueOf throws on an unknown name and on null.
                    String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared, so the title is taken from the service,
                        // the buttons switch to playing, and the seek bar and time reset to zero
                        // before the first position update.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // On stop the title is blanked unless the status already shows the
                        // no-track text, so that message stays visible.
                        case Stopped:
                            resetProgress();
                            updateControlButtons(false);
                            stopBlinking();
                            // statusText mirrors the title view because setTitleText writes both.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            shouldLogState();
                            isProgressEnabled();
                            updateNowPlaying();
                            updateControlButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the time visible but blinking through blinkHelper, and
                        // shows the play button in place of pause.
                        case Paused:
                            updateControlButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so row indicators match the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    isNowPlayingEnabled();
                    // An empty or missing text becomes the no-track string; a non-empty text is
                    // blanked while the service is stopped and the title doesn't already show
                    // no-track, so a stale track name isn't shown under stopped controls.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTitleText(nowPlaying);

                } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is null until resetProgress looks it up, and it is cleared
                    // again in onStop; without it only the time text is updated.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        isProgressEnabled();
                        int seekPos = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {

                    // A null message leaves the current title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Local broadcast receiver. Is not registered by this activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Only calls isCacheSyncEnabled, whose result is a constant.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Local broadcast receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Compares the action against the two SetRingtoneService results registered in onStart and
         * makes no UI change for either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Local broadcast receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the three answers to loadPlaylist and refreshPlaylist: loaded, not loaded, and
         * expanded, plus errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing the displayed playlist is decided before the
                // field is replaced, because afterwards the comparison would be against the new
                // playlist; a service with no playlist yet also counts as playing this one.
                boolean playing = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = true;
                    if (playingPlaylist != null) {
                        Playlist displayedPlaylist = playlist;
                        isCurrentPlaylist = playingPlaylist.isSameAs(displayedPlaylist);
                    }
                    playing = isCurrentPlaylist;
                }
                // The repeat mode is always OFF and the shuffle mode comes from preferences, so a
                // reloaded playlist takes the user's saved play order rather than the one it was
                // saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                // The manager passes the playlist through a static slot rather than inside the
                // broadcast, so a null here means nothing was left for this screen.
                Playlist selectedPlaylist = Radio69282_PlaylistManager.getCurrentPlaylist();
                if (selectedPlaylist != null) {
                    playlist = selectedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    //Get any state from the current playing playlist
                    fillPlaylistFromPlayingPlaylist(playlist);
                    // Order matters: the playlist is merged with the service's playing state
                    // before the adapter gets it, then saved, so the saved copy carries the
                    // current index.
                    updateList();
                    savePlaylist();
                    // Only when the service was already on this playlist is the new instance
                    // handed over; another screen's playlist keeps playing untouched.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    shouldLogState();
                    isProgressEnabled();
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else {
                // A failed load falls back to rebuilding the list from the resource arrays through
                // an expand request.
                if ("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    refreshPlaylist();
                } else if ("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                    // Same merge as the loaded case, except the result is not saved here, because
                    // refreshPlaylist asks the manager to save after expanding, and the refresh
                    // spinner is stopped at the end.
                    boolean playing = false;
                    if (audioService != null) {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = true;
                        if (playingPlaylist != null) {
                            Playlist displayedPlaylist = playlist;
                            isCurrentPlaylist = playingPlaylist.isSameAs(displayedPlaylist);
                        }
                        playing = isCurrentPlaylist;
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode playOrder = getPlaylistMode();
                    Playlist selectedPlaylist = Radio69282_PlaylistManager.getCurrentPlaylist();
                    if (selectedPlaylist != null) {
                        playlist = selectedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = playOrder;
                        //Get any state from the current playing playlist
                        fillPlaylistFromPlayingPlaylist(playlist);
                        updateList();
                        if (playing) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                        isCacheSyncEnabled();
                    }
                    // Runs even when no playlist was returned, so the spinner never stays on after
                    // an expansion.
                    stopRefreshAnimation();

                } else if ("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING leads
                    // to any UI change.
                    String statusName = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                //Need to hide the Refresh icon spinner at least
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity.
         */
        Radio69282 activity;

        /**
         * Cancelling does nothing extra, and onPostExecute checks isCancelled so a cancelled pass
         * never redraws the list.
         */
        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on a background thread and reads the activity's playlist and service fields
         * directly, so it sees whatever those fields hold while it runs; the loop checks
         * isCancelled each pass so onStop can end it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true whenever any cache row is changed, and is returned so onPostExecute
            // knows whether to redraw.
            boolean dataModified = false;

            // With no cache service there is nothing to reconcile and the task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Read once up front, so one network check decides every queued download in this
                // pass.
                boolean isConnectedAnyThing = NetworkState.isOnline();

                if (activity.audioService != null) {

                    // Items count as current only if the service is playing this very playlist;
                    // otherwise AudioItem.empty() stands in as a current item no real row should
                    // match.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = activity.playlist.size();
                    // Null items are skipped, so a list with holes still finishes the pass.
                    for (int i = 0; i < sz && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Rows unknown to the cache service are left alone; only tracked URIs are
                        // reconciled.
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem lookup = activity.audioCacheService.getItem(uri);
                            if (lookup.cached) {
                                // A cached entry stays marked cached only while its file exists;
                                // otherwise the flag is cleared.
                                boolean isOk = activity.isCachedFileAvailable(lookup.fileName);
                                if (!isOk) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    dataModified = true;
                                }
                            } else if (lookup.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes cached when its file exists;
                                // otherwise it falls back to NONE. Either way the row changed.
                                boolean isOk = activity.isCachedFileAvailable(lookup.fileName);
                                if (isOk) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataModified = true;
                            }

                            // After the file checks, the row's state decides extra work. For
                            // example, a QUEUED, downloadable, non-live item is handed to download
                            // while online; a PLAYING row that isn't the service's current item
                            // becomes STOPPED.
                            CacheItem.CacheState state = lookup.state;
                            if (isConnectedAnyThing && state == CacheItem.CacheState.QUEUED) {
                                //Will be downloaded when the service is free
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                //Should be only playing or streaming one item
                                if (!playingThis || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataModified = true;
                                }
                            }

                            // The current item of the playing playlist is then marked from the
                            // service itself: STREAMING or PLAYING while playing, PAUSED while
                            // paused, so at most one row carries a live status.
                            if (playingThis && isCurrent) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataModified = true;
                                }
                            }
                        }
                    }
                } else {
                    //Just set last download states
                    int sz = activity.playlist.size();
                    // Without the audio service no item can be current, so only the cached-file
                    // and downloaded-file checks run.
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem lookup = activity.audioCacheService.getItem(uri);
                            if (lookup.cached) {
                                boolean isOk = activity.isCachedFileAvailable(lookup.fileName);
                                if (!isOk) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    dataModified = true;
                                }
                            } else if (lookup.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isOk = activity.isCachedFileAvailable(lookup.fileName);
                                if (isOk) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService tmp = activity.audioCacheService;
            }

            // Boxed to Boolean because the raw AsyncTask signature returns Object.
            return dataModified;
        }

        @Override
        protected final void onPostExecute(Object o) {

            // The cast assumes doInBackground's Boolean result; if the task was cancelled the list
            // is not touched.
            Boolean dataModified = (Boolean) o;
            if (!isCancelled()) {
                if (dataModified) {
                    //Refresh the current view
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


    /**
     * For local broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Intent action receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Broadcast receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Broadcast receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The task for syncing the cache.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view with the track info.
     */
    private View trackInfoView;

    /**
     * Track info view scroll position.
     */
    int trackInfoScrollY;

    /**
     * Track info title.
     */
    String trackInfoTitle;

    /**
     * Track info fields.
     */
    String trackInfoAlbum;
    /**
     * Together with trackInfoTitle, these hold the text for dialog 2; they survive recreation
     * through onSaveInstanceState and onCreate, and fillTrackInfo fills them for streams.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is being fetched.
     */
    AudioItem pendingTrackItem;

    /**
     * Track info task.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last source that failed to give track info.
     */
    volatile String lastBadHtml;

    /**
     * Whether the current playlist is expandable
     */
    private boolean playlistExpandable;

    /**
     * -1 means not yet read; onCreate looks it up once, and it is passed to AppUtils.getAppName
     * for the fallback share text.
     */
    int themeId = -1;

    /**
     * Whether the autoplay is pending
     */
    private boolean autoPlayPending;

    /**
     * Whether the activity is being retained for a configuration change
     */
    private boolean retainingInstance;

    /**
     * Whether starting progress bar animation is pending
     */
    private boolean startProgressPending;

    /**
     * Whether the action refresh should be enabled
     */
    private boolean needRefresh;

    /*** Whether the track info is being displayed to the user ***/
    boolean showingTrackInfo;

    /**
     * The toolbar swatch color
     */
    private int toolbarSwatchColor;

    /**
     * Current status message, if any
     */
    private String statusText;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * Time current TextView.
     */
    private TextView timeCurrentView;

    /**
     * Track title TextView.
     */
    private TextView titleView;

    /**
     * Seek bar.
     */
    private SeekBar seekBar;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Stop button.
     */
    private ImageButton stopButton;

    /**
     * Type of streams to show.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * For displaying regular toasts.
     */
    private Toast toast = null;

    /**
     * Color to use for toolbar items
     */
    private int toolbarColor = -536870913;

    /**
     * Accent color to use for toolbar items
     */
    private int toolbarAccentColor = -536870913;

    /**
     * The audio service, when bound.
     */
    private AudioService audioService;

    /**
     * Whether the audio service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Whether binding to the audio service was requested.
     */
    private boolean bindRequested = false;

    /**
     * The audio cache service, when bound.
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether the audio cache service is bound.
     */
    private boolean cacheServiceBound;

    /**
     * Groups 1, 2 and 3 of the context menu are added only when their flag is true, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Group 4, share, is added and handled only while this is true.
     */
    private boolean shareAllowed = true;

    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On each connection, the displayed and playing playlists are reconciled: if the service
        // already plays an equal playlist its instance replaces ours so both share one index and
        // state; if it has none, ours is handed to it.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service; a
            // binder of any other type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set before the checks below because isPlayingThisPlaylist and updateNowPlaying only
            // need audioService, while onStop reads serviceBound to decide whether to unbind.
            serviceBound = true;
            isProgressEnabled();
            updateNowPlaying();
            // A paused session resumes the blinking time display when the screen reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // An empty playing playlist is treated like none, so this screen's list is given
                // to the service.
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSameAs(playingPlaylist)) {
                        // Sharing the service's instance means index changes made by either side
                        // are seen by both.
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        // isCacheSyncEnabled always returns false, so autoplay is switched off
                        // here.
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // An AutoPlayTrack index from the launching intent wins over autoPlayPending; it
                // is cleared after use so a later reconnection doesn't replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Falls back to the first track; autoPlayPending is set to false in onCreate and
                // is not set to true in this class.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and bindRequested
            // stays true so onStart won't bind again until onStop resets it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio service connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Switches the cache service to the shared cache file, then merges this screen's own
            // cache file into it, before the sync task reads any rows.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69282_cache.dat");
            // A new sync pass starts on each connection; onStop cancels it and drops the
            // reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio69282.this;
            cacheSyncTask.execute();
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache service reference is kept, and CacheSyncTask only checks audioCacheService
            // for null, not this flag.
            cacheServiceBound = false;
            isCacheSyncEnabled();
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the string array indicating what Java classes to use for activity parents.
     *
     * @return The string array - just from resources
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come straight from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the content view layout resource.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /** Helper to build text describing what's playing. */
    private String buildListeningText(AudioItem item)
    {
        // Stays empty when the item is null or has neither title nor URI; the format string still
        // wraps it.
        String status = "";
        // With a title the text is "title (album, artist, year)", leaving out empty parts, and a
        // remote item then has its URI appended. Example: title "Song", album "Live", year "1999",
        // no artist gives "Song (Live, 1999)".
        if (item != null && item.title != null && item.title.length() > 0) {
            status = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The brackets are added only when at least one of album, artist or year is non-empty,
            // so a bare title gets none.
            if (hasAlbum || hasArtist || hasYear) {
                status += " (";
                if (hasAlbum) {
                    status += album;
                    if (hasArtist) {
                        status += ", " + artist;
                    }
                    if (hasYear) {
                        status += ", " + year;
                    }
                } else if (hasArtist) {
                    status += artist;
                    if (hasYear) {
                        status += ", " + year;
                    }
                } else {
                    if (hasYear) {
                        status += year;
                    }
                }
                status += ")";
            }
            // Remote items add their URI after a space so a shared text carries a link to the
            // stream.
            if (item.isRemote()) {
                if (status.length() > 0) {
                    status += " ";
                }
                status += item.uri;
            }
        } else {
            // Without a title the URI alone is used.
            if (item != null && item.uri != null && item.uri.length() > 0) {
                status = item.uri;
            }
        }
        // The built text is the argument of the listening_to format string.
        return getString(R.string.listening_to, status);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int c, int accentColor) {
        // -1 means no swatch colour was found; the control bar background is then left as it was,
        // but the accent is still applied.
        if (c != -1) {
            toolbarSwatchColor = c;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Initializes the state of the activity
     *
     * @param savedInstanceState The saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the control stub must be inflated before the buttons are looked up,
        // and the playlist is built or loaded after the saved state is read, because the saved
        // track-info flags decide how old a saved playlist may be.
        super.onCreate(savedInstanceState);

        // Used for every local receiver registered in onStart and removed in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69282_activity_title);

        // A null stub means the controls are already in the layout, for example after inflation,
        // and they are used as they are.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated layout's own ids in place, so R.id.play, pause and
            // stop are still found below.
            controlStub.setInflatedId(View.NO_ID);
            View view = controlStub.inflate();
            if (view == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Null checks keep a button found earlier; missing buttons simply get no listener.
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

        // The layout must contain R.id.recycler; the next call would fail if it were absent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Kept in a field because saveScrollPosition and restoreScrollPosition use it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Two flags here: the local one also turns true when a track-info fetch was in progress,
        // while the field only mirrors whether the dialog was showing.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys restored here are the ones written in onSaveInstanceState; a missing key gives
            // false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track still being fetched when the activity was recreated counts as showing track
            // info for the choice of playlist age below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status is shown again at once so the title doesn't flash empty while
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restores the deferred refresh animation, whether the refresh item may show, and
            // whether the playlist can be expanded.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra is read only on a fresh launch, so a recreated activity doesn't
        // restart playback; -1 means none.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Either the manager is idle and this screen chooses how to get a playlist, or a load is
        // already running and its broadcast will supply one.
        if (!Radio69282_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded through the manager and can be refreshed; otherwise
            // it is built here straight from the resource arrays.
            boolean hasMusicDirectory = Playlist.isExpandable(this, R.array.Radio69282_track_types,
                    R.array.Radio69282_track_files);
            playlistExpandable = hasMusicDirectory;
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is passed instead when track info was showing or being fetched in
                // the saved state.
                loadPlaylist(!showingTrackInfo && !this.showingTrackInfo ? 86400000L : 0); //Check for new music once a day
            } else {
                // The built playlist uses the same key as refreshPlaylist, which is likely what
                // isSameAs compares when matching the service's playlist; repeat starts OFF and
                // shuffle comes from preferences.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.key = "Radio69282/radio_playlist_24";
                expander = expander.addTracks(
                        this,
                        R.array.Radio69282_track_files,
                        R.array.Radio69282_track_titles,
                        R.array.Radio69282_track_descriptions,
                        R.array.Radio69282_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                updateList();
            }
        } else {
            // After recreation the flags were already restored from the bundle, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                boolean hasMusicDirectory = Playlist.isExpandable(this, R.array.Radio69282_track_types,
                        R.array.Radio69282_track_files);
                playlistExpandable = hasMusicDirectory;
                needRefresh = hasMusicDirectory;
            }
            // startRefreshAnimation defers the spinner until onCreateOptionsMenu provides the
            // refresh item.
            if (Radio69282_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // The rotation is stored once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The saved rotation.
     */
    private int rotation = -1;

    /**
     * Autoplay track index based on intent extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Only the file name and maximum age are sent; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles. Example: 86400000 ms is 24 ×
        // 60 × 60 × 1000, one day.
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.action.LOAD",
                null, this, Radio69282_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio69282_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Frees resources used by the activity
     */
    @Override
    public void onDestroy() {

        // The fetch is cancelled so its callback doesn't run against a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The reference is dropped; unbinding already happened in onStop.
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; dialog 3 is the progress dialog shown while the info is
        // fetched.
        Dialog dialog;
        switch (id) {
            case 2:
                // A fresh view is inflated each time the dialog is built, and trackInfoView keeps
                // it so onPrepareDialog and onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Dialog 3 is indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling by back press stops the fetch and removes dialog 3, so the next
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            // Other ids go to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each display: id 2 fills the view from the trackInfo fields, while id 3
        // starts the fetch for pendingTrackItem.
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set, which showStreamInfo sets
            // just before showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) follows the same
                // rule: heading, divider and text are shown together when the value is non-empty,
                // or hidden together when it is empty or null.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll position saved in onSaveInstanceState is restored only when a
                        // description is shown, since that section holds the long text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            //Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Both returns end the id 2 branch; nothing follows the description
                        // section.
                        return;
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
                return;
            }
        } else if (id == 3) {
            // The item is captured in a final local so the listener and callbacks keep it even
            // after pendingTrackItem is cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream statistics; other items read tags from an asset or a
                // remote file.
                if (item.type.isLiveStream()) {
                    // A URL that failed last time is not fetched again; showStreamInfo is called
                    // with the empty StreamInfo so the dialog still opens with the item's own
                    // title and description.
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        // On success the metadata goes to showStreamInfo; on error only the
                        // failing URL is recorded, so the next request for it takes the empty-info
                        // path.
                        MediaLoader.MediaLoadListener statsListener = new MediaLoader.MediaLoadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo metadata) {
                                showStreamInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                lastBadHtml = url;
                            }
                        };
                        // trackInfoTask is set so dialog 3's cancel listener and onDestroy can
                        // cancel the fetch.
                        StreamInfoTask statsTask = new StreamInfoTask(statsListener);
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamInfo(item, StreamInfo.empty());
                    return;
                }
                // Assets are opened from the playlist folder when it is set. Example: folder
                // "radio" and URI "a.mp3" open "radio/a.mp3"; an empty or null folder opens
                // "a.mp3".
                pendingTrackItem = item;
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio69282MetadataCallback(this, item));
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and an error runnable is posted
                        // through the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio69282ErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched by URI through
                // TrackInfoTask2.
                TrackInfoTask2 remoteTask = new TrackInfoTask2(new Radio69282MetadataCallback(this, item));
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // A null item means the request lost its track, so a toast runnable is posted and an
            // analytics event records the case.
            if (handler != null) {
                handler.post(new Radio69282ToastRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Creates the options menu
     *
     * @param menu The menu
     * @return true if the menu was created, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The null check is repeated inside; the share item is pinned to the toolbar with the
        // share icon.
        if (shareMenuEnabled) {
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
        // When needRefresh is false the refresh item is removed and its reference cleared, so
        // later animation calls only set the pending flag.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, in onCreate or via the restored flag,
            // starts now.
            if (startProgressPending) {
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
     * Start the refresh animation on the menu item, or defer it until the item exists
     */
    private void startRefreshAnimation() {
        // Uses the refresh item's action view as the spinner; if the menu isn't built yet, the
        // request is remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            // The flag survives recreation through onSaveInstanceState.
            startProgressPending = true;
        }
    }

    /**
     * Stop the refresh animation on the menu item
     */
    private void stopRefreshAnimation() {
        // Clears the pending flag too, so a spinner deferred before the menu existed won't start
        // after the work is done.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * The current relevant refresh menu item, if any
     */
    private MenuItem refreshMenuItem;

    /**
     * Called after options have been selected from the menu
     *
     * @param item The item
     * @return @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items that set handled to true stop here; all others fall through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                // The share text is taken in order from the service's now-playing text, then from
                // the displayed playlist's current item, then from the app name.
                String status = "";
                // The now-playing text is used only when it is non-empty and isn't the no-track
                // message; a remote current item then adds its URI after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current index.
                    status = buildListeningText(playlist.getCurrentItem());
                }
                // An empty status falls back to the listening_to text built with the app name.
                String text = status.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : status;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateList can restore it when the
                // expanded playlist arrives.
                saveScrollPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69282");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            // The stop intent is addressed to the service's own class using the action it reports.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Shows a fixed no-current-track message whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // handled stays false for both shuffle items, so they also reach the superclass
            // handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                break;
        }

        // Short-circuits: the superclass sees the item only when it wasn't handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called by Android when the activity is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the list position survives leaving the screen even without a
        // refresh.
        saveScrollPosition();
        // Reset on pause and set again in onRetainCustomNonConfigurationInstance, so it is true
        // only between a configuration-change retain and the next pause.
        retainingInstance = false;
    }

    /**
     * Called to prepare for retaining as a non-configuration instance
     *
     * @return @see Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only marks the retain; the retained object itself comes from the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reconsidered after a restart.
        if (playlistExpandable) {
            AdManager.reset();
            // EXPANDED means the manager has fresh tracks, so the list is rebuilt; SAVED means a
            // stored copy may be loaded if it is under a day old.
            PlaylistStatus status = Radio69282_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the displayed playlist to the service and starts it from the playlist's
            // current index (0 with no playlist), using player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Even a null playlist is handed over here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69282");
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the service its own actions; without a bound service the
                // taps do nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves the track itself; otherwise only
                // the displayed playlist's index moves and the list redraws.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                // Reached only when no playlist is loaded.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local index advances with reason MANUAL.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the saved play order from getPlaylistMode, not the playlist's
                // own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF from the playlist's
                // current mode.
                switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
                    // Example: a playlist in ONE_TRACK moves to ALL_TRACKS with the "repeating all
                    // songs" toast.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
     * The context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Nothing is added for an invalid position; each menu item stores the position as its item
        // id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Only a non-null item gets its title as header and the track-info entry (group
                // 6).
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setSystemSound.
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
            // Download entries appear only for downloadable items while the cache service is
            // bound.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                // A cached item offers only deletion (group 19); an uncached one offers
                // download-and-play, download and cancel (groups 11, 12, 13).
                if (audioCacheService.isCached(item.uri)) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateItemContextMenu; -1 means an
        // item not built there.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item, then showDialog(3) triggers onPrepareDialog, which starts
        // the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need the system-settings write permission; without it the user is
        // sent to the settings screen and the choice is kept in pendingType and pendingIndex.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Sharing a row uses the same text rules as buildListeningText, with the app-name
            // fallback for an empty result.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String status = buildListeningText(selected);
                            String text = status.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : status;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Download and play: the play request is wrapped in a PendingIntent that the cache
            // service fires once the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent here gets its own request code from
                        // RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // The play intent targets AudioService directly and carries the track
                        // index, player type 3, playlist id, the manager's action prefix, and the
                        // title when it is non-empty.
                        Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio69282_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the receiver reload this screen's saved
                        // playlist file through the manager.
                        Intent loadIntent = Radio69282_PlaylistManager.createLoadIntent(this, "Radio69282_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0 is passed to PendingIntent.getService.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent is sent so the
                            // service starts itself.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio69282");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download has the same direct-or-intent split as group 11, with AUTOPLAY false
            // and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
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
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both ids play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69282");
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, and autoplay is turned off first.
            case 16:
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
            // Resets the saved position of the row: the current track also resets the service's
            // position, any other row only its cache progress.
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
                    // The list is redrawn only when a position was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // isn't bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(selected.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Get the event name for analytics purposes.
     *
     * @return The event name
     */
    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Get the activity title for analytics purposes.
     *
     * @return The activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is used for the toolbar in onCreate.
        String title = getString(R.string.Radio69282_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Activity result
     *
     * @param requestCode The request code
     * @param resultCode The result
     * @param data The data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the system write-settings screen resumes the sound choice saved in
        // pendingType and pendingIndex if the permission was granted, or drops it if not.
        if (requestCode == REQUEST_SETTINGS_FOR_RINGTONE) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingIndex = -1;
            } else {
                // Both values must still be set; a cancelled dialog already reset them to -1.
                if (pendingType != -1 && pendingIndex != -1) {
                    handleRingtonePermission(pendingType, pendingIndex);
                }
            }
        }
        // Every result, including this one, also goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refresh the playlist.
     */
    private void refreshPlaylist() {

        // Asks the manager to rebuild the list from the resource arrays and save it to the
        // playlist file afterwards.
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio69282_PlaylistManager.class);
        // An empty playlist with this screen's key, modes and owner is placed in the manager's
        // static slot first; the EXPAND request fills it in, and PLAYLIST_EXPANDED returns it.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.key = "Radio69282/radio_playlist_24";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio69282_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids travel in the intent, so the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio69282_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio69282_track_titles);

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio69282_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio69282_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio69282_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Updates the track list
     */
    private void updateList() {

        // Nothing to update before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    Radio69282.this,
                    Radio69282.this,
                    playlist,
                    R.layout.audio_list_row_radio69282);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved first visible row after each new playlist is shown.
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay only takes over when the service is stopped, or paused on another
                // playlist; a pause on this same playlist is left for the user to resume. Either
                // way the request is cleared.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Same rule for the pending autoplay, starting from track 0.
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The time current blink handler.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable(){
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it. Example: starting from false,
            // the first tick hides the time and the second shows it.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    }
    );

    /** Whether the text is visible */
    boolean titleBlinkVisible = false;

    /**
     * Common handler.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable for updating the playback position.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service is playing, so the chain ends by
            // itself on pause or stop; onStop also removes it.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position, so the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated.
                    isProgressEnabled();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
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

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        // The blink runs until stopBlinking or a state change that calls it.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Stopping also forces the time visible, since blinking could have left it hidden.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the time text.
     */
    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears the reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Set the time text
     *
     * @param timePlayed
     */
    private void setTimeText(String timePlayed) {

        // Looked up lazily on first use, like the title view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timePlayed);
        }
    }

    /**
     * Starts playing the given track.
     *
     * @param trackIndex index of the track
     */
    private void playTrack(int trackIndex) {

        // The index is set before the item is read, so the service starts from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item is read through the adapter; a null adapter or item ends the call before
        // anything is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        // With no bound service the index changes but nothing plays.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the title view makes updateNowPlaying, which writes the title only when
            // titleView is null, look it up again and show the new track.
            titleView = null;
            // If the service isn't bound yet, binding with the same play intent lets
            // onServiceConnected finish the setup.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Set the title text view
     * @param nowPlaying
     */
    private void setTitleText(String nowPlaying) {

        // statusText is kept even when the view is missing, so onSaveInstanceState still saves the
        // latest text.
        statusText = nowPlaying;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlaying);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the RingtoneManager type to a readable name for error toasts.
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                // Any other type is a programming error and throws at once.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(typeNameResId);
    }

    /**
     * Determines whether telephony is available
     *
     * @return true if telephony is available, false otherwise
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a reported
        // PHONE_TYPE_NONE blocks ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Determines whether external media is available for writing
     *
     * @return true if writable, false otherwise
     */
    private static boolean isExternalStorageMounted() {
        // Setting a sound needs external storage in the mounted state; any other state blocks it.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Show a dialog leading to the settings window where the user can grant permission to modify sound settings.
     *
     * @param eventType
     */
    private void requestWriteSettingsPermission(int eventType, int index) {

        // The choice is stored before the dialog so onActivityResult can resume it after the
        // settings screen.
        pendingType = eventType;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system write-settings screen for this package with
                            // REQUEST_SETTINGS_FOR_RINGTONE (50), which onActivityResult handles.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantIntent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                                startActivityForResult(grantIntent, Radio69282.REQUEST_SETTINGS_FOR_RINGTONE);
                                break;
                            // Negative and any other button drop the pending choice.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Determines whether the application can write Settings
     *
     * @return true if the app can write, false otherwise
     */
    private boolean canWriteSettings() {

        boolean canWrite;

        // Before API 23 the permission was granted at install, so writing is assumed possible.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Called after the permission request has been executed.
     *
     * @param requestCode  The request code
     * @param permissions  The permissions
     * @param grantResults The results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the event type passed in handleRingtonePermission, so it selects the
        // sound type; the index comes from pendingIndex.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every result, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The pending ringtone type.
     */
    private int pendingType = -1;

    /**
     * The pending ringtone index.
     */
    private int pendingIndex = -1;

    /**
     * Handles storage permission checking and requesting before setting a sound
     *
     * @param eventType The event type
     * @param index     The index of the track
     */
    private void handleRingtonePermission(final int eventType, final int index) {

        // Stored first so the rationale dialog's OK handler can use pendingType as the request
        // code.
        pendingType = eventType;
        pendingIndex = index;
        // Without the storage permission the request is made, after a rationale dialog if Android
        // says one should be shown; the sound is then set in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read when the button is pressed, so a
                                        // reset by another path before then changes the request
                                        // code.
                                        ActivityCompat.requestPermissions(
                                                Radio69282.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        eventType);
            }
        } else {
            // With the permission already held the sound is set at once; an unknown event type
            // sets nothing.
            switch (eventType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no callback will come.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Shows a permission dialog to the user.
     *
     * @param permissionMessage The message
     * @param listener          Click listener
     * @param cancelListener    Cancel listener
     */
    private void showPermissionDialog(String permissionMessage,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing without a button calls the cancel listener.
        AlertDialog alertDialog =
                new AlertDialog.Builder(this)
                        .setMessage(permissionMessage)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        alertDialog.show();
    }

    /**
     * Sets the specified playlist index as sound of the specified type
     *
     * @param index The index of the file
     * @param type  The type of the sound
     */
    private void setSystemSound(int index, int type) {

        // Checks run in order (storage mounted, playlist present, valid item, not a live stream,
        // telephony for ringtones), each failure ending with its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which gives the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Live streams can't become a system sound; the toast names the sound type through
                // getRingtoneTypeName.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Checked again here because this path can be reached after a permission round
                    // trip.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The item, playlist folder and sound type go to SetRingtoneService, which
                        // does the copying and setting; results come back as the broadcasts
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Set the shuffle mode and display a message.
     *
     * @param playOrder The play order
     * @param message   The message
     */
    private void setShuffleMode(Playlist.ShuffleMode playOrder, String message) {
        // The mode is set on the displayed playlist here; from the next line on, playlist names
        // the service's playlist, which gets the same mode.
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        // This local shadows the playlist field for the rest of the method.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        //Save
        {
            // Saved with commit, so the write finishes before showToast runs; getPlaylistMode
            // reads this value back.
            SharedPreferences preferences = getAudioPreferences();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // name() is stored so valueOf can rebuild the constant.
                    editor.putString(PLAYLIST_MODE, playOrder.name());
                    editor.commit();
                }
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode and display a message.
     *
     * @param repeatMode The repeat mode
     * @param message    The message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, and the displayed playlist directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save
        {
            // Saved the same way as the play order, under REPEAT_MODE.
            SharedPreferences preferences = getAudioPreferences();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString(REPEAT_MODE, repeatMode.name());
                    editor.commit();
                }
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the preferences for playlist position, etc.
     *
     * @return The shared preferences object
     */
    private SharedPreferences getAudioPreferences() {
        // A private file under a fixed name, separate from the per-activity preferences used for
        // scroll position.
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The repeat mode used for loaded playlists.
     *
     * @return The repeat mode
     */
    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF in every case, so loaded and rebuilt playlists start with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The current playlist mode.
     *
     * @return The playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved play order comes first; the null branch is taken only when none is saved.
        Playlist.ShuffleMode playOrder = null;
        // Enum.valueOf throws if the saved text doesn't name a ShuffleMode constant.
        SharedPreferences preferences = getAudioPreferences();
        String savedOrder = preferences != null ? preferences.getString(PLAYLIST_MODE, null) : null;
        if (savedOrder != null) {
            playOrder = Playlist.ShuffleMode.valueOf(savedOrder);
        }
        // Falls back in order to the displayed playlist, then the service, then SEQUENTIAL.
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playOrder = audioService.getShuffleMode();
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playOrder;
    }

    /**
     * Restore the scroll position from the shared preferences.
     */
    private void restoreScrollPosition() {
        // getPreferences(0) is this activity's own private file; a missing index restores row 0.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Example: saved listIndex 12 scrolls the list so row 12 is shown.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the scroll position to the shared preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row; -1, which RecyclerView returns when no row is
            // fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's state name and current index are saved next to the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Show a toasty message.
     *
     * @param message The message
     */
    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a quick second message replaces the first.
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
     * Returns whether the audio service is playing this activity's playlist.
     *
     * @return true if the service's playlist is this playlist, false otherwise
     */
    private boolean isPlayingThisPlaylist() {
        // False when the service is unbound or no playlist is loaded; otherwise the result is
        // Playlist.isSameAs applied to the service's playlist.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates visible controls
     */
    private void updateControlButtons(boolean playing) {

        // The pause button shows only when playing and the service plays this playlist; in every
        // other case the play button shows.
        boolean showPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        // Package-visible so track-info callbacks outside this class can end a fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        // Removing dialog 2 makes the next showDialog(2) run onCreateDialog and inflate a fresh
        // view.
        removeDialog(2);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        // The next info dialog then opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    /** Whether the source has not failed to give track info before **/
    private boolean isNewTrackInfo(String urlIn) {
        // Example: after a stream URL fails, lastBadHtml holds it and this returns false for that
        // URL until another one fails; a null URL also returns false.
        return urlIn != null && !urlIn.equals(lastBadHtml);
    }

    /**
     * Whether a cached file exists for the given file name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        // The stream fields are used only for real metadata; the identity check against
        // StreamInfo.empty() sends the empty instance to the plain branch.
        String shoutcast;
        if (metadata != null && metadata != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes under the station title after a blank line. Example:
            // title "Jazz FM", song "Blue" gives "Jazz FM", an empty line, then "Blue".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The shoutcast section lists the online or offline status, current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            // Without metadata the title is the item's own, and the shoutcast section stays empty
            // so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Artist, album and year are blanked so no stale values from an earlier track show; the
        // description comes from the item.
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a stream.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo metadata) {
        // The fetch is over, so its state is cleared at once; the dialog work is posted to the
        // handler because the listener may run off the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label depends on whether the URI is the last failed one.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Copies the playing state of the service's playlist into the loaded playlist and hands it to the service.
     */
    private void fillPlaylistFromPlayingPlaylist(Playlist loaded) {
        // Hands the loaded playlist to the service after copying the service's current index and
        // state into it, so a reload doesn't lose the playing position.
        if (audioService != null && loaded != null) {
            // With no playing playlist only the hand-over at the end happens.
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // When the playing playlist doesn't match the displayed one, the index is rebuilt;
                // a playlist that isn't even the same one as loaded returns here without any
                // hand-over.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The playing index is trusted when its item equals the service's current
                    // item. Example: index -1 with the current item at row 5 of the loaded list
                    // looks it up and gives 5.
                    int index = playingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Looks up the item first, then only its URI, so an item whose other
                            // fields changed in the reload is still found.
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the loaded playlist's own
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whatever happened to the index.
                loaded.playbackState = audioService.getState();
            }
            // Player type 3 is the same value every hand-over in this class sets.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the toolbar colors to the player controls.
     *
     * @param color The color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int color) {
        // -1 takes the primary colour from the toolbar theme; with no such theme, toolbarColor
        // keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        // The accent starts equal to the main colour and is replaced by the theme's secondary
        // colour when a toolbar theme exists, with the main colour passed as the fallback.
        toolbarAccentColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    toolbarColor);
        }
        // The colour is applied to play, pause and stop as a SRC_IN tint and to the title and time
        // text; missing views are skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * These four helpers return constants: shouldLogState and isCacheSyncEnabled false,
     * isProgressEnabled and isNowPlayingEnabled true.
     */
    private static boolean shouldLogState() {
        return false;
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Main music player list.
     */
    protected RecyclerView recyclerView;
    /**
     * Set in onCreate and used for saving and restoring the list position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Called by the list when a track is clicked
     *
     * @param index The position index
     */
    @Override
    public final void onItemClick(int index) {

        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (index < 0) {
            return;
        }

        // Playing a row goes through playTrack, which also handles an unbound service.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69282");
    }

    /**
     * Called by system to minimize activity
     *
     * @param outState The state to save
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(outState);

        // The item being fetched is saved so the fetch state survives recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept in the field but not written.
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

        // Keeps a deferred refresh animation, whether the refresh item may show, and whether the
        // playlist is expandable, across recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called by Android when the activity is started
     */
    @Override
    public void onStart() {
        // onStart and onStop are paired: each binding and receiver made here is undone in onStop.
        super.onStart();

        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first hasn't connected yet; onStop resets
        // both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            // The START intent carries player type 3, the same value used when playback starts.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service bind is guarded only by cacheServiceBound.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created once per start; a null field means onStop removed the last one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is registered but AudioServiceReceiver makes no change for it.
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // PLAYLIST_SAVED is registered too but PlaylistManagerReceiver makes no change for it.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date at once if the service was already bound; otherwise
        // onServiceConnected does it.
        updateNowPlaying();
    }

    /**
     * Update the now playing views from the audio service.
     */
    private void updateNowPlaying() {

        // Acts only when the service plays this playlist; with no track loaded the time just
        // resets.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                // The title is written only when the view reference was cleared by playTrack or
                // onStop, so a status message set by a broadcast isn't overwritten.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                String curPosText = "0:00";
                // -1 means no position yet, shown as 0:00.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    curPosText = TimeFormatter.format(pos);
                }
                setTimeText(curPosText);

                // Any scheduled update is removed before a new one is posted, so repeated calls
                // keep a single progress chain.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Called by Android when the activity is stopped.
     */
    @Override
    public void onStop() {
        // Saves first, then stops background work, unbinds and unregisters, undoing onStart.
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is already saving.
        if (playlistExpandable) {
            if (!Radio69282_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the sync loop at its next check and stops onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if (serviceBound) {

            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Each receiver field is nulled after unregistering so onStart registers a new one.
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

        // Stops the progress chain posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // These views are looked up again when next needed.
        titleView = null;
        seekBar = null;

        // Stops any spinner and drops a deferred start.
        stopRefreshAnimation();
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {

        // The intent carries only the file name; the playlist goes through the manager's static
        // slot.
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69282.PlaylistManager.action.SAVE",
                null, this, Radio69282_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio69282_playlist.json");
        // Must run before startService so the manager finds this playlist when it handles SAVE.
        Radio69282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
