/*
 * Runs a radio-station screen that lists a playlist in a RecyclerView and controls playback
 * through a bound AudioService, sending play, pause, stop, next and previous as start intents
 * built from the service's own action strings. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio87577_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver keeps the title, elapsed time and
 * play/pause buttons in step with the service. A second bound AudioCacheService tracks downloads;
 * once bound, CacheSyncTask reconciles its entries with files on storage and with what is playing.
 * Per-track context menus offer track info shown in managed dialogs, sharing, download actions and
 * setting a track as a system sound after permission round trips; service bindings and receivers
 * are made in onStart and released in onStop.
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

public class Radio87577 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Colour from onToolbarSwatchReady, stored only when it is not -1 and painted as the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;
    private static boolean defaultEnabled = true;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getThemeId; it is passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int themeId = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) whose permission round trip is
     * still open; -1 means none, and it is cleared on cancel, on denial and after the sound is
     * set.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position paired with pendingPermissionRequest, so the callbacks after a permission
     * dialog know which track to use; -1 means none.
     */
    private int pendingItemIndex = -1;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * the field is null, and onStop unregisters it and sets it back to null, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * when both are the same list, so that index and state are shared rather than copied.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh spinner that came before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from Radio87577_PlaylistManager rather than straight from
     * resources; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Requests a one-time start of track 0 once both playlist and service are available; it is
     * cleared after use so the start happens once.
     */
    private boolean autoPlayFirst;
    private LocalBroadcastManager localBroadcastManager;
    private String statusText;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the one on screen
     * instead of stacking.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or unbind; bindPending
     * stops onStart from calling bindService again while a bind is still in flight and is cleared
     * only in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * These flags gate both the entries added to the context menu and their handling in
     * onContextItemSelected, so a disabled action is not acted on even if its id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility state flipped on each titleBlinker tick; stopTimeBlink forces the view back to
     * visible whatever this holds.
     */
    private boolean titleVisibleToggle = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; track-info callbacks
     * use it to reach the dialogs from task threads.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    boolean showingTrackInfo;
    /**
     * Ids for the deprecated managed dialogs; showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog all key on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * save the scroll offset of the info text.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved across recreation and applied by a posted scrollTo
     * in onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it must be set before the wait dialog is shown because
     * onPrepareDialog reads it to start the fetch, and it is saved as a parcelable so the fetch
     * restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the wait dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value skips the network stream-info fetch and shows empty
     * info; volatile because task callbacks may touch it off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none, and it is reset to -1 once consumed.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Bound cache service; null until cacheConnection connects, and every cache action falls back
     * to a start intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * On connect, the service is taken from the binder, the playback UI is refreshed, and the
     * playlist is reconciled with the one the service holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service object is read from the binder's serviceRef, so the null checks below
            // guard against an empty reference.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Restarts the blinking time display when the service was left paused on this same
            // playlist.
            if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != titleBlinker) {
                    titleBlinker.start();
                }
            }

            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours with autoplay off, so
                // it is ready for the next play command.
                if (null == servicePlaylist || 0 == servicePlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, its instance is adopted and
                    // pushed into the adapter, so the highlighted row follows the service's
                    // current index; a different list is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Replays autoplay requests that refreshPlaylistView could not honour before the
                // service was bound; an explicit track index wins over autoPlayFirst.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is pointed at its data file and merges this screen's cache
     * file, then CacheSyncTask reconciles the entries against the current playlist; the task does
     * nothing if the playlist has not arrived yet.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio87577_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio87577.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };
    /**
     * Each tick of the timer toggles the elapsed-time view, which makes it blink while paused;
     * stopTimeBlink stops the timer and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        int viewId = v.getId();
        // Previous and next go to the service only when it is playing this playlist; otherwise
        // only the local cursor moves and the list redraws, so the next Play starts from the new
        // row.
        if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.play) {
            // Play hands the playlist to the service each time, then starts at the local current
            // index, or 0 when there is no playlist, with player type 3.
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio87577");
            }
        } else if (viewId == R.id.pause) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newMode;
            int messageId;
            // This toggles between SEQUENTIAL and SHUFFLE only.
            if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                messageId = R.string.audio_shuffle_is_on;
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                messageId = R.string.audio_shuffle_is_off;
            }
            setPlaylistMode(newMode, getString(messageId));
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode;
            int messageId;
            // The switch is on the local playlist's current mode, taken as OFF when there is no
            // playlist.
            switch (null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    messageId = R.string.repeating_current_song;
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    messageId = R.string.repeating_all_songs;
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    messageId = R.string.repeat_is_off;
                    break;
                default:
                    return;
            }
            setRepeatMode(newMode, getString(messageId));
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter's "no position" value of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio87577");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null == playlist || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (null != audioItem) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneCapability()) {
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
        if (null != audioItem && audioItem.isDownloadable() && null != audioCacheService) {
            if (audioCacheService.isCached(audioItem.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so it goes straight to the superclass.
        int index = item.getItemId();
        if (-1 != index) {
            int menuId = item.getGroupId();
            Intent intent;
            switch (menuId) {
                // For the three sound groups, the group number doubles as the permission request
                // code; without write-settings access, the system settings screen is requested
                // first and onActivityResult resumes the action.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share builds plain text from describeTrack for the chosen row and hands it
                    // to any ACTION_SEND handler; a missing playlist or item only shows an error
                    // toast.
                    if (shareAllowed) {
                        intent = null;
                        if (null != playlist) {
                            AudioItem item2 = playlist.getItem(index);
                            if (null != item2) {
                                String text = describeTrack(item2);
                                if (0 == text.length()) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    // Download into the cache, then play
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(index);
                        if (null != item2 && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the play and
                            // playlist-load PendingIntents from matching each other and being
                            // merged by the system.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                            if (null != playlist) {
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio87577_PlaylistManager.getPreferencesName());
                            if (null != title && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                            }
                            // A PendingIntent that reloads the saved playlist JSON goes along with
                            // the play intent, so the service can rebuild this playlist when it
                            // fires.
                            intent = Radio87577_PlaylistManager.createLoadIntent(this, "Radio87577_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0 );
                            if (null != autoplayIntent) {
                                if (null != audioCacheService) {
                                    audioCacheService.startDownload(item2.uri, false, true, autoplayIntent);
                                } else {
                                    // While the cache service is unbound, the same download
                                    // request with autoplay goes out as a start intent carrying
                                    // the URI and the PendingIntent.
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio87577");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Add to cache without autoplaying
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(index);
                        if (null != item2 && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.download(item2.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (null != playlist && null != audioCacheService) {
                        AudioItem item2 = playlist.getItem(index);
                        if (null != item2) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio87577");
                    break;
                case 16:
                    // Pause
                    if (null != audioService && null != playlist) {
                        boolean toPause;
                        toPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (toPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (null != audioService && null != playlist) {
                        boolean toStop;
                        toStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (toStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Remove from cache
                    if (null != audioService && null != playlist) {
                        boolean isNowPlaying = false;
                        boolean cacheChanged = false;

                        isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (null != audioCacheService) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            cacheChanged = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(index);
                        if (null != item2) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCacheFile(item2.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6:
                    // Show track info context menu option
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            pendingTrackItem = audioItem;
                            Radio87577.this.showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Reaching here means one of the handled groups ran, so the event is consumed.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controls = ((LinearLayout)findViewById(R.id.music_controls));
            if (null != controls) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    /**
     * Get the analytics event name
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87577_activity_title);
    }

    /**
     * Expansion hands the manager an empty playlist built with this screen's key and modes through
     * the static setLoadedPlaylist slot, then passes the resource array ids by intent; the result
     * comes back as a PLAYLIST_EXPANDED broadcast, and the spinner runs until then or until an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.action.EXPAND", null, context, Radio87577_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio87577/radio_playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getCurrentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio87577_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87577_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87577_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87577_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87577_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87577_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so later loads can read it
        // instead of expanding again.
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is made on the first call and later only given the new playlist, then the saved
     * scroll position is restored. Autoplay runs only when the service is stopped, or is paused on
     * a different list, so a paused session on this same list is not overridden.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87577));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Without a bound service, the autoplay flags are left untouched so onServiceConnected can
        // replay them.
        if (null != playlist && null != audioService) {
            boolean autoPlay = false;
            boolean sameList = false;
            if (autoPlayTrackIndex >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                autoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlay) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is dropped even when autoplay was refused, so it is tried
                // only once.
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                autoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlay) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat choices, kept apart from
     * getPreferences(), which holds this activity's list scroll.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode comes from the saved preference, then from the local playlist, then from the
     * service, and is SEQUENTIAL when none of them exists.
     */
    private Playlist.ShuffleMode getCurrentPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = null != preferences ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (null != savedMode) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or row 0 when nothing was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (null != preferences) {
            int savedIndex = preferences.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveListState() {
        if (null != layoutManager) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible (for
            // example an empty list), so 0 is stored instead.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == firstItem) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstItem);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // goes to the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist isSameAs ours; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisList = false;
        isThisList = null != audioService && (null != playlist && playlist.isSameAs(audioService.getPlaylist()));
        return isThisList;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is running on this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hide = playing && isPlayingThisPlaylist();
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopTimeBlink() {
        if (null != titleBlinker && null != currentTimeView) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23, permission to write system settings is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A null URI counts as not different, which sends such a stream down the empty-info path.
     */
    private boolean isDifferentFromLastBad(String newLast) {
        boolean different = null != newLast && !newLast.equals(lastBadHtml);
        return different;
    }

    /**
     * PHONE_TYPE_NONE, for example on a Wi-Fi-only tablet, means no ringtone can be used; when no
     * TelephonyManager is returned, a phone is assumed.
     */
    private boolean hasPhoneCapability() {
        boolean hasCapability = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != manager) {
            hasCapability = TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
        }
        return hasCapability;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Refreshes only when the service is playing this playlist. The title is read only while
     * trackTitleView is null, which playTrack and onStop bring about on purpose. A position of -1
     * shows "0:00", and while playing, progressUpdater is removed and reposted one second later so
     * only one update chain runs.
     */
    private void updatePlaybackUi() {
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int currentPosition = audioService.getPosition();
                String currentTime = -1 != currentPosition ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(currentTime);
                if (audioService.isPlaying() && null != currentTimeView) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Called after `playlist` has already been set to newPlaylist. When the service's list does
     * not match it, a different list leaves the service untouched; for the same list, the
     * service's own index is kept if it still points at the service's current item, otherwise that
     * item is looked up in the new list by item and then by URI (-1 if absent). The service's
     * state is copied and the new list handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (null != audioItem) {
                            index = newPlaylist.indexOf(audioItem);
                            if (-1 == index) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode goes on both the local and the service playlist and is saved by name; menu callers
     * pass a null message, so no toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null != audioService ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through setRepeatMode, the local list by its field, and the choice is
     * saved under REPEAT_MODE; a toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is stored even if the view is missing, because it is saved in instance state and
     * restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the single cached toast is re-texted and
     * shown.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the `which` argument; backing out
     * of the dialog goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Stores the pending sound choice, then asks whether to open the system write-settings screen
     * for this package with request code 50; onActivityResult resumes from there, and any choice
     * other than OK clears the pending fields.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean sent = false;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                        startActivityForResult(intent, 50);
                        sent = true;
                        break;
                }
                if (!sent) {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * A text colour of -1 means the primary colour comes from the toolbar theme attribute; if that
     * attribute is missing, the current primaryColor is kept. The secondary colour is derived from
     * the theme using the primary, or equals it when there is no theme.
     */
    private void applyToolbarColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != themeAttr) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            primaryColor = primaryTextColor;
        }
        secondaryColor = primaryColor;
        int secondaryAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != secondaryAttr) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryAttr), primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, giving a maximum age in milliseconds;
     * 86400000 is 24 × 60 × 60 × 1000, one day, and onCreate passes 0 when track info is being
     * shown or fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.action.LOAD", null, this, Radio87577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87577_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current list goes through the manager's static setLoadedPlaylist slot before the SAVE
     * intent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.action.SAVE", null, this, Radio87577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87577_playlist.json");
        Radio87577_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 returns from the write-settings screen, whose result code is not relied on; access
     * is checked again, a granted one resumes the stored sound request, and a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean granted = false;
        switch (requestCode) {
            case 50:
                granted = canWriteSettings();
                if (granted) {
                    if (-1 != pendingPermissionRequest && -1 != pendingItemIndex) {
                        setAsSound(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups and map to the RingtoneManager ringtone,
     * notification and alarm types; the pending fields are cleared afterwards in every case,
     * including the default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio when the type is ringtone. Each failure shows its own toast; on success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneCapability() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The pending fields are stored first so that the rationale dialog and
     * onRequestPermissionsResult know what to resume. Without storage permission the method
     * returns after showing the rationale or requesting directly with the group as request code;
     * with it, the sound is set at once and the pending fields cleared.
     */
    private void setAsSound(int permissionsRequest, int index) {
        pendingPermissionRequest = permissionsRequest;
        pendingItemIndex = index;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean sent = false;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87577.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                sent = true;
                                break;
                        }
                        if (!sent) {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionsRequest);
            }
            return;
        }
        switch (permissionsRequest) {
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }


    /**
     * The local current index is set first, but the item is fetched through the adapter, so
     * nothing plays if the adapter is missing or has no item at that position.
     */
    private void playTrack(int index) {
        Playlist currentPlaylist = null != playlist ? playlist : null;
        if (null != currentPlaylist) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null != adapter ? (AudioItem)adapter.getItem(index) : null;
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes updatePlaybackUi read and show the new now-playing
            // title.
            trackTitleView = null;
            // If the service was unbound, for example after a disconnect, it is rebound with the
            // play intent and the UI refresh is left to onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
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

    /**
     * May be called from a fetch task's thread, so the task fields are cleared at once and all
     * dialog work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio87577.this.removeDialog(DIALOG_WAIT_TRACK_INFO);

                    String shoutcastInfo = "";
                    // StreamInfo.empty() is compared by reference, so only the shared empty object
                    // skips the stream statistics.
                    if (null != info && info != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        String statusString;
                        // A current song is added after a blank line; for example, "Station A"
                        // playing "Song B" gives "Station A", an empty line, then "Song B".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status counts as online; listener, peak, maximum and bitrate
                        // lines follow, joined by the platform line separator.
                        statusString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = statusString + crlf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio87577.this.showDialog(DIALOG_TRACK_INFO);
                    boolean newStream = isDifferentFromLastBad(audioItem.uri);
                    // The analytics value records whether the URI differed from lastBadHtml when
                    // the info was shown.
                    String value = newStream ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", value);
                }
            });
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The share item is forced onto the action bar with its icon, or removed when shareVisible is
     * false; the refresh item is kept only when needRefreshAction is set, and a spinner request
     * made earlier is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int shareResId = 0;
                    shareResId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareResId);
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

    /**
     * Share text comes first from the service's now-playing text (skipped when it equals the "no
     * track" string) plus a remote URI, then from the local current item, and finally from the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        int handledStatus = 0;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String text = "";
                if (null != audioService && audioService.hasTrack()) {
                    String currentPlayable = audioService.getNowPlayingText();

                    if (null != currentPlayable && currentPlayable.length() > 0 && !currentPlayable.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentPlayable);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (null != playlist && -1 != playlist.getCurrentIndex()) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (0 == text.length()) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // This screen always reports that there is no current track.
            case R.id.goto_current_track:
            {
                handled = true;
                handledStatus = R.string.no_current_track;
                Toast.makeText(this, handledStatus, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // The shuffle cases leave handled false, so the superclass still receives the item
            // after the mode changes.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (null != audioService) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the new list arrives.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio87577");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Without a menu item the request is only remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if present and drops any deferred request, so a late menu creation
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87577_activity_title);

        // The control layout replaces the ViewStub; with NO_ID the inflated root keeps the id it
        // has in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // The list is set up with a fixed size and a vertical LinearLayoutManager, which the
        // scroll save and restore rely on.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

        if (-1 == themeId) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean newStream = false;
        // Restored state brings back the track-info texts, the title and the refresh flags; a
        // saved pendingTrackItem marks a fetch that was cut short.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackItem) {
                newStream = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
        // again.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable list is loaded from its saved JSON (maximum age
        // one day, or 0 while track info is open or pending); otherwise the list is built straight
        // from the resource arrays and shown.
        if (!Radio87577_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87577_track_types, R.array.Radio87577_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;
                if (showingTrackInfo || newStream) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio87577/radio_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio87577_track_files, R.array.Radio87577_track_titles, R.array.Radio87577_track_descriptions, R.array.Radio87577_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, its result will arrive as a broadcast once onStart
            // registers the receiver; the flags are recomputed only on a fresh start, and the
            // spinner resumes if it is expanding.
            if (null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio87577_track_types, R.array.Radio87577_track_files);
            }
            if (Radio87577_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout view = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, view);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo, so it is not reopened after
     * recreation. Cancelling the wait dialog cancels the fetch and removes the dialog, but only
     * while a task is recorded.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.track_info_dialog_title)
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
                            ;
                    dialog = alertDialogBuilder.create();
                }
                break;
            case DIALOG_WAIT_TRACK_INFO:
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (null != trackInfoTask) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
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
     * Runs each time a managed dialog is shown, including when it is shown again after recreation.
     * For the info dialog, each section's heading, line and text are shown only when its text is
     * non-empty, and the saved scroll is applied in a posted runnable after layout.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View dialogView;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && null != trackInfoView) {
                dialogView = trackInfoView;
                TextView text = (TextView)dialogView.findViewById(R.id.title_text);
                if (null != text) {
                    String title = trackInfoTitle;
                    if (null == title || 0 == title.length()) {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }
                View artistHeading = (View)dialogView.findViewById(R.id.artist_heading);
                View artistLine = (View)dialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)dialogView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = (View)dialogView.findViewById(R.id.album_heading);
                View albumLine = (View)dialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView)dialogView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = (View)dialogView.findViewById(R.id.year_heading);
                View yearLine = (View)dialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView)dialogView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = (View)dialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View)dialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = (View)dialogView.findViewById(R.id.description_heading);
                View descriptionLine = (View)dialogView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)dialogView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (null != audioItem) {
                // Live streams fetch stream statistics by URI unless the URI equals lastBadHtml,
                // in which case empty info is shown straight away.
                if (audioItem.type.isLiveStream()) {
                    String html = audioItem.uri;
                    if (isDifferentFromLastBad(html)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio87577StreamInfoListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio87577MetadataCallback(this, audioItem));
                        trackInfoTask = task;
                        try {
                            String fileUri = audioItem.uri;
                            // Assets are opened relative to the playlist folder; for example,
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String filePath = null != playlist ? playlist.folder : null;
                            if (null != filePath && !"".equals(filePath)) {
                                filePath += "/";
                                fileUri = filePath + fileUri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileUri);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (null != uiHandler) {
                                uiHandler.post(new Radio87577ErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets have their metadata read by
                        // URI in a background task.
                        TrackInfoTask2 task = new TrackInfoTask2(new Radio87577MetadataCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the wait dialog is removed and an error toast shown on
                // the main thread.
                if (null != uiHandler) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                            Toast.makeText(Radio87577.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Loads the banner again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout view = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position is saved each time the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable list that was left only expanded is expanded again, and a saved
        // one is reloaded with a one-day maximum age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio87577_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not saved.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // The playback bind is guarded by bindPending, so a restart during a bind that is still in
        // flight does not bind twice.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected repeats the refresh.
        updatePlaybackUi();
    }

    @Override
    public void onDestroy() {
        // An unfinished info fetch is cancelled and the service reference dropped before the
        // superclass tears down.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio87577_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, because its loop checks isCancelled
        // between items while reading the bound service.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Removes any pending progressUpdater, so no time updates run while stopped, and clears
        // cached views so they are looked up again later.
        if (null != currentTimeView) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reads the service position, shows it (or "0:00" for -1) and reposts itself one second later
     * only while playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                int currentPosition;
                if (null != seekBar) {
                    currentPosition = audioService.getPosition();
                    String currentTime;
                    if (-1 != currentPosition) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                        setTimeText(currentTime);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    String currentTime;
                    if (-1 != currentPosition) {
                        currentTime = TimeFormatter.format(currentPosition);
                        setTimeText(currentTime);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the URI for remote
     * items, and falls back to the URI alone when there is no title; for example, title "T", album
     * "A" and year "1999" give "T (A, 1999)". The result is wrapped in the "listening to" string,
     * which gets an empty description for a null item.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (null != audioItem) {
            if (null != audioItem.title && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                if (null != audioItem.uri && audioItem.uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback never changes these controls.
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
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (null != audioService) {
                            String playableTitle = audioService.getNowPlayingText();
                            setTrackTitle(playableTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the elapsed time and starts the blink; Playing and Preparing
                    // stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != titleBlinker) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop clears the title unless it already shows the "no track" text.
                        if (null != statusText && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list, so the row markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                int seconds;
                if (null != seekBar) {
                    seconds = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setTimeText(TimeFormatter.format(seconds));
                } else {
                    seconds = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seconds));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes "no track"; a non-empty one is blanked while
                // the service is stopped and the title is not already "no track".
                String title = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                if (null == title || 0 == title.length()) {
                    title = getString(R.string.no_track);
                } else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped && null != statusText && ! statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Loaded and expanded results replace the playlist from the manager's static slot, reset
     * repeat to OFF and take shuffle from getCurrentPlaylistMode, then sync the service and
     * redraw. sameList is worked out against the old playlist before it is replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                Playlist newPlaylist = Radio87577_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only a loaded list is saved here; expanded lists were saved by the manager
                    // itself.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (null != audioService && isPlayingThisPlaylist()&& audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != titleBlinker) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, it is built by expanding the resource
                // arrays.
                Radio87577.this.expandPlaylist();
            } else if ("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                Playlist newPlaylist = Radio87577_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops on expansion even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.Radio87577.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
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
     * Runs on a background thread and reads the activity's playlist and services directly. For
     * each playlist item the cache knows, it checks the cached flag against the file on storage,
     * re-queues waiting downloads when online, and sets the current item's state from the service;
     * the Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87577 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean cacheModified = false;
            if (null != playlist && null != activity.audioCacheService) {
                boolean canPlayFromCache = isExternalStorageMounted();
                boolean enqueueNew = NetworkState.isOnline();
                if (null != activity.audioService) {
                    // Without this playlist in the service, the current item is AudioItem.empty(),
                    // so no row counts as current.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrentFile = item.isSameAs(audioItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean cacheCurrent;
                                // A cached entry whose file is missing, or whose storage is not
                                // mounted, loses its cached flag; a DOWNLOADED entry without the
                                // flag gets it if the file exists, or is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    cacheCurrent = canPlayFromCache && null != activity.audioCacheService &&
                                            null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheCurrent) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheCurrent = canPlayFromCache && null != activity.audioCacheService &&
                                            null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheCurrent) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheModified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items restart downloading only when online and not a live
                                // stream; a PLAYING or STREAMING entry that is not the current
                                // file is marked STOPPED.
                                if (enqueueNew && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrentFile)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                            // The current file's entry takes STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves it unchanged.
                            if (isPlayingThisPlaylist && isCurrentFile) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, state);
                                cacheModified = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the cached-flag and file reconciliation runs,
                    // and entries whose file state already matches are skipped.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean cacheCurrent = canPlayFromCache && null != activity.audioCacheService &&
                                        null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (cacheItem.cached) {
                                    if (cacheCurrent) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheCurrent) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheModified = true;
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheModified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean cacheModified = (Boolean)o;
            if (!isCancelled() && cacheModified) {
                if (null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
