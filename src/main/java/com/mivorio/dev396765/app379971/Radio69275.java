/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for downloads, and turns button, row and context-menu actions
 * into intents or direct calls on those services. The playlist is either built straight from
 * resource arrays or, when those arrays mark it as expandable, requested from
 * Radio69275_PlaylistManager. The manager answers through local broadcasts, while the playlist
 * object itself passes through that class's static setLoadedPlaylist and getLoadedPlaylist.
 * onStart binds both services when not already bound and registers three local receivers, and
 * onStop unbinds and unregisters them again. Track details are fetched by background tasks behind
 * a progress dialog (id 3) and then shown in an info dialog (id 2), with their text kept in fields
 * that survive recreation through the saved-state bundle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Receives its own button clicks in onClick, which handles the play, pause, stop, previous, next,
 * shuffle and repeat ids. It also serves as the adapter's item-click and context-menu callback, so
 * a row hands back only its position and this class looks the track up in playlist.
 */
public class Radio69275 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Theme id from AppUtils.getThemeId, filled in onCreate only while it is still -1. It is also
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultArtwork = -1;
    /**
     * Menu group of a sound request that is waiting on a permission (1 ringtone, 2 notification, 3
     * alarm), or -1 when none is pending. It doubles as the permission request code, so
     * onRequestPermissionsResult receives the group back as its request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, paired with permissionRequestCode.
     * Refusing, cancelling or completing a request puts both back to -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Shared by all instances; isParentReachable asks it about this activity, passing "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean firstRun = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A single Toast reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the visible text instead of queuing one toast after another.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and labels. applyToolbarColors replaces it during onCreate and
     * again whenever the toolbar swatch is ready.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Derived from primaryColor by ThemeUtils.getSecondaryColor when the toolbar theme attribute
     * resolves; otherwise it is a copy of primaryColor.
     */
    private int secondaryColor = 0xdfffffff;
    private int swatchColor;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. onStop
     * reads it to decide whether unbindService is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is started and cleared only in onStop. This stops a repeated onStart
     * from binding a second time before the first connection has arrived.
     */
    private boolean bindRequested = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries in
     * onCreateItemContextMenu and the matching groups in onContextItemSelected. While a flag is
     * false, its entry is neither added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the per-track share entry (group 4). shareMenuVisible separately decides whether the
     * toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Set by the connection callback and nulled in onDestroy; almost every caller checks it for
     * null before use.
     */
    private AudioService audioService;
    /**
     * Flipped on each blink tick. Its value before a tick decides whether that tick shows or hides
     * the time label.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the dialog work in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshAdapter consumes it first resets it to -1, so it is acted on
     * at most once.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays describe a playlist that Radio69275_PlaylistManager must expand,
     * rather than one built in place. It is saved in the bundle and decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Whether the toolbar keeps its refresh action. It is set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), cleared when the
     * fetch ends or is cancelled, and saved as a Parcelable so a recreated activity still knows
     * it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True while the info dialog is meant to be open. onPrepareDialog fills the views only while
     * it is set, and OK and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last stream whose info fetch reported an error. A later request for the same uri
     * skips the fetch and shows only the item's own text. It is volatile and is kept in the
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch. Cancelling the spinner or destroying the activity cancels the task,
     * and the completion paths set this field back to null.
     */
    TrackInfoTask trackInfoTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * When true, track 0 plays once the service and playlist are both ready. onCreate sets it
     * false, and each place that acts on it clears it.
     */
    private boolean playFirstOnLoad;
    /**
     * Started once the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader infoLoader;
    /**
     * Texts for the info dialog. applyStreamInfo fills them for streams, onPrepareDialog hides
     * each section whose string is empty or null, and all six strings are saved in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState, applied through a
     * post in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * reconciles the playlists and starts any pending autoplay; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance. The
            // steps below test audioService for null before relying on it.
            Radio69275.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio69275.this.serviceBound = true;
            // Refreshes the title, elapsed time and play/pause buttons from the service's current
            // state. It does nothing unless the service is playing this playlist.
            Radio69275.this.updateNowPlaying();
            // When the service is paused on this playlist, blinking is stopped so the time label
            // stays as it is.
            if (Radio69275.this.audioService != null && Radio69275.this.isPlayingThisPlaylist()
                    && Radio69275.this.audioService.getState() == AudioService.PlaybackState.Paused
                    && Radio69275.this.blinkHelper != null) {
                Radio69275.this.blinkHelper.stop();
            }

            // Reconciles the two playlists. A non-empty service playlist that isSameAs the local
            // one replaces it, so the rows show the service's instance with its current index. An
            // empty or missing service playlist is given the local one instead, and a non-empty
            // but different service playlist is left alone.
            if (Radio69275.this.playlist != null && Radio69275.this.audioService != null) {
                Playlist servicePlaylist = Radio69275.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio69275.this.playlist.isSameAs(servicePlaylist)) {
                        Radio69275.this.playlist = servicePlaylist;
                        // Player type 3 and auto-play off are set here, just as in playTrack and
                        // in the pause, stop and reset menu actions.
                        Radio69275.this.audioService.playerType = 3;
                        Radio69275.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio69275.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio69275.this.audioService.setPlaylist(Radio69275.this.playlist);
                    Radio69275.this.audioService.playerType = 3;
                    Radio69275.this.audioService.setAutoPlay(false);
                }

                // A pending AutoPlayTrack wins over playFirstOnLoad. Both are cleared, so neither
                // fires again on a later reconnect.
                if (Radio69275.this.autoPlayTrack >= 0) {
                    Radio69275.this.playTrack(Radio69275.this.autoPlayTrack);
                    Radio69275.this.autoPlayTrack = -1;
                    Radio69275.this.playFirstOnLoad = false;
                    return;
                }
                if (Radio69275.this.playFirstOnLoad) {
                    Radio69275.this.playTrack(0);
                    Radio69275.this.playFirstOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio69275.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. It selects "audio_cache.dat", merges
     * "Radio69275_cache.dat", and only after both steps starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio69275.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio69275.this.cacheBound = true;
            Radio69275.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio69275.this.audioCacheService.mergeCacheFile("Radio69275_cache.dat");
            Radio69275.this.cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and services through this field, so it must be set
            // before execute.
            Radio69275.this.cacheSyncTask.activity = Radio69275.this;
            Radio69275.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio69275.this.cacheBound = false;
            Radio69275.this.infoLoader = null;
        }
    };
    // Toggles the elapsed time label on and off while playback is paused or buffering.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTimer tick. Until the time label has been looked up, a tick does
            // nothing and titleVisible stays unchanged.
            if (Radio69275.this.timeCurrentView != null) {
                TextView view = Radio69275.this.timeCurrentView;
                int visibility;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the label's space, so
                // the layout does not shift while it blinks. Example: with titleVisible false the
                // tick hides the label and sets the flag to true, and the next tick shows the
                // label again.
                if (Radio69275.this.titleVisible) {
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio69275.this.titleVisible = !Radio69275.this.titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run writes the position and reposts
     * itself only if isPlaying is still true, so the chain ends by itself on pause or stop. The
     * seek bar is the poster when present, otherwise the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio69275.this.audioService != null) {
                int position;
                if (Radio69275.this.seekBar != null) {
                    // A position of -1 means the service has none and is shown as "0:00"; any
                    // other value is formatted by TimeFormatter.
                    if ((position = Radio69275.this.audioService.getPosition()) != -1) {
                        Radio69275.this.seekBar.setProgress(position);
                        Radio69275.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio69275.this.seekBar.setProgress(position);
                        Radio69275.this.setTimeText("0:00");
                    }

                    if (Radio69275.this.audioService.isPlaying()) {
                        Radio69275.this.seekBar.postDelayed(Radio69275.this.progressUpdater, 1000L);
                    }
                } else {
                    if ((position = Radio69275.this.audioService.getPosition()) != -1) {
                        Radio69275.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio69275.this.setTimeText("0:00");
                    }

                    if (Radio69275.this.audioService.isPlaying()) {
                        Radio69275.this.timeCurrentView.postDelayed(Radio69275.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. A non-empty title gains a bracket with whichever of
     * artist, album and year are non-empty, in that order and comma-separated: title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)", and album "B" alone gives "Song (B)". With
     * no title the uri alone is used, and a null item leaves the text empty. The result is always
     * passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // The title is non-empty on this branch, so a remote item yields the title, a
                // space, then its uri, while any other item keeps the title alone.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs. Id 2 wraps a freshly inflated audio_track_info layout, kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views. Id 3 is an
     * indeterminate spinner, and other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the info dialog by OK or by cancel clears showingTrackInfo.
                        // After that, onPrepareDialog no longer fills the dialog and
                        // onSaveInstanceState stops recording its scroll offset.
                        Radio69275.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio69275.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the fetch and forgets the item.
                        // removeDialog(3) then discards the dialog, so the next showDialog(3)
                        // creates and prepares a new one.
                        if (Radio69275.this.trackInfoTask != null) {
                            Radio69275.this.trackInfoTask.cancel(true);
                            Radio69275.this.trackInfoTask = null;
                            Radio69275.this.gettingTrackInfoItem = null;
                            Radio69275.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each managed dialog is shown. For id 2 it copies the trackInfo strings into the
     * inflated views. For id 3 it starts the fetch that later replaces the spinner with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or null title is shown as the track_has_no_title string.
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // The artist, album, year, stream and description sections each have a heading
                // view, a line view and a text view. All three become VISIBLE together when the
                // string is non-empty and GONE together otherwise, so no empty heading is left on
                // screen; each view is null-checked first.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The offset is applied in a post so the scroll happens after the new text
                        // has been laid out; a scrollTo made before layout would be clamped to the
                        // old content height. The offset is restored only when a description is
                        // shown, since the other branches return without it.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll offset saved before a configuration change.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio69275.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch, so each showDialog(3) launches a new
            // task for gettingTrackInfoItem.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch StreamInfo by uri unless that uri failed last time. In that
                // case the dialog opens at once with StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new MediaLoader.MediaLoadListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo info) {
                                Radio69275.this.showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String html, int code) {
                                Radio69275.this.lastBadHtml = item.uri;
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.gettingTrackInfoItem = item;
                // Asset items are opened through the AssetManager. With playlist folder "radio"
                // and uri "a.mp3" the path is "radio/a.mp3", while a null or empty folder leaves
                // the uri unchanged.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio69275MetadataCallback(this, item));
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for missing or compressed assets. That is
                        // handled below by showing only the item's title and description.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio69275ErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by TrackInfoTask2, which reports through the
                // same kind of Radio69275MetadataCallback as the asset task.
                TrackInfoTask2 uriTask = new TrackInfoTask2(new Radio69275MetadataCallback(this, item));
                this.trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }

            // With no item there is nothing to fetch, so the spinner is closed with a toast and the
            // case is logged.
            if (this.handler != null) {
                this.handler.post(new Radio69275ToastRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Inflates the toolbar menu and trims it to the current flags. The share action is kept with
     * its icon only when shareMenuVisible is set, and the refresh action only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed was recorded in startProgressWhenReady and
        // is started here, now that the item exists. Without the action, refreshMenuItem is nulled
        // so the animation helpers skip it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload together with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles the toolbar actions; any action that reports false also reaches the base class. The
     * repeat entries need a playlist, and both shuffle entries report false even after applying
     * the mode, so the base class sees them too.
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
                // Refresh saves the scroll position first and then asks the manager to expand the
                // playlist again. The PLAYLIST_EXPANDED broadcast later swaps in the result, and
                // restoreListPosition reuses the saved row.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69275");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The share text prefers the service. Its now-playing text is wrapped in
                // listening_to unless it is empty or the no_track placeholder, and the current
                // item's uri is appended when that item is remote. Without a service track, the
                // local playlist's current item is used, and with neither the app name fills the
                // template.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultArtwork)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent through startService with the service's own stop action rather than
                // a direct method call.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each context entry was added with the track position as its item id and the action as its
     * group id. The group therefore picks the action and the id picks the track, while an id of -1
     * is left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                // Sound entries first need permission to change system settings. With it, the flow
                // moves on to the storage-permission step. Without it, the user is asked to open
                // the settings screen while the group and index wait in the pending fields.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // An unknown index or a missing playlist is reported with a toast, and no share
                // sheet opens.
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlaying = this.buildNowPlayingText(item);
                            String text = nowPlaying.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultArtwork)) : nowPlaying;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            default:
                Intent intent;
                switch (groupId) {
                    // Track info stores the item and shows the spinner; onPrepareDialog then
                    // starts the actual fetch.
                    case 6:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.gettingTrackInfoItem = item;
                                this.showDialog(3);
                            }
                        }
                        break;
                    // Download-and-play builds a PLAY intent for AudioService carrying the index,
                    // player type 3, playlist id, manager prefix, optional title and a
                    // PendingIntent that reloads "Radio69275_playlist.json". That intent is
                    // wrapped in its own PendingIntent and handed to the cache service as the
                    // autoplay intent. Each PendingIntent takes a fresh RequestCodes.next() value,
                    // so the system does not reuse an earlier one with the same request code.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69275_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio69275_PlaylistManager.createLoadIntent(this, "Radio69275_playlist.json");
                                playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes out as a DOWNLOAD intent that starts
                                    // AudioCacheService.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio69275");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            // Download only, for downloadable tracks that are not live streams. It
                            // makes the same bound-or-intent choice as above, with autoplay false.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                } else {
                                    this.audioCacheService.download(item.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; this group has no intent
                        // fallback.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    // Both groups play the chosen track by position.
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio69275");
                        break;
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; any other row is ignored.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    // For the current track of this playlist, the playback position is reset.
                    // Whenever a cache service is bound, that uri's stored progress is also set to
                    // 0. The rows are redrawn only when one of these happened, so the current
                    // track with no cache service still counts through resetPosition.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.resetPosition();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file for the track, either directly or through a DELETE
                    // intent to AudioCacheService.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                    this.startService(intent);
                                } else {
                                    this.audioCacheService.deleteCacheFile(item.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
        }

        // Returns true for each group handled above, even when one of its checks skipped the
        // action.
        return true;
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other tapped row plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69275");
    }

    /**
     * Builds the long-press menu for one row, and a row outside the playlist gets no entries. The
     * ringtone entry needs phone service. Download entries need a downloadable item and a bound
     * cache service: a cached track offers only deletion, and an uncached one offers
     * download-and-play, download and cancel.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isDownloadable() && this.audioCacheService != null) {
                if (this.audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    /**
     * Saves the scroll position and a playback snapshot on every pause. configChanging is cleared
     * here and set again only if the platform then calls onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Stores everything onCreate reads back, under the same keys, so changing a key on one side
     * alone loses that value on recreation. The scroll offset is read from the live dialog view,
     * and only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this when the activity is being recreated for a configuration change,
        // which is what marks configChanging.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * settings can now be written and a sound request is pending, the flow continues to the
     * storage-permission step; otherwise the pending request is dropped. The result code is not
     * consulted, only the current permission state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setSoundWithPermission(this.permissionRequestCode, this.pendingItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group stored by setSoundWithPermission: groups 1 and 2 map to
     * sound types 1 and 2, while group 3 (alarm) maps to type 4. A grant result of 0 is
     * PackageManager.PERMISSION_GRANTED, and a denial or an empty result array does nothing. The
     * pending fields are cleared after every result, including results for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or index 0 when
     * there is no playlist. Pause and stop send the service's own actions. Previous and next drive
     * the service only when it holds this playlist; otherwise they move the local playlist's
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69275");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        // MANUAL is the advance reason for a user-driven step of the local cursor.
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode from
                // getPlaylistMode, with a toast naming the new state.
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                }

                if (id == R.id.indicator_repeat) {
                    // The next mode follows the playlist's current repeat mode.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                    // cycle starts from OFF.
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, all of which
     * onStop releases. broadcastManager is assigned in onCreate, which has run by now.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds with BIND_AUTO_CREATE, so the service is created if it is not
        // running. bindRequested blocks a duplicate bind until the connection arrives or onStop
        // resets it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, and onStop nulls the field after
        // unregistering, so at most one registration of each exists.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // With no service reference this does nothing, and onServiceConnected repeats it once the
        // connection arrives.
        this.updateNowPlaying();
    }

    /**
     * Undoes onStart and persists state. An expandable playlist is saved unless the manager is
     * already saving or expanding. The sync task is cancelled so its loop ends at the next track.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio69275_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stops the progress chain that was posted on the time label.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }

        // Nulling trackTitleView makes setTrackTitle look the label up again. It also lets
        // updateNowPlaying, which writes the title only while this field is null, rewrite the
        // title after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Sets up the views, restores the dialog and refresh state from the bundle, and then obtains
     * the playlist. Unless the manager is already loading or expanding, an expandable playlist is
     * requested from the manager, while a fixed playlist is built at once from the four resource
     * arrays. When the manager is busy, its broadcast delivers the result later.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio69275_activity_title);
        // The controls stub is inflated with radio_controls. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stubController = (ViewStub) this.findViewById(R.id.music_controls);
        if (stubController != null) {
            stubController.setLayoutResource(R.layout.radio_controls);
            stubController.setInflatedId(View.NO_ID);
            if (stubController.inflate() == null) {
                stubController.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is still null, and this activity becomes
        // its click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultArtwork == -1) {
            this.defaultArtwork = AppUtils.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo also becomes true when an info fetch was in flight. The playlist load
        // below then uses a maximum age of 0 instead of one day.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restored status text goes back onto the title label at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so recreating the activity does
        // not request the track again.
        if (launchIntent != null && bundle == null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnLoad = false;
        if (!Radio69275_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the track types and track files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio69275_track_types, R.array.Radio69275_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day is 86,400,000 ms, that is 24 × 60 × 60 × 1000. This age is passed unless
                // an info dialog is showing or being restored.
                this.loadPlaylistService(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Fixed playlists use the key "Radio69275/radio_playlist_22", the stored shuffle
                // mode, repeat OFF and this class's name as owner. expandPlaylist builds the same
                // settings without tracks.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio69275/radio_playlist_22";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio69275_track_files, R.array.Radio69275_track_titles, R.array.Radio69275_track_descriptions, R.array.Radio69275_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh launch while the manager is busy, the expandable and refresh flags are
            // computed here; after recreation they come from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio69275_track_types, R.array.Radio69275_track_files);
            }

            // An expansion already under way shows the refresh animation, or queues it until the
            // menu exists.
            if (Radio69275_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        // Loads the ad banner into contentAdLayout; onDelayedAdLoad repeats this later.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to take the primary colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio69275_activity_title);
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
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A foreground of -1 means no swatch colour and leaves the controls background unchanged. The
     * background value goes to applyToolbarColors, where -1 again falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int foreground, int background) {
        if (foreground != -1) {
            swatchColor = foreground;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(background);
    }

    /**
     * Only expandable playlists react: the ad state is reset and the manager's stored status
     * decides the next step. EXPANDED starts a fresh expansion, SAVED reloads the file with a
     * one-day maximum age, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio69275_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down. The blink timer is stopped so its runnable no longer touches the label.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * True only when the service exists and its playlist isSameAs the local one; a null local
     * playlist gives false. Most of the service-driven UI updates are gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The playlist is handed over through the static setLoadedPlaylist before the SAVE intent
     * starts the manager, so it is already in place when the manager takes the intent. The file
     * name is the same one used for loading and expanding.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.action.SAVE", null, this, Radio69275_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69275_playlist.json");
        Radio69275_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Asks the manager to load "Radio69275_playlist.json", passing the maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.action.LOAD", null, this, Radio69275_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69275_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * The local cursor moves even without a service, but playback starts only when the adapter has
     * an item at that index and the service is known. trackTitleView is nulled so updateNowPlaying
     * rewrites the title. When the service is not bound, the same PLAY intent is used to bind, and
     * onServiceConnected then refreshes the display.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * Called with fetched stream info, or with StreamInfo.empty() for a stream that failed last
     * time. It clears the pending fetch at once and posts the dialog work to the main handler.
     * There the spinner is removed, the texts are filled, the scroll offset is reset and
     * showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the views only
     * while that flag is set. The analytics label depends on whether the uri matches the last
     * failing one.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio69275.this.removeDialog(3);
                    Radio69275.this.applyStreamInfo(item, info);
                    Radio69275.this.trackInfoScrollY = 0;
                    Radio69275.this.showingTrackInfo = true;
                    Radio69275.this.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", Radio69275.this.isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    /** Drops the track-info dialog, so the next showDialog builds it afresh. */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    /** A fresh info view opens scrolled to the top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * With real stream info, the title becomes the item title, two line separators and the current
     * song title, when a song title exists. The stream section then lists online status, current
     * and unique listeners, peak, maximum and bitrate, one per line. With null or the empty
     * instance, only the item title is used and the stream section is empty. Artist, album and
     * year are always set to "", so those sections stay hidden, and the description comes from the
     * item.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Acts only when the service is playing this playlist. The title is written only while
     * trackTitleView is null, that is after onStop or playTrack cleared it, while the time label
     * is written on every call. The progress runnable is removed before being reposted, so
     * repeated calls do not stack chains on the time label.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * When both buttons exist, exactly one of them is visible: pause only while playing and while
     * the service holds this playlist. Each button is looked up again if its field is null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is recorded even when the label is missing. onSaveInstanceState keeps it, and the
     * Stopped and now-playing handlers compare against it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Maps sound types to display names: 1 is the ringtone, 2 the notification sound and 4 the
     * alarm sound. Any other type, 3 included, throws IllegalArgumentException. Callers pass the
     * sound type, not the menu group.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * -1 means take the primary colour from the toolbar theme; if the theme attribute does not
     * resolve, the previous primaryColor stays. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps each icon's shape and replaces its colour, and the title and time texts
     * take the same colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the track must not be a live stream, and a ringtone needs phone service. Each
     * failed check shows a toast naming the reason. Only after all pass does SetRingtoneService
     * start with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as having a phone. Otherwise PHONE_TYPE_NONE (0) means the
     * device has no phone service.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, whose value is "mounted".
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Second step of a sound request. The group and index are stored first so the asynchronous
     * permission result can finish the job. Without storage permission, a rationale dialog appears
     * when the platform asks for one; otherwise the permission is requested with the group as
     * request code, and onRequestPermissionsResult continues from there. With the permission,
     * group 3 maps to type 4 and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Negative or any other button drops the pending request. Only positive
                        // asks the system, using the stored group as the request code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio69275.this.permissionRequestCode = -1;
                                Radio69275.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio69275.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio69275.this.permissionRequestCode);
                                return;
                            default:
                                Radio69275.this.permissionRequestCode = -1;
                                Radio69275.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio69275.this.permissionRequestCode = -1;
                        Radio69275.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                this.setAsSound(index, 1);
                break;
            case 2:
                this.setAsSound(index, 2);
                break;
            case 3:
                this.setAsSound(index, 4);
                break;
            default:
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Positive opens the system write-settings page for this package with request code 50, which
     * onActivityResult checks. Negative, any other button and cancel all drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = index;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio69275.this.permissionRequestCode = -1;
                        Radio69275.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                        Radio69275.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Radio69275.this.permissionRequestCode = -1;
                        Radio69275.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio69275.this.permissionRequestCode = -1;
                Radio69275.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps that name to. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track if it is the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service playlist, the loaded one is handed over directly. A service playlist
        // that neither matches nor isSameAs the loaded one is left untouched, and nothing is
        // handed over. One that isSameAs it keeps its place: the service's current index is reused
        // if its item equals the service's current item, and otherwise that item is looked up in
        // the loaded playlist, first as an object and then by uri. The service's playback state is
        // copied onto the loaded playlist before the hand-over.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter with the radio row layout on first use and afterwards only swaps its
     * playlist, then restores the scroll position. A pending AutoPlayTrack plays when the service
     * is stopped, or paused on a different list, and the pending index is cleared either way.
     * Example: with the service paused on this same list, nothing plays, yet the index is still
     * cleared. playFirstOnLoad follows the same rule with track 0.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio69275));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped OR (paused AND a different
                // list).
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.playFirstOnLoad) {
                    return;
                }
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }

    /**
     * Passes a playlist with only its settings (key, modes and owner, no tracks) through
     * setLoadedPlaylist, then asks the manager to expand it from the four resource arrays and save
     * the result to the same file. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio69275_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio69275/radio_playlist_22";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio69275_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69275_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69275_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69275_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69275_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69275_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object. It then stores the mode's name under "PLAYLIST_MODE" with commit, which writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved mode comes first, then the local or service playlist, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the service first, then the local playlist, then stores "REPEAT_MODE".
     * PlaylistManagerReceiver resets loaded and expanded playlists to OFF whatever this stored
     * value is.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Shared audio preferences file, separate from the per-activity getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, storing -1 (no row fully visible) as 0. When a playlist
     * exists, the playback state name and the current index are saved alongside it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the refresh item available, its action view is expanded now; otherwise
     * startProgressWhenReady keeps the request for onCreateOptionsMenu. The flag also survives
     * recreation through the bundle.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view if there is one and clears any queued request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * A null uri counts as not different and so never triggers a fetch, while a null lastBadHtml
     * makes every non-null uri different.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // Reconciles the audio cache entries with the current playlist and playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, set before execute; doInBackground reads its playlist and services
         * from the worker thread.
         */
        Radio69275 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist once on a worker thread and stops early when cancelled. For each
         * track with a cache entry, it checks the downloaded flag against the file on disk. A
         * flagged entry whose file is gone is unflagged, and an unflagged DOWNLOADED entry is
         * flagged if its file exists or reset to NONE if not. The returned Boolean says whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // NetworkState.isOnline gates the restart of queued downloads below.
                boolean cellular = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // A QUEUED entry restarts its download when online, for
                                // downloadable tracks that are not live streams. A PLAYING or
                                // STREAMING entry that is not the service's current track becomes
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (cellular && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of the service's playlist receives the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state the loop moves on without writing.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState playbackState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-flag check runs.
                    int size = this.activity.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread and redraws the rows only if the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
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
     * Ignores every broadcast unless the service is playing this playlist, so playback of another
     * list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing sets the title, shows the pause button at once, starts blinking
                    // and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play and starts blinking. It clears the
                    // title unless the title already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and stops blinking, leaving the time label as the last
                    // tick left it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the current row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position defaults to 0 when the extra is absent, and goes to the seek bar when
            // there is one and to the time label in both cases.
            if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                position = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty text becomes the no_track placeholder. A real text that arrives while the
            // player is stopped is blanked, unless the title already shows the placeholder.
            if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Of the last two actions only ERROR has an effect here, putting its message in the
            // title; TRACK_CHANGED changes nothing.
            if (!"com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both swap in the playlist from
     * getLoadedPlaylist, force repeat OFF, reapply the stored shuffle mode, sync it into the
     * service and rebuild the rows; LOADED also saves it back and refreshes the now-playing
     * display. NOT_LOADED triggers an expansion, and an ERROR with status ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out before the swap: it is true when the service exists and
                // either has no playlist or holds the same list as the old local one. The new
                // playlist is handed to the service again only in that case.
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio69275_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saving right after a load writes the list back with its new repeat and
                    // shuffle modes.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                        blinkHelper.stop();
                    }
                }
                return;
            }
            if ("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expansion from the
                // resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio69275_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when getLoadedPlaylist returned null.
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app379971.Radio69275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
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
}
