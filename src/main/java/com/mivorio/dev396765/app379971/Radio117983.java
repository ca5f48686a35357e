/*
 * Presents a radio playlist in a RecyclerView and drives playback through a bound audio service,
 * while a second bound cache service tracks which tracks are downloaded. Playlists come either
 * straight from resource arrays or from a separate playlist manager service, which answers with
 * local broadcasts; PlaylistManagerReceiver then swaps in the new list, syncs it into the audio
 * service and rebinds the adapter. The service bindings and the three broadcast receivers are
 * created in onStart and released in onStop, so the service fields and receivers are live only
 * between those calls. Context menu items carry the track index as item id and the action as group
 * id; sound-setting actions pass through a write-settings check and a storage permission request,
 * with pendingRequestType and pendingTrackPosition carrying the request across the callbacks.
 * Track info uses dialog 3 as a progress dialog while a background task fetches metadata, then
 * dialog 2 to show the result.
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

public class Radio117983 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 to mean not yet resolved; onCreate fills it from AppUtils.getThemeId, and the
     * share actions pass it to AppUtils.getAppName for the fallback text.
     */
    int appIndex = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTitleText; it is saved with the instance state and compared against
     * the no_track string when the service reports Stopped.
     */
    private String statusText;
    private TextView trackTitleView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Radio117983.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list shown by the adapter. A loaded or expanded list from the playlist manager replaces
     * it whole, and onServiceConnected swaps in the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Request state kept across the permission dialog, the system settings screen and the
     * permission callback; -1 in either field means no request is pending, and every exit path
     * resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop buttons and for the title and time text; applyTheme
     * overwrites it with either the swatch accent or the toolbar theme's primary colour.
     */
    private int accentColor = -536870913;
    /**
     * Secondary colour derived from accentColor by ThemeUtils; applyTheme first resets it to
     * accentColor so it stays valid if the theme lookup yields no attribute.
     */
    private int accentColorBlended = -536870913;
    private int swatchColor;

    /**
     * True only while cacheConnection is bound; onStart binds the cache service only when this is
     * false, and onStop unbinds and clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoTask trackInfoTask;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested is set as soon as bindService is called so onStart and playTrack do not bind a
     * second time while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the track context menu; each is checked both when the menu is built and
     * again when an item is selected, so a disabled action does nothing even if its group id
     * arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog; all of them are written to
     * the saved instance state and restored in onCreate so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up; saved under GettingTrackInfo so a
     * recreated activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoLoadTask;
    /**
     * Last live-stream URL whose stream info came back null or empty; isNewHtml compares against
     * it to skip refetching that URL. It is written from a loader callback and read when preparing
     * the dialog, and volatile makes the latest write visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheSyncTask;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Codes 1 to 3 serve both as pendingRequestType values and as the request codes given to
     * requestPermissions, so onRequestPermissionsResult can switch on the code directly; 50 is the
     * activity result code for the write-settings screen.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Created with the activity, on the main thread, so runnables posted to it run on the UI
     * thread; background metadata callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * A launch intent can name a track through the AutoPlayTrack extra; -1 means none. Whichever
     * of onServiceConnected and refreshAdapter first has both a playlist and a service consumes it
     * and clears it, so it plays at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private static boolean firstRun = true;
    /**
     * Refresh menu item, used to show the expanding-playlist spinner; it is null when the menu has
     * not been built or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * progressPending remembers a spinner requested before the menu existed; refreshNeeded decides
     * whether the refresh item stays in the menu; playlistExpandable records whether the track
     * arrays need expanding by the playlist manager.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    private AudioService audioService;

    /**
     * Binding to the audio service; on connect it reconciles this screen's playlist with the
     * service's and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds a reference to the service; the later null checks allow for get()
            // yielding nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            // A service paused on this playlist should show a steady time display, so the blinking
            // is stopped.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.stop();
                }
            }

            // If the service holds no list, it is given this one. If it holds the same playlist,
            // this screen adopts the service's instance so the adapter shows the service's current
            // index and state. A different non-empty list is left in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit auto-play track wins over the generic pending flag, which plays
                // track 0; each is cleared after use so reconnecting does not replay.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; on connect it selects the shared cache file, merges this
     * screen's own cache file into it and then starts CacheSyncTask, so the sync sees the merged
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio117983_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio117983.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // trackInfoTask is dropped along with the cache binding.
            trackInfoTask = null;
        }
    };

    private boolean blinkOn = false;
    /**
     * Each tick flips the time view between visible and invisible, with blinkOn holding the phase;
     * nothing happens until setTimeText or the receiver has looked the view up.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Refreshes the seek bar and time text from the service and reposts itself one second later
     * while the service is playing, so the loop ends by itself once playback stops. A position of
     * -1 shows 0:00. It posts to the seek bar when one is known, otherwise to the time view, and
     * onStop removes it from the time view.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and with the audio service's playback state. doInBackground returns whether any
     * entry was changed, so onPostExecute redraws the list once at the end instead of once per
     * change.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

        Radio117983 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            Playlist currentList = activity.playlist;
            boolean listUpdated = false;
            // Nothing is done without a playlist or a bound cache service; the result is then
            // false and the list is not redrawn.
            if (currentList != null && activity.audioCacheService != null) {
                // When NetworkState.isOnline() reports true, queued entries are started below.
                boolean onCell = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // serviceLoaded tells whether the audio service is playing this same playlist;
                    // otherwise AudioItem.empty() stands in as the current item for the
                    // comparisons below.
                    boolean serviceLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = serviceLoaded
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel(true) ends the
                    // pass between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry keeps its flag only while its cached file still
                                // exists on disk.
                                if (cacheItem.cached) {
                                    if (!activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while online and only for
                                // downloadable items that are not live streams.
                                if (onCell && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceLoaded || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    listUpdated = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; this runs even for items with no cache
                            // entry yet.
                            if (serviceLoaded && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);

                                    listUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);

                                    listUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                listUpdated = true;
                            }
                        }
                    }
                }
            }
            return listUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean listUpdated) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && listUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio117983");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasPhone, which is true unless the device reports no
            // phone type.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for downloadable items while the cache service is
            // bound: a cached item offers only deletion, any other offers the three download
            // actions.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                if (audioCacheService.isCached(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title Song, no album, artist Band, year 1999
     * gives Song (Band, 1999); a remote item then gets a space and its URI appended. An empty
     * title falls back to the URI alone, and a null item leaves the text empty; in every case the
     * text is inserted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
     * the pending fields later. Without the storage permission it either explains and then asks,
     * or asks straight away, using requestType as the request code. With the permission already
     * held it applies the sound at once and clears the pending state; an unknown requestType does
     * nothing.
     */
    private void saveWithPermission(int requestType, int trackPosition) {
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the parameter, since
                                        // this click arrives after the method has returned.
                                        ActivityCompat.requestPermissions(Radio117983.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button abandons the request.
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio117983_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access was granted and a request is
        // pending, saveWithPermission continues it; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                    saveWithPermission(pendingRequestType, pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
     * may be; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.action.LOAD", null,
                this, Radio117983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio117983_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called when stream info arrives for a live item. It clears the fetch state and posts the
     * dialog work to the handler so removeDialog and showDialog run on the UI thread: the progress
     * dialog 3 is removed and the info dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoLoadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Stream fields are used only for a real result; null or the empty instance
                    // leaves the stream section empty, which hides it in onPrepareDialog.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line, for example station name, two line separators, then the current
                        // song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status counts as online.
                        shoutcast += getString(info.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        // Each further line is a formatted string: current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        shoutcast += nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        shoutcast += nl
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += nl
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += nl
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live streams carry no artist, album or year, so those sections are cleared
                    // and stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, then
     * stores it under PLAYLIST_MODE, which getPlayOrder reads before anything else. A non-empty
     * message is shown as a toast; menu callers pass null for no toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlayOrder for the repeat mode, stored under REPEAT_MODE.
     * PlaylistManagerReceiver sets a newly loaded playlist back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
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
     * The same click listener serves both buttons, so listeners switch on the button id; back or a
     * tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only when the service is playing this playlist; in any other case
        // the play button shows. The buttons are looked up lazily and kept.
        playing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise it checks that the cache path
     * for the name exists on disk.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one that failed, so a failing stream is not
     * queried again until another URL fails.
     */
    private boolean isNewHtml(String html7) {
        return html7 != null && !html7.equals(lastBadHtml);
    }

    /**
     * Records the request and offers the system screen for this package's write-settings access;
     * the result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestType, int trackPosition) {
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist loadedList) {
        // With no service list the loaded list is handed over directly. If the service list
        // matches neither this screen's playlist nor the loaded list, the method returns and the
        // service keeps its unrelated list.
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loadedList)) {
                        return;
                    }
                    // When the service list's current index no longer points at the item the
                    // service is playing, that item is found in the loaded list, first by identity
                    // and then by URI. Example: the playing track moved from index 2 to index 5 in
                    // the new list, so the loaded list's current index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedList.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state so rows show the right
                // state after the swap.
                loadedList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast instance, updating its text before each show; empty or null messages are
     * skipped.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 asks for the toolbar theme's primary colour; if the theme attribute resolves to 0,
     * accentColor keeps its previous value. The blended colour is recomputed on every call, and
     * the play, pause and stop icons are tinted with SRC_IN so only their shapes take the colour.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeAttr);
                accentColor = ThemeUtils.getPrimaryColor(theme);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        accentColorBlended = this.accentColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context theme = ThemeUtils.getThemedContext(this, themeAttr);
            int blendedColor = ThemeUtils.getSecondaryColor(theme, this.accentColor);
            accentColorBlended = blendedColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone for ringtones; the first failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type; its result
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up once and keeps it; setting text is skipped if the layout has no such
     * view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Marks the track current, then takes the item from the adapter at the same position;
     * recyclerView must already be set up by onCreate. The service receives this playlist and a
     * play intent with the index, and the title view is dropped so the next update reads the new
     * now-playing text. If the service is not bound yet, the same intent is used to bind and
     * onServiceConnected refreshes the display.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackPosition) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackPosition);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Keeps the text in statusText even when no view exists, so it can be saved and compared
     * later.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    private static String getEventPrefix() {
        return "radio_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds a template playlist and stores it with setLastPlaylist before sending EXPAND with the
     * resource array ids and the file name, asking for a save after expanding. The spinner started
     * here stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
     */
    private void requestExpand() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio117983_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio117983/radio_playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio117983_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio117983_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio117983_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio117983_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio117983_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio117983_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on first use and later only rebinds it to the current playlist, then
     * restores the saved scroll position.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio117983));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different playlist,
            // since && binds tighter than ||. Example: service paused on this same playlist, so
            // nothing plays, yet autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean serviceLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceLoaded) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // The early return leaves autoPlayPending as it is, which is already false here.
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceLoaded) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Handles the playlist manager's broadcasts for this screen: loaded or expanded lists replace
     * the playlist, a missing list starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no list or
                // holds the old one, so the service follows the new list below.
                boolean serviceLoaded = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode playOrder = getPlayOrder();

                Playlist loadedList = Radio117983_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {

                    // The new list always starts with repeat OFF and the stored or derived shuffle
                    // mode.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A loaded list is saved right away; an expanded one was already asked to save
                    // by requestExpand.
                    requestSave();

                    if (serviceLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                requestExpand();

            } else if ("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean serviceLoaded = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode playOrder = getPlayOrder();

                Playlist loadedList = Radio117983_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {

                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (serviceLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgress();

            } else if ("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be an exact PlaylistStatus name, since valueOf throws for
                // any other string; only ERROR_EXPANDING acts, by stopping the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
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
     * Reflects audio service broadcasts in the controls; every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                // Playing, Stopped and Preparing start the blinker and make the time view visible;
                // Paused stops it. Stopped and Preparing also reset the seek bar and time to 0:00.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Playing:
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHandler != null) {
                            blinkHandler.stop();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayPauseVisible(false);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On Stopped the title is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                // Every state change redraws the list so each row shows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // This local shadows the field, so the field is reached through Radio117983.this.
                // Empty text becomes no_track; while the service is stopped a non-empty text is
                // blanked, unless no_track is already showing.
                String statusText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Radio117983.this.statusText != null
                                && !Radio117983.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTitleText(statusText);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play sends the service this playlist and a play intent for the current index, or
            // index 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio117983");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn to show it.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode, and
                // announces the result.
                Playlist.ShuffleMode oldOrder = getPlayOrder();
                Playlist.ShuffleMode newOrder;
                if (oldOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    newOrder = Playlist.ShuffleMode.SHUFFLE;
                    setPlayOrder(newOrder, getString(R.string.audio_shuffle_is_on));
                } else {
                    newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlayOrder(newOrder, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The starting mode is the playlist's, so every tap sets the next one.
                Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newMode;
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (oldMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        boolean result = false;
        // Item ids carry the track index, and group ids select the action.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // With write-settings access the storage permission step follows; without it the
                // settings screen is offered first and onActivityResult continues. The item counts
                // as handled even when the feature is disabled.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, index);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    // Shares the same text buildNowPlayingText gives a row; if that were empty,
                    // the app name is used instead.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Download then play: a PLAY intent naming the track, playlist id, playlist
                // manager prefix, title and a PendingIntent to reload the playlist file is wrapped
                // in a PendingIntent that fires once the download completes. The two
                // PendingIntents use distinct request codes from RequestCodes.next.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int cacheRequestCode = RequestCodes.next();
                            // Local copy of the field for building the intent.
                            Playlist playlist = this.playlist;

                            String trackTitle = item.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio117983_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", trackTitle);
                            }

                            Intent playlistLoadIntent = Radio117983_PlaylistManager.createLoadIntent(this,
                                    "Radio117983_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    cacheRequestCode,
                                    autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                Intent intent;
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true starts it with the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true,
                                            pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                result = true;
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio117983");
                                // Leaves the switch once the download has been handed off; a
                                // failed PendingIntent shows a toast and still counts as handled
                                // below.
                                break;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                // Plain download with no auto-play, by direct call when the cache service is bound
                // or by a DOWNLOAD intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(item.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio117983");
                    result = true;
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track.
                    if (audioService != null && playlist != null) {
                        Playlist audioList = audioService.getPlaylist();
                        if (playlist.isSameAs(audioList) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist audioList = audioService.getPlaylist();
                        if (playlist.isSameAs(audioList) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                // Restarting a track resets the service position when it is the current track and
                // sets the cached progress for its URI to 0; the list is redrawn only if either
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean markNeeded = false;
                        Playlist audioList = audioService.getPlaylist();
                        if (playlist.isSameAs(audioList) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            markNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            markNeeded = true;
                        }
                        if (markNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    // Deleting goes to the bound cache service directly, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCacheFile(item.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                // Unknown groups and an item id of -1 go to the superclass.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        // Local flag set from the saved state, and also set when a fetch was in progress, so the
        // playlist load below can use a max age of 0.
        boolean showingTrackInfo = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio117983_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id declared in radio_controls rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppUtils.getThemeId(this);
        }

        // Restores the dialog, title and menu state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is not already loading, an expandable playlist is loaded from
        // its JSON file with a max age of 86,400,000 ms (24 hours), or 0 when track info is
        // showing; other playlists are built straight from the resource arrays and shown at once.
        // If it is loading, its broadcast delivers the list, and a running expansion gets its
        // spinner back.
        if (!Radio117983_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio117983_track_types,
                    R.array.Radio117983_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);

            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio117983/radio_playlist_9";
                builder = builder.addTracks(this, R.array.Radio117983_track_files,
                        R.array.Radio117983_track_titles,
                        R.array.Radio117983_track_descriptions,
                        R.array.Radio117983_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio117983_track_types,
                        R.array.Radio117983_track_files);

                refreshNeeded = playlistExpandable;
            }
            if (Radio117983_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take the theme's primary colour until a toolbar swatch arrives.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info; OK and cancel both clear showingTrackInfo so it is
            // not restored again.
            case 2:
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
            // Dialog 3 is the indeterminate progress shown during a fetch; cancelling it cancels
            // the task and removes the dialog so the next request builds a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoadTask != null) {
                            trackInfoLoadTask.cancel(true);
                            trackInfoLoadTask = null;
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

        // The share item is forced into the toolbar with its icon, or removed entirely.
        if (showShareAction) {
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

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch, drops the service reference and stops the blinker before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean result = false;

        switch (menuItem.getItemId()) {

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            // Repeat choices apply only with a playlist; the shuffle choices leave result false,
            // so the superclass also sees those items.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Saves the scroll position first, so refreshAdapter can return to it after the
            // expanded list arrives.
            case R.id.refresh:
                saveScroll();
                requestExpand();
                result = true;

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio117983");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.share:
                // The service's now-playing text is preferred, followed by the URI of a remote
                // track; without a service track the playlist's current item is used; if both give
                // nothing, the app name fills the listening_to string.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                result = true;
                break;

            case R.id.goto_current_track:

                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row, the playback state and the current track are stored each
        // time the activity pauses.
        saveScroll();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super
                .onPrepareDialog(id, dialog);

        if (id == 2) {

            TextView textView;
            View heading, line;

            // Each section with empty text hides its heading, divider line and text together; a
            // missing title falls back to the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; otherwise scrollTo would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Starts the fetch for the recorded item by type: live streams ask StreamInfoTask
            // unless the URL failed last time, assets read their file descriptor through
            // AssetTrackInfoTask, and other tracks use TrackInfoTask2. The result callbacks remove
            // dialog 3 and show dialog 2.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MediaLoader.MediaLoadListener target = new MediaLoader.MediaLoadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                if (info == null || info == StreamInfo.empty()) {
                                    // A null or empty result remembers this URL, so later requests
                                    // skip the fetch until another URL fails.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask mediaLoader = new StreamInfoTask(target);
                        trackInfoLoadTask = mediaLoader;
                        mediaLoader.execute(item.uri);
                    } else {
                        // A URL that failed last time skips the network fetch and shows the basic
                        // info at once.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataCallback assetInfoTarget = new MetadataCallback() {
                        @Override
                        public void onMetadata(final TrackMetadata metadata) {
                            trackInfoLoadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = metadata != null && metadata.title != null
                                                && metadata.title.length() > 0 ? metadata.title : item.title;
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(assetInfoTarget);
                        trackInfoLoadTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the playlist folder: folder tracks and
                            // URI a.mp3 open tracks/a.mp3.
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetInfoTask.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoTask2 htmlInfoTask = new TrackInfoTask2(assetInfoTarget);
                        trackInfoLoadTask = htmlInfoTask;
                        htmlInfoTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item, the progress dialog is removed on the UI thread and the failure
                // is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // A grant applies the pending sound type to the stored track; whatever the outcome, the
        // pending request is cleared afterwards, including denial and codes handled by the
        // superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides: EXPANDED re-expands, SAVED
        // reloads with a 24-hour max age, and any other status leaves the list as is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio117983_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpand();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The audio service is bound with a START action and player type 3 unless a bind is
        // already active or requested; the cache service is bound whenever it is not.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving. The sync task is
        // cancelled before the services are unbound so it stops using them.
        super.onStop();

        if (playlistExpandable && !Radio117983_PlaylistManager.isSaving(this)) {
            requestSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the position updater loop; the cached views are dropped so the next lookups find
        // the current layout.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules
        // ringtones out.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service exists and holds the same playlist as this screen; most playback
     * display updates depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) no special access is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Mode 0 is MODE_PRIVATE; shuffle and repeat choices are stored in this named file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlayOrder() {
        // The saved PLAYLIST_MODE preference comes first; the null branch runs only when none
        // is saved.
        Playlist.ShuffleMode playOrder = null;
        SharedPreferences prefs = getAudioPrefs();
        // valueOf requires the stored string to be an exact ShuffleMode name. Without a saved
        // value the order is the playlist's, then the service's, then SEQUENTIAL.
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) {
            playOrder = Playlist.ShuffleMode.valueOf(savedOrder);
        }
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

    private void restoreScroll() {
        // Uses this activity's own preferences; with no stored index the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0. With a playlist, its state and
            // current index are stored too.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startProgress() {
        // With no refresh item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner once the menu exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void updateNowPlaying() {
        // Runs only while the service plays this playlist. The title is fetched only when the
        // title view is not cached, which playTrack and onStop arrange. The updater is removed
        // before reposting, so repeated calls keep a single one-second loop.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over with setLastPlaylist before the SAVE request starts, the same
     * hand-off requestExpand uses for its template.
     */
    private void requestSave() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio117983.PlaylistManager.action.SAVE", null, this,
                Radio117983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio117983_playlist.json");
        Radio117983_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
}
