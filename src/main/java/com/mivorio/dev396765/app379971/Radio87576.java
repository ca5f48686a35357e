/*
 * Shows a list of radio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService tracks downloads for the same items. onCreate builds the playlist from
 * string-array resources or asks Radio87576_PlaylistManager to load or expand a saved JSON copy,
 * which answers by local broadcast. onStart binds both services and registers the receivers;
 * onStop saves, unbinds and unregisters. The playlist, audioService and cacheService fields are
 * shared by the connection callbacks, the receivers and the click handlers, which null-check them
 * and use isSameAs to tell whether the service is playing this screen's playlist. Context-menu
 * actions cover sharing, system sounds, downloads and a track-info dialog.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, which is why refreshList passes this instance to PlaylistAdapter in all
 * three roles.
 */
public class Radio87576  extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Fetched in onCreate before any receiver exists; onStart registers all three receivers on it
     * and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    /**
     * Replaced in applyColors, which derives it from the toolbar theme and primaryTextColor; the
     * starting value is the same as primaryTextColor's.
     */
    private int secondaryColor = -536870913;
    /**
     * True only from onServiceConnected until onStop or onServiceDisconnected. bindPending is
     * raised as soon as bindService is called, so that onStart and playTrack do not issue a second
     * bind while the first connection is still on its way; onStop clears both together.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Feature switches for the row context menu. Each decides whether its entry is added in
     * onCreateItemContextMenu and is checked again in onContextItemSelected, so an entry can only
     * act while its flag is set. Ringtone, notification and alarm start off; share in the rows and
     * in the toolbar start on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none.
     * Whichever of onServiceConnected or refreshList first finds both a playlist and a service
     * consumes it and resets it to -1, so the track is started at most once.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * When true, track 0 is started by the same two paths as pendingAutoPlayTrack; onCreate sets
     * it false and both consumers clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position from it.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, kept in the bundle and applied after layout by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info-dialog sections, set by showTrackInfo and written to and read back from
     * the instance bundle so a recreated activity can refill the dialog. A null or empty value
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Set when the info entry is chosen, cleared when the result
     * is shown, fails or is cancelled. It is saved in the bundle, and finding it on restore counts
     * as showing info.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URIs by isNewHtml and kept in the bundle under "LastBad7Html"; declared
     * volatile.
     */
    volatile String lastBad7Html;
    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner then, and stopRefreshAction clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps its refresh item; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that Radio87576_PlaylistManager has to
     * expand. It decides between the manager path and building the playlist in onCreate, and
     * whether onStop and onRestart touch the saved file.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog is on screen; cleared by its OK button and by its cancel
     * listener.
     */
    boolean showingTrackInfo;
    /**
     * The list bound to the adapter. It can be swapped for the service's own instance or for a
     * list produced by the manager, so references taken earlier can go stale.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and set back to null only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set in the cache connection callback; the download and delete actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * -1 until onCreate fills it from AppUtils.getThemeId; also passed to AppUtils.getAppName when
     * building fallback share text.
     */
    int accentColor = -1;
    private TrackInfoLoader trackInfoLoader;
    /**
     * A set-as-sound request waiting on the settings screen or a permission prompt: type 1, 2 or
     * 3, which setRingtoneOrRequest maps to ringtone, notification and alarm, plus the playlist
     * index. Both return to -1 once the request is carried out or declined.
     */
    private int ringtoneType = -1;
    private int ringtoneItemIndex = -1;
    /**
     * Looked up lazily; only the Stopped broadcast assigns it, and onStop drops it, so seek
     * updates are skipped while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached title view. updateNowPlaying only rewrites the title while this is null, so playTrack
     * and onStop set it to null to force a title refresh.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so successive messages update the same toast.
     */
    private Toast toast = null;
    /**
     * Last toolbar colour from onToolbarSwatchReady, used as the background of the controls.
     */
    private int toolbarColor;

    /**
     * Fixed answers given to the base class for analytics naming, detail-screen handling and
     * window colouring.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio87576_activity_title); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false;}
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }



    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Always on, so the base class sets up the toolbar whose swatch later reaches
        // onToolbarSwatchReady.
        return true;
    }


    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; the info-fetch paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Applied by applyColors to the play, pause and stop icons and to the title and time text.
     */
    private int primaryTextColor = -536870913;

    /**
     * Each tick of blinkTimer flips the time label between visible and invisible, so a paused
     * track shows a blinking time. Callers that stop the timer also set the label visible, since
     * the timer could stop on an invisible phase.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet; ticks before that do nothing and leave
            // blinkOn unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * Builds share text for one item. With a title, any non-empty artist, album and year follow in
     * brackets, comma-separated in that order, and a remote item also gets its URI after a space.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
     * title the URI is used. The result always goes through the listening_to format, with an empty
     * string for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String res = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean haveYear = year != null && year.length() > 0;
                // Brackets appear only when at least one of the three parts is non-empty, so a
                // bare title stays as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    String bracketed = title + " (";
                    if (haveArtist) {
                        bracketed = bracketed + artist;
                        if (haveAlbum) {
                            bracketed = bracketed + ", " + album;
                        }
                        if (haveYear) {
                            bracketed = bracketed + ", " + year;
                        }
                    } else if (haveAlbum) {
                        bracketed = bracketed + album;
                        if (haveYear) {
                            bracketed = bracketed + ", " + year;
                        }
                    } else if (haveYear) {
                        bracketed = bracketed + year;
                    }
                    bracketed = bracketed + ")";

                    title = bracketed;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                res = title;
            } else {
                // No title: fall back to the URI, leaving res empty when that is missing too.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    res = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, res);
    }

    /**
     * Reconciles the cache's per-item flags and states with the files on storage and with what the
     * audio service is doing. doInBackground runs off the main thread and returns whether anything
     * changed; onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground reaches the playlist and both
         * services through it.
         */
        Radio87576 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground; the list is redrawn only when it is true, the task
            // was not cancelled and the list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true on any flag or state write, which tells onPostExecute to refresh the
            // adapter.
            boolean ret = false;
            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run; while storage is not mounted every cached file counts as
                // missing.
                boolean storageMounted = isStorageMounted();
                // Queued downloads are started only while the device is online.
                boolean autoDownload = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem comes from
                    // AudioItem.empty() and the playback-state block further down is skipped.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int k = 0;
                    int count = activity.playlist.size();
                    // Checking isCancelled on each step lets onStop end a long scan early; items
                    // already written stay written.
                    while (k < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items the cache does not know are skipped here but still receive
                            // their playback state below.
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // A downloaded flag is kept only when storage is mounted, a
                                    // non-empty file name, and the cached file still exists at its
                                    // cache path. Otherwise the flag is cleared.
                                    boolean mounted = storageMounted &&
                                            activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!mounted) {
                                        activity.cacheService.setItemFlag(key, false);
                                        ret = true;
                                    }
                                } else {
                                    // A DOWNLOADED item without the flag: the flag is set when its
                                    // file exists, otherwise its state goes back to NONE. Either
                                    // write counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean mounted = storageMounted &&
                                                activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (mounted) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        ret = true;
                                    }
                                }
                                // Taken from the CacheItem fetched at the start of this step.
                                CacheItem.CacheState currentStatus = cacheItem.state;
                                // Auto-download skips items that are not downloadable and live
                                // streams.
                                if (autoDownload && currentStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (currentStatus == CacheItem.CacheState.PLAYING ||
                                        currentStatus == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the service's current item in this same
                                    // playlist.
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        ret = true;
                                    }
                                }
                            }
                            // For the current item the service's state decides: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped service
                            // writes nothing here.
                            if (playingPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if(activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        }
                                        ret = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                        ret = true;
                                    }
                                }
                            }
                        }
                        k++;
                    }
                } else {
                    // No audio service bound: only the storage checks run and playback states are
                    // left as they are.
                    int k = 0;
                    int count = activity.playlist.size();
                    while (k < count  && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean mounted = storageMounted &&
                                            activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!mounted) {
                                        activity.cacheService.setItemFlag(key, false);
                                        ret = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean mounted = storageMounted &&
                                                activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (mounted) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        ret = true;
                                    }
                                }
                            }
                        }
                        k++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return ret;
        }
    }





    /**
     * Runs when the audio service binds, from onStart or from playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service is reached through the ServiceBinder's serviceRef; the checks below
            // allow it to come back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Fills in title, time and buttons now that the service can be queried.
            updateNowPlaying();

            // A paused track of this playlist resumes the blinking time label.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinkTimer.start();
                }
            }
            // Three cases. The service holds a non-empty list that isSameAs ours: that instance is
            // adopted so its index and state are kept. It holds no list or an empty one: ours is
            // handed over. It holds a different non-empty list: it is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        // Adopting the service's list also sets playerType to 3 and turns
                        // auto-play off, as playTrack does.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested start track plays once the service is known, and both auto-play
                // requests are cleared so refreshList does not start it again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds from onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            // Points the service at the shared audio_cache.dat, merges this screen's own cache
            // file into it, and only then starts a CacheSyncTask, so the scan runs after the
            // merge.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio87576_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio87576.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // trackInfoLoader is dropped together with the cache connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Ticks the progress display once per second. Each run reads the service position, shows it on
     * the seek bar and the time label, and re-posts itself only while the service is playing, so
     * the loop ends by itself on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-posted on whichever view exists; onStop removes callbacks from
                        // currentTimeView only.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the label up on first use and keeps the reference; does nothing when the layout has no
     * such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts one track of this playlist. The playlist's current index is set first in any case.
     * The item comes from the adapter, so nothing plays before refreshList has created one, and
     * nothing plays while audioService is null.
     */
    private void playTrack(int topIndex) {
        int trackIndex = topIndex;
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // The whole playlist is handed to the service, then a play intent names the track
                // index; startService keeps the service running apart from the binding.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing titleView makes the next updateNowPlaying write the new title.
                titleView = null;
                // When not yet bound, the same intent is used to bind; onServiceConnected then
                // refreshes the display.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText keeps the shown text for the bundle and for the Stopped and now-playing checks
     * against the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * Shows pause instead of play only when force is true and the service holds this playlist.
     * Example: force is true but the service plays another screen's list, so play stays visible.
     */
    private void updatePlayButtons(boolean force) {
        boolean playing = false;
        if (force && isPlayingPlaylist()) {
            playing = true;
        }

        // Each button is looked up once and cached in its field.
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
     * Handles the audio service's local broadcasts; each one is ignored unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing: the title comes from the service, pause is shown, blinking stops
                    // with the label forced visible, and progress restarts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: seek bar and time go to zero, play is shown, and the title is
                    // cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateNowPlaying also restarts the per-second progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: play is shown and the time label starts blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // if playback was stopped, clear the now playing text until we get a non-zero value
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Radio87576_PlaylistManager. The playlist itself is not in the intent;
     * it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service gets the new list only when it holds none, or one that isSameAs the list
            // this screen showed before the replacement.
            boolean updateService = true;
            if ("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Loaded lists always start with repeat OFF and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio87576_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already pass the list to the service; the explicit
                    // hand-over below repeats it when updateService allows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is written back at once through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // No usable saved list: expand from the resources instead, which answers later with
            // PLAYLIST_EXPANDED.
            if ("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same update as a load, except that no save is started here and the refresh spinner
            // stops.
            if ("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio87576_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAction();
                return;
            }
            // Of the remaining actions only ERROR is handled, and only its ERROR_EXPANDING status,
            // which stops the spinner; PLAYLIST_SAVED gets no reaction.
            if (!"com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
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
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's own list is compared with the list this screen held before the
        // replacement. If they match, only the playback state is copied over. If not, the
        // hand-over happens only when the service list isSameAs the new one, and the current index
        // is carried across first.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service list's index when it still points at the service's current
                    // item; otherwise searches the new list for that item, then for its URI.
                    // Example: the service list is on index 4 but its current track sits at index
                    // 2 of the new list, so index becomes 2. With no current item the index is -1
                    // and stays unset.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only an index valid for the new list is applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state and then replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then stores its name under
     * PLAYLIST_MODE, which getShuffleMode reads first; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on this screen's list, and stores its name
     * under REPEAT_MODE.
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
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index holding an item, not a live
     * stream, and a phone for ringtones; the first failure shows a toast and stops. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                int k = itemIndex;
                if (playlist.isValidIndex(k)) {
                    item = playlist.getItem(k);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // soundType must be a RingtoneManager ringtone, notification or alarm type
                        // here, since getSoundTypeName throws for any other.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are refused when the phone type is NONE; notification and alarm
                    // sounds are still allowed.
                    if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers all receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87576_activity_title);

        // The controls stub is inflated from radio_controls; with NO_ID the inflated root keeps
        // the id from its layout. The stub is hidden if inflation yields nothing.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all route to onClick.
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
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is resolved once from the theme.
        if (accentColor == -1) {
            accentColor = AppUtils.getThemeId(this);
        }
        boolean showTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved pendingItem means an info fetch was
        // running, which counts as showing info for the playlist load below.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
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
                // The restored title is written to the view at once.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play index, so a recreated activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON with a
        // maximum age of 86400000 ms (24 hours), or 0 while track info is shown or pending; a
        // plain playlist is built right away from the file, title, description and type arrays and
        // shown.
        if (!Radio87576_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87576_track_types, R.array.Radio87576_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key expandPlaylist uses.
                builder.key = "Radio87576/radio_playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio87576_track_files, R.array.Radio87576_track_titles, R.array.Radio87576_track_descriptions, R.array.Radio87576_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // Manager busy with a load or expansion: a fresh start works out expandability here, a
            // restore keeps the bundle value, and a running expansion shows the spinner; the
            // result arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87576_track_types, R.array.Radio87576_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio87576_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 makes applyColors take the text colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once while a bind is pending or held; the START intent carries player type
        // 3.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in the connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered while its field is null; onStop unregisters and
        // clears them, so every start registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Has an effect only when the service is already bound; otherwise onServiceConnected does
        // the same work.
        updateNowPlaying();


    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if ((playlistExpandable ) && !Radio87576_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache scan is cancelled before the cache service is unbound, so a scan still running
        // does not redraw the list after the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only while the bound flag is set, and both binding flags reset
        // together.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // Stops the per-second progress loop posted on the time label.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Dropping these cached views forces fresh lookups, and a title rewrite in
        // updateNowPlaying, after the next start.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears any deferred start of it.
        stopRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels an info fetch still running and drops the references before the base class tears
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list position and the playlist's playback state in the activity's
        // preferences.
        saveScroll();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: ads are reset and the manager's stored status decides the
        // next step. EXPANDED re-expands from the resources; SAVED reloads the file with a 24-hour
        // maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio87576_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here is read back in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is shown and its view exists.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when toolbar
        // sharing is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it as
     * Radio87576_playlist.json afterwards. The manager's current playlist is first seeded with one
     * the builder makes without adding tracks, carrying the key, modes and owner class. The answer
     * comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        // Built on the application context.
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio87576_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio87576/radio_playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio87576_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87576_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87576_track_titles );
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87576_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87576_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87576_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it later, then restores
     * the saved scroll position. A pending start runs only when the service is stopped, or paused
     * on another list; either way the request is cleared. Example: the service is paused on this
     * very playlist, so the request is dropped without playing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87576));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Private preferences file shared by name; holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
    }

    /**
     * Priority: the saved preference, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Scrolls to the row index saved by saveScroll, or to 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int savedScroll = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedScroll);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as on an empty list, is stored as
            // 0.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences.Editor e;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", top);
                    // Also records the playlist's playback state name and its current index.
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        int trackNumber = position;
        // Negative positions, such as NO_POSITION, are ignored.
        if (trackNumber < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio87576");
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Every entry uses the playlist index as its item id and one of the CONTEXT_GROUP_ID constants
     * as its group, which onContextItemSelected dispatches on.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_GROUP_ID_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a device whose phone type is not NONE.
                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(CONTEXT_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
                }
                // Download entries need a downloadable item and a bound cache service: delete when
                // cached, otherwise download-and-play, download and cancel.
                if (item != null && item.isDownloadable() && cacheService != null) {
                    if (cacheService.isCached(item.uri)) {
                        menu.add(CONTEXT_GROUP_ID_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_GROUP_ID_DOWNLOAD_SINGLE, index, 0, R.string.audio_context_menu_download);
                        menu.add(CONTEXT_GROUP_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts at its current index, or
                // at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio87576");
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
                // Previous and next go through the service while it plays this list; otherwise
                // only this list's index moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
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
                if (isPlayingPlaylist()) {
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
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // The shuffle entries leave handled false, so their result comes from super after the mode
        // has been changed.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists.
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
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio87576");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // Share text: when the service has any track, its now-playing text in the
                // listening_to format plus the URI of a remote current item; else this list's
                // current item through buildNowPlayingText; else the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 goes to super.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            // The INFO group is handled in the else branch, every other group in the switch.
            if (groupId != CONTEXT_GROUP_ID_INFO) {
                switch(groupId) {
                    case CONTEXT_GROUP_ID_RINGTONE:
                        // Sound entries act only while their flag is on. Without system
                        // write-settings access the request is parked and the settings screen
                        // offered; 1, 2 and 3 are the types setRingtoneOrRequest maps to ringtone,
                        // notification and alarm.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneOrRequest(1, id);
                            } else {
                                requestWriteSettings(1, id);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_ID_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneOrRequest(2, id);
                            } else {
                                requestWriteSettings(2, id);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_ID_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneOrRequest(3, id);
                            } else {
                                requestWriteSettings(3, id);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_ID_SHARE: {
                        if (shareEnabled) {
                            // Share text for one row, falling back to the app name when empty.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    }
                    // Both play groups start the chosen index.
                    case CONTEXT_GROUP_ID_PLAY_AS_PART:
                    case CONTEXT_GROUP_ID_PLAY_INDIVIDUAL:
                        playTrack(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio87576");
                        break;
                    case CONTEXT_GROUP_ID_PAUSE:
                        if (audioService != null) {
                            // Pause and stop act only when the chosen row is the current index of
                            // the list the service holds.
                            boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (playlist != null && playlist.isCurrentIndex(id));
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_ID_STOP:
                        if (audioService != null) {
                            boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (playlist != null && playlist.isCurrentIndex(id));
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_ID_RESET:
                        // Reset rewinds the service when the row is its current track and zeroes
                        // the row's cached progress; for other rows only the cached progress is
                        // zeroed, and only with a bound cache.
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.updateProgress(playlist.getUri(id), 0);
                                }
                                isCurrentTrack = true;
                            } else if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(id), 0);
                                isCurrentTrack =true;
                            }
                            if (isCurrentTrack) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case CONTEXT_GROUP_ID_DOWNLOAD_SINGLE: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            // Live streams and non-downloadable items are not downloaded. Without
                            // a bound cache service a DOWNLOAD intent starts it with auto-play
                            // off.
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(item2.uri);
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                // Download and play: a PLAY intent with index, player type,
                                // playlist id, manager prefix, title and a pending load of the
                                // saved playlist is wrapped in a PendingIntent for the cache to
                                // fire once the file is ready. Each PendingIntent gets its own
                                // code from RequestCodes.next, so the two are not treated as the
                                // same PendingIntent.
                                int autoPlayReqCode = RequestCodes.next();
                                Playlist downloadList = playlist;
                                String title = item2.title;
                                Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", id);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                                if (downloadList != null) {
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", downloadList.id);
                                }
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio87576_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio87576_PlaylistManager.createLoadIntent(this, "Radio87576_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingService = PendingIntent.getService(this, autoPlayReqCode, intent, 0);
                                if (pendingService != null) {
                                    // A bound cache takes the pending play directly; otherwise the
                                    // DOWNLOAD intent carries it with auto-play on.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item2.uri, false, true, pendingService);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", pendingService);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio87576");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_ID_CANCEL_DOWNLOAD:
                        // Cancelling needs a bound cache; there is no intent path for it.
                        if (playlist != null && cacheService != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_ID_DELETE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                // Deletion goes through the bound cache, or through a DELETE
                                // intent while unbound.
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item2.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCacheFile(item2.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // Info: the item is parked in pendingItem and the progress dialog is shown;
                // onPrepareDialog for that dialog starts the fetch.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Any group handled in the switch reports true.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch colour: the control bar keeps its background, but text colours are
        // still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private void applyColors(int textColor) {
        ImageView img;
        // With -1 the primary colour comes from the toolbar theme; if that theme attribute
        // resolves to 0, primaryTextColor keeps its previous value.
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryTextColor = textColor;
            }
        } else {
            primaryTextColor = textColor;
        }

        // The secondary colour starts as the primary and is derived from the theme when one is
        // set.
        secondaryColor = primaryTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryTextColor);
        }
        // SRC_IN tints the icons' opaque pixels with the primary colour.
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryTextColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryTextColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists only from API 23; earlier versions count as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        // Parks the request so onActivityResult can resume it after the settings screen closes.
        this.ringtoneType = ringtoneType;
        this.ringtoneItemIndex = itemIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the "Can modify system settings" panel for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The result comes back to onActivityResult with WRITE_SETTINGS_REQ.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQ);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining or dismissing drops the parked request.
                        Radio87576.this.ringtoneType = -1;
                        ringtoneItemIndex = -1;
                        break;
                    default:
                        Radio87576.this.ringtoneType = -1;
                        ringtoneItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Radio87576.this.ringtoneType = -1;
                ringtoneItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Request code for the settings screen, dialog ids for showDialog, and context-menu group ids;
     * the group ids must stay distinct because onContextItemSelected dispatches on them.
     */
    private static final int WRITE_SETTINGS_REQ = 50;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int CONTEXT_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_GROUP_ID_INFO = 6;
    private static final int CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_ID_DOWNLOAD_SINGLE = 12;
    private static final int CONTEXT_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_ID_PLAY_AS_PART = 14;
    private static final int CONTEXT_GROUP_ID_PLAY_INDIVIDUAL = 15;
    private static final int CONTEXT_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_GROUP_ID_STOP = 17;
    private static final int CONTEXT_GROUP_ID_RESET = 18;
    private static final int CONTEXT_GROUP_ID_DELETE_DOWNLOAD = 19;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used; write access is checked again, and a parked request resumes
        // only when both its type and index are set.
        if (requestCode == WRITE_SETTINGS_REQ) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && ringtoneItemIndex != -1) {
                    setRingtoneOrRequest(ringtoneType, ringtoneItemIndex);
                }
            } else {
                ringtoneType = -1;
                ringtoneItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Needs external-storage write permission before setAsSound. The sound type 1, 2 or 3 doubles
     * as the permission request code, so onRequestPermissionsResult knows which sound to set. When
     * a rationale is due, an explanation dialog comes first.
     */
    private void setRingtoneOrRequest(int ringtoneType, int itemIndex) {
        this.ringtoneType = ringtoneType;
        this.ringtoneItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation first; the permission is requested once the user accepts it.

                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87576.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio87576.this.ringtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio87576.this.ringtoneType = -1;
                                ringtoneItemIndex = -1;
                                break;
                            default:
                                Radio87576.this.ringtoneType = -1;
                                ringtoneItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio87576.this.ringtoneType = -1;
                        ringtoneItemIndex = -1;
                    }
                };
                showPermissionDialog(msg, onClickListener, onCancelListener);
            } else {
                // Requests directly; the outcome arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission held: 1, 2 and 3 map to ringtone, notification and alarm, any other type
            // does nothing, and the parked request is cleared either way.
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.ringtoneType = -1;
            this.ringtoneItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a grant sets the sound, using the parked index; the request is cleared
                // afterwards in every case, including codes passed to super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtoneType = -1;
        ringtoneItemIndex = -1;
    }

    private boolean isPhoneAvailable() {
        boolean isPhoneAvailable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without telephony reports PHONE_TYPE_NONE; without a TelephonyManager the phone
        // is treated as available.
        if (tm != null) {
            isPhoneAvailable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhoneAvailable;
    }

    private static boolean isStorageMounted() {
        // Only the fully mounted state counts; read-only or removed storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int soundType) {
        String msg = null;
        // Throws IllegalArgumentException for any type other than the three RingtoneManager ones.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msg = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                msg = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return msg;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the button id; cancelling the
        // dialog goes to the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress while info loads; cancelling it stops a running fetch and
                // removes the dialog so it is rebuilt next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String html) {
        boolean ret = false;
        // Null counts as not new. Any other value is new unless it equals lastBad7Html, so while
        // lastBad7Html is null every non-null value is new.
        if (html != null) {
            ret = !html.equals(lastBad7Html);
        }
        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, so the info dialog is refilled from the fields every time.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each of artist, album, year, the trackInfoShoutcast text and the description shows
            // its heading, divider and text only when non-empty; an empty title is replaced by
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out, and
                            // it only happens when there is a description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch behind the progress dialog. Live streams with a new URI run a
            // StreamInfoTask; others are shown at once with StreamInfo.empty(). Asset items are
            // read through a file descriptor, all other items by URI with TrackInfoTask2.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio87576StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        StreamInfo sx = StreamInfo.empty();
                        showTrackInfo(item, sx);
                    }
                } else {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio87576MetadataCallback(this, item));
                        trackInfoTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String path = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            String filename = path;
                            // An empty folder string counts as no folder.
                            if (folderPath != null && !"".equals(folderPath)) {
                                filename = folderPath + "/" + path;
                            }
                            // Asset files are opened relative to the playlist folder when one is
                            // set. A failure still shows the dialog, with the item's own title and
                            // description.
                            afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // On failure the fetch state is cleared and the error is reported
                            // through the handler.
                            if (handler != null) {
                                handler.post(new Radio87576ErrorRunnable(this, item));
                            }
                        }
                    } else {
                        TrackInfoTask2 task = new TrackInfoTask2(new Radio87576MetadataCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to look up: a toast is posted and an analytics error is logged.
                if (handler != null) {
                    handler.post(new Radio87576ToastRunnable(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Ends the fetch and fills the info fields, all inside a handler post so the dialog calls run
     * on the handler's thread. The progress dialog is removed first. With stream info the title
     * becomes the item title, two line separators and the song title when that is non-empty, and
     * status, listener, peak, maximum and bitrate lines are built; artist, album and year are
     * always emptied and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    // StreamInfo.empty() is recognised by reference, not by content.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String musicInfo = streamInfo.getSongTitle();
                        if (musicInfo.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, anything else as online.
                        shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which fills the view from these fields.
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");

                }
            });
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age is given in
     * milliseconds.
     */
    private void startPlaylistLoad(long maxfileAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.action.LOAD", null,
                this, Radio87576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87576_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxfileAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio87576.PlaylistManager.action.SAVE", null,
                this, Radio87576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87576_playlist.json");
        // The list travels through the manager's static current playlist, which is set before the
        // service is started.
        Radio87576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the menu has not been built yet, the spinner is deferred until onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        boolean actionWasNull = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            actionWasNull = false;
        }
        startProgressWhenReady = actionWasNull;
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's list isSameAs this screen's.
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Refreshes only for this playlist. The title is written only while titleView is null; the
     * time shows the service position or "0:00"; a playing service gets the per-second loop,
     * removed first so this post does not add a second loop on the label; the buttons follow
     * isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if(titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }
}
