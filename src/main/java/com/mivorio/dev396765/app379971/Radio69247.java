/*
 * Drives a radio playlist screen. It builds or loads a playlist of stations, shows it in a
 * RecyclerView, sends play, pause, stop, next and previous commands to a bound AudioService, and
 * mirrors that service's broadcasts in the controls. Playlists come either straight from resource
 * arrays or through Radio69247_PlaylistManager, whose LOAD, SAVE and EXPAND results arrive as
 * local broadcasts. A bound AudioCacheService handles downloads, and CacheSyncTask reconciles
 * cache entries with files on disk and with playback. onStart binds the services and registers the
 * receivers and onStop undoes both, so the service fields are live only between those calls.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows. Every user action therefore funnels into onClick,
 * onItemClick, onCreateItemContextMenu, onContextItemSelected or onOptionsItemSelected, and each
 * of these reaches the service through startService intents built from the service's own action
 * getters.
 */
public class Radio69247 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     * GETTING_TRACK_INFO_DIALOG is a spinner shown while metadata is fetched. showTrackInfo
     * removes it and shows TRACK_INFO_DIALOG once a result is in.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static boolean initialized = true;

    /**
     * Theme id passed to AppUtils.getAppName when share text falls back to the app name. -1 means
     * not resolved yet, and onCreate fills it in from AppUtils.getThemeId.
     */
    int themeId = -1;

    /**
     * Evaluates to 0xFFFFFFFF with bit 29 cleared, which is 0xDFFFFFFF. applyThemeColors replaces
     * it, and primaryColor then tints the play, pause and stop icons and the title and time text.
     */
    private int primaryColor = (0xffffffff ^ (1 << 29));
    private int secondaryColor = (0xffffffff ^ (1 << 29));
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Streaming cache
    private AudioCacheService audioCacheService;
    /**
     * True from cacheServiceConnection.onServiceConnected until onStop unbinds or the service
     * disconnects. onStart only binds the cache service while this is false, so a repeated start
     * does not bind twice.
     */
    private boolean cacheServiceBound;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist. After onServiceConnected or a manager broadcast it can be the very
     * instance the service holds, so index and mode changes made here are seen by playback as
     * well.
     */
    private Playlist playlist;
    /**
     * Blink phase that the blinker reads and then flips on every tick.
     */
    private boolean titleVisible;
    private TextView timeCurrentView;
    /**
     * Looked up lazily by resetProgress. It stays null when no seek bar is found, and then
     * progress is shown only as text by progressUpdater and the POSITION_CHANGED handler.
     */
    private SeekBar seekBar;
    /**
     * Track to start once both the playlist and the service are available. It is read from the
     * launching intent's AutoPlayTrack extra on a fresh start only. Whichever of
     * onServiceConnected or refreshPlaylistView consumes it resets it to -1, so the start happens
     * once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set when the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * honours it, hideRefreshAction clears it, and it is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private boolean retainingInstance;
    /**
     * Tracks whether audioServiceConnection is connected. playTrack binds the service itself when
     * this is false, and onStop only unbinds when it is true.
     */
    private boolean serviceConnected = false;
    /**
     * Binds this screen to AudioService. On connect it takes the service object from the binder,
     * refreshes the controls, and reconciles playlists so both sides can share one Playlist
     * instance. Only after that does it run any pending autoplay.
     */
    private ServiceConnection audioServiceConnection =  new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the binder being a ServiceBinder whose serviceRef points at the
            // AudioService. audioService stays null until this runs and is nulled in onDestroy,
            // which is why later code checks it before every use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            updateNowPlayingUi();
            // When the service is paused on this same playlist, the time display stops blinking
            // and stays steady.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            // Prepare current track, but suppress autoplay
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty playlist already held by the service wins. If it is the same list,
                // this activity adopts the service's instance and gives it to the adapter, so
                // index and state changes are seen on both sides. If the service holds a different
                // non-empty list, neither side changes and the service keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Type 3 is the value this class gives the service everywhere, matching
                        // the PLAYER_TYPE extras put on the play intents. Autoplay is switched off
                        // so that binding alone starts nothing.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or only an empty one, so this screen's list is
                    // handed over. Autoplay stays off in the same way.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index from the launching intent takes priority over
                // autoPlayFirst. Both are cleared here, so a later reconnect after a rebind does
                // not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceConnected = false;
        }
    };
    /**
     * Binds AudioCacheService. Once connected it selects audio_cache.dat as the cache file and
     * merges this screen's Radio69247_cache.dat into it. It then starts a CacheSyncTask that
     * aligns the playlist's cache entries with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69247_cache.dat");
            cacheTask = new CacheSyncTask();
            // owner must be set before execute(), because doInBackground and onPostExecute reach
            // every piece of state through it.
            cacheTask.owner = Radio69247.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };
    /**
     * True while a bindService call for the audio service is in flight. It stops onStart from
     * issuing a second bind before onServiceConnected arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries: ringtone, notification and alarm start off,
     * and share starts on. onContextItemSelected checks the same switch again before acting, so a
     * disabled entry does nothing even if it is selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu shows the share item as an always-visible action or removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * True when the track arrays contain entries that need expanding through
     * Radio69247_PlaylistManager. Such playlists are loaded from and saved to
     * Radio69247_playlist.json instead of being built directly from resources, and onStop and
     * onRestart only touch the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once everything is ready. onCreate sets it false, and
     * onServiceConnected and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayFirst;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreateOptionsMenu only when refreshNeeded holds, otherwise null. showRefreshAction
     * and hideRefreshAction check it and fall back to progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh menu item is kept. It is set for expandable playlists and saved
     * across recreation under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * State of the track info dialog, kept in fields so onSaveInstanceState can store it and
     * onCreate can restore it. showingTrackInfo is cleared whenever the dialog is dismissed, so a
     * recreation after that does not reopen it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved vertical scroll of the info dialog's ScrollView. onPrepareDialog applies it after
     * layout, and it is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value means GETTING_TRACK_INFO_DIALOG is in
     * use. When a non-null value is restored, onCreate loads the playlist with an age limit of 0.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * URI of the last live stream whose info fetch returned nothing, written by the stream-info
     * listener and compared by isDifferentFromLastBad. Another request for the same URI skips the
     * network fetch.
     */
    volatile String lastBadHtml;
    /**
     * Running metadata fetch. It is kept so that cancelling the spinner, or onDestroy, can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created together with the activity, so runnables posted to it run on the UI thread. Task
     * callbacks use it to remove and show dialogs and toasts.
     */
    private final Handler handler = new Handler();

    // Shows the track title in the main part of activity
    private TextView trackTitleView;
    /**
     * Last text given to setTitleText. It is stored even when the view is missing, so it survives
     * recreation and can be compared with the no_track string by the receivers.
     */
    private String statusText;

    /**
     * True only when the service is bound and its playlist is the same list as this screen's. Many
     * controls and every AudioServiceReceiver update depend on it, so playback of another list is
     * not shown as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Resolves the shuffle mode in this order: the saved preference, this screen's playlist, the
     * service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException. Example: with nothing saved and no playlist yet, but a bound
     * service in SHUFFLE, the result is SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences pref = getPrefs();
        String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Writes the mode into both the local and the service playlist, which may be the same object.
     * It then saves the mode under PLAYLIST_MODE, so getPlaylistMode returns it from then on, even
     * for playlists loaded later. A null or empty toastMsg, as the options menu passes, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        // Set the new shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the user's shuffle preference
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes to disk synchronously, so the preference is already saved when
                // the toast appears.
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the mode through the service's setter and on the local playlist, saves it under
     * REPEAT_MODE, and shows an optional toast. onClick's repeat cycle reads the local playlist's
     * repeatMode to pick the next mode, so the local field must stay in step.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the user's repeat preference
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The title view is looked up lazily and cached. playTrack and onStop set the cache to null,
     * so the next call looks the view up again.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private Toast toast = null;
    /**
     * One Toast is reused and only its text changes. Rapid taps on the shuffle or repeat indicator
     * therefore replace the message instead of queueing one per tap.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Pending sound request carried across the permission screens. pendingPermissionType holds the
     * sound type (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track
     * index. -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;

    /**
     * Preferences with a fixed name and mode 0 (private) that hold the shuffle and repeat
     * settings. The scroll position uses getPreferences instead, which is keyed by this activity's
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", 0);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the track is not a live stream. For ringtones it also checks that the device has a
     * phone. Each failure shows a long toast, mostly naming the sound type. On success the work
     * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need telephony. Notification and alarm sounds are still allowed on
                // devices without a phone.
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", track);
                service.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
                startService(service);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as setTitleText. The cached view is also the one the blinker toggles and
     * that progressUpdater reposts itself on.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * From API 23 (M) on, writing system settings needs a grant that the user gives in the system
     * settings, checked with Settings.System.canWrite. Older versions grant it at install time, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Each tick sets the time view to the current titleVisible value and then flips it, so
     * successive ticks alternate between visible and invisible. Nothing happens before
     * timeCurrentView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Does nothing unless the service is bound and playing this screen's playlist. The title is
     * only rewritten while trackTitleView is null, which is the state after playTrack or onStop
     * cleared it. A position of -1 shows 0:00. Finally the play and pause buttons follow the
     * service's playing state.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            boolean samePlaylist = isPlayingCurrentPlaylist();
            if (samePlaylist) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Removing the updater before posting keeps a single progress loop.
                        // Without it, each call would add another once-per-second chain.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeroes the seek bar, which is looked up if not cached yet, and shows 0:00. The Stopped state
     * handler calls it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Asks Radio69247_PlaylistManager to read Radio69247_playlist.json and passes maxAgeMillis as
     * the age limit. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svc = new Intent("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.LOAD",
                null, this, Radio69247_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69247_playlist.json");
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent. It is set before startService so the SAVE action can find it.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.SAVE",
                null, this, Radio69247_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69247_playlist.json");
        Radio69247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Seeds the manager with a playlist that has only its key, modes and owner set, and passes the
     * four resource array ids so the manager can build and expand the tracks. SAVE_AFTER_EXPANDING
     * makes the manager save the result, which is why the PLAYLIST_EXPANDED handler does not call
     * savePlaylist. The refresh spinner starts here.
     */
    private void loadAndExpandPlaylist() {
        Intent svc = new Intent("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio69247_PlaylistManager.class);
        Playlist currentPlaylist = null;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69247/radio_playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF, and the receiver forces OFF again on every loaded or expanded
        // playlist.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        currentPlaylist = builder.build();
        Radio69247_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69247_track_files);
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69247_track_titles);
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69247_track_descriptions);
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69247_track_types);
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69247_playlist.json");
        svc.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);

        showRefreshAction();
    }

    /**
     * Expanding the refresh item's action view shows its progress. When the menu is not built yet,
     * the request is parked in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; start once it is
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the item when it exists and always clears progressPending, so a menu built later
     * does not start the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * A themeColor of -1, which is also the int value of opaque white, means the primary color is
     * taken from the toolbar theme. Without a toolbar theme, primaryColor keeps its current value.
     * The secondary color defaults to the primary and is refined from the toolbar theme when one
     * exists. SRC_IN tinting keeps each icon's shape and replaces its color.
     */
    private void applyThemeColors(int themeColor) {
        // Update theme colors
        if (themeColor != -1) {
            primaryColor = themeColor;
        } else {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = themeColor;
            }
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Update top buttons theme
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the local index, reads the item from the adapter, and acts only when both the item and
     * the service exist. It then hands over the playlist and starts the service's play action with
     * TRACK_INDEX. When the connection is down it binds with the same intent; otherwise the
     * controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
            startService(service);

            // Prepare to create a new track title
            trackTitleView = null;

            if (!serviceConnected) {
                serviceBinding = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException. setRingtone only ever receives the three handled types from this
     * class.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Stops the blink cycle. The time view keeps whatever visibility the last tick left it with.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts only once the time view exists, and shows it right away so the cycle begins from a
     * visible state.
     */
    private void startBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false when the cache service is unbound or the filename is null or empty. Otherwise
     * it checks whether the path the service builds for that name exists on disk. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean hasCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Exactly one of the play and pause buttons is visible. playing is forced false when the
     * service runs another list, so this screen then shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Yields radio_event: the word Radio in lower case followed by _event.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Last swatch color applied to the controls background by onToolbarSwatchReady.
     */
    private int swatchColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the write-settings grant now
     * holds and a request is pending, the chain continues with the storage check using the saved
     * type and index; a refusal drops the pending request. The superclass is called for every
     * request code, including 50.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionThenSet(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    // Intentionally does not call super
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Second step of setting a sound. It records the type and track index, then asks for
     * WRITE_EXTERNAL_STORAGE if it is missing, using the type as the request code so
     * onRequestPermissionsResult can tell which sound to set. When the permission is already
     * granted it sets the sound at once and clears the pending pair. Example: type 2 with index 5
     * and permission granted calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void checkStoragePermissionThenSet(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, a confirmation explains the need first. OK requests the
            // permission, while Cancel, the back key or any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Prompt the user once explanation has been shown
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as the request code, matching the
                                        // direct request below.
                                        ActivityCompat.requestPermissions(Radio69247.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No permission yet, prompt user to allow
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is granted, go ahead and set ringtone
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // Unknown types set nothing but still clear the pending pair.
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only media, removed storage and every other state fail the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as available. Only an explicit PHONE_TYPE_NONE disables
     * ringtones.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument. cancelListener
     * covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a bound service and do
     * nothing without it. Previous and next fall back to moving the local playlist when the
     * service is not on this list, and toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent service = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Resumes at the playlist's current index, or at 0 when there is no
                        // playlist.
                        service.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        service.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                        startService(service);

                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio69247");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent service = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent service = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case R.id.prev:
                    // If current playlist is playing, send it previous intent to the service,
                    // otherwise just move to the previous item
                    if (isPlayingCurrentPlaylist()) {
                        Intent service = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(service);
                    } else if (playlist != null) {
                        // Only the local index moves and nothing plays. Redrawing the list shows
                        // the new current row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // If current playlist is playing, send it next intent to the service,
                    // otherwise just move to the next item
                    if (isPlayingCurrentPlaylist()) {
                        Intent service = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(service);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // If we're in sequential mode, change to shuffle and vice versa
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Change to next repeat mode
                    Playlist.RepeatMode servicePlaylistRepeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
                    // counts as OFF, so the first tap then selects ONE_TRACK.
                    switch (servicePlaylistRepeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each entry's group id names the action, and its item id carries the row position, which
     * onContextItemSelected reads back with getItemId. Nothing is added for an invalid position.
     * Download entries appear only for downloadable items while the cache service is bound: a
     * cached item offers delete, and any other offers download-and-play, download and cancel.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && audioCacheService != null) {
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

    // If itemId == -1 then nothing was clicked; let the super class handle it.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id set in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 download and
            // play, 12 download, 13 cancel, 14 and 15 play, 16 pause, 17 stop, 18 reset position,
            // 19 delete. Handled groups return true, and any other group goes to the superclass.
            switch(item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound takes two steps: the write-settings grant first, then
                        // the storage permission. Without the first grant,
                        // requestWriteSettingsPermission sends the user to the settings screen and
                        // onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share action - send intent
                    if (shareEnabled) {
                        String title = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // A found track shares its now-playing line, or the app-name
                                // message when that text is empty. Without a playlist or track
                                // only a toast appears and no share intent is sent.
                                String nowPlayingText = buildNowPlayingText(track);
                                if (nowPlayingText.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                } else {
                                    title = nowPlayingText;
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        Intent intent = null;
                        if (title != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            trackInfoItem = track;
                            // The item is stored before showDialog so that onPrepareDialog knows
                            // what to fetch.
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the playback and
                            // playlist-load PendingIntents from matching an existing
                            // PendingIntent, which flag 0 would reuse with its old extras.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            // This PLAY intent is only wrapped as a callback for the download. It
                            // carries the index, player type 3, playlist id, manager prefix, an
                            // optional title, and a PendingIntent that reloads the playlist JSON.
                            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio69247_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio69247_PlaylistManager.createLoadIntent(this, "Radio69247_playlist.json");

                            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent callbackIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (callbackIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                                // callback attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, callbackIntent);
                                } else {
                                    Intent service = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
                                    service.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(service);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio69247");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download (queue)
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Queues a download without autoplay, through the bound service or
                            // through a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent service = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
                                service.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69247");
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                        // Pause only acts on the row that is the current track of the list the
                        // service is playing. Any other row is ignored.
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset Position
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        // If service is playing the current playlist, reset that track and clear its progress
                        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                        // For the playing row the service rewinds and, when the cache service is
                        // bound, the stored progress goes to 0. For any other row only the stored
                        // progress is cleared, and only with a bound cache service. The list
                        // redraws only when something changed.
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.updateProgress(uri, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.updateProgress(uri, 0);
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
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent starts the cache service with the track URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(track.uri);
                            } else {
                                Intent service = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", track.uri);
                                startService(service);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved dialog and refresh state, then picks a
        // playlist source: wait for a busy manager, load an expandable list from its JSON file, or
        // build a fixed list from resources right away.
        super.onCreate(savedInstanceState);

        // Obtained first, so onStart can register the local receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69247_activity_title);

        // Inflate the standard radio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is found once and this activity becomes its click handler.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        Bundle args = savedInstanceState;
        // On recreation, the dialog and refresh state comes back from the keys written in
        // onSaveInstanceState. A restored trackInfoItem means a fetch was under way when the
        // activity was destroyed.
        if (args != null) {
            showingTrackInfo = args.getBoolean("ShowingTrackInfo");
            lastBadHtml = args.getString("LastBad7Html");
            trackInfoItem = (AudioItem)args.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = args.getString("TrackInfoTitle");
            trackInfoAlbum = args.getString("TrackInfoAlbum");
            trackInfoArtist = args.getString("TrackInfoArtist");
            trackInfoYear = args.getString("TrackInfoYear");
            trackInfoShoutcast = args.getString("TrackInfoShoutcast");
            trackInfoDescription = args.getString("TrackInfoDescription");
            trackInfoScrollY = args.getInt("TrackInfoScrollY", 0);
            statusText = args.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = args.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = args.getBoolean("NeedRefreshAction");
            playlistExpandable = args.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read from the intent only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If a PlaylistManager async operation is pending, set the refresh action as needed.
        if (Radio69247_PlaylistManager.isLoading(this)) {
            // On a fresh start the flags are computed here. On recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio69247_track_types, R.array.Radio69247_track_files);
            }
            // An expansion already running shows the spinner; a plain load does not.
            if (Radio69247_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Check for expandable tracks
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio69247_track_types, R.array.Radio69247_track_files);

            // Load the saved playlist or create a new one from resources.
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is 0 while track info is showing or being fetched, and 86400000 ms
                // (24 × 60 × 60 × 1000, one day) otherwise.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Create helper objects with static data
                Playlist.PlaylistBuilder builder1 = new Playlist.PlaylistBuilder(this);
                builder1.key = "Radio69247/radio_playlist_10";
                // addTracks returns the builder used for the rest of the setup. The four arrays
                // supply the file, title, description and type of each track, and the playlist is
                // shown at once without the manager.
                Playlist.PlaylistBuilder builder2 = builder1.addTracks(this,
                        R.array.Radio69247_track_files,
                        R.array.Radio69247_track_titles,
                        R.array.Radio69247_track_descriptions,
                        R.array.Radio69247_track_types);
                builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder2.shuffleMode = getPlaylistMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.ownerClassName = getClass().getName();
                playlist = builder2.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any available ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * hands the new playlist to the existing adapter; then it restores the saved scroll. When the
     * service is not bound yet, autoPlayTrackIndex and autoPlayFirst stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio69247));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                    // Parsed as isStopped() || (isPaused() && !playlistSame), because && binds
                    // tighter. Playback therefore starts when the service is stopped, or paused on
                    // a different list, and a paused session of this same list is left alone.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlistSame) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Cleared even when playback was skipped, so the request is not replayed by a
                    // later refresh.
                    autoPlayTrackIndex = -1;
                } else if (autoPlayFirst) {
                    boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlistSame) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), in this
     * activity's private preferences, together with the playlist's playback state and current
     * index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int firstVisibleIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Builds the two track-info dialogs, which onPrepareDialog fills. Both ways of closing the
     * info dialog clear showingTrackInfo, so a recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // request gets a fresh one. With no task set, the cancel only dismisses the
                // spinner.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * The refresh item is kept only when refreshNeeded holds. Its reference is needed by
     * showRefreshAction and hideRefreshAction, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Returns handled, or else the superclass result. The shuffle items set handled to false, so
     * the superclass also sees them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll first lets restoreScrollPosition return to the same row when
                // the expanded list is shown.
                saveScrollPosition();
                loadAndExpandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69247");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items only act with a playlist. Without one they fall through to the
                // superclass.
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
            // With a track in the service, the share text is its now-playing text, unless that is
            // the no_track string, followed by the URI for remote items. Otherwise the playlist's
            // current item is used, and an empty result becomes the app-name message. Example:
            // now-playing Jazz FM on a remote item with uri U gives the listening_to text for Jazz
            // FM, a space, then U.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs every time a dialog is shown. For the info dialog it fills five sections from the
     * trackInfo fields. For the spinner it starts the metadata fetch that suits the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each optional field shows its heading, divider and text only when the value is
                // non-empty, and hides all three otherwise. A missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, restoring the
                                // position saved by onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Copied into a final local, because the listener and the error runnable below
                // need the item even after trackInfoItem is cleared.
                final AudioItem pendingItem = trackInfoItem;
                if (pendingItem != null) {
                    // Live streams ask the stream for status info. A URI equal to lastBadHtml is
                    // not retried and shows empty info straight away.
                    if (pendingItem.type.isLiveStream()) {
                        // Display Shoutcast info
                        if (isDifferentFromLastBad(pendingItem.uri)) {
                            trackInfoItem = pendingItem;
                            MediaLoader.MediaLoadListener responseReceiver = new MediaLoader.MediaLoadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    // A null or empty result marks this URI as bad; a good result
                                    // clears the mark, so only the last failing URI is remembered.
                                    lastBadHtml = (result == null || result == StreamInfo.empty()) ? pendingItem.uri : null;
                                    showTrackInfo(pendingItem, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(responseReceiver);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pendingItem.uri});
                        } else {
                            // We have a previous bad result. No point trying the same thing again.
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = pendingItem;
                        // Asset items read their metadata from the app's assets through a file
                        // descriptor. Other items fetch it from their URI.
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio69247MetadataCallback(this, pendingItem));
                            trackInfoTask = assetTask;
                            try {
                                String path = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder radio and uri a.mp3 give radio/a.mp3. A null or
                                // empty folder leaves the uri as it is.
                                path = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio69247ErrorRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            TrackInfoTask2 remoteTask = new TrackInfoTask2(new Radio69247MetadataCallback(this, pendingItem));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // Without an item nothing can be fetched. A posted runnable removes the
                    // spinner and shows an error toast once onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                Toast.makeText(Radio69247.this, R.string.error_unexpected_error_getting_track_info_remote,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns false for null and for the URI stored in lastBadHtml, and true for any other string,
     * including every string while lastBadHtml is null.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state at once, then on the UI thread swaps the spinner for the info dialog,
     * with the scroll reset to the top. The analytics label depends on whether the URI differs
     * from lastBadHtml, which the stream listener sets just before calling this.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    String param = isDifferentFromLastBad(track.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", param);
                }
            });
        }
    }

    /**
     * With real stream info, the current song is added to the title after a blank line: Jazz FM
     * with song Blue gives Jazz FM, two line separators, then Blue. An empty song title leaves the
     * track title alone. The Shoutcast section lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem track, StreamInfo info) {
        String shoutCastDesc;
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + newLine + newLine + info.getSongTitle() : track.title;
            // Status 0 reads as offline and any other value as online.
            shoutCastDesc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutCastDesc = "";
        }
        // Artist, album and year are always blanked here, so the info dialog hides their sections;
        // the description comes from the track itself.
        trackInfoShoutcast = shoutCastDesc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both replace the playlist with the
     * manager's, force repeat OFF and the preferred shuffle mode, sync with the service and
     * redraw. Only LOADED saves again, and only EXPANDED stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or is on this same list, and can only be true with a bound service, so
                // the later audioService calls never run on null.
                boolean isInstance = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    isInstance = (currentPlaylist == null || currentPlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist update = Radio69247_PlaylistManager.getCurrentPlaylist();
                if (update != null) {
                    playlist = update;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Rewrites the JSON file with the modes and service state just applied.
                    savePlaylist();
                    if (isInstance) {
                        // Reset service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is built and expanded from the
                // resource arrays instead.
                loadAndExpandPlaylist();
            } else if ("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isInstance = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    isInstance = (currentPlaylist == null || currentPlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode updateRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode updateShuffleMode = getPlaylistMode();
                Playlist update = Radio69247_PlaylistManager.getCurrentPlaylist();
                if (update != null) {
                    playlist = update;
                    playlist.repeatMode = updateRepeatMode;
                    playlist.shuffleMode = updateShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (isInstance) {
                        // Reset service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR broadcasts; SAVED needs no action here. A status name
                // that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus type = PlaylistStatus.valueOf(status);
                    switch (type) {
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

    /**
     * Makes the service and the given update agree. When the service's list does not match this
     * screen's playlist, which callers have just set to update, a different list leaves everything
     * as it is and returns early. The same list gets the service's current track carried into
     * update. update then takes the service's playback state and is handed to the service.
     */
    private void syncPlaylistWithService(Playlist update) {
        if (audioService != null && update != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(update)) {
                        return;
                    }
                    // Update the current index to match what the service is playing, if matching
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item at that index is the one
                    // playing. Otherwise the playing item is searched for in update, first as an
                    // item and then by URI. Example: a playing item at index 3 of the old list
                    // that sits at index 5 in the update gives index 5.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = update.indexOf(currentTrack);
                            if (index == -1) {
                                index = update.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves update's current
                    // index unchanged.
                    if (update.isValidIndex(index)) {
                        update.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the lists matched and no index search was needed.
                update.playbackState = audioService.getState();
            }

            // Copy update to audio service
            audioService.setPlaylist(update);
            audioService.playerType = 3;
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
            if (!"com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Activity whose playlist and services are read. It must be set before execute(), as
         * cacheServiceConnection does.
         */
        Radio69247 owner;

        public CacheSyncTask() {}

        @Override protected final void onCancelled() {}

        /**
         * Runs off the UI thread and returns whether any cache entry changed. Only tracks the
         * cache service knows are reconciled: a pinned item whose file is gone is unpinned, and a
         * downloaded but unpinned item is pinned if its file exists or reset to NONE otherwise.
         * With the audio service bound it also handles queued downloads and playback states.
         */
        @Override
        protected final Boolean doInBackground(Object ... params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean stateChanged = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean online = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in for the playing item.
                    AudioItem playingItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked for every track, so cancel(true) from onStop ends the
                    // loop early.
                    for (int trackId = 0, trackCount = owner.playlist.size(); trackId < trackCount && !isCancelled(); trackId++) {
                        AudioItem track = owner.playlist.getItem(trackId);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentTrack = track.isSameAs(playingItem);
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // Pinned items whose file is not available are unpinned
                                if (cacheItem.cached) {
                                    // A pinned item stays pinned only if its file exists;
                                    // otherwise it is unpinned.
                                    boolean availableLocally = owner.hasCachedFile(cacheItem.fileName);
                                    if (!availableLocally) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean availableLocally = owner.hasCachedFile(cacheItem.fileName);
                                    if (availableLocally) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are only restarted while online, and only for
                                // downloadable, non-live tracks.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.download(track.uri);
                                    }
                                } else if (
                                        (state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING) &&
                                                (!currentPlaylist || !currentTrack)) {
                                    // A PLAYING or STREAMING entry for a track that is not the one
                                    // playing on this list becomes STOPPED.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING from the service, or
                            // PAUSED. A stopped service leaves its entry alone in this block.
                            if (currentPlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(uri,
                                            owner.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    stateChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback states are
                    // left as they are.
                    for (int trackId = 0, trackCount = owner.playlist.size(); trackId < trackCount && !isCancelled(); trackId++) {
                        AudioItem track = owner.playlist.getItem(trackId);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // Pinned items whose file is not available are unpinned
                                if (cacheItem.cached) {
                                    boolean availableLocally = owner.hasCachedFile(cacheItem.fileName);
                                    if (!availableLocally) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean availableLocally = owner.hasCachedFile(cacheItem.fileName);
                                    if (availableLocally) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return stateChanged;
        }

        /**
         * Back on the UI thread, the list redraws only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean stateChanged) {
            if (!isCancelled() && stateChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Local broadcasts only reach receivers in this app's process. The three receivers below are
     * registered in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onPause() {

        super.onPause();

        // Saves the scroll position each time the screen leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. trackInfoItem is stored only while a fetch runs.
     * The dialog scroll is read live from the ScrollView only while the info dialog is up;
     * otherwise TrackInfoScrollY is absent and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For expandable playlists, the manager's status decides what happens on return from the
     * background: EXPANDED expands again from resources, SAVED reloads the JSON with a one-day
     * limit, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // Update the playlist if modified
            PlaylistStatus status = Radio69247_PlaylistManager.readStatus(Radio69247.this);
            if (status == PlaylistStatus.EXPANDED) {
                loadAndExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev396765.app379971.audio.action.START",
                    null, this, AudioService.class);
            service.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each bind or register step below is guarded, so several starts without a stop do not
        // bind or register twice.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state at once when the service was already bound; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the sync task, unbinds both services, unregisters the receivers and stops the progress loop.
     * Cached view references are dropped, so lookups after a restart find the current views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save expandable type playlists
        if (playlistExpandable && !Radio69247_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) makes the running loop stop at its next isCancelled check and skips the
        // redraw in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running metadata fetch, drops the service reference and stops the blinker before
     * the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // abort dialog
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        stopBlink();
        super.onDestroy();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text color is always applied,
     * and there -1 again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        // Update theme colors
        applyThemeColors(textColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load any available ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from checkStoragePermissionThenSet, and
     * pendingRingtoneType holds the track index. An empty result array, which Android returns when
     * the request is interrupted, sets nothing, and so does a denial. The pending pair is cleared
     * for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * First step when system settings cannot be written. It records the pending pair and asks for
     * confirmation. OK opens the system write-settings screen for this package with request code
     * 50, which onActivityResult handles; Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingRingtoneType = trackIndex;
        // Prompt the user once explanation has been shown
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompts the user
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package scheme points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69247");
    }

    /**
     * Reflects the service's broadcasts in the controls, but only while the service plays this
     * screen's list; every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, blinks and zeroes the progress. Stopped shows play,
                    // blinks and blanks a real status text. Playing refreshes the now-playing UI.
                    // Paused shows play and stops the blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // The title is blanked only while real text is shown. A null status or the
                        // no_track text stays as it is.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, so the display shows 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = null;
                title = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and a real status is
                // shown, the new text is dropped and the title blanked.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTitleText(title);
            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTitleText(errMsg);
                }
            }
        }
    }

    /**
     * Polls the service position once per second while it plays, updating the seek bar if present
     * and the time text. The chain ends when playback stops, because nothing is posted again. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts artist, album and year in parentheses after the title, separated by commas and skipping
     * empty parts. It appends the URI for remote items and wraps the result in the listening_to
     * string. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). A track
     * without a title uses its URI, and a null track gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                    trackTitle = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    trackTitle = title;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

}
