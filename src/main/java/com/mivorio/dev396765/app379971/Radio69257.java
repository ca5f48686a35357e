/*
 * Shows a resource-defined list of radio tracks in a RecyclerView with play, pause and stop
 * controls. Playback runs through a bound AudioService, and per-track download state through a
 * bound AudioCacheService. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it and saves the playlist when it is expandable. The
 * playlist is either built from string-array resources in onCreate or loaded and expanded by
 * Radio69257_PlaylistManager. That manager reports back through PlaylistManagerReceiver, after
 * which the list is handed to the audio service. Service broadcasts then drive the title, time
 * text, seek bar and play/pause buttons, all coordinated through shared fields such as playlist,
 * audioService and statusText.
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
 * Serves as the click listener for the inflated control buttons, and as PlaylistAdapter's
 * row-click and context-menu listener; refreshPlaylistView passes this activity to the adapter for
 * all three roles.
 */
public class Radio69257 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
    /**
     * Handles the audio service's local broadcasts registered in onStart. Every action is dropped
     * unless the service's current playlist is the same as this activity's playlist, so a list
     * playing from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that are not about this playlist
            if (!isPlayingThisPlaylist())
                return;

            // The state extra must be the exact name of an AudioService.PlaybackState constant;
            // any other value, or a missing extra, makes valueOf throw inside onReceive.
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seekBar field is cleared in onStop, so it is looked up again here. A
                        // layout without a seek bar leaves it null, and only the time text is
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // A paused-then-stopped track may have left the blinking time text
                        // INVISIBLE, so the timer is stopped and the view is forced back to
                        // visible.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset title to ""
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the service's now-playing text at once and shows the pause
                    // button before audio starts, with the position reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop(); // Reset to on
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // updateNowPlayingUi also starts the once-a-second progressRunnable chain when
                    // the service reports it is playing.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop(); // Reset to on
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blink timer, whose runnable in the instance initializer
                    // toggles the time text between visible and invisible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }
                // Every state change redraws all rows so the adapter's per-row highlight follows
                // the new playback state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty title falls back to the no_track string. A real title is blanked
                // while the service is Stopped unless statusText already holds the no_track
                // string, so an error message or placeholder shown before stopping is not
                // overwritten by a stale track name.
                String title = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                // Clear now-playing text when stopped, unless we are
                // displaying an error message, etc.
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title, and statusText keeps it so
                // it survives recreation through onSaveInstanceState.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both branches
     * accept the broadcast and change nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No operation required
            }
            else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to Radio69257_PlaylistManager's load, expand, save and error broadcasts by adopting
     * the manager's current playlist and pushing it to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before playlist is reassigned below, so it compares against the list the
            // activity held before this broadcast. It is true when the service has no playlist yet
            // or is already on that same list.
            boolean serviceInSync = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

            if ("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the default repeat mode
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();

                // Get the playlist mode
                Playlist.ShuffleMode playMode = getPlaylistMode();

                // The manager publishes its result through a static getter rather than the intent.
                // A null result means nothing is adopted and the old playlist stays in place.
                Playlist loadedPlaylist = Radio69257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat mode is reset to the fixed default OFF, while shuffle comes from
                    // saved preferences through getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncAudioServicePlaylist(playlist);

                    // Update the playlist adapter
                    refreshPlaylistView();

                    // A freshly loaded list is written back through the manager's SAVE action,
                    // which republishes it with setCurrentPlaylist first.
                    savePlaylist();

                    // Only when the service was idle or on this same list does it receive the new
                    // playlist and player type 3; otherwise the service keeps playing whatever it
                    // has.
                    if (serviceInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // The service's Paused state has no broadcast of its own here, so the blink is
                    // restarted to match it.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            }
            else if ("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt from the resource arrays;
                // the expand result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the default repeat mode
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();

                // Get the playlist mode
                Playlist.ShuffleMode playMode = getPlaylistMode();

                // Follows the same adoption path as PLAYLIST_LOADED but sends no SAVE request
                // here, since expandPlaylist asks the manager to save after expanding. The refresh
                // animation stops even when no playlist was produced.
                Playlist loadedPlaylist = Radio69257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncAudioServicePlaylist(playlist);

                    // Update the playlist adapter
                    refreshPlaylistView();

                    if (serviceInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            // Something went wrong expanding or saving a playlist
            else if ("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; an unknown name makes
                // valueOf throw. Statuses other than ERROR_EXPANDING are ignored.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Error expanding the playlist only stops the refresh animation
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
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * what the audio service is playing. It returns whether any record changed so onPostExecute
     * can redraw the rows. It is started when the cache service connects, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            int itemCount;
            CacheItem cacheItem;

            // Without both a playlist and a bound cache service there is nothing to reconcile and
            // the task returns false.
            if (playlist != null && audioCacheService != null) {
                CacheItem.CacheState state;
                // This connectivity check is read once per run, so a network change during the
                // loop is not seen until the next sync.
                boolean stream = NetworkState.isOnline();

                if (audioService != null) {
                    // Only when the service is on this list is its current item compared;
                    // otherwise the comparison uses AudioItem.empty().
                    boolean synced = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentPlayingItem =
                            (synced) ? audioService.getCurrentItem() : AudioItem.empty();

                    itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked per item so cancel(true) from onStop ends the loop between
                        // items; records already changed in this run stay changed.
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String fromUri = audioItem.uri;
                        boolean isPlaying = audioItem.isSameAs(currentPlayingItem);

                        // Items the cache has never seen are skipped by this block, but may still
                        // get their playback status set further down.
                        if (audioCacheService.containsItem(fromUri)) {
                            cacheItem = audioCacheService.getItem(fromUri);
                            // An item flagged for requeue keeps the flag only while its cached
                            // file is still on disk. Otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                // A file counts as present only with a non-empty fileName that
                                // resolves to an existing file under getCachePath.
                                boolean fileExists = (audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    audioCacheService.setItemFlag(fromUri, false);
                                    updated = true;
                                }
                            }
                            else {
                                // An unflagged DOWNLOADED record is flagged as cached when its
                                // file exists, and reset to NONE when the file is gone. Either way
                                // the run reports a change.
                                state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (fileExists)
                                        audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }
                            }

                            // Reads the state again from the same cacheItem object fetched above,
                            // before deciding between queueing and clearing.
                            state = cacheItem.state;

                            // Queue streamable files
                            if (stream && state == CacheItem.CacheState.QUEUED) {
                                // Queued entries start downloading only when they are downloadable
                                // and not live streams; live streams stay queued.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    audioCacheService.download(audioItem.uri);
                            }
                            // Clear stale Streaming/Playing states
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark survives only on the item the audio
                                // service currently holds for this list; every other such item is
                                // set to STOPPED.
                                if (!(synced && isPlaying)) {
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Set status of the item that is currently loaded
                        if (synced && isPlaying) {
                            // A playing item is marked STREAMING or PLAYING by isStreaming, and a
                            // paused one PAUSED. A service that is neither leaves the record
                            // untouched.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service there is no current item, so only the file-existence
                    // checks run and no downloads or playback states change.
                    itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String fromUri = audioItem.uri;

                        if (audioCacheService.containsItem(fromUri)) {
                            cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                boolean validFile = (audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                // A still-valid cached file hits continue, so unchanged items
                                // never set updated.
                                if (!validFile)
                                    audioCacheService.setItemFlag(fromUri, false);
                                else
                                    continue;

                                updated = true;
                            }
                            else {
                                state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = (audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (validFile)
                                        audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                else {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; onPostExecute runs on the UI
            // thread, which is why the adapter is touched only here.
            boolean updated = (boolean) result;

            // Only a run that was not cancelled and actually changed a record redraws the list.
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled () {
        }
    }

    /**
     * The shuffle and repeat modes live in a separately named preferences file, distinct from the
     * activity-private file used for scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity",  Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        // getPreferences uses this activity's private file, the same one saveScrollPosition
        // writes, and a missing key restores row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_POSITION, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 for NO_POSITION, and also the
     * playlist's playback state name and current index. commit writes synchronously before onPause
     * returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(KEY_LIST_POSITION, listIndex);

                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        ed.putString(KEY_PLAYER_STATE, playerState);

                        int currentTrackIndex = playlist.getCurrentIndex();
                        ed.putInt(KEY_CURRENT_TRACK, currentTrackIndex);
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Sets the activity playlist's current index, then starts the same index through the audio
     * service with the play action. The item is looked up through the adapter, so with no adapter
     * or no item only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Start the clicked item through the audio service
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Autoplay is turned off before every explicit play request from this screen.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateNowPlayingUi call
                // setTrackTitle with the service's now-playing text, since it only sets the title
                // when this field is null.
                trackTitleView = null;

                // An unbound service is bound with the same play intent; onServiceConnected then
                // refreshes the UI. Setting bindRequested stops onStart from binding a second time
                // meanwhile.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is younger than the given age in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long checkPlaylistFreshness) {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.action.LOAD", null,
                this, Radio69257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69257_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", checkPlaylistFreshness);

        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. An empty builder-made
     * playlist is published first to carry the key, modes and owner class, and the manager is told
     * to save the expanded result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio69257_PlaylistManager.class);

        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.key = "Radio69257/radio_playlist_15";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The seed playlist is published before the EXPAND intent is sent.
        Radio69257_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio69257_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio69257_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio69257_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio69257_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69257_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Animate the refresh action
        startRefreshAnimation();
    }

    /**
     * Publishes the activity's current playlist to the manager and then requests a SAVE to the
     * shared JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.action.SAVE", null,
                this, Radio69257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69257_playlist.json");

        Radio69257_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Return the analytics event name
    private static String buildEventName() {
        // Lowercasing gives "radio", so the method returns "radio_event".
        String name = "Radio";
        return name.toLowerCase() + "_" + "event";
    }

    /**
     * Picks the shuffle mode in this order: the saved preference name, then the activity's
     * playlist, then the audio service, and finally SEQUENTIAL. A saved name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null) ? prefs.getString(KEY_PLAYLIST_MODE, null) : null;
        Playlist.ShuffleMode playMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playMode == null) {
            // First try from the playlist
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            }
            // Then from the audio service
            else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            }
            else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * The activity's list and the service's list can be different objects, so both are updated.
     * The choice is persisted, and the toast appears only for a non-empty message, so the
     * options-menu callers that pass null change mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Change the mode in the playlist immediately
        if (playlist != null)
            playlist.shuffleMode = mode;

        // If we have an audioservice, update its playlist too
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = mode;

        // Store the mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Return the default repeat mode
    private static Playlist.RepeatMode getRepeatModeDefault() {
        // Used whenever a playlist is loaded or expanded, and by the repeat button when there is
        // no playlist.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the repeat mode to the service first, then to the activity's playlist, persists its
     * name and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Store the mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * on screen instead of queuing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On API 23 and later, writing system sound settings needs the user to grant WRITE_SETTINGS in
     * a system screen. The permission type and track are parked in fields so onActivityResult can
     * retry after returning; denial or cancel clears them.
     */
    private void requestWriteSettingsPermission(int permissionType, final int trackIndex) {
        // Stored values of permission type and track index
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen is opened for this app's own package, and its result is
                    // matched by REQUEST_CODE_WRITE_SETTINGS.
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Clear stored values on denial
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
            }
            }
        },
        new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            // Clear stored values on dialog cancel
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
        });
    }

    /**
     * Types 1, 2 and 3 map to ringtone, notification and alarm; any other type does nothing but
     * clear the pending fields. Without storage permission the request code passed to
     * requestPermissions is the permission type itself, which onRequestPermissionsResult switches
     * on; the pending fields stay set for that callback.
     */
    private void checkPermissionThenSetSound(int permissionType, final int trackIndex) {
        // Stored values of permission type and track index
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (permissionType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Done with any stored values
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
        // Permission not granted:
        else {
            // Should we show an explanation why we need permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // Request the missing permission if the user clicks the positive button:
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissionArray = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                            // The listener runs later, so it reads the stored
                            // pendingPermissionType rather than the method argument.
                            ActivityCompat.requestPermissions(Radio69257.this, permissionArray, pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Do nothing, and clear stored values:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Clear stored values on dialog cancel
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed, so just request the permission:
                String [] permissionArray = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Radio69257.this,
                        permissionArray, permissionType);
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelling by back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, and that the item is not a live stream. On a device without a cell radio, only the
     * ringtone type is refused. Each failure shows a long toast and returns. The work is then
     * handed to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int targetType) {
        // Check if external storage is available
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(targetType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the AudioItem corresponding to the track number
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Verify that the audio item is not a live stream
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(targetType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Verify that we can set the ringtone
        if (!hasCellularRadio()) {
            if (targetType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", targetType);

        startService(intent);
    }

    /**
     * Clears the pending-fetch fields at once, then on the main thread swaps the progress dialog
     * for the info dialog. The dialog's contents come from the trackInfo fields, which
     * onPrepareDialog reads when showDialog runs.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clear now that we no longer need it
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast = "";
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String eol = System.getProperty("line.separator");

                    // A null stream info, or the same object StreamInfo.empty() returns (compared
                    // by reference), gives just the item title and no station section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        // With a song title, the text becomes the item title, a blank line, then
                        // the song. For example, title "Jazz" and song "Blue" give "Jazz", an
                        // empty line and "Blue".
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle += eol + eol + streamInfo.getSongTitle();

                        // A non-zero status selects the online text, and the remaining lines list
                        // listeners, peak, maximum and bitrate, separated by the platform line
                        // separator.
                        shoutcast = ((streamInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String description;
                    // The analytics label depends only on whether the item's uri differs from
                    // lastBadHtml.
                    if (isNewBadHtml(audioItem.uri))
                        description = "Valid 7.html";
                    else
                        description = "Invalid 7.html";

                    // Report the valid/invalid HTML through analytics
                    Analytics.trackEvent("Radio",
                            "Show Track Info", description);
                }
            });
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Only the three types used in
     * this class are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * statusText keeps the text even when no title view exists, so the receivers' no_track
     * comparisons and instance-state saving still work.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private boolean canWriteSettings() {
        // Below API 23 the WRITE_SETTINGS permission is granted at install, so the check passes.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so ringtone setting is not refused
        // on that basis; only PHONE_TYPE_NONE means no radio.
        boolean hasCellRadio =
                (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasCellRadio;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
        boolean mounted =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return mounted;
    }

    // Builds the "listening to" text for sharing a track
    private String buildNowPlayingText(AudioItem audioItem) {
        String timeText = "";
        if (audioItem != null && (audioItem.title != null && audioItem.title.length() > 0)) {
            timeText = audioItem.title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                timeText += " (";
                if (hasAlbum) {
                    timeText += album;
                    if (hasArtist)
                        timeText += ", " + artist;
                    if (hasYear)
                        timeText += ", " + year;
                }
                else if (hasArtist) {
                    timeText += artist;
                    if (hasYear)
                        timeText += ", " + year;
                }
                else if (hasYear) {
                    timeText += year;
                }
                timeText += ")";
            }

            if (audioItem.isRemote()) {
                if (timeText.length() > 0)
                    timeText += " ";

                timeText += audioItem.uri;
            }
        }
        else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() == 0)) {
            timeText = audioItem.uri;
        }

        timeText = getString(R.string.listening_to, timeText);

        return timeText;
    }

    /**
     * When the refresh menu item exists its action view is expanded now. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts the animation once the item has
     * been created.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        }
        startProgressWhenReady = waitForMenu;
    }

    /**
     * Also clears the deferred-start flag, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        // This is the gate used throughout the class for whether service events and controls
        // concern this screen's list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Exactly one of the play and pause buttons is visible: pause only while playing this
     * activity's own list. Both views are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the service is playing this list. The title is refreshed only when the
     * cached title view is null, which happens after playTrack or onStop clears it. A position of
     * -1 shows "0:00".
     */
    private void updateNowPlayingUi() {
        // Update controls to correspond to the currently playing track
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Set the display to match the actual position
                int currentPosition = audioService.getPosition();
                setCurrentTimeText((currentPosition != -1)? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying()) {
                    // Update the current position periodically if playing
                    if (currentTimeView != null) {
                        // The pending runnable is removed before posting, so repeated calls leave
                        // a single progress chain that ticks every second.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then restores the saved
     * scroll row. Any pending autoplay is then honored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio69257));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            restoreScrollPosition();

            // Auto-start a track if there is a new playlist:
            if (playlist != null && audioService != null) {
                // An autoplay index starts only when the service is stopped, or paused on a
                // different list. For example, index 2 with the service paused on another list
                // plays track 2, but paused on this list plays nothing. The request is cleared in
                // every case and suppresses playFirstOnReady.
                if (autoPlayTrackIndex >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // Don't start a new file unless we are stopped
                    // or paused on a different playlist
                    if (audioService.isStopped() || (audioService != null &&
                            audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrackIndex);
                    }

                    // Clear the autoplay and do not autoplay first
                    autoPlayTrackIndex = -1;
                    playFirstOnReady = false;
                }
                else if (playFirstOnReady) {
                    // Play the first track:
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // Don't start a new file unless we are stopped
                    // or paused on a different playlist
                    if (audioService.isStopped() || (audioService != null &&
                            audioService.isPaused() && !sameList)) {
                        // Same guard as above, for the first-track request set through
                        // playFirstOnReady.
                        playTrack(0);
                    }

                    // Clear the autoplay request
                    playFirstOnReady = false;
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if it is the same list
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list. A service with no playlist simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The check compares against the activity's playlist field, which the receiver
                // sets to newPlaylist before calling. Index carrying happens only when the
                // service's list is the same playlist yet does not match; a different playlist
                // returns without replacing the service's list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when the item there is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. For example, current item X at index 4 in the old list
                    // and at 6 in the new list gives index 6. An invalid result leaves the new
                    // list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list inherits the service's playback state, so later saves record what
                // is actually happening.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /////////////// Track Info Extras ///////////////////
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * A non-null item means a track-info fetch is pending; it is saved in instance state so a
     * recreated activity resumes the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while the info dialog is open; the dialog's OK and cancel clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Volatile so a write made on another thread is seen by isNewBadHtml on the UI thread.
     */
    volatile String lastBadHtml;

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private boolean isNewBadHtml(String html) {
        // Any non-null uri differing from lastBadHtml counts as new; a null uri never does.
        boolean newBadHtml = html != null && !html.equals(lastBadHtml);
        return newBadHtml;
    }

    /**
     * IDs for the Activity managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These values double as request codes for requestPermissions, so they must stay equal to the
     * cases in checkPermissionThenSetSound and onRequestPermissionsResult.
     */
    private final static int PERMISSION_TYPE_RINGTONE = 1;
    private final static int PERMISSION_TYPE_NOTIFICATION = 2;
    private final static int PERMISSION_TYPE_ALARM = 3;

    /**
     * Context-menu group ids select the action in onContextItemSelected, while each menu item's id
     * carries the track position.
     */
    private final static int GROUP_ID_RINGTONE = 1;
    private final static int GROUP_ID_NOTIFICATION_SOUND = 2;
    private final static int GROUP_ID_ALARM_SOUND = 3;
    private final static int GROUP_ID_SHARE = 4;
    private final static int GROUP_ID_TRACK_INFO = 6;
    private final static int GROUP_ID_PLAY_ONCE = 11;
    private final static int GROUP_ID_DOWNLOAD = 12;
    private final static int GROUP_ID_CANCEL = 13;
    private final static int GROUP_ID_PLAY = 14;
    private final static int GROUP_ID_PLAY2 = 15;
    private final static int GROUP_ID_PAUSE = 16;
    private final static int GROUP_ID_STOP = 17;
    private final static int GROUP_ID_SKIP = 18;
    private final static int GROUP_ID_REMOVE = 19;

    /**
     * Identifies the return from the system write-settings screen in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The first three keys go to the activity-private preferences, the two mode keys to the player
     * preferences file.
     */
    private final static String KEY_LIST_POSITION = "listIndex";
    private final static String KEY_CURRENT_TRACK = "currentTrack";
    private final static String KEY_PLAYER_STATE = "playerState";
    private final static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String KEY_REPEAT_MODE = "REPEAT_MODE";
    private final static int PROGRESS_UPDATE_INTERVAL = 1000;   // ms
    // Playlist:
    private Playlist playlist;
    // Activity state objects:
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * A request to play track 0 once the service is bound. onCreate sets it false, and each path
     * that uses it clears it.
     */
    private boolean playFirstOnReady;
    /**
     * Set from the resources in onCreate or restored from state. It decides whether onStop saves
     * the playlist and whether onRestart looks for a newer one.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh animation should start as soon as the refresh menu item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefreshAction;
    private boolean retainedForConfigChange;
    /**
     * Held so startRefreshAnimation and stopRefreshAnimation can expand and collapse its action
     * view; it is null when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    // Media buttons & UI:
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    // Toast keeps the last reference and re-uses it when showing messages:
    private Toast toast = null;

    /**
     * Taken from the launching intent's AutoPlayTrack extra on a fresh start only; -1 means no
     * request.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInToolbar = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Replaced by applyToolbarTheme once a swatch or theme color is known.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarSwatchColor = 0xDFFFFFFF;
    private int toolbarBackgroundColor;
    /**
     * Both fields are -1 whenever no sound-setting request is in flight.
     */
    private int pendingPermissionType = -1; // Track which permission request is pending
    private int pendingTrackIndex = -1; // Track index for the pending permission request

    // Applies the accent color to activity accent controls:
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            // No swatch yet, so take the accent color from the toolbar theme
            int currentTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (currentTheme != 0)
            {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentTheme));
                accentColor = swatchColor;
            }
        }
        else
        {
            accentColor = swatchColor;
        }

        toolbarSwatchColor = accentColor;

        int currentTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (currentTheme != 0) {
            // The secondary color comes from the themed context, with the accent passed as the
            // second argument.
            toolbarSwatchColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null)
            stopButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * bindRequested blocks a duplicate bind while a connection is in progress; serviceBound is
     * true only between connect and unbind. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Get the LocalService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            if (enabled)
                updateNowPlayingUi();

            // Blink the time text if the current state is Paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // If the service has no playlist yet, give it ours; otherwise take over
            // the service's copy of the same playlist
            if (playlist != null && audioService != null) {
                // A service with no list or an empty one receives this activity's list. If it
                // already holds the same playlist, its copy is adopted instead, so both sides
                // share one object and the adapter highlights its current track.
                Playlist foundPlaylist = audioService.getPlaylist();
                if (foundPlaylist == null || foundPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(foundPlaylist)) {
                    playlist = foundPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update the adapter so the highlighting will be correct
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(foundPlaylist);
                }

                // Activity can be started with a track to play:
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnReady = false;
                }
                else if (playFirstOnReady) {
                    // Play the first track when the audio service is bound & ready:
                    playTrack(0);
                    playFirstOnReady = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Android calls this only when the service's process is lost. audioService is left as
            // it is, and a later onStart may bind again because serviceBound is false.
            serviceBound = false;
        }
    };


    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect, the cache switches to the shared cache file, merges this screen's own cache file
     * into it, and starts a fresh CacheSyncTask. Every new connection starts another sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Get the LocalService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69257_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask cacheLoadTask;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created in the instance initializer below, so it exists before onCreate.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible = false;

    {
        // Each tick flips the time text. The first tick after start hides it because blinkVisible
        // starts false, and stop() callers set it visible again themselves.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null)
                {
                    // Alternate visibility of the time
                    currentTimeView.setVisibility(
                            (blinkVisible)? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Built while the activity object is constructed on the main thread, so posted runnables run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    // Continual updating of the progress bar position and time text:
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // Call recursively:
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
                    }
                }
                // Update the time even without a seeker:
                else
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    else
                        setCurrentTimeText("0:00");

                    // Call recursively:
                    if (audioService.isPlaying()) {
                        // Without a seek bar the chain is carried by the time view instead.
                        currentTimeView.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    ////////////////////////////// Activity Overrides //////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row, with the position as each item's id. Track info
        // appears only for a real item. Download entries need a downloadable item and a bound
        // cache service: a cached file offers delete, otherwise download-and-play, download and
        // cancel.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasCellularRadio()) {
                        menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed)
                    menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

                if (shareAllowed)
                    menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);

                if (audioItem != null && audioItem.isDownloadable() && audioCacheService != null) {
                    if (audioCacheService.isCached(audioItem.uri))
                        menu.add(GROUP_ID_REMOVE, position, 0, R.string.audio_context_menu_delete_download);
                    else {
                        menu.add(GROUP_ID_PLAY_ONCE, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        menu.add(GROUP_ID_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 marks the header
        // and is passed to the superclass.
        int trackIndex = item.getItemId();

        // Don't do anything if the position is actually the header
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        // The index is not validated here, so anything handling a null from
                        // getItem must stay.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for trackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is settled first; checkPermissionThenSetSound then
                        // handles storage permission.
                        if (canWriteSettings())
                         checkPermissionThenSetSound(PERMISSION_TYPE_RINGTONE, trackIndex);
                        else
                            requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, trackIndex);
                    }
                    break;

                case GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            checkPermissionThenSetSound(PERMISSION_TYPE_NOTIFICATION, trackIndex);
                        else
                            requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, trackIndex);
                    }
                    break;

                case GROUP_ID_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            checkPermissionThenSetSound(PERMISSION_TYPE_ALARM, trackIndex);
                        else
                            requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, trackIndex);
                    }
                    break;

                case GROUP_ID_SHARE:
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // Share text for the chosen row goes to the system chooser as
                                // plain text. A missing item or playlist gives a toast instead.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleResId));

                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null)
                            startActivity(sharingIntent);
                    }
                    break;

                case GROUP_ID_PLAY:
                case GROUP_ID_PLAY2:
                    // Play the track immediately:
                    playTrack(trackIndex);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69257");
                    break;

                case GROUP_ID_PAUSE:
                    // Pauses track currently playing:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        // Pause, stop and skip act only on the row that is the current track of
                        // the list the service is playing.
                        if (sameList && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_ID_STOP:
                    // Stops track currently playing:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_ID_SKIP:
                    // Reset the track to the beginning:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Skip rewinds the service to the start of the track and zeroes the
                            // cached progress. For any other row only the cached progress is
                            // zeroed, which needs a bound cache service.
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(trackIndex);
                                audioCacheService.updateProgress(fromUri, 0);
                            }

                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(trackIndex);
                                audioCacheService.updateProgress(fromUri, 0);
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_ID_DOWNLOAD:
                    // Download the item in the cache:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Non-downloadable items and live streams are ignored; the break
                            // leaves the switch.
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
                                break;

                            // Without a bound cache service the download goes through a DOWNLOAD
                            // intent with autoplay off.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GROUP_ID_CANCEL:
                    // Cancel the download in the cache:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case GROUP_ID_PLAY_ONCE:
                    // Download the track and play it when ready:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only use play-once for downloadable files:
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download-and-play builds a PLAY intent for the audio service
                                // carrying the index, player type 3, playlist id, manager action
                                // prefix, title and a PendingIntent that reloads the playlist.
                                // That intent is wrapped in a PendingIntent the cache fires after
                                // downloading. Fresh request codes from RequestCodes.next keep
                                // these PendingIntents from matching earlier ones, since flag 0
                                // would otherwise return an existing one with its old extras.
                                int requestCode = RequestCodes.next();
                                Playlist localPlaylist = playlist;
                                String localTitle = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                                if (localPlaylist != null)
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", localPlaylist.id);
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69257_PlaylistManager.getActionPrefix());
                                if (localTitle != null && !localTitle.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", localTitle);

                                // Intent to reload the playlist when playback starts:
                                Intent loadIntent = Radio69257_PlaylistManager.createLoadIntent(this, "Radio69257_playlist.json");
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With no PendingIntent there is nothing to hand the cache, so the
                                // user is told the audio service could not be started.
                                if (intent != null) {
                                    if (audioCacheService != null)
                                        audioCacheService.startDownload(audioItem.uri, false, true, intent);
                                    else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", intent);
                                        startService(cacheIntent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio69257");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case GROUP_ID_REMOVE:
                    // Delete the downloaded file in the cache:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, or directly through deleteCacheFile otherwise.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, while every known group reports the
                    // selection handled even when it did nothing.
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (pos < 0)
            return;

        playTrack(pos);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69257");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_TYPE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear stored values after handling permission result
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Coming back from the settings screen with write access retries the whole check,
        // including storage permission; no access drops the request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Retry action after returning from settings
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Permission was not granted
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the activity's list to the service and plays its
     * current index, or 0 with no list. Previous and next go through the service when it is
     * playing this list; otherwise they only move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69257");
                }
            }
            else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (itemId == R.id.indicator_shuffle) {
                // The toggle reads the effective mode, including the saved preference, so it flips
                // what the user last chose.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the default OFF is read, so the first press sets ONE_TRACK on the service and in
                // preferences.
                switch ((playlist != null) ? playlist.repeatMode : getRepeatModeDefault()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Radio69257_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the controls and the list, restores track-info and refresh state, and reads any
     * autoplay request. It then either starts a playlist load through the manager or builds the
     * list from resources directly. If the manager is already loading or expanding, its broadcasts
     * deliver the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69257_activity_title);

        // Inflate the controls
        ViewStub controlHolder = (ViewStub) findViewById(R.id.music_controls);
        if (controlHolder != null) {
            controlHolder.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given in the inflated layout rather than assigning a new one.
            controlHolder.setInflatedId(View.NO_ID);
            View musicControls = controlHolder.inflate();
            if (musicControls == null)
                controlHolder.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler view; it is dereferenced without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Used as the fallback argument to AppUtils.getAppName when share text is empty.
        if (defaultTitleResId == -1) {
            defaultTitleResId =  AppUtils.getThemeId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Track info dialog:
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending at recreation counts as getting track info, so the saved
            // playlist is reloaded at once.
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle =  savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =  savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore any saved status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // Auto-start a track if one was requested:
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not replay the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            /*boolean fromNotification = */intent.getBooleanExtra("fromNotification", false);
        }

        // We don't autoplay by default
        playFirstOnReady = false;

        if (!Radio69257_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlist resource defines it as expandable, do that.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio69257_track_types, R.array.Radio69257_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away if track info is being shown
                long expansionDelay = 24 * 60 * 60 * 1000;    // One day
                if (showingTrackInfo || gettingTrackInfo)
                    expansionDelay = 0;
                loadPlaylistIfStale(expansionDelay);
            }
            else {
                // Otherwise create a file list from the resources
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.key = "Radio69257/radio_playlist_15";
                builder = builder.addTracks(this, R.array.Radio69257_track_files, R.array.Radio69257_track_titles,
                        R.array.Radio69257_track_descriptions, R.array.Radio69257_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // A non-expandable list is complete from the resources and is shown immediately,
                // with no manager round trip.
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // If the playlist resource defines it as expandable, do that.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio69257_track_types, R.array.Radio69257_track_files);
                // On recreation the flags came from the saved state, so they are recomputed only
                // on a fresh start.
                needRefreshAction = playlistExpandable;
            }

            if (Radio69257_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Gives an initial tint from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Share stays in the toolbar only when shareInToolbar is set. Refresh is kept only when
     * needRefreshAction is set, and a deferred refresh animation starts here now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInToolbar) {
            // Put Share option on Toolbar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Otherwise remove it if it is there:
            menu.removeItem(R.id.share);
        }

        // Show Refresh option only if playlist is expandable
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
     * Selections returning false, such as the shuffle items or repeat items with no playlist, also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                saveScrollPosition();

                // Reload the playlist contents:
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69257");
                Analytics.trackEvent("Radio", "Refresh", null);

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                String timeText = "";
                String eventText = "";

                // Share text prefers the service's current track even if it belongs to another
                // list: its now-playing text unless that is the no_track string, plus the uri for
                // remote items. Otherwise the activity's current item is used, and with neither
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        timeText = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (timeText.length() > 0)
                            timeText += " ";
                        timeText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    timeText = buildNowPlayingText(playlist.getCurrentItem());
                }

                eventText = ((timeText.length() != 0) ? timeText : getString(R.string.listening_to,
                        AppUtils.getAppName(this, defaultTitleResId)));

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, eventText);
                startActivity(sharingIntent);
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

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
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The managed-dialog API creates each dialog once and reuses it, so removeDialog is needed to
     * get a fresh instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept so onPrepareDialog can fill the view and onSaveInstanceState can read its
                // scroll offset.
                trackInfoView = (LayoutInflater.from(this)).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. Each of the five info sections, with heading, line and text, is
     * shown only when its field is non-empty and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the new text has been laid out;
                            // scrolling earlier could be clamped to the old content height.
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
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetcher for the item. A live stream gets a stream-info query if its uri is
            // new against lastBadHtml, or otherwise shows at once with empty info. An asset is
            // read through an AssetFileDescriptor. Anything else is fetched by uri. Each return
            // leaves a task running, or an error path scheduled.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio69257StreamInfoListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                trackInfoItem = audioItem;
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69257MetadataCallback(this, audioItem));
                    trackInfoTask = task;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins a non-empty folder and the uri; for example, folder
                        // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio69257ErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                TrackInfoTask2 task = new TrackInfoTask2(new Radio69257MetadataCallback(this, audioItem));
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // Reached only with no item to fetch; a toast runnable is posted and the case is
            // logged to analytics.
            if (handler != null) {
                handler.post(new Radio69257ToastRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * The banner is loaded again when the base class triggers a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //private String currentTrackTitle;
    private String statusText;
    int defaultTitleResId = -1;

    /**
     * Rotation read from the default display in onCreate.
     */
    private int lastRotation = -1;

    ////////////////////////////// Lifecycle Overrides //////////////////////////////////

    @Override
    public void onDestroy() {
        // Cancel the track info task if the activity is destroyed
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clear player reference:
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    // Persist the list position when the activity goes away:
    @Override
    public void onPause() {
        super.onPause();

        // The scroll row and playback snapshot are saved each time the screen leaves the
        // foreground.
        saveScrollPosition();

        retainedForConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag is raised when the activity is kept for a configuration change, and onPause lowers
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * An expandable playlist is rechecked on return. EXPANDED status triggers a new expansion, and
     * SAVED reloads the file when it is over a day old. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity is restarted, check for a new playlist:
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio69257_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the playlist from the save file if it is older than a day.
                long playlistCompleteness = 1 * 24 * 60 * 60 * 1000;    // One day
                loadPlaylistIfStale(playlistCompleteness);
            }
        }
    }

    /**
     * The dialog scroll offset is written only while the info dialog is showing; otherwise the key
     * is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Track info dialog:
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo)) {
            if (trackInfoView != null) {
                View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text:
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with the START action unless already bound or binding, and binds the
     * cache service unless it is bound. Each receiver is registered only if onStop has not left
     * one behind, and the UI is then synced to the service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in the connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = null;

            // Register the update UI broadcast receiver
            filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = null;

            // Register for responses from the SetRingtoneService:
            filter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = null;

            // When the playlist is loaded, refresh the adapter.
            filter = new IntentFilter(
                    "com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlayingUi();
    }

    /**
     * Tears down what onStart set up, in reverse. The playlist is saved, the cache sync cancelled,
     * both services unbound, and all three receivers unregistered. Progress updates and the
     * refresh animation are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist changes on disk when we exit:
        if (playlistExpandable) {
            // The save is skipped while a save or expand is already pending.
            if (!Radio69257_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Dropping these cached views makes the next UI update look them up again; a cleared title
        // view also makes updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background swatch other than -1 colours the controls' container. The text swatch goes to
     * applyToolbarTheme, where -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatchColor, int textSwatchColor)
    {
        // Use the background swatch for the music controls
        if (backgroundSwatchColor != -1) {
            toolbarBackgroundColor = backgroundSwatchColor;
            LinearLayout contentView = (LinearLayout) findViewById(R.id.music_controls);
            if (contentView != null)
                contentView.setBackgroundColor(toolbarBackgroundColor);
        }

        applyToolbarTheme(textSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so shared by every instance; onServiceConnected updates the UI only while it is
     * true.
     */
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
}
