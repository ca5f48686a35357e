package com.mivorio.dev396765.app379971;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: plays a playlist's tracks on a MediaPlayer, takes its commands as intents and
 * reports its state, position, now-playing text, track changes and errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev396765.app379971.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers hand loaded playlists to. */
    private static AudioService instance;

    /** The player type the last command named; it goes out with each state change. */
    public int playerType;

    /**
     * Commands, delivered playlists and the ticker all run on the main thread, so these fields
     * need no locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * -1 means no track is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reposts itself every second only while Playing. setState removes it first, so there is at
     * most one chain.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
                broadcast.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcastManager.sendBroadcast(broadcast);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Called by a playlist manager, on any thread, with a playlist it has loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Called by a playlist manager, on any thread, with a playlist it has expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /** A playlist that a waiting play command named is adopted and its track played. */
    private static void deliver(final Playlist playlist) {
        // Read once, so an onDestroy clearing instance cannot null it mid-method.
        final AudioService service = instance;
        if (service == null || playlist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a playlist with the waiting id and a valid index is taken; others are
                // dropped.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)
                        && playlist.isValidIndex(service.pendingTrackIndex)) {
                    int index = service.pendingTrackIndex;
                    // The wait is cleared before playing. The requested index wins over any track
                    // auto play started, since play releases that player.
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; with auto play on, an idle service starts its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto play starts only from Stopped; a paused or playing service just swaps the playlist.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current track, or the no-track text. */
    public String getNowPlayingText() {
        return currentItem != null ? nowPlayingText : getString(R.string.no_track);
    }

    /** The position in the current track in seconds, or -1 when none is known. */
    public int getPosition() {
        // MediaPlayer gives milliseconds, truncated: 61999 ms reports 61.
        if (player == null || state == PlaybackState.Preparing || state == PlaybackState.Stopped) return -1;
        return player.getCurrentPosition() / 1000;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    /** Puts the current track back to its start. */
    public void resetPosition() {
        // Seeking needs a prepared player. The broadcast of 0 goes out either way.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
        }
        Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
        broadcast.putExtra(EXTRA_SEEK_POSITION, 0);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is reachable to the playlist managers only from here on.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        // No position broadcasts after the player is gone.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        // Cleared only if still this instance, so a newer one stays.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(android.content.Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A command without the extra keeps the previous player type.
        if (intent != null) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        }
        // Not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track the command names; a paused current track resumes. A command for another
     * playlist waits for that playlist and asks its manager to load it.
     */
    private void onPlayCommand(Intent intent) {
        // With no playlist the index is -1, which play reports as an error.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Nothing plays now. A later command for another playlist replaces the wait, and the load
        // intent is optional.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The old player goes first; its late callbacks fail the identity checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        // The track change is announced before opening, even if opening then fails.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist folder: "music" and "a.mp3" give
                // "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor may be closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                streaming = false;
            } else if (currentItem.isDownloadable() && new File(AudioCacheMap.filePathFor(currentItem.uri)).exists()) {
                // A downloaded copy in the cache plays instead of the remote file.
                player.setDataSource(AudioCacheMap.filePathFor(currentItem.uri));
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                // A non-http address, such as a local path, counts as not streaming.
                streaming = currentItem.isRemote();
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_open_file));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a released player is ignored.
        if (mediaPlayer == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A callback from a released player is ignored.
        if (mediaPlayer != player) return;
        // next decides by repeat and shuffle modes; false means the list has ended.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcastError(getString(R.string.error_unable_to_open_file));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist mirrors the state, so its holders can read it.
        if (playlist != null) playlist.playbackState = newState;
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            // The same id replaces the notification, so each resume shows the current title.
            startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setOngoing(true)
                    .build());
            handler.postDelayed(positionTicker, 1000);
        } else {
            // Stopped removes the notification; Paused leaves it showing but ends foreground.
            stopForeground(newState == PlaybackState.Stopped ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
        }
        Intent broadcast = broadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent broadcast = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = broadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
