/*
 * Shows a list of audio or radio tracks with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents, while a bound AudioCacheService handles
 * downloads. The playlist is either built straight from resource arrays or, when it is expandable,
 * loaded, expanded and saved by the Radio87598_PlaylistManager service, which reports back through
 * local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver turns playback
 * broadcasts into seek bar, time, title and button updates, but only while the service is playing
 * this activity's playlist. onStart binds both services and registers the receivers, and onStop
 * saves the list, unbinds and unregisters, so broadcast handling only happens between those two
 * calls. The context menu offers track info, tone setting, sharing and download actions. The
 * permission round-trips they need are tracked in pendingPermissionRequest and pendingTrackIndex.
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
import android.media.AudioManager;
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

public class Radio87598 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from AppUtils.getThemeId,
     * and the share actions pass it to AppUtils.getAppName for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart with the local broadcast manager for five playback actions and
     * unregistered in onStop, so it only reacts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist isSameAs this activity's
            // playlist, so playback of another list never moves these controls. It is also dropped
            // while audioService or playlist is still null, for example before the bind completes.
            if (!isPlayingCurrentPlaylist()) {
                return ;
            }

            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException if the extra is not a PlaybackState
                // constant name, and NullPointerException if the extra is missing.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    case Stopped: {
                        // seekBar is looked up only in this branch and is set back to null in
                        // onStop, so other handlers just skip it until a Stopped broadcast finds
                        // it again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        // Stopping the blink and forcing the time visible keeps the time from
                        // staying hidden if the blink was in its invisible phase.
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // setTrackTitle also rewrites statusText, so the title is cleared once and
                        // later Stopped broadcasts leave a no_track title alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Preparing: {
                        if (audioService != null) {
                            // While preparing, the title comes from the service's own now-playing
                            // text rather than from the broadcast.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    case Playing: {
                        // updatePlaybackUi also starts the one-second progressUpdater chain that
                        // keeps the seek bar moving between POSITION_CHANGED broadcasts.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // A paused player is shown by blinking the current time view; the blink
                        // runnable flips blinkVisible on each tick.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                }
                // The whole list is redrawn after every state change, so each row can reflect the
                // new playback state.
                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                // The same integer feeds seek bar progress and TimeFormatter.format. With no seek
                // bar found yet, only the time text changes.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));

                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A non-empty text that arrives
                // while the service is Stopped, and while the title is not already no_track, is
                // blanked so a stopped player shows an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);

                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title untouched.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the replies of Radio87598_PlaylistManager to the LOAD, SAVE and EXPAND requests sent
     * by loadPlaylist, savePlaylist and loadPlaylistFromResources. The playlist itself is not
     * carried in the intent; it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because afterwards the comparison would
                // be against the new list. It is also true when the service holds no playlist yet,
                // so an idle service adopts the loaded list.
                boolean playerIsUsingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Each load resets repeat to OFF, while shuffle comes from getShuffleMode, which
                // prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedList = Radio87598_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the new list here, which syncServicePlaylist
                    // relies on when it compares the service's list against the field.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the list back through the manager; savePlaylist also republishes it
                    // with setCurrentPlaylist.
                    savePlaylist();

                    if (playerIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // If the service is paused on this very list, the blinking time is started
                    // again, since nothing else restarts it after a reload.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the list is rebuilt by expanding the resource
                // arrays. This also starts the refresh animation.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no savePlaylist call and no UI
                // refresh. The expand request already asks the manager to save after expanding.
                boolean playerIsUsingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedList = Radio87598_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playerIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // Runs even when the manager had no playlist, so the refresh animation always ends
                // after an expand reply.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING has an effect here (it ends the refresh animation); other
                // statuses fall through. valueOf throws if the status string is not a
                // PlaylistStatus name.
                String stringStatus = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate and used in onStart and onStop to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list shown in the RecyclerView. It can be replaced by a manager broadcast, by direct
     * building in onCreate, or by the service's own instance in onServiceConnected when the two
     * are the same list.
     */
    private Playlist playlist;

    /**
     * True when the track arrays need expanding through the playlist manager. It is kept in
     * instance state and decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 is played once both the service and the playlist exist; onServiceConnected
     * and refreshPlaylistView clear it after acting.
     */
    private boolean pendingAutoStart;

    /**
     * Assigned only in onServiceConnected and cleared only in onDestroy. It may be null at any
     * time before the first bind completes, and every use checks for that.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Guards both the bind in onStart and the unbind in onStop for the cache service.
     */
    private boolean cacheConnected;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation then and clears this flag through
     * startRefreshAnimation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and it is kept in instance state.
     */
    private boolean needRefreshAction;

    /**
     * The trackInfo fields hold the contents of the track-info dialog (id 2) and the item being
     * fetched for the progress dialog (id 3). onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose info fetch returned nothing. isNewHtml then treats that
     * stream as known bad and shows empty info without fetching again. volatile makes a write from
     * any thread visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheOperation;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Mirrors the text last given to setTrackTitle, even when the title view was not found. It is
     * saved in instance state and compared against no_track by the receivers.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * service and a playlist.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * pendingPermissionRequest holds the menu group 1, 2 or 3 and doubles as the permission
     * request code; pendingTrackIndex holds the row. Both are -1 when nothing is pending, and they
     * are not saved in instance state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags decide which tone and share entries appear in the context menu and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87598_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the parentheses when all
     * three are empty, then adds the uri for remote items. For example, title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". With no title, only the uri is used.
     */
    private String getListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The first present part opens the list and later parts are joined with ", ", so
                // an album plus a year gives "(Album, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items get their uri after a space, so a shared message carries a link to
                // the source.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, even when it is empty or
        // the item is null.
        return getString(R.string.listening_to, result);
    }

    @Override
    public final void onItemClick(int index) {
        // A negative row index is ignored, so no track starts and no analytics event is sent.
        if (index < 0) {
            return ;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio87598");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the row index and the group id picks the action that
        // onContextItemSelected runs. Nothing is added for an invalid index.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware; hasPhoneHardware counts a missing
            // TelephonyManager as having it.
            if (ringtoneEnabled && hasPhoneHardware()) {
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
            // Download entries need a bound cache service. A cached item offers only delete (group
            // 19); an uncached one offers download and play (11), download (12) and cancel (13).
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
     * Marks the row as current, then reads the item through the adapter, which must be a
     * PlaylistAdapter. The playlist is handed to the service with autoplay off, and the service is
     * started with its play action and TRACK_INDEX. It is bound with the same intent if no bind
     * exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // playlistView is set in onCreate without a null check, so this method must not run before
        // onCreate.
        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
        PlaylistAdapter adapter = null;
        if (recyclerAdapter != null) {
            adapter = (PlaylistAdapter) recyclerAdapter;
        }
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // updatePlaybackUi only writes the title while trackTitleView is null, so nulling it
            // here makes the new track's title appear on the next refresh.
            trackTitleView = null;
            // Without a bind, the UI refresh happens in onServiceConnected; with one, it happens
            // right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reconciles the activity with the service once the bind completes, then runs any pending
     * autoplay. This ordering is why autoplay waits for the bind.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may give null, and the later null checks allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service has no list or an empty one, it gets this one. If it holds the same
            // list, the activity adopts the service's instance so both share one object, including
            // its current index and modes. A different list in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // The adapter gets the same instance too, so rows reflect the service's
                    // current index.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // An explicit autoplay index wins over pendingAutoStart. Both are cleared so the
                // autoplay runs only once per request.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoStart = false;
                } else {
                    if (pendingAutoStart) {
                        playTrack(0);
                        pendingAutoStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connect, the cache service switches to audio_cache.dat, merges Radio87598_cache.dat, and
     * then CacheSyncTask brings the cache entries in line with files on disk and with current
     * playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            // The switch comes before the merge, and the sync task runs only after both.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio87598_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio87598.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and cacheOperation are cleared; audioCacheService keeps its reference.
            cacheConnected = false;
            cacheOperation = null;
        }
    };

    private int lastRotation = -1;

    /**
     * Cached title view. While it is non-null, updatePlaybackUi leaves the title alone. onStop and
     * playTrack null it to force a rewrite.
     */
    private TextView trackTitleView;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible. Paused broadcasts start the
     * timer; other states and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and re-posts itself after 1000 ms only while the service is
     * playing, so the chain ends by itself on pause or stop. A position of -1 is written to the
     * seek bar as is and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    // The runnable is posted on the seek bar when one was found, and on the time
                    // view otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result is true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult picks the request up from there.
     * Cancel, Back or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int pendingIndex) {

        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = pendingIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request code 50 is the value onActivityResult checks to resume
                                // the tone request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            // The negative button shares this listener with OK, so any button
                            // other than OK clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is missing, a
     * permission request uses the menu group (1, 2 or 3) as its code and returns early, leaving
     * the pending values for onRequestPermissionsResult. If it is granted, the tone is set right
     * away.
     */
    private void setAudioAsTone(final int ringtoneType, int pendingIndex) {

        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = pendingIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when Android says one should be shown. Its OK button
            // then requests the permission with the stored group.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio87598.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;

            } else {

                // The ringtone type is used directly as the request code, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                return;
            }
        }
        // Menu group 1/2/3 maps to ringtone type 1/2/4.
        switch (ringtoneType) {
            case 1: {
                setAsRingtone(pendingTrackIndex, 1);
            }
            break;

            case 2: {
                setAsRingtone(pendingTrackIndex, 2);
            }
            break;

            case 3: {
                setAsRingtone(pendingTrackIndex, 4);
            }
            break;
        }
        // Only the synchronous path reaches here; the early returns keep the pending values for
        // the permission callback.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Accepts the already mapped types 1, 2 and 4, not menu group 3, and throws for anything else.
     * For example, menu group 3 maps to type 4 and gives alarm_sound.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case 1: {
                nameId = R.string.ringtone;
            }
            break;

            case 4: {
                nameId = R.string.alarm_sound;
            }
            break;

            case 2: {
                nameId = R.string.notification_sound;
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(nameId);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, a live stream and,
     * for ringtones only, telephony hardware. Each failure shows a long toast. On success,
     * SetRingtoneService is started with the item, the playlist folder and the type, and its
     * outcome arrives as a local broadcast.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {

            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast t = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        t.show();
                    } else if (!hasPhoneHardware() && (type == 1)) {
                        Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            Toast t = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Code 50 is the write-settings screen started by requestWriteSettingsPermission. If writing
     * is now allowed, the stored request restarts in setAudioAsTone, which may still ask for
     * storage permission. Other codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled dialog would have reset them to -1.
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setAudioAsTone(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the storage-permission requests from setAudioAsTone, carrying the menu
     * group and mapped here to tone types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Android delivers an empty grantResults array when the request is interrupted,
                // which counts as a denial here.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
            }
            break;

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
            }
            break;

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Runs for every code, so a denial, an interrupted request or an unrelated code all drop
        // the pending tone request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu and the group id is the action.
     * An id of -1 and unknown groups go to super, and any handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Entries from other menus without a row index carry -1 and are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The write-settings check comes first and the storage check follows inside
            // setAudioAsTone, so one tap can lead to two permission round-trips.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsTone(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsTone(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsTone(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;

            // Shares a plain-text message built by getListeningText. A missing playlist or item
            // shows a toast and sends nothing.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            // The fallback names the app through AppUtils.getAppName.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            // Clears the saved playback progress of the row's uri in the cache service. When the
            // row is the current track of the service's list, the service's position is also
            // reset. The list is redrawn only if something changed.
            case 18: {
                boolean settingsChanged = false;
                if ((audioService != null) && (playlist != null)) {
                    // A row counts as the service's track only if the lists are the same and that
                    // row is the current index.
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (validIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        settingsChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        settingsChanged = true;
                    }
                    if (settingsChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Both groups start the row's track just like a tap on the row.
            case 14:
            case 15: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio87598");
            }
            break;

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13: {
                AudioItem audioItem = null;
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Deletes the row's cached file. When bound, this calls the cache service directly;
            // otherwise a DELETE intent carrying FROM_URI starts the service. The breaks leave the
            // switch before the startService call.
            case 19: {
                AudioItem audioItem = null;
                Intent serviceIntent;
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                // The unbound path needs AudioCacheService to handle the action on its own when it
                // is started.
                if (audioCacheService == null) {
                    serviceIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);

                } else {
                    audioCacheService.deleteCacheFile(audioItem.uri);
                    break;
                }
                startService(serviceIntent);

            }
            break;

            // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 then starts
            // the fetch that ends in showTrackInfo.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
            }
            break;

            // Pauses only when the row is the current track of the service's list; otherwise the
            // break skips sending the pause action.
            case 16: {
                Intent serviceIntent;
                if (audioService != null) {
                    boolean validIndex = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (validIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            }
            break;

            case 17: {
                Intent serviceIntent;
                if (audioService != null) {
                    boolean validIndex = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (validIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            }
            break;

            // Live streams and non-downloadable items are skipped. Bound, it calls download
            // directly; unbound, it sends a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                AudioItem audioItem = null;
                Intent serviceIntent;
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                // The same checks as group 11, so download and play never queues a live stream.
                if (!audioItem.isDownloadable()) {
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService == null) {
                    serviceIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);

                } else {
                    audioCacheService.download(audioItem.uri);
                    break;
                }
                startService(serviceIntent);

            }
            break;

            // Downloads the item and hands the cache service a PendingIntent that starts
            // AudioService playing this row. That intent carries the playlist id, the manager
            // prefix, the title and a second PendingIntent that reloads Radio87598_playlist.json.
            case 11: {
                AudioItem audioItem = null;
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isDownloadable()) {
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own RequestCodes.next() code. PendingIntents that
                // differ only in extras count as the same one, and flag 0 would otherwise reuse an
                // older one with stale extras.
                int requestCode = RequestCodes.next();
                Playlist currPlaylist = playlist;
                String itemName = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                if (currPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio87598_PlaylistManager.getPrefix());
                if ((itemName != null) && !itemName.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", itemName);
                }

                // The nested load intent lets the play request rebuild this playlist from the
                // saved json.
                Intent loadIntent = Radio87598_PlaylistManager.createLoadIntent(this, "Radio87598_playlist.json");
                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                // The PendingIntent is null-checked before use; a null result shows a toast and
                // stops the action.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                        playIntent, 0);
                if (pendingIntent == null) {
                    Toast t = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                    t.show();
                    break;
                }
                // Bound, the pending play intent goes straight to startDownload. Unbound, it
                // travels in the DOWNLOAD intent with AUTOPLAY true.
                if (audioCacheService != null) {

                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);

                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(serviceIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio87598");
            }
            break;

            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Also returned when a disabled flag meant nothing was done, so the system does not pass
        // the item on.
        return true;
    }

    /**
     * The share item is pinned to the toolbar, or removed when showShareAction is false. The
     * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation
     * starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        // Keeping refreshMenuItem null when the item is removed makes startRefreshAnimation fall
        // back to setting progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the toolbar and overflow items; anything left unhandled goes to super. Repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;

            // The shuffle cases leave handled false, so the item is also passed to super after the
            // mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                handled = true;

                Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                t.show();
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
            }
            break;

            // Saves the scroll position first, so the expanded list can reopen at the same row,
            // then expands the list again from resources.
            case R.id.refresh: {
                saveScrollState();
                loadPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio87598");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
            }
            break;

            // While the service has a track, its now-playing text is used unless it is no_track,
            // and a remote item's uri is added. Otherwise the playlist's current item is
            // described. If both yield nothing, the app name is used. For example, text "Song"
            // with uri u gives listening_to("Song") + " " + u.
            case R.id.share: {
                String listeningTo = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String playListeningTo = audioService.getNowPlayingText();
                    if ((playListeningTo != null) && (playListeningTo.length() > 0) &&
                            !playListeningTo.equals(getString(R.string.no_track))) {
                        playListeningTo = getString(R.string.listening_to, playListeningTo);
                        listeningTo = playListeningTo;
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if ((playlistItem != null) && playlistItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += playlistItem.uri;
                    }
                } else {
                    // A current index of -1 means no row is selected, so nothing is described.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        listeningTo = getListeningText(playlist.getCurrentItem());
                    }
                }
                // The fallback keeps the shared text from ever being empty.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same object. The mode
     * is saved as PLAYLIST_MODE and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        // commit writes synchronously, so a following getShuffleMode already sees the new value.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedbackMessage != null) && (feedbackMessage.length() > 0)) {
            showToast(feedbackMessage);
        }
    }

    /**
     * The mode is taken from the saved preference, else from this playlist, else from the
     * service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws if the stored string is not a ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * The service gets the mode through setRepeatMode and this list through its field. The value
     * is saved as REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedbackMessage != null) && (feedbackMessage.length() > 0)) {
            showToast(feedbackMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers Back or a touch outside.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the saved scroll row. Autoplay runs only if the service is stopped, or paused on a different
     * list, so a playing service is never interrupted.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return ;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87598));
        } else {
            RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
            PlaylistAdapter adapter = null;
            if (recyclerAdapter != null) {
                adapter = (PlaylistAdapter) recyclerAdapter;
            }
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Without a service nothing is consumed here; onServiceConnected runs the autoplay later.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // autoPlayTrackIndex is cleared even when the service's state blocks playback,
                    // so a later refresh will not start it.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    // The early return skips the reset below, which is harmless since the flag is
                    // already false.
                    if (!pendingAutoStart) {
                        return;
                    }
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                pendingAutoStart = false;
            }
        }
    }

    // Hands an updated playlist to the service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist updatePlaylist) {
        // Without a service or a list nothing happens. If the service has no list, it simply
        // receives this one.
        if ((audioService != null) && (updatePlaylist != null)) {
            Playlist currPlaylist = audioService.getPlaylist();
            if (currPlaylist != null) {
                Playlist.prepare();
                // Compares the service's list with the playlist field, which callers have already
                // set to updatePlaylist. If the service holds a different playlist altogether, the
                // method returns without touching it.
                boolean origPlaylistChanged = !currPlaylist.matches(playlist);
                if (origPlaylistChanged) {
                    if (!currPlaylist.isSameAs(updatePlaylist)) {
                        return;
                    }
                    int trackIndex = currPlaylist.getCurrentIndex();
                    // If the service list's current index no longer points at the item being
                    // played, the item is searched in the new list, first as an item and then by
                    // uri. For example, a track found at 5 becomes the new current index; if it is
                    // not found, the index is left as it was.
                    if ((trackIndex == -1) || !AudioItem.areSame(currPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currPlayingItem = audioService.getCurrentItem();
                        if (currPlayingItem != null) {
                            trackIndex = updatePlaylist.indexOf(currPlayingItem);
                            if (trackIndex == -1) {
                                trackIndex = updatePlaylist.indexOfUri(currPlayingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (updatePlaylist.isValidIndex(trackIndex)) {
                        updatePlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service state into the new list so rows can show it before the next
                // broadcast.
                updatePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity file used for the scroll state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, together with the playlist's playback state and current
     * track.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // row 0.
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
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
     * The scroll state is saved on every pause, so returning or refreshing reopens at the same
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        configurationChanging = false;
    }

    /**
     * Saves the track-info dialog contents and the refresh and expand flags for onCreate to
     * restore. The scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoView exists only after dialog 2 has been created.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * After coming back from the stopped state, the manager's status is reread for an expandable
     * list. EXPANDED leads to a fresh expansion from resources, and SAVED to a load of a copy at
     * most 86400000 ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio87598_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Any other status leaves the current list as it is.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * One Toast is reused with setText, so a new message replaces the one showing instead of
     * queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Reads the player type, binds the audio and cache services unless already bound, registers
     * the three local receivers, and refreshes the controls.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Nothing like serviceBinding guards this bind; cacheConnected only turns true in
        // onServiceConnected.
        if (!cacheConnected) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with the local broadcast manager, so they only get
        // broadcasts sent inside this app process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }


        updatePlaybackUi();
    }

    /**
     * Compares whole lists with isSameAs, not tracks. It is false whenever the service or the
     * playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = true;
        if ((audioService == null) || (playlist == null)) {
            result = false;
        } else {
            Playlist playlist2 = audioService.getPlaylist();
            result = playlist.isSameAs(playlist2);
        }
        return result;
    }


    /**
     * Does nothing unless the service plays this list. Otherwise it sets the time from the service
     * position (or "0:00"), keeps one progress poll running while playing, and switches the play
     * and pause buttons.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view is null, which happens after
                // onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setCurrentTime((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps repeated calls from starting parallel
                    // one-second chains.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {

                setCurrentTime("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * instance state.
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

    /**
     * Playing another list counts as not playing, so the play button shows. Play and pause are
     * always shown one at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters the receivers and stops the progress poll. The cached views are
     * dropped so the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, which avoids starting a
        // second write on top of one in progress.
        if (playlistExpandable) {
            if (!Radio87598_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption lets the sync loop stop at its next isCancelled check, and
        // onPostExecute then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing trackTitleView makes the next updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info fetch, drops the service reference and stops the blink timer
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load Radio87598_playlist.json if it is no older than maxAgeMilliSecs.
     * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.action.LOAD", null, this,
                Radio87598_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87598_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }
    /**
     * The manager takes the list to save from its static current playlist, so setCurrentPlaylist
     * must run before startService.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.action.SAVE", null, this,
                Radio87598_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87598_playlist.json");
        // Publishing happens before the intent is sent, so the service sees this list.
        Radio87598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    /**
     * Publishes an empty template (key, expand mode, shuffle, repeat OFF and owner class) with the
     * manager, then sends the resource array ids to expand into it. With SAVE_AFTER_EXPANDING, the
     * manager also writes the json. The reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void loadPlaylistFromResources() {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app379971.Radio87598.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio87598_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio87598/radio_playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template must be published before the EXPAND intent goes out, because the manager
        // fills in the current playlist.
        Radio87598_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87598_track_files);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87598_track_titles);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87598_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87598_track_types);
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio87598_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            progressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    /**
     * Called when a fetch finishes. It clears the task and item, then builds the dialog text on
     * the main thread through handler. Stream info adds the song title after two line breaks, plus
     * a block with status, listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        // Posting moves the dialog work onto the main thread, whatever thread the fetch callback
        // ran on.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as empty.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status is shown as online and zero as offline.
                        int statusId = (streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusId);
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // After a failed fetch, lastBadHtml equals this uri, so the event is labelled
                    // "Invalid 7.html".
                    String streamLabel = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", streamLabel);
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

    /**
     * False for a null uri and for the uri of the last stream whose info fetch failed.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Id 2 inflates the info view, which onPrepareDialog fills; closing it by OK or cancel clears
     * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch only while a task is recorded; otherwise the dialog
                // is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * For id 2, it fills each section and hides the ones with empty text. For id 3, it starts the
     * fetch: stream info for live streams, asset metadata for assets, or a remote metadata task on
     * the uri. Each path ends in showTrackInfo or an error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text are shown or hidden together; the album, year,
                // stream and description sections below follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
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
            // The item stored by the context menu or by instance state; a null item leads to the
            // toast at the end.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream known to be bad skips the network fetch and shows empty stream
                    // info right away.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MediaLoader.MediaLoadListener streamListener = new MediaLoader.MediaLoadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                if ((info == null) || (info == StreamInfo.empty())) {
                                    // A null or empty result marks this stream as bad, so the next
                                    // request for it skips the fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The dialog still opens, with just the item's title and description.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                // Assets are opened from the app's assets through a file descriptor that the task
                // reads.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio87598MetadataCallback(this, item));
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when it is set and non-empty. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; with no
                        // folder the path is "a.mp3".
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the progress dialog is closed and only the
                        // item's title and description are shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio87598ErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched by uri with
                // TrackInfoTask2.
                TrackInfoTask2 remoteTask = new TrackInfoTask2(new Radio87598MetadataCallback(this, item));
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, a toast runnable is posted and the failure is logged to analytics.
            if (handler != null) {
                handler.post(new Radio87598ToastRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    private Toast toast = null;


    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Play gives the service this list and starts the current row (row 0 without a list). Previous
     * and next go to the service only while it plays this list; otherwise they just move this
     * list's selection and redraw it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", currIndex);
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio87598");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // The service actions are used only when isPlayingCurrentPlaylist is true, which
                // also means audioService is non-null.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so the saved
                // preference decides the starting point.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The switch starts from the playlist's current mode and sets the next one.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    private boolean showShareAction = true;

    /**
     * Inflates the controls, wires the buttons and list, and restores the dialog and refresh
     * state. Autoplay is read only on first creation. Unless the manager is already loading, an
     * expandable list is loaded through it and any other list is built from the arrays and shown
     * at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87598_activity_title);

        // The player controls are inflated into the stub; hide it if nothing was inflated.
        ViewStub controlSection = (ViewStub) findViewById(R.id.music_controls);
        if (controlSection != null) {
            controlSection.setLayoutResource(R.layout.radio_controls);
            controlSection.setInflatedId(ViewStub.NO_ID);
            if (controlSection.inflate() == null) {
                controlSection.setVisibility(View.GONE);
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

        // There is no null check, so the layout must contain R.id.recycler; playTrack and the
        // receivers depend on this view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeId(this);
        }

        // True when a track-info fetch was running at save time. It forces a fresh load with max
        // age 0.
        boolean needHandlePause = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needHandlePause = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so a restored activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        pendingAutoStart = false;

        // If the manager is already loading, for example after recreation in the middle of a load,
        // no second request is sent; its broadcast will deliver the list.
        if (!Radio87598_PlaylistManager.isLoading(this)) {

            // The track types and files arrays decide whether the list must be expanded through
            // the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87598_track_types,
                    R.array.Radio87598_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A cached playlist is only reused when no track info is being shown.
                loadPlaylist(!showingTrackInfo && !needHandlePause ? 86400000L : 0L);
            } else {

                // A list that needs no expanding is built here from all four arrays and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio87598/radio_playlist_0";
                Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Radio87598_track_files,
                        R.array.Radio87598_track_titles,
                        R.array.Radio87598_track_descriptions,
                        R.array.Radio87598_track_types);
                builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.ownerClassName = getClass().getName();
                playlist = builder2.build();
                refreshPlaylistView();

            }
        } else {
            // A restored activity already has these flags from instance state, so they are
            // recomputed only on first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87598_track_types,
                        R.array.Radio87598_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand gets its refresh animation back, deferred until the menu exists.
            if (Radio87598_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    private int toolbarSwatchColor;
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * With -1, the color comes from the primary color of the toolbar theme, if the theme attribute
     * resolves; otherwise the given color is used. The color tints the play, pause and stop
     * buttons and colors the title and time text.
     */
    private void applyTheme(int color) {
        if (color == -1) {

            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        // The text color starts as the toolbar color and is replaced by the theme's secondary
        // color when the toolbar theme resolves.
        toolbarTextColor = toolbarColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonImage2 = (ImageView) findViewById(R.id.pause);
        if (buttonImage2 != null) {
            buttonImage2.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textClr = (TextView) findViewById(R.id.track_title);
        if (textClr != null) {
            textClr.setTextColor(toolbarColor);
        }
        TextView textClr2 = (TextView) findViewById(R.id.time_current);
        if (textClr2 != null) {
            textClr2.setTextColor(toolbarColor);
        }
        ImageView buttonImage3 = (ImageView) findViewById(R.id.stop);
        if (buttonImage3 != null) {
            buttonImage3.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The vibrant color goes to
     * applyTheme, where -1 means deriving the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyTheme(vibrantColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * A background pass that brings the cache service's entries in line with files on disk and
     * with what the service is playing. It returns whether anything changed, and onPostExecute
     * then redraws the list. It reads the owner's fields from the worker thread and is cancelled
     * in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio87598 owner;

        @Override
        protected Boolean doInBackground(Object[] objects) {

            Boolean result = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean downloadEnabled = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another list, the empty placeholder item makes currSource false for
                    // every row.
                    AudioItem playingItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = owner.playlist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // currSource marks the row the service is playing now, but only when
                            // the lists match.
                            boolean currSource = item.isSameAs(playingItem);
                            if (owner.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                                // A cached flag with a missing or unnamed file is cleared. An
                                // uncached DOWNLOADED entry is flagged if its file exists, and
                                // otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    boolean isCached = (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!(isCached)) {
                                        owner.audioCacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                } else {
                                    // Only DOWNLOADED entries are checked here; other states keep
                                    // their flag.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            owner.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // Online with a QUEUED entry, the download is started for
                                // downloadable non-live items. In every other case, a PLAYING or
                                // STREAMING entry that is not the current source is marked
                                // STOPPED. For example, offline and QUEUED takes the first branch
                                // but changes nothing.
                                if (!downloadEnabled || (currentState != CacheItem.CacheState.QUEUED)) {
                                    if ((currentState == CacheItem.CacheState.PLAYING) ||
                                            (currentState == CacheItem.CacheState.STREAMING)) {
                                        if (!isCurrentPlaylist || !currSource) {
                                            owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                } else {
                                    // Live streams and non-downloadable items stay QUEUED without
                                    // a download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            // The playing row's entry gets STREAMING, PLAYING or PAUSED from the
                            // service state.
                            if (isCurrentPlaylist && currSource) {
                                CacheItem.CacheState newState;
                                AudioCacheService cacheService;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                        cacheService = owner.audioCacheService;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                        cacheService = owner.audioCacheService;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    cacheService = owner.audioCacheService;
                                } else {
                                    // A stopped or preparing service leaves this entry as it is
                                    // and moves to the next row.
                                    continue;
                                }
                                cacheService.setItemStatus(fromUri, newState);
                                result = true;
                            }
                        }
                    }
                } else {

                    // Without a service, only the file checks run; play states are left untouched.
                    int nItems = owner.playlist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean isCached = (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        owner.audioCacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            owner.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only if the task was not cancelled, something changed and the list view
            // still exists.
            if (!isCancelled() && result && (owner.playlistView != null)) {
                RecyclerView.Adapter recyclerAdapter = owner.playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
