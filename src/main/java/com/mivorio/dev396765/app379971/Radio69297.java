/*
 * Lists a playlist of tracks, plays them through a bound AudioService and shows per-track info in
 * dialogs. When the track arrays are expandable, the playlist comes from
 * Radio69297_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts that PlaylistManagerReceiver turns into setPlaylist calls. Otherwise the playlist is
 * built directly from resource arrays. AudioServiceReceiver keeps the buttons, title, seek bar and
 * time in step with the service, but only while the service plays this screen's playlist. Track
 * info starts from the context menu, which stores trackInfoItem and opens the progress dialog.
 * That dialog's onPrepareDialog starts a task whose results end in the info dialog, whose fields
 * survive recreation through the saved Bundle.
 */
package com.mivorio.dev396765.app379971;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Radio69297 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog, which onCreateDialog and onPrepareDialog switch
     * on.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * The manager loads and saves under this name, and every LOAD, SAVE and EXPAND intent sends it
     * as the FILENAME extra.
     */
    private static final String PLAYLIST_FILE = "Radio69297_playlist.json";
    /**
     * Prefix of the manager's actions and broadcasts, e.g. MANAGER + "action.LOAD"; the receiver
     * filters in onStart must match these strings exactly.
     */
    private static final String MANAGER = "com.mivorio.dev396765.app379971.Radio69297.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev396765.app379971.PlaylistManager.extra.";
    /**
     * Prefix of AudioService actions, extras and broadcasts, e.g. AUDIO +
     * "broadcast.STATE_CHANGED".
     */
    private static final String AUDIO = "com.mivorio.dev396765.app379971.";
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Built with no Looper argument, so posted runnables run on the thread that created the
     * activity; dialog changes are deferred through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * serviceBinding is true between bindService and onServiceConnected, so onStart does not bind
     * twice; serviceConnected decides whether onStop unbinds.
     */
    private boolean serviceConnected;
    private boolean serviceBinding;
    private RecyclerView recyclerView;
    /**
     * The list's playlist; it may be replaced by the service's own instance when the two are the
     * same playlist.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 until onCreate reads the theme; buildShareText uses it to get the app name.
     */
    private int themeId = -1;

    /**
     * Track-info dialog state; each field is written to the Bundle in onSaveInstanceState and read
     * back in onCreate, so an open dialog survives recreation.
     */
    boolean trackInfoShown;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved under "LastBad7Html" and compared with a stream's uri in onPrepareDialog and
     * showTrackInfo; volatile makes a write from any thread visible to later reads.
     */
    volatile String streamMessage;
    /**
     * Null until dialog 2 is first created, and replaced each time onCreateDialog inflates a new
     * view.
     */
    private View trackInfoView;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result can be null, which the
            // check below handles.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            serviceBinding = false;
            if (audioService != null) {
                audioService.setAutoPlay(false);
                // The service's instance of this playlist is adopted, so both follow one current track.
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    playlist = audioService.getPlaylist();
                    refreshPlaylistView();
                }
            }
            // Also runs when the service is null, in which case it does nothing because
            // isPlayingCurrentPlaylist is false.
            updateNowPlayingUi();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference it was given.
            serviceConnected = false;
        }
    };

    /**
     * True only when the service and playlist both exist and the service's playlist isSameAs this
     * one; play/pause state, now-playing text and the receivers are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69297_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio69297_activity_title);

        // The controls stub is swapped for the radio controls layout; with NO_ID as the inflated
        // id, the inflated root keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        // Each control the layout actually has gets this activity as its click listener, and
        // missing ones are skipped.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        themeId = AppUtils.getThemeId(this);

        // Keys match those written in onSaveInstanceState; a missing "TrackInfoScrollY" gives 0,
        // and missing strings or parcelables give null.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            streamMessage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // Whether the playlist is expandable is decided from the type and file arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio69297_track_types, R.array.Radio69297_track_files);
        if (playlistExpandable) {
            // A busy manager broadcasts its result when done; otherwise a saved playlist up to a day
            // old is loaded, and the arrays are expanded when there is none.
            if (Radio69297_PlaylistManager.isLoadingOrExpanding(this)) {
                if (Radio69297_PlaylistManager.isExpanding(this)) {
                    showRefreshAction();
                }
            } else {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(86400000L);
            }
        } else {
            // A non-expandable playlist is built at once from the four arrays, with the same key
            // that loadAndExpandPlaylist uses.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this).addTracks(this,
                    R.array.Radio69297_track_files, R.array.Radio69297_track_titles,
                    R.array.Radio69297_track_descriptions, R.array.Radio69297_track_types);
            builder.key = "Radio69297/radio_playlist_10";
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshPlaylistView();
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds at most once per start: while a bind is pending, serviceBinding blocks another,
        // and BIND_AUTO_CREATE creates the service if it is not running; playTrack sets the same
        // player type 3 on the service.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent(AUDIO + "audio.action.START", null, this, AudioService.class);
            service.putExtra(AUDIO + "extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null; onStop unregisters and nulls them, so each
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO + "broadcast.STATE_CHANGED");
            filter.addAction(AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO + "broadcast.POSITION_CHANGED");
            filter.addAction(AUDIO + "broadcast.TRACK_CHANGED");
            filter.addAction(AUDIO + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_SAVED");
            filter.addAction(MANAGER + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the now-playing views up to date after the screen was stopped.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved with its current track, unless the manager is writing it already.
        if (playlistExpandable && playlist != null && !Radio69297_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinding and resetting the flags happen only once the connection has completed.
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Also clears progressPending, so a stale progress request is not replayed when the menu
        // is next built.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info task and drops the item and service references before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when non-null; onCreate then reads null for a missing key.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", streamMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the last stored value is saved.
        if (trackInfoShown && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);
    }

    /**
     * Starts the manager with a LOAD request for PLAYLIST_FILE, limited to files no older than
     * maxAgeMillis; the outcome reaches PlaylistManagerReceiver as a broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svc = new Intent(MANAGER + "action.LOAD", null, this, Radio69297_PlaylistManager.class);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        svc.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    private void savePlaylist() {
        Intent svc = new Intent(MANAGER + "action.SAVE", null, this, Radio69297_PlaylistManager.class);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The playlist travels through a static setter, not the intent, so it must be set before
        // startService.
        Radio69297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * The manager fills the bare playlist from the resource arrays, saves it and broadcasts
     * PLAYLIST_EXPANDED.
     */
    private void loadAndExpandPlaylist() {
        Intent svc = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Radio69297_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69297/radio_playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // The manager receives an empty playlist with AUTOMATIC expand mode through the static
        // setter, and the intent carries the resource ids to fill it from.
        Radio69297_PlaylistManager.setCurrentPlaylist(builder.build());
        svc.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio69297_track_files);
        svc.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio69297_track_titles);
        svc.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio69297_track_descriptions);
        svc.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio69297_track_types);
        svc.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        svc.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(svc);
        // Progress stays visible until PLAYLIST_EXPANDED or ERROR calls hideRefreshAction.
        showRefreshAction();
    }

    /** Takes a loaded or expanded playlist, keeping the track the service plays from it. */
    private void setPlaylist(Playlist update) {
        if (update == null) {
            return;
        }
        // When the service plays this playlist, the update takes over the service's current track
        // and state and replaces the service's copy. For example, if the service is on uri X and X
        // sits at index 4 of the update, the current index becomes 4. A null current item gives
        // -1, and any index failing isValidIndex leaves the update's own index unchanged.
        if (audioService != null && update.isSameAs(audioService.getPlaylist())) {
            AudioItem current = audioService.getCurrentItem();
            int index = current != null ? update.indexOfUri(current.uri) : -1;
            if (update.isValidIndex(index)) {
                update.setCurrentIndex(index);
            }
            update.playbackState = audioService.getState();
            audioService.setPlaylist(update);
        }
        playlist = update;
        refreshPlaylistView();
        updateNowPlayingUi();
    }

    private void refreshPlaylistView() {
        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69297));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void showRefreshAction() {
        // Progress is shown by expanding the refresh item's action view; without a menu item, the
        // request is deferred through progressPending.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void playTrack(int position) {
        // Nothing happens without a valid index and a service. The playlist is handed to the
        // service before the play intent, whose TRACK_INDEX extra repeats the position.
        if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent service = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            service.putExtra(AUDIO + "extra.TRACK_INDEX", position);
            startService(service);
            Analytics.trackEvent("Radio", "Play", "Radio69297");
        }
    }

    private void sendToService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service plays this playlist, so playback from
        // another playlist leaves Play visible.
        playing = playing && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void updateNowPlayingUi() {
        if (isPlayingCurrentPlaylist()) {
            setText(R.id.track_title, audioService.getNowPlayingText());
            int position = audioService.getPosition();
            // A position of -1 from the service is shown as position 0.
            setText(R.id.time_current, TimeFormatter.format(position != -1 ? position : 0));
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            // Set on both this screen's playlist and the service's, since they may be different
            // objects.
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** "Listening to" the track's title, followed by its address when that can be shared. */
    private String buildShareText(AudioItem track) {
        // With no track, the text names the app instead of a title.
        if (track == null) {
            return getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
        }
        String title = track.title != null ? track.title : "";
        if (track.isRemote()) {
            // Example: title "Jazz" with remote uri U gives "Jazz U", and an empty title gives
            // just "U".
            title = (title.length() > 0 ? title + " " : title) + track.uri;
        }
        return getString(R.string.listening_to, title);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null && playlist != null) {
                    // Starts at the current index, with a negative index such as -1 clamped to 0.
                    playTrack(Math.max(playlist.getCurrentIndex(), 0));
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    sendToService(audioService.getPauseAction());
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    sendToService(audioService.getStopAction());
                }
                break;
            case R.id.prev:
                // If the service plays this playlist, it steps; otherwise only the local current
                // index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    sendToService(audioService.getPreviousAction());
                } else if (playlist != null) {
                    playlist.previous();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    sendToService(audioService.getNextAction());
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            menu.setHeaderTitle(item.title);
            // The group id marks the action (6 for info, 4 for share), and the item id carries the
            // row position that onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An out-of-range position or a missing playlist gives a null track.
        AudioItem track = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        switch (item.getGroupId()) {
            case 4:
                // A null track still shares, using the app-name text.
                share(buildShareText(track));
                return true;
            case 6:
                if (track != null) {
                    // The item must be stored before showDialog, because onPrepareDialog reads
                    // trackInfoItem to choose how info is fetched.
                    trackInfoItem = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // Only an expandable playlist can be refreshed.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                loadAndExpandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio69297");
                return true;
            case R.id.goto_current_track:
                // This screen never has a track to jump to; the option only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF);
                return true;
            case R.id.share:
                // Shares the service's current track when it has one, else this playlist's current
                // item, else null.
                share(buildShareText(audioService != null && audioService.hasTrack() ? audioService.getCurrentItem()
                        : playlist != null ? playlist.getCurrentItem() : null));
                return true;
            case R.id.stop:
                if (audioService != null) {
                    sendToService(audioService.getStopAction());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // A new view is inflated each time dialog 2 is created, and trackInfoView points
                // at it from then on.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears trackInfoShown, so a later
                                // recreation does not reopen it.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and clears the pending
                        // item; removing the dialog makes the next showDialog create and prepare a
                        // new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        resetTrackInfo();
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** Shows a section of the track-info view with the value, or hides it when there is none. */
    private void showSection(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, line and text together.
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setVisibility(visibility);
        if (shown) {
            text.setText(value);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The dialog is filled only while trackInfoShown is set; an empty title falls back
                // to the no-title string.
                if (trackInfoShown && trackInfoView != null) {
                    ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                            infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                    ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.title_genre);
                    showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
                    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
                    showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Scrolling is posted so it runs after layout, when the ScrollView has content
                    // to scroll to.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            // A stream's info comes from its server's status page, a file's from its tags; each
            // ends in the track-info dialog.
            case GETTING_TRACK_INFO_DIALOG:
                AudioItem item = trackInfoItem;
                if (item == null) {
                    // A missing item is reported by a posted toast runnable rather than a fetch.
                    handler.post(new Radio69297ToastRunnable(this));
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                } else if (item.type.isLiveStream()) {
                    // A stream whose status page failed last time is not asked again.
                    if (item.uri != null && !item.uri.equals(streamMessage)) {
                        StreamInfoTask task = new StreamInfoTask(new Radio69297StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        // Passing StreamInfo.empty() makes showTrackInfo skip the song and status
                        // lines.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69297MetadataCallback(this, item));
                    trackInfoTask = task;
                    try {
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException e) {
                        resetTrackInfo();
                        // Posted, since the dialog cannot be removed while it is being prepared.
                        handler.post(new Radio69297ErrorRunnable(this, item));
                    }
                } else {
                    // Any other item type has its uri handed to TrackInfoTask2.
                    TrackInfoTask2 task = new TrackInfoTask2(new Radio69297MetadataCallback(this, item));
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                }
                break;
            default:
                break;
        }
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

    /** Swaps the progress dialog for the track info of a stream and its status. */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        // Pending state is cleared at once, and all view and dialog work is posted to the handler.
        resetTrackInfo();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                String newLine = System.getProperty("line.separator");
                infoTitle = track.title;
                infoComment = "";
                // Compares by identity with StreamInfo.empty(), so only a different object adds
                // the song and status lines.
                if (info != null && info != StreamInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        // Example: title "Station" and song "Song" give "Station", an empty line,
                        // then "Song".
                        infoTitle = track.title + newLine + newLine + info.getSongTitle();
                    }
                    // A non-zero status reads as online and zero as offline, followed by lines for
                    // listeners, peak, maximum and bitrate.
                    infoComment = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // The fields that do not apply to streams are emptied, so values from an earlier
                // track are not shown.
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoDescription = track.description;
                updateTrackInfoViews();
                trackInfoShown = true;
                showDialog(TRACK_INFO_DIALOG);
                // Labelled "Valid 7.html" when the uri differs from streamMessage at the time the
                // runnable runs, and "Invalid 7.html" otherwise.
                Analytics.trackEvent("Radio", "Show Track Info",
                        track.uri != null && !track.uri.equals(streamMessage) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback of another station's playlist does not change this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((AUDIO + "broadcast.STATE_CHANGED").equals(action)) {
                // Enum valueOf throws for an unknown name and for a null extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra(AUDIO + "extra.STATE"));
                // Preparing counts as playing, so Pause shows while a stream starts.
                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing
                        || state == AudioService.PlaybackState.Preparing);
                // The time resets to 0:00 on Stopped or Preparing.
                if (state == AudioService.PlaybackState.Stopped || state == AudioService.PlaybackState.Preparing) {
                    setText(R.id.time_current, "0:00");
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((AUDIO + "broadcast.TRACK_CHANGED").equals(action)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((AUDIO + "broadcast.POSITION_CHANGED").equals(action)) {
                // A missing position extra counts as 0.
                int position = intent.getIntExtra(AUDIO + "extra.SEEK_POSITION", 0);
                SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setText(R.id.time_current, TimeFormatter.format(position));
            } else if ((AUDIO + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String title = intent.getStringExtra(AUDIO + "extra.NOW_PLAYING_TEXT");
                // A null or empty title shows the no-track string.
                setText(R.id.track_title, title == null || title.length() == 0 ? getString(R.string.no_track) : title);
            } else if ((AUDIO + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(AUDIO + "extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
                    setText(R.id.track_title, message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                setPlaylist(Radio69297_PlaylistManager.getCurrentPlaylist());
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
                loadAndExpandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The expanded playlist is taken from the manager's static holder, and progress is
                // then hidden.
                setPlaylist(Radio69297_PlaylistManager.getCurrentPlaylist());
                hideRefreshAction();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                hideRefreshAction();
            }
        }
    }
}
