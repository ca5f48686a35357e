/*
 * Shows a playlist of audio items (live streams, assets and remote files) in a RecyclerView and
 * controls playback by sending command intents to a bound AudioService. It also binds an
 * AudioCacheService for downloads, and a CacheSyncTask reconciles the cache entries with the
 * playlist. The playlist is either built at once from resource arrays or requested from
 * Radio69261_PlaylistManager. That service answers with local broadcasts, and
 * PlaylistManagerReceiver installs the result and hands it to the audio service. Binding and
 * receiver registration happen in onStart and are undone in onStop. The track-info flow runs the
 * progress dialog 3, which starts a background fetch whose result fills the trackInfo* fields and
 * opens dialog 2; those fields survive recreation through the saved instance state. Context-menu
 * actions are encoded as group ids, with the playlist position as the item id, and ringtone-type
 * actions pass through a chain of settings and storage permission requests.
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
 * Acts as the click listener for the transport buttons, the list's item clicks and its per-item
 * context menus; all playback requests go to the audio service as intents sent with startService.
 */
public class Radio69261 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Read by CacheSyncTask through its activity reference, and assumed non-null by playTrack and
     * several handlers once onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle; saved as "StatusText" and compared with the no_track
     * string to decide whether a stopped player's title should be blanked.
     */
    private String statusText;

    /**
     * Dialog 2 is filled from the trackInfo* fields, so it can be rebuilt after recreation; dialog
     * 3 is the progress dialog, and preparing it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // This method is called each time before the dialog is displayed
        switch (id) {
            case 2:
                // trackInfoView exists only after onCreateDialog(2) has inflated it, and
                // showingTrackInfo is cleared when that dialog is dismissed or cancelled.
                if (showingTrackInfo && trackInfoView != null) {
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title row is never left blank.
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));

                    // Each optional section (artist, album, year, stream stats, description) has a
                    // heading, a separator and a text view; all three are shown when the value is
                    // non-empty and all three set to GONE otherwise, so no empty heading is left
                    // behind.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    // Album uses the same show-or-hide rule; showTrackInfo sets it to an empty
                    // string, so it stays hidden for items handled there.
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    // The stream section holds the multi-line listener and bitrate block built in
                    // showTrackInfo; it is an empty string when no stream info was available.
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Posting defers the scroll until the dialog has been laid out, so the
                            // offset saved in onSaveInstanceState is applied to measured content
                            // rather than lost.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            // trackInfoItem was set by the track-info context action or restored from
            // "GettingTrackInfo"; a non-null value means a fetch is owed.
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // A live stream is queried only while isNewHtml accepts its uri; a uri equal
                    // to lastBadHtml skips the query and opens the info dialog with
                    // StreamInfo.empty() instead.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            StreamInfoTask task = new StreamInfoTask(new Radio69261StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        // Asset items are read through a file descriptor; the uri is prefixed with
                        // the playlist folder when one is set, so folder "radio" and uri "a.mp3"
                        // open "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69261MetadataCallback(this, item));
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch below handles that case.
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(fd);
                            } catch (final IOException e) {
                                e.printStackTrace();

                                // Clearing both fields means a later onSaveInstanceState will not
                                // store the item, so recreation does not restart the failed fetch;
                                // the error runnable is posted to the UI handler.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio69261ErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Remaining non-live, non-asset items are queried by uri with
                            // TrackInfoTask2, reporting through the same metadata callback type as
                            // the asset path.
                            TrackInfoTask2 task = new TrackInfoTask2(new Radio69261MetadataCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to query, a toast runnable is posted and an analytics event
                    // records the failure.
                    if (handler != null) {
                        handler.post(new Radio69261ToastRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info",
                            "Error (AudioItem null)");
                }
            default:
                break;
        }
    }

    /**
     * Called from the live-stream branch of dialog 3 with StreamInfo.empty(); it ends the pending
     * fetch at once, then on the handler's thread replaces the progress dialog with the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared before posting so that a save between now and the runnable does not record a
        // fetch that has already finished.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // request builds a fresh one through onCreateDialog(3).
                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity as a sentinel; null or the
                    // sentinel yields the item title alone and no stats block.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        title = info.getSongTitle();
                        // The song title goes after a blank line: item title "Jazz FM" and song "A
                        // - B" give "Jazz FM", two platform line separators, then "A - B"; an
                        // empty song title leaves just the item title.
                        if (title.length() > 0)
                            title = item.title + eol + eol + title;
                        else
                            title = item.title;

                        // The stats block has one line each for status (online when status is
                        // non-zero), current and unique listeners, peak, maximum and bitrate, all
                        // formatted through string resources.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate,
                                        info.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are set empty so that onPrepareDialog hides those
                    // sections; the description comes from the item itself.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly opened info dialog starts at the top. showingTrackInfo gates
                    // onPrepareDialog and is saved across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether isNewHtml accepted the uri at the moment
                    // the dialog was shown.
                    String result = (isNewHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                    Analytics.trackEvent("Radio", "Show Track Info", result);
                }
            });
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int toolbarSwatch = -1;
    private int toolbarColor;
    /**
     * Set only when the options menu keeps the refresh item; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each receiver field is non-null exactly while its receiver is registered, between onStart
     * and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained first in onCreate, because onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the cache binding connects; most download actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * A new task starts on every cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private Radio69261.CacheSyncTask cacheTask;
    /**
     * True when the resource arrays need expanding by the playlist manager; saved across
     * recreation, it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list. It is replaced on load and expand broadcasts, and after the
     * service connects it can be the very instance the service plays.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheServiceTask;

    // Track Info Dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, written from the live view in onSaveInstanceState and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and if it is restored
     * from saved state, onCreate loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Read by isNewHtml and saved as "LastBad7Html"; volatile so that a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Ringtone request type 1 to 3 and the list position it applies to, or -1 for none; they carry
     * the request across the permission dialogs and the system settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Asks for track 0 once both playlist and service are available; onCreate sets it to false,
     * and it is cleared whenever it is consumed.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        // With both cleared, onSaveInstanceState stores no pending item, so recreation will not
        // restart the fetch.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        // showDialog reuses a created dialog until removeDialog discards it, so without this
        // onCreateDialog(2) would not inflate a new view.
        removeDialog(2);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Accepts any non-null url that differs from lastBadHtml; with lastBadHtml null every non-null
     * url passes, and a url equal to it fails.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Overwritten in onStart from PodcastPreferences before any playback command is sent.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * A single Toast is reused so that repeated toggles replace the text on screen instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls with -1.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Builds the share text for an item: the title followed by the non-empty parts of artist,
     * album and year in parentheses, then the uri for remote items; the whole is formatted through
     * the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String title = (item != null) ? item.title : null;
        String nowPlaying = "";
        if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            // Only non-empty parts are joined with ", ": title "Song", no artist, album "LP" and
            // year "1999" give "Song (LP, 1999)"; with all three empty no parentheses are added.
            if (haveArtist || haveAlbum || haveYear) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) {
                        title += ", " + album;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else {
                    if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                }
                title += ")";
            }

            // For remote items the uri follows the description after a single space.
            if (item.isRemote()) {
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
            }

            nowPlaying = title;
        } else {
            String url = (item != null) ? item.uri : null;
            if (url != null && url.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        int resid = R.string.listening_to;
        String result = getString(resid, nowPlaying);
        return result;
    }

    /**
     * On connection it stores the service, refreshes the controls, stops the blinker for a paused
     * active playlist, reconciles the playlists and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference whose get() may return null, so each later use checks
            // audioService for null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called before the playlist reconciliation; it updates the controls only when this
            // playlist is already the one the service holds.
            updatePlaybackState();

            if (audioService != null) {
                boolean activePlaylist = isPlaylistActive();
                AudioService.PlaybackState state = audioService.getState();
                if (activePlaylist) {
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.stop();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    boolean empty = (playingPlaylist == null || playingPlaylist.size() == 0);
                    // A service with no tracks is given this playlist as player type 3 with
                    // autoplay off, so nothing starts playing on its own.
                    if (empty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already plays the same playlist, its instance is
                        // adopted here and in the adapter, so the current index and state are
                        // shared; a different playlist in the service is left untouched.
                        boolean sameAsSaved = playlist.isSameAs(playingPlaylist);
                        if (sameAsSaved) {
                            playlist = playingPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(playingPlaylist);
                        }
                    }

                    // pendingAutoPlayTrack comes from the "AutoPlayTrack" extra on a fresh start;
                    // both flags are reset after use so that refreshList does not play the track a
                    // second time.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareActionEnabled = true;
    /**
     * On connection it selects the shared cache file, merges this screen's own cache file into it,
     * and then starts a CacheSyncTask to reconcile entry states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69261_cache.dat");
            // activity is assigned before execute because doInBackground dereferences it on the
            // worker thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio69261.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceTask = null;
        }
    };
    private boolean cacheBound;
    private boolean bindRequested = false;
    private boolean blinkVisible = false;

    /**
     * Type 1 to 3 is used both as the permission request code and as the context action; once
     * storage write permission is held it starts the ringtone service with sound type 1, 2 or 4
     * respectively.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        // Stored first so that the dialog handlers and onRequestPermissionsResult know which item
        // and type the request concerns.
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an explanatory dialog comes first and its OK
            // button issues the real request with pendingPermissionType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio69261.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // Cancel, and any other button, drops the pending request so
                                    // that a later grant does not act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                    }
                                    break;
                                }
                            }
                        };

                String message = getString(R.string.file_save_permission_request);
                // Dismissing the dialog with back or an outside touch also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The request code equals the type, so onRequestPermissionsResult cases 1 to 3 map
                // back to it.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // Permission request codes 1-3 map to ringtone types 1, 2 and 4
            switch (type) {
                case 1: {
                    startSetRingtone(itemIndex, 1);
                }
                break;
                case 2: {
                    startSetRingtone(itemIndex, 2);
                }
                break;
                case 3: {
                    startSetRingtone(itemIndex, 4);
                }
                break;
                default:
                    break;
            }

            // Cleared after the direct start, since no permission callback will follow.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Each tick applies the current blinkVisible to the time text and then flips it, so the text
     * alternates visible and invisible; the state broadcasts start and stop it, and onDestroy
     * stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.LOAD", null, this,
                Radio69261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69261_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to both the service and the shown playlist, persists its enum name under
     * REPEAT_MODE with a synchronous commit, and shows a toast only for non-empty text; menu
     * selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatText = mode.name();
                editor.putString("REPEAT_MODE", repeatText);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The shown playlist and the service's playlist may be different objects, so both get the
     * mode; the name saved under PLAYLIST_MODE is what getPlayMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleText = mode.name();
                editor.putString("PLAYLIST_MODE", shuffleText);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position, updates the seek bar if present and the time text, and posts
     * itself again after one second only while the service is playing, so polling ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known and is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Reference to the audio service */
    private AudioService audioService;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** Flag indicating whether we have called bind on the service. */
    private boolean serviceBound = false;

    private int lastRotation = -1;

    /**
     * Looks the view up lazily so the text can be set before the view has been cached.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Play installs this playlist and starts the current index (0 without a playlist); prev and
     * next go through the service only when this playlist is active and otherwise just move the
     * list selection; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The command intent targets the service's own class with an action the service
                // supplies; startService delivers it even while the activity is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69261");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistActive also guarantees that audioService is non-null before its action is
            // read.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Only the selection moves and the list is redrawn; playback is not started.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // getPlayMode prefers the saved preference, so the toggle flips what was last stored.
            Playlist.ShuffleMode shuffle = getPlayMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffle, toastText);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffle, toastText);
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastText;
            switch (repeat) {
            case OFF:
                repeat = Playlist.RepeatMode.ONE_TRACK;
                toastText = getString(R.string.repeating_current_song);
                setRepeatMode(repeat, toastText);
                break;
            case ONE_TRACK:
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                toastText = getString(R.string.repeating_all_songs);
                setRepeatMode(repeat, toastText);
                break;
            case ALL_TRACKS:
                repeat = Playlist.RepeatMode.OFF;
                toastText = getString(R.string.repeat_is_off);
                setRepeatMode(repeat, toastText);
                break;
            default:
                break;
            }
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances of the activity because it is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * A swatch of -1 means none, and the controls keep their background; the color is passed on
     * either way, and -1 there makes applyThemeColors derive one from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(color);
    }

    /**
     * With -1, themeColor becomes the primary color of the toolbar_theme overlay, or keeps its
     * previous value when there is no overlay; accentColor starts equal to it and is replaced by
     * the overlay's secondary color when one exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int overlayThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (overlayThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, overlayThemeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;
        int overlayThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (overlayThemeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this,
                    overlayThemeId);
            accentColor = ThemeUtils.getSecondaryColor(toolbarTheme, themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(themeColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(themeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Track to play once both service and playlist are ready, or -1 for none; the service
     * connection and refreshList each consume it, whichever gets both first.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Called when the user clicks an item in the list.
     *
     * @param index The position in the list of the item clicked.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions such as -1 are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69261");
    }

    /**
     * @param i The position in the list of the item requesting a context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist == null || !playlist.isValidIndex(i))
            return;

        AudioItem item = playlist.getItem(i);
        if (item != null)
            contextMenu.setHeaderTitle(item.title);
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (item != null) {
            contextMenu.add(6,
                    i, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry is offered only where hasTelephony reports a phone type other than
        // none.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, i, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
            contextMenu.add(2, i, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(3, i, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
        // Download entries need the bound cache service, because isCached is asked of it to choose
        // between delete and the three download actions.
        if (item != null && item.isDownloadable() && audioCacheService != null) {
            if (audioCacheService.isCached(item.uri)) {
                contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
            }
        }
    }

    /**
     * @param item The item selected from the context menu for a particular
     *            selectable item.
     * @return true to indicate that the item option was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no list position and goes to the superclass; otherwise the id
        // indexes the playlist.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the item and shows progress dialog 3; onPrepareDialog then starts the actual
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
        // Ringtone-type actions first need WRITE_SETTINGS, granted through the system settings
        // screen from API 23, and then storage permission; the number passed is also the later
        // request code.
        case 1: {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
        }
        break;
        case 2: {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
        }
        break;
        case 3: {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
        }
        break;
        case 4: {
            if (shareEnabled) {
                // The text comes from describeNowPlaying, with a fallback to the app name wrapped
                // in listening_to when it is empty.
                String shareText = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        shareText = describeNowPlaying(audioItem);
                        if (shareText.length() == 0) {
                            String toolbarTitle = AppUtils.getAppName(this,
                                    toolbarSwatch);
                            shareText = getString(R.string.listening_to, toolbarTitle);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
            }
        }
        break;
        // Download-then-play builds a PendingIntent for AudioService's PLAY action carrying the
        // track index, player type 3, the playlist id, the manager prefix, the title and a nested
        // PendingIntent that reloads the playlist JSON, and hands it to the cache service as the
        // autoplay intent.
        case 11: {
            // Download the track, then play it once the download completes
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next, because
                    // PendingIntents that differ only in extras would otherwise match and the
                    // existing one, with its old extras, would be returned.
                    int code = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio69261_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio69261_PlaylistManager.createLoadIntent(this,
                            "Radio69261_playlist.json");
                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pi = PendingIntent.getService(this, code, playIntent, 0);
                    if (pi != null) {
                        // When bound, the cache service is called directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the PendingIntent is sent to it.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri,
                                    false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT",
                                    pi);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio69261");
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        break;
        // Download only: the same DOWNLOAD intent with AUTOPLAY false, or a direct call when the
        // cache service is bound.
        case 12: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    } else {
                        audioCacheService.download(audioItem.uri);
                    }
                }
            }
        }
        break;
        // Cancelling needs the bound cache service; without it the action does nothing.
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        }
        break;
        case 14:
        case 15: {
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio69261");
        }
        break;
        // Pause applies only when this playlist is the one the service holds and the chosen
        // position is its current index.
        case 16: {
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                boolean selectable = (samePlaylist && playlist.isCurrentIndex(itemId));
                if (selectable) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }
        break;
        // Stop uses the same rule as pause.
        case 17: {
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                boolean selectable = (samePlaylist && playlist.isCurrentIndex(itemId));
                if (selectable) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }
        break;
        // For the current track of the active playlist, the service position is reset and the
        // stored cache progress set to 0; for other tracks only the cache progress is reset, and
        // only when the cache service is bound.
        case 18: {
            boolean updateAdapter = false;
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                boolean selectable = (samePlaylist && playlist.isCurrentIndex(itemId));
                if (selectable) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        String url = playlist.getUri(itemId);
                        audioCacheService.updateProgress(url, 0);
                    }
                    updateAdapter = true;
                } else {
                    if (audioCacheService != null) {
                        String url = playlist.getUri(itemId);
                        audioCacheService.updateProgress(url, 0);
                        updateAdapter = true;
                    }
                }

                if (updateAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;
        // Deletes the cached file directly when bound, otherwise through a DELETE intent to the
        // cache service.
        case 19: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCacheFile(audioItem.uri);
                    }
                }
            }
        }
        break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return ("mounted".equals(Environment.getExternalStorageState()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saving here keeps the list position and current track even when the activity is never
        // resumed again.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Returns the saved shuffle mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            mode = ((playlist != null) ?
                    playlist.shuffleMode :
                        ((audioService != null) ?
                                audioService.getShuffleMode() :
                                    Playlist.ShuffleMode.SEQUENTIAL));
        }

        return mode;
    }

    /**
     * Player preferences live in one named private file, separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev396765.app379971.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the playlist over through Radio69261_PlaylistManager.setCurrentPlaylist before
     * starting the SAVE command; the PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.SAVE", null,
                this,
                Radio69261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio69261_playlist.json");
        Radio69261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both exist and the service's playlist isSameAs this one; false while the
     * service is unbound.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean active = playlist.isSameAs(activePlaylist);
            return active;
        }

        return false;
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * current track position when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers set the playlist field to newPlaylist first, so this compares the
                // service's playlist with the new one; if they neither match nor count as the
                // same, nothing is installed.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept unless its item differs from the
                    // service's current item; then the item is looked up in the new playlist, by
                    // identity first and by uri second, so a track at 3 that moved to 5 keeps
                    // playing at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state lets the list rows show whether the current track is
                // playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached with no service playlist as well, so a freshly loaded playlist is installed
            // whenever the service is bound.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back: the pending item, lastBadHtml, the info dialog's
     * visibility, contents and scroll offset, the refresh flags, expandability and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live dialog view, since trackInfoScrollY is
                // otherwise only set when the dialog opens.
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
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText",
                statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services, registers three local receivers
     * and refreshes the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind between the bind call and the connection callback;
        // onStop resets both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                // broadcastManager is set in onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers, stops the progress poller and forgets the
     * cached title and seek views.
     */
    @Override
    public void onStop() {
        super.onStop();

        boolean needSave = (playlistExpandable && !Radio69261_PlaylistManager
                .isBusySaving(this));
        if (needSave) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // updatePlaybackState sets the title only while trackTitleView is null, so clearing it
        // makes the next onStart refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels the pending fetch and stops the blinker before the activity goes away, so neither
     * acts on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * In the background, unpins pinned entries whose file is gone, pins DOWNLOADED entries whose
     * file exists or resets them to NONE, downloads queued entries when online, marks stale
     * playing entries STOPPED and sets the current track's live state; the result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Radio69261 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // skips the redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean online = NetworkState.isOnline();
            boolean changed = false;
            int size = activity.playlist.size();
            String url;
            CacheItem item;
            AudioItem audioItem;

            if (activity.audioService != null) {
                boolean activePlaylist = activity.isPlaylistActive();

                // An empty item stands in when the playlist is inactive, so isSameAs always gets a
                // non-null argument and matches no real track.
                AudioItem currentItem = AudioItem.empty();
                if (activePlaylist == true) {
                    currentItem = activity.audioService.getCurrentItem();
                }

                CacheItem.CacheState newState;
                for (int i = 0; i < size; ++i) {
                    // Checked on every item so that onStop's cancel(true) ends the loop early.
                    if (isCancelled())
                        break;

                    audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    url = audioItem.uri;
                    boolean currentTrack = audioItem.isSameAs(currentItem);

                    if (activity.audioCacheService.containsItem(url)) {
                        item = activity.audioCacheService.getItem(url);
                        boolean pinned = item.cached;
                        if (pinned) {
                            // An entry without a file name counts as not downloaded.
                            boolean downloaded = false;
                            // The file is checked for existence when it has a name. Otherwise
                            // downloaded stays false.
                            if (activity.audioCacheService != null
                                    && item.fileName != null
                                    && item.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getCachePath(item.fileName));
                                downloaded = (file.exists());
                            }

                            if (!downloaded) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {
                            if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = false;
                                if (activity.audioCacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(item.fileName));
                                    downloaded = (file.exists());
                                }

                                if (downloaded) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }

                        CacheItem.CacheState reducedState = item.state;
                        boolean queued = (reducedState == CacheItem.CacheState.QUEUED);
                        // Queued entries start downloading only while online and only for
                        // downloadable, non-live items.
                        if (online && queued) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.download(audioItem.uri);
                            }
                        } else {
                            // Entries still marked PLAYING or STREAMING that are not the current
                            // track of the active playlist are set to STOPPED.
                            boolean casting = (reducedState == CacheItem.CacheState.PLAYING ||
                                    reducedState == CacheItem.CacheState.STREAMING);
                            if (casting) {
                                if (!activePlaylist || !currentTrack) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    // The current track gets STREAMING or PLAYING while playing and PAUSED while
                    // paused; in any other state its status is left as it was.
                    if (activePlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            activity.audioCacheService.setItemStatus(url, newState);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                            activity.audioCacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run, since no current track is
                // known.
                for (int i = 0; i < size; ++i) {
                    if (isCancelled())
                        break;

                    audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    url = audioItem.uri;
                    if (activity.audioCacheService.containsItem(url)) {
                        item = activity.audioCacheService.getItem(url);
                        if (item.cached) {
                            boolean downloaded = false;
                            if (activity.audioCacheService != null
                                    && item.fileName != null
                                    && item.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getCachePath(item.fileName));
                                downloaded = (file.exists());
                            }

                            if (!downloaded) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else {
                            if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = false;
                                if (activity.audioCacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(item.fileName));
                                    downloaded = (file.exists());
                                }

                                if (downloaded) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Acts only when the service is bound and this playlist is active; it shows the position or
     * "0:00" and restarts the one-second poller while playing.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String progress = (position != -1) ?
                        TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(progress);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single pending updater, no matter how often
                    // this runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only while playing with this playlist active, and play shows otherwise, so
     * another playlist playing leaves play visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean activePlaylist = (playing && isPlaylistActive());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved and compared
     * correctly.
     */
    private void setTrackTitle(String track) {
        statusText = track;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(track);
    }

    /**
     * Selects the index, resolves the item through the adapter, and only with both item and
     * service installs the playlist and sends PLAY with that index; it binds when not yet bound
     * and otherwise refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view reference makes the next updatePlaybackState set the title for the
            // new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * LOADED installs the manager's playlist with repeat OFF and the saved shuffle mode, syncs the
     * service, redraws and saves; NOT_LOADED starts an expansion; EXPANDED installs without saving
     * and stops the refresh animation; an ERROR with ERROR_EXPANDING also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // has either no playlist or one that isSameAs the current one, so an unbound
                // service gives false.
                boolean activePlayback = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Radio69261_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saved straight away so that the next start can load it instead of expanding
                    // again.
                    savePlaylist();
                    if (activePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist available, it is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean activePlayback = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist expandedPlaylist = Radio69261_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (activePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus
                            .valueOf(statusName);
                    switch (state) {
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

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, restores the
     * saved scroll position and then consumes any pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio69261);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean activePlayback = playlist.isSameAs(audioPlaylist);
                // Autoplay runs only when the service is stopped or paused on another playlist; if
                // it is playing something, the track is not started but the request is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !activePlayback)) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean activePlayback = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !activePlayback)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Seeds the manager with a track-less playlist carrying the key, modes and owner, passes the
     * resource array ids and file name, asks it to save after expanding and starts the refresh
     * animation; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app379971.Radio69261.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio69261_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69261/radio_playlist_18";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio69261_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio69261_track_files);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio69261_track_titles);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio69261_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio69261_track_types);
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME",
                "Radio69261_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * For expandable playlists, the last manager status decides: EXPANDED expands again, SAVED
     * loads with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio69261_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the broadcast manager, controls and list, restores saved state, reads the autoplay
     * extra on a fresh start, then builds the playlist or asks the manager for it, and finally
     * loads the banner and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio69261_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's.
            controlStub.setInflatedId(View.NO_ID);
            View inflatedView = controlStub.inflate();
            if (inflatedView == null) {
                controlStub.setVisibility(View.GONE);
            }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set the hasFixedSize flag to true to improve performance if the
        // changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use this layout manager for RecyclerView
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (toolbarSwatch == -1)
            toolbarSwatch = AppUtils.getThemeId(this);

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A pending fetch counts as a showing dialog, so the playlist is loaded with a max age
            // of 0 below.
            if (trackInfoItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent bundle = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a recreated activity does not replay the
        // track.
        if (bundle != null && savedInstanceState == null) {
            pendingAutoPlayTrack = bundle.getIntExtra("AutoPlayTrack", -1);
            bundle.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        if (!Radio69261_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio69261_track_types,
                    R.array.Radio69261_track_files);
            // A playlist that needs no expansion is built synchronously from the four resource
            // arrays and shown at once.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio69261/radio_playlist_18";
                builder = builder.addTracks(this,
                                R.array.Radio69261_track_files,
                                R.array.Radio69261_track_titles,
                                R.array.Radio69261_track_descriptions,
                                R.array.Radio69261_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            } else {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; a track-info dialog that was showing or pending forces
                // 0, so the saved copy is not reused.
                long maxAge = 86400000L;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
        } else {
            // While the manager is still loading, only a fresh start recomputes expandability; a
            // recreated activity keeps the saved flags, and the animation resumes if an expansion
            // is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = (Playlist
                        .isExpandable(this,
                                R.array.Radio69261_track_types,
                                R.array.Radio69261_track_files));
            }

            if (Radio69261_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String rationale,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(rationale);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Returns false only when TelephonyManager reports PHONE_TYPE_NONE; when no TelephonyManager
     * is available it returns true.
     */
    private boolean hasTelephony() {
        boolean bigScreenDevice = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            bigScreenDevice = (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        }

        return !bigScreenDevice;
    }

    /**
     * Sound type 1, 2 or 4 selects ringtone, notification or alarm; external storage, a playlist,
     * a valid index, a non-live item and, for ringtones, telephony are all required before the
     * item, folder and type go to SetRingtoneService.
     */
    private void startSetRingtone(int index, int type) {
        if (!isStorageMounted()) {
            String tname = getSoundTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, tname);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                String tname = getSoundTypeLabel(type);
                String message = getString(R.string.unable_to_set_live_stream, tname);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid, and the callers here pass no others; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resid;
        switch (type) {
        case 1: {
            resid = R.string.ringtone;
        }
        break;
        case 2: {
            resid = R.string.notification_sound;
        }
        break;
        case 4: {
            resid = R.string.alarm_sound;
        }
        break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resid);
    }

    /**
     * Keeps the pending request and shows a rationale; OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * After the settings screen, a granted WRITE_SETTINGS continues to the storage permission step
     * with the kept request; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and pendingItemIndex is read before
     * being cleared; the pending fields are cleared whatever the code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingItemIndex, 1);
            }
        }
        break;
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingItemIndex, 2);
            }
        }
        break;
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingItemIndex, 4);
            }
        }
        break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69261_activity_title);
    }

    /**
     * The banner is reloaded into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout innerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, innerLayout);
    }

    /**
     * Share is forced into the toolbar with its icon; refresh stays only while needRefreshAction
     * holds, and a refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Dialog 2 inflates the view kept in trackInfoView for onPrepareDialog and saving, and closing
     * it in any way clears showingTrackInfo; dialog 3 is an indeterminate progress dialog whose
     * cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(cancelListener)
                    .create();
        }
        break;
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Removing it makes the next request build a new progress dialog.
                        removeDialog(3);
                    }
                }
            };

            progressDialog.setOnCancelListener(listener);
        }
        break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        break;
        // Menu repeat choices show no toast and act only when a playlist exists; shuffle choices
        // always act.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        break;
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        break;
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        }
        break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        }
        break;
        // The list position is saved first because the expansion replaces the list contents.
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio69261");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
        }
        break;
        // Uses the service's now-playing text unless it equals no_track, plus the uri for remote
        // items; without a track it describes the playlist's current item, and empty text falls
        // back to the app name.
        case R.id.share: {
            String shareText = "";
            String toolbarTitle = null;
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeNowPlaying(audioItem);
                }
            }

            if (shareText.length() == 0) {
                toolbarTitle = AppUtils.getAppName(this, toolbarSwatch);
                shareText = getString(R.string.listening_to, toolbarTitle);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        }
        break;
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean keepListening = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            keepListening = true;
        }

        startProgressWhenReady = keepListening;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playback state name and current index; restoreListPosition reads back only listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Missing data scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback state, position, now playing text and error
     * broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless this playlist is the one the service holds, so
            // another screen's playback leaves these controls untouched.
            boolean activePlaylist = isPlaylistActive();
            if (!activePlaylist)
                return;

            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                // Preparing shows the pause button as if playing, starts the blinker and resets
                // progress to 0.
                case Preparing: {
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                break;
                case Playing: {
                    updatePlaybackState();
                    updatePlayButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case Paused: {
                    updatePlayButtons(false);

                    if (blinker != null)
                        blinker.stop();
                }
                break;
                // The seek bar is looked up again after onStop cleared it; the title is cleared
                // unless it already shows no_track.
                case Stopped: {
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);

                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                }
                break;
                default:
                    break;
                }

                // The list is redrawn after every state change so the row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The broadcast position drives both the seek bar, when present, and the time
                // text.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String skip = TimeFormatter.format(position);
                    setCurrentTimeText(skip);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    String skip = TimeFormatter.format(position);
                    setCurrentTimeText(skip);
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text while stopped is blanked unless the
                // title already shows no_track, so a stopped player's cleared title stays clear.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
                    if (audioService != null && audioService.getState() == state &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; an error without a message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
}
