/*
 * Runs a radio station list screen: a RecyclerView of stations, a row of playback controls, and
 * context and options menus. It drives playback through a bound AudioService and tracks downloads
 * through a bound AudioCacheService. Playlists are loaded, expanded and saved by
 * Radio69294_PlaylistManager, which answers by local broadcast. onStart binds both services and
 * registers three local-broadcast receivers, and onStop saves the playlist when it is expandable,
 * then unbinds and unregisters them. When the audio service connects, the local playlist and the
 * service's playlist are reconciled and any pending auto-play runs. When the cache service
 * connects, PlaylistCacheTask matches each item's cache state to the files on disk in the
 * background.
 */
package com.mivorio.dev396765.app379971;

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

public class Radio69294 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sRingtoneDefault = true;
    /**
     * One checker shared by every instance of the screen; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady only when a real swatch arrives, and painted as the background
     * of the music controls row.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved under "StatusText" and shown again in onCreate. It is also compared with the no_track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy, so nearly every control path checks
     * it before sending intents to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between the cache service connecting and onStop unbinding it; onStart binds the
     * cache service again whenever this is false.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on each cache-service connection; onStop cancels it so the background
     * loop does not keep reading this activity after it stops.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
     * its ScrollView to keep the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is reset to 0 for fresh info,
     * captured from the live view while dialog 2 is showing, and restored after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. They are filled by showTrackInfo and survive
     * recreation through the saved state, and a null or empty value hides that whole section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as the "GettingTrackInfo"
     * parcelable while a fetch runs and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI held here makes isNewTrackInfoHtml false, so dialog 3 skips the stream query
     * and shows empty info at once; volatile makes a write from any thread visible to the UI
     * thread. It is saved under "LastBad7Html".
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and refreshPlaylistAdapter start track 0; both clear it once
     * used, and an auto-play track takes precedence over it.
     */
    private boolean playlistLoadPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu keeps the refresh entry; startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before refreshMenuItem existed, so
     * onCreateOptionsMenu can start the progress once the item is there; it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; its OK button and cancel clear it. While it is true,
     * a recreated activity loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * The controls below are looked up lazily with findViewById. onStop drops seekBar and
     * trackTitleView so they are fetched again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getThemeId; the share paths pass it to
     * AppUtils.getAppName for their fallback text.
     */
    int appNameResId = -1;
    /**
     * These two hold a sound request (1 ringtone, 2 notification, 3 alarm) and its track index
     * while the permission dialogs and the settings screen are open. -1 means no request, and
     * every end path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the text of the one already showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarTheme, which onCreate calls before any control is
     * drawn.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindPending stops onStart from binding again while a bind is still waiting for its
     * connection; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gate the context-menu entries and handlers for ringtone, notification sound and alarm sound;
     * shareEnabled gates the per-track share entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Blink phase for the time label: the next tick shows it when this is true and hides it when
     * this is false.
     */
    private boolean trackInfoToggle = false;
    /**
     * Created with the activity on the UI thread, so work posted from showTrackInfo and the error
     * paths runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is used up by
     * whichever comes first with both a playlist and a service: the service connection or
     * refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection it takes the service from the binder and refreshes the controls, then makes
     * the time blink if this playlist is paused. It then reconciles the local and service
     * playlists and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the result can be null, so every
            // later step checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Does nothing unless this screen's playlist is already the service's; the
            // reconciliation below may change that.
            updatePlaybackUi();
            // A paused session of this playlist makes the time label blink right after connecting,
            // as it does after a Paused broadcast.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (toggleBlinker != null) {
                    toggleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Copy the local playlist to the service when it has none, otherwise adopt the service's
                // playlist if it is the same one.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a different non-empty playlist, nothing is changed: the
                // service keeps it and isPlaylistActive stays false for this screen.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own instance means index and state changes the
                        // service makes show up directly in the adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by the local one, and
                    // auto-play is turned off so nothing starts until a track is chosen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // For example, a launch with AutoPlayTrack 4 calls playTrack(4) and clears both
                // flags; the return skips the track-0 branch below.
                if (autoPlayTrack >= 0) {
                    // Wait until the service has connected to auto-play the requested track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                    return;
                }
                if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache service at "audio_cache.dat" and merges
     * "Radio69294_cache.dat" into it, in that order, before starting the background reconciliation
     * pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69294_cache.dat");
            // The activity reference must be set before execute, because doInBackground reads
            // playlist and both services through it.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Radio69294.this;
            playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    /**
     * Each tick shows or hides the time label and flips trackInfoToggle, so the label blinks.
     * Paused states start it; Preparing, Stopped and Playing stop it and leave the label visible,
     * and onDestroy stops it.
     */
    private BlinkTimer toggleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackInfoToggle ? View.VISIBLE : View.INVISIBLE);
                trackInfoToggle = !trackInfoToggle;
            }
        }
    });

    /**
     * Each run copies the service position into the seek bar and time label, then schedules itself
     * again 1000 ms later only while the service is playing, so the ticks end by themselves once
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through a view runs the next tick on the UI thread.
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

    /**
     * Builds the share text for one item: the title, then any of album, artist and year in
     * brackets joined by ", ", then the URI for remote items. For example, title "Jazz FM", no
     * album, artist "Ann", year "1999" gives "Jazz FM (Ann, 1999)". The result always goes through
     * the listening_to format.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                text = titleText;
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // The brackets appear only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += albumText;
                        if (hasArtist) {
                            text += ", " + artistText;
                        }
                        if (hasYear) {
                            text += ", " + yearText;
                        }
                    } else {
                        if (hasArtist) {
                            text += artistText;
                            if (hasYear) {
                                text += ", " + yearText;
                            }
                        } else {
                            if (hasYear) {
                                text += yearText;
                            }
                        }
                    }
                    text += ")";
                }

                // A remote item gets its URI after a space, so a listener can open the stream from
                // the shared text.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // With no title the text is the URI alone; a null or empty URI leaves the text
                // empty before formatting.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, it
     * either explains why first or asks at once, using requestCode as the permission request code
     * so onRequestPermissionsResult can map it back to a sound type. With the permission held, it
     * sets the sound straight away.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The OK button asks for the permission with the stored code; Cancel, any other button
            // or backing out drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio69294.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code travels to onRequestPermissionsResult, whose cases 1 to 3 match
                // the switch below.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm; any other
            // code does nothing but still clears the pending request.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Radio69294_playlist.json" no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion. onCreate and onRestart pass 86400000, which is 24 hours; onCreate
     * passes 0 while a track-info dialog or fetch is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.action.LOAD",
                null, this, Radio69294_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69294_playlist.json");
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Takes the result of a track-info fetch and ends the pending state at once. It then posts the
     * UI work to handler: the progress dialog is removed, the dialog fields are filled, dialog 2
     * is shown and an analytics event is logged.
     */
    void showTrackInfo(AudioItem item, StreamInfo metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String title;
                    String additionalInfo;

                    // StreamInfo.empty() is compared by identity; a null or empty result gives
                    // only the item's title and no details.
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        // The song title goes below the item title after two line breaks, so "Jazz
                        // FM" playing "Blue" gives "Jazz FM", a blank line, then "Blue".
                        String br = System.getProperty("line.separator");
                        title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title = title + br + br + metadata.getSongTitle();
                        }
                        // A non-zero status shows the online text. The listener counts, peak,
                        // maximum and bitrate then follow on separate lines.
                        additionalInfo = getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;

                        additionalInfo = additionalInfo + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + br;

                        additionalInfo = additionalInfo + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + br;

                        additionalInfo = additionalInfo + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + br;

                        additionalInfo = additionalInfo + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        title = item.title;
                        additionalInfo = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = additionalInfo;
                    // Stream info carries no album, artist or year, so these are cleared and their
                    // sections are hidden in dialog 2.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens at the top and does not keep the scroll of an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label records whether the item URI differed from lastBadTrackInfoHtml
                    // when the dialog was shown.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the order to the local playlist and the service's playlist, then stores its name
     * under "PLAYLIST_MODE", which getPlaylistMode reads first from then on. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call that follows already sees
                // the new value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores it under
     * "REPEAT_MODE"; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Hands updatedPlaylist to the service, so the service keeps playing the right track. If the
     * service's playlist differs from the local one but is the same playlist as the update, its
     * selected track is carried over first. If it is a different playlist, the method returns and
     * leaves the service alone. A null update or missing service does nothing.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // Carry the service's selected track over to the updated playlist.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = updatedPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index that is not valid in the update, such as -1, leaves the update's
                    // own selection unchanged.
                    if (updatedPlaylist.isValidIndex(selectedIndex)) {
                        updatedPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The service's playback state is copied so the list and controls show the same
                // state as the player.
                updatedPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, or when its playlist matches the local one
            // or is the same playlist as the update.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through its which argument; the
     * cancel listener handles back presses and taps outside.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the service is playing and its
     * playlist is this screen's, so a service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playMode = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the path the cache
     * service builds from it.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * A null URI gives false, so no stream query starts for it.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Records the request and explains why it is needed. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then continues with the
     * storage-permission step. Cancel or backing out drops the request.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69294");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track-info entry needs a real item; without one the header uses a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a device with a phone radio.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // A downloadable item with a bound cache service gets either a delete entry, if already
        // cached, or the three download entries.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69294_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The local playlist is handed over before the play intent, so the track index
                // refers to the list this screen shows; with no playlist the index is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69294");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // isPlaylistActive already implies a non-null service, so the intent can be built
            // without another check.
            if (isPlaylistActive()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                // With no active session only the local cursor moves, and the list is redrawn to
                // show the new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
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
            // Toggles from the stored preference rather than from the playlist field, so the toast
            // matches what is saved.
            Playlist.ShuffleMode playOrder = getPlaylistMode();
            if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap turns on
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Groups 1 to 3 ask for write-settings access first when the system requires it,
                // and otherwise go straight to the storage-permission step.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsThenSetSound(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsThenSetSound(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsThenSetSound(3, id);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares the selected track's text as plain text; a missing playlist or item
                    // shows a toast instead.
                    if (shareEnabled) {
                        Intent i = null;
                        String text;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                // Dialog 3 is only a spinner; onPrepareDialog(3) starts the fetch for pendingItem,
                // which must be set before showDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable items that are not live streams can be downloaded and
                        // played.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the system does not match it to an earlier
                            // one with the same intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names the track, player type, playlist id, manager
                            // prefix and title, and carries a nested PendingIntent that reloads
                            // the saved playlist.
                            Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio69294_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Radio69294_PlaylistManager.createLoadIntent(this,
                                    "Radio69294_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            // PendingIntent.getService can return null; then nothing is downloaded
                            // and a toast explains.
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the play PendingIntent starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(i);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio69294");
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Download only, with the same bound-or-intent split as group 11 but
                        // AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent i = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69294");
                    break;
                }
                case 16: {
                    // Pauses only if this screen's playlist is the service's and the chosen row is
                    // its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case 18: {
                    // Resets saved progress for a track. For the service's current track it also
                    // rewinds the player; for any other track it only zeroes the cached progress,
                    // and only with a bound cache service. The list redraws only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean change = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(id), 0);
                            }
                            change = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                            change = true;
                        }

                        if (change) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the downloaded file, directly through a bound cache service or
                    // through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent i = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            } else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69294_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        if (appNameResId == -1) {
            appNameResId = AppUtils.getThemeId(this);
        }

        // True when a track-info fetch was running at save time; together with showingTrackInfo it
        // turns the playlist load's max age to 0.
        boolean alreadyShown = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            alreadyShown = pendingItem != null;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;
        // With the manager idle, an expandable playlist is requested from the manager. A fixed
        // playlist is built here straight from the resource arrays and shown at once.
        if (!Radio69294_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio69294_track_types, R.array.Radio69294_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean useSavedPlaylist = !showingTrackInfo && !alreadyShown;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is used.
                long maxAge = useSavedPlaylist ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist with no expandable tracks is built straight from resources, with the
                // same id the manager uses, so that isSameAs matches the service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is used by startPlaylistExpand.
                builder.key = "Radio69294/radio_playlist_26";
                builder = builder.addTracks(this,
                        R.array.Radio69294_track_files, R.array.Radio69294_track_titles,
                        R.array.Radio69294_track_descriptions,
                        R.array.Radio69294_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Helps correctly show the "refresh" menu item if the orientation changes
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio69294_track_types, R.array.Radio69294_track_files);
                playlistExpandable = needRefreshAction;
            }
            // A running expansion shows the refresh progress now, or once the menu exists.
            if (Radio69294_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust audio stream 3 while this screen is in front.
        setVolumeControlStream(3);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running; otherwise the dialog closes
                        // without clearing pendingItem.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (toggleBlinker != null) {
            toggleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69294");
                Analytics.trackEvent("Radio", "Refresh", null);
                done = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.share: {
                String text = "";

                // With a loaded track the text comes from the service's now-playing text, skipping
                // the no_track placeholder, plus the URI of a remote stream.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // An empty result falls back to a listening_to line with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                done = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                done = true;
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The view is filled only while the dialog is meant to show and has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // For each of artist, album, year, stream details and description, the
                    // heading, divider line and text are all shown when the value is non-empty and
                    // all hidden otherwise.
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

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the new text is laid out and the
                                // content height is known.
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
            }
            case 3: {
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    final AudioItem item = audioItem;
                    if (audioItem.type.isLiveStream()) {
                        // A URI equal to lastBadTrackInfoHtml is not queried again; empty info is
                        // shown at once instead.
                        if (isNewTrackInfoHtml(audioItem.uri)) {
                            pendingItem = item;

                            StreamInfoTask task = new StreamInfoTask(new Radio69294StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio69294MetadataCallback(this, item));
                            trackInfoTask = task;
                            try {
                                String trackFile = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the track file, so
                                // folder "radio" and file "a.mp3" give "radio/a.mp3"; a null or
                                // empty folder uses the file alone.
                                String relativePath = folder != null && !"".equals(folder)
                                        ? folder + "/" + trackFile : trackFile;
                                task.execute(getAssets().openFd(relativePath));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio69294ErrorRunnable(this, item));
                                }
                            }
                        } else {
                            TrackInfoTask2 task = new TrackInfoTask2(new Radio69294MetadataCallback(this, item));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio69294ToastRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio69294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch runs; onCreate treats its presence as a fetch that
        // was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, position, track, now-playing text and error broadcasts from the audio
        // service go to AudioServiceReceiver.
        if (audioReceiver == null) {
            String actionName = "com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(actionName);
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            String actionName = "com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(actionName);
            filter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            String actionName = "com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(actionName);
            filter.addAction("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids starting a second save or
        // interrupting an expansion.
        if (playlistExpandable
                && !Radio69294_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsRow = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsRow != null) {
                musicControlsRow.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED swap in the manager's current playlist, force repeat OFF, apply the
         * stored shuffle order, sync it to the service and rebind the adapter. NOT_LOADED starts
         * an expansion. ERROR stops the refresh progress when expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateAudioService = true;
                // Worked out before playlist is replaced: the service receives the new list only
                // if it has no playlist or is playing the old local one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateAudioService = false;
                }

                // Since we are loading the playlist, set the repeat mode to OFF
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist uiPlaylist = Radio69294_PlaylistManager.getCurrentPlaylist();
                if (uiPlaylist != null) {
                    playlist = uiPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // LOADED writes the playlist straight back to the manager; the EXPANDED branch
                    // does not, because the expand request asks the manager to save afterwards.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused session of this playlist restarts the blinking time label.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (toggleBlinker != null) {
                            toggleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we haven't loaded a cached playlist, start playlist expansion.
                startPlaylistExpand();
            } else if ("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateAudioService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist uiPlaylist = Radio69294_PlaylistManager.getCurrentPlaylist();
                if (uiPlaylist != null) {
                    playlist = uiPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status must be the name of a PlaylistStatus constant, because valueOf
                    // throws for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless this screen's playlist is the one the service holds,
         * so another playlist's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                switch (stateValue) {
                    // Preparing shows the pause button and resets the seek bar and time to 0:00
                    // with the label steady, before any audio plays.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (toggleBlinker != null && currentTimeView != null) {
                            toggleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position display, shows play, and blanks the title unless
                    // it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (toggleBlinker != null && currentTimeView != null) {
                            toggleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress ticks.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (toggleBlinker != null && currentTimeView != null) {
                            toggleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and makes the time label blink.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (toggleBlinker != null) {
                            toggleBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Each state change redraws the list so the rows show the current track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Real text is blanked while the player is
                // stopped, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Don't show the now-playing text while stopped.
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Background pass over every playlist item that matches the cache service's entries to the
         * files on disk. It returns a Boolean that is true when anything changed, and
         * onPostExecute then redraws the list. With the audio service present it also queues
         * downloads, marks stale playing entries as stopped and records the current track's state.
         */
        Radio69294 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // Needs both a playlist and a bound cache service; otherwise the result stays false
            // and the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowDownload = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // If the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and the current-track step below is skipped because
                    // serviceTrack is false.
                    boolean serviceTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = serviceTrack
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState itemStatus;

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checking cancellation on each item lets onStop's cancel end the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String source = playlistItem.uri;
                        boolean currentTrack = playlistItem.isSameAs(currentItem);

                        if (activity.audioCacheService.containsItem(source)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(source);
                            // A cached flag is kept only while the file still exists.
                            if (cacheItem.cached) {
                                // Clear the flag if the cached file is missing
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(source, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set the flag if the cached file exists, else clear the status
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(source, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            itemStatus = cacheItem.state;
                            // Queued items start downloading only while online, and only if they
                            // are downloadable and not live streams.
                            if (allowDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            } else if ((itemStatus == CacheItem.CacheState.PLAYING
                                    || itemStatus == CacheItem.CacheState.STREAMING)
                                    && (!serviceTrack || !currentTrack)) {
                                // Another item is playing now, so mark this one as stopped.
                                activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current track mirrors the player: STREAMING when playing a stream,
                        // PLAYING when playing otherwise, PAUSED when paused. In any other player
                        // state it is left unchanged.
                        if (serviceTrack && currentTrack) {
                            AudioCacheService service;
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                service = activity.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            service.setItemStatus(source, state);
                            result = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String source = playlistItem.uri;
                        if (activity.audioCacheService.containsItem(source)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(source);
                            // Without the service only the cached-flag check runs: a flag with a
                            // present file, or a non-DOWNLOADED entry, is skipped, and any other
                            // entry counts as a change.
                            if (cacheItem.cached) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(source, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(source, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                }
                            }

                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has an item at idx and the service is
     * connected, hands over the playlist and starts the play action for that index. Without a
     * service only the local cursor moves.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(idx) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", idx);
            startService(i);

            // Dropping the title view makes updatePlaybackUi look it up again and set the new
            // now-playing text.
            trackTitleView = null;
            // A lost binding is restored with the same play intent; otherwise the controls refresh
            // now.
            if (!serviceBound) {
                bindPending = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Names the sound type for toasts. Only the ringtone, notification and alarm types are
     * accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resourceId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone target has a phone radio.
     * Each failure shows its own toast. If all pass, SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int idx, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(Radio69294.this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio69294.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", audioItem);
                    startIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(startIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use, and calls before it exists in the layout do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so saved state still carries it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist carrying the same key, order and owner used in
     * onCreate, then asks it to expand the resource arrays and save the result to
     * "Radio69294_playlist.json". The answer comes as PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress shows until then.
     */
    private void startPlaylistExpand() {
        Intent i = new Intent("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio69294_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio69294.this);
        builder.key = "Radio69294/radio_playlist_26";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio69294_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69294_track_files);
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69294_track_titles);
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69294_track_descriptions);
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69294_track_types);

        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69294_playlist.json");
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as its click and context-menu
     * listener; later calls only swap the playlist. The saved scroll position is then restored,
     * and a pending auto-play or load-pending start runs if a service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69294));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start playing if nothing is cued, or if a different playlist is paused
                boolean serviceTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playlistLoadPending) {
                    // Returning here leaves playlistLoadPending untouched when nothing was
                    // pending.
                    return;
                }
                boolean serviceTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceTrack) {
                    playTrack(0);
                }
            }
            // Without a playlist or a service both requests stay pending for onServiceConnected to
            // handle.
            playlistLoadPending = false;
        }
    }

    private void restoreListPosition() {
        // The list position lives in this activity's private preferences under "listIndex" and
        // defaults to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible, such as in
            // an empty list.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    // Save playlist state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat preferences live in one private file shared under this name.
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Without one, the order comes from the local playlist, then from
     * the service, and finally defaults to SEQUENTIAL. A stored string that is not a ShuffleMode
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlaylistActive() {
        // True only when the service's playlist is the same playlist this screen shows; most
        // control updates depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Does nothing unless this playlist is the service's. With a loaded track it sets the
        // title on first lookup, shows the position, and restarts the one-second ticks while
        // playing; removing the old callback first keeps a single tick chain. Without a track it
        // shows 0:00.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(time);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else { // No track loaded, so show 0:00
                setCurrentTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void savePlaylist() {
        // The playlist is published to the manager before the SAVE intent is sent, so the service
        // saves this list; the reply is PLAYLIST_SAVED.
        Intent i = new Intent("com.mivorio.dev396765.app379971.Radio69294.PlaylistManager.action.SAVE",
                null, this, Radio69294_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69294_playlist.json");

        Radio69294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check on writing system settings, so this is always
        // true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == 0) { // TelephonyManager.PHONE_TYPE_NONE
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the item exists; otherwise it records the request
     * so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        boolean needStart;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        } else {
            needStart = true;
        }
        startProgressWhenReady = needStart;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * -1 means the text color is taken from the toolbar theme's primary color; if that theme
     * attribute is missing, the previous textColor stays. The accent is the theme's secondary
     * color based on the text color, or the text color itself. Play, pause and stop are tinted and
     * the title and time text are colored with textColor.
     */
    private void applyToolbarTheme(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            // No color given, so derive the text color from the toolbar theme.
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                swatchTitleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
                textColor = swatchTitleColor;
            }
        } else {
            textColor = swatchTitleColor;
        }

        accentColor = textColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(textColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
