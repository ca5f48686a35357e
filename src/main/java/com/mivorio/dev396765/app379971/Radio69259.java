/*
 * Shows a fixed set of radio tracks from resource arrays as a list and plays them through a bound
 * audio service, keeping the list, the player controls and the cache states in step with that
 * service. The playlist is either built straight from the arrays in onCreate or, when entries need
 * expanding, loaded or expanded by a playlist manager service, which replies with local broadcasts
 * to PlaylistManagerReceiver; both paths end in refreshPlaylistView. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes each of these steps. Context
 * menu actions, keyed by group id, set sounds after permission checks, share text, fetch track
 * info into dialogs 2 and 3, or drive downloads.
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
 * The activity is its own listener for row clicks, row context menus and control clicks; onCreate
 * wires the play, pause and stop buttons to onClick, and the adapter built in refreshPlaylistView
 * receives this instance for the two list callbacks.
 */
public class Radio69259 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private View trackInfoView;

    // Used to remember the scroll position in the view of the track info
    int trackInfoScrollY;

    // Item whose track info is being retrieved
    AudioItem gettingTrackItem;

    // Contents of the track info, if returned
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // True while the track info dialog is shown
    boolean showingTrackInfo;

    // AsyncTask thread used for retrieving track info
    TrackInfoTask trackInfoTask;

    // Last stream whose 7.html status page was determined to be bad
    volatile String lastBadHtml;

    // Playlist
    private Playlist playlist;

    // True when the playlist has entries that have to be expanded by the playlist manager
    private boolean playlistExpandable;

    // When set, playback of the first track starts once the playlist is ready
    private boolean needsPlaylistRefresh;

    // Toolbar
    private int toolbarColor;
    /**
     * Starting colors only; applyToolbarColor replaces primaryColor from the toolbar theme or the
     * swatch color, and accentColor from the theme's secondary color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    // Streaming mode specified in preferences
    private PlayerType streamMode = PlayerType.STREAM;

    protected RecyclerView recyclerView; // Declare Recycler View
    protected LinearLayoutManager layoutManager; // Declare Layout Manager

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null, so repeated starts never register twice.
     */
    private Radio69259.AudioServiceReceiver audioServiceReceiver;
    private Radio69259.SetRingtoneReceiver setRingtoneReceiver;
    private Radio69259.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created each time the cache service connects and cancelled in onStop, so a background pass
     * never outlives the service binding that started it.
     */
    private Radio69259.CacheSyncTask cacheSyncTask;
    /**
     * Together with pendingSoundType this carries a sound request across the rationale dialog, the
     * system permission prompt and the write-settings screen; -1 in either field means nothing is
     * pending. pendingSoundType holds the list position of the track, which
     * onRequestPermissionsResult passes to setTrackAsSound.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; while it is null, showRefreshAction
     * only records its request in startProgressWhenReady, and the menu replays that request once
     * it is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist
     * needs expanding and is saved in the instance state so the menu stays the same after
     * recreation.
     */
    private boolean needRefreshAction;

    // Status bar
    private String statusText;

    // Player controls
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast is kept and reused by showToast, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    // Services
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested marks a bind that is still
     * pending, so onStart and playTrack do not issue a second bindService before the first
     * connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Mirrors the cache service binding; onStart binds only while this is false and onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;

    // Flags for including menu items
    private boolean canSetRingtone = false;
    /**
     * These flags gate the ringtone, notification and alarm entries in onCreateItemContextMenu,
     * and onContextItemSelected checks the same flag again before acting on a chosen entry.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true the share item is pinned to the toolbar in onCreateOptionsMenu; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Toggled by the blinker on each tick, so the time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post track-info work and error runnables onto the main thread, where dialogs may be
     * shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Filled lazily in onCreate from AppUtils and later used to look up the app name for share
     * text when no track text is available.
     */
    int toolbarThemeId = -1;
    private int displayRotation = -1;
    private boolean retainingInstance;

    // Track to start playing once the playlist is ready, -1 for none
    private int autoPlayTrack = -1;

    /**
     * A base color of -1 means derive the color from the toolbar theme attribute; if that
     * attribute resolves to 0, primaryColor keeps its previous value, so the first call leaves the
     * field default in place. Any other value is used as the primary color directly.
     */
    private void applyToolbarColor(int baseColor) {
        if (baseColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = baseColor;
            }
        } else {
            primaryColor = baseColor;
        }
        // The accent starts equal to the primary color and is replaced only when a toolbar theme
        // resolves, in which case the theme's secondary color is taken with the primary color
        // passed as the fallback.
        accentColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // Each lookup is null-checked because the controls come from the inflated view stub and a
        // layout may lack some of them; the play, pause and stop icons are tinted and the title
        // and time texts recolored with the primary color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so it is treated as
     * allowed; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   // SDK 23
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Asks the playlist manager service to expand the track arrays into a full playlist. The
     * result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver,
     * which hides the refresh progress again.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder pb;
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69259_PlaylistManager.class);

        pb = new Playlist.PlaylistBuilder(this);
        // Same key as the playlist built directly in onCreate, so both paths produce a playlist
        // under one name.
        pb.key = "Radio69259/radio_playlist_17";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getPlaybackOrder();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        // The empty template, with its expand, shuffle and repeat modes and owner class, is stored
        // in the manager's static slot before the service is started with the resource arrays.
        Radio69259_PlaylistManager.setCurrentPlaylist(pb.build());

        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69259_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69259_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69259_track_descriptions);

        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69259_track_types);


        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69259_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // of the receiver does not call savePlaylistFile itself.
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        // Shows the refresh progress now; if the menu does not exist yet, the request is replayed
        // from onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Builds the share text for an item and wraps it in the listening_to format string. A null
     * item or an item without title and uri still yields that string with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            final String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                text = itemTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only present parts go inside the parentheses, comma separated. For title "Song",
                // no album, artist "Band", year "1999", the text becomes "Song (Band, 1999)"; with
                // only a year it becomes "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String embeddedInfo = text + " (";

                    if (hasAlbum) {
                        embeddedInfo += album;
                        if (hasArtist) {
                            embeddedInfo += ", " + artist;
                        }

                        if (hasYear) {
                            embeddedInfo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            embeddedInfo += artist;
                            if (hasYear) {
                                embeddedInfo += ", " + year;
                            }
                        } else if (hasYear) {
                            embeddedInfo += year;
                        }
                    }

                    embeddedInfo += ")";

                    text = embeddedInfo;
                }

                // For remote items the uri is appended after a space, so the shared text carries
                // the address of the stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the uri alone is used, and without either the text stays empty.
                final String itemUrl = item.uri;

                if (itemUrl != null && itemUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Always returns "radio_event"; the lowercasing is applied to a constant.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A named preference file rather than the activity's own getPreferences file, so the repeat
     * and shuffle modes are kept apart from the scroll position and track index stored by
     * saveScrollPosition.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app379971.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. A saved string must match a ShuffleMode constant, since
     * valueOf throws IllegalArgumentException otherwise.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the list index stored by saveScrollPosition, defaulting to 0 when nothing was saved,
     * and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current track in
     * the activity's own preferences. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position;
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The type values match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4); any other value throws. setTrackAsSound passes these constants, not the
     * request codes 1 to 3.
     */
    private String getSoundTypeName(int type) {
        String text = "";

        switch (type) {
            case 1:
                text = getString(R.string.ringtone);
                break;
            case 2:
                text = getString(R.string.notification_sound);
                break;
            case 4:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

    private boolean hasTelephony() {
        final TelephonyManager systemService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; otherwise the device counts only
        // when its phone type is not PHONE_TYPE_NONE, which is 0.
        return systemService == null || systemService.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // The string matches Environment.MEDIA_MOUNTED, so read-only or absent storage counts as
        // not mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.action.LOAD", null, this, Radio69259_PlaylistManager.class);

        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69259_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can show the progress once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request as well, so a menu built later does not start a progress
     * view that is no longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * False for a null uri as well as for the uri last recorded as bad, so callers treat both as
     * not worth a new status lookup.
     */
    private boolean isDifferentFromLastBad(String contents) {
        return contents != null && !contents.equals(lastBadHtml);
    }

    // True when a cached file exists for the given cache entry
    private boolean isCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist; most UI updates and broadcast handling are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stopping also forces the time text visible, because the blinker may have left it invisible
     * in the middle of a cycle.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only when
     * trackTitleView is null, which playTrack and onStop arrange by clearing the field.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                // The service reports -1 when it has no position, which is shown as "0:00";
                // otherwise the milliseconds are formatted by TimeFormatter.
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the pending tick before posting a new one keeps at most one
                    // timeUpdater scheduled on this view.
                    timeCurrentView.removeCallbacks(timeUpdater);
                    timeCurrentView.postDelayed(timeUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the playlist's current index to the chosen row and sends the service a play action
     * carrying that index. The item is looked up through the adapter; when the adapter, the item
     * or the service is missing nothing starts, though the current index has already moved.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        Intent serviceIntent;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Clearing the cached view makes updatePlaybackUi re-read the now-playing text for
                // the new track.
                trackTitleView = null;
                // When the service is not bound yet, the same intent is used to bind, and
                // onServiceConnected then refreshes the UI; otherwise the UI is refreshed right
                // away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if it was dropped in onStop, then resets it and the time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stores the current playlist in the manager's static slot and asks it to save to the JSON
     * file; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistFile() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.action.SAVE", null, this, Radio69259_PlaylistManager.class);

        playlistManagerIntent.putExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.FILENAME", "Radio69259_playlist.json");
        Radio69259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll position and starts any pending playback. Returns at once when the list
     * view does not exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69259);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without a bound service the pending flags are left alone, and onServiceConnected acts on
        // them when the connection arrives.
        if (playlist != null && audioService != null) {
            Playlist activePlaylist;

            // A track index passed in the starting intent takes precedence over
            // needsPlaylistRefresh. Playback starts only if the service is stopped, or paused on a
            // different playlist, so a track of this playlist that is playing or paused is not
            // interrupted. Both flags are cleared either way.
            if (autoPlayTrack >= 0) {
                activePlaylist = audioService.getPlaylist();
                final boolean isPlayingPlaylist = playlist.isSameAs(activePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                needsPlaylistRefresh = false;
            } else if (needsPlaylistRefresh) {
                activePlaylist = audioService.getPlaylist();
                final boolean isPlayingPlaylist = playlist.isSameAs(activePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * The view is looked up lazily because onStop and the stub inflation may leave the field
     * unset.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, then saves it under REPEAT_MODE in the
     * audio preferences; a toast is shown only when a message is passed, so the options menu path
     * stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on this activity's playlist and on whatever playlist the service holds, then
     * saves it under PLAYLIST_MODE, which getPlaybackOrder reads before anything else.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is shown only when the service plays this playlist, so a track from
        // another playlist leaves the play button visible here.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * statusText keeps the last title so it can be saved in the instance state and compared with
     * the no_track string when playback stops.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playing track
     * selected. If the service's playlist matches the old one, the new list keeps its own index;
     * if it matches neither, the method returns without touching the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist2) {
        if (audioService != null && newPlaylist2 != null) {
            final Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist2)) {
                        return;
                    }

                    int currentIndex;
                    currentIndex = current.getCurrentIndex();
                    // The service's index is trusted only when the item at it is the item actually
                    // playing. Otherwise the new playlist is searched by item, then by uri: a
                    // station at index 3 of the old list that sits at index 5 of the expanded list
                    // is found at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist2.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist2.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist2.isValidIndex(currentIndex)) {
                        newPlaylist2.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied only when the service already had a playlist; a
                // service without one simply receives the new list.
                newPlaylist2.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist2);
            audioService.playerType = 3;
        }
    }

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
     * Checks in order external storage, the playlist, the index, that the item is not a live
     * stream, and that ringtones are only set on devices with telephony; each failure shows its
     * own toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check; only type 1, the
                        // ringtone, requires it.
                        if (hasTelephony() || type != 1) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. The pending fields are set
     * first so the rationale dialog and onRequestPermissionsResult can pick the request up again;
     * when storage permission is already granted the sound is set at once and the pending state
     * cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = trackIndex;

        final int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, so onRequestPermissionsResult receives 1,
                                        // 2 or 3 and maps it to a sound type.
                                        ActivityCompat.requestPermissions(
                                                Radio69259.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio69259.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int ringtoneType = 0;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Stores the pending request, then offers the system screen for writing settings for this
     * package. It is started with request code 50, which onActivityResult matches to recheck the
     * permission and resume.
     */
    private void showWriteSettingsDialog(int requestType, int position) {

        pendingPermissionRequest = requestType;
        pendingSoundType = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app379971"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelling with back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so a track from another playlist never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context localContext, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // The player state has changed
            if ("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other value.
                final String stateName = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing and Playing show the pause button and stop blinking; Paused shows play
                // and blinks the time; Stopped resets the seek bar and time and shows play.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track
                        // message, so that message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so their playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int trackPosition = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                } else {
                    final int trackPosition = intent.getIntExtra("com.mivorio.dev396765.app379971.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                }
            } else if ("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked, unless the status already shows no_track, so a stopped
                // player does not show a stale title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitleText(title);
            } else if ("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title line; broadcasts without a
                // message change nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's replies and installs the resulting playlist. LOADED and
     * EXPANDED both adopt the manager's current playlist, but only LOADED saves it, refreshes the
     * controls and restarts blinking; NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist newPlaylist;
            boolean playingPlaylist;

            if ("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playingPlaylist = true;
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, and only then is the new playlist handed to the
                // service below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode;
                repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode;
                // Read before the field is replaced, so when nothing is saved the fallback comes
                // from the old playlist's mode, not the new one's.
                shuffleMode = getPlaybackOrder();

                newPlaylist = Radio69259_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Saves the loaded playlist back to its file through the manager.
                    savePlaylistFile();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused track of this playlist resumes its blinking after the list has been
                    // replaced.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist within the age limit, so the arrays are expanded from
                // scratch.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode;
                repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getPlaybackOrder();

                newPlaylist = Radio69259_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress view is hidden whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev396765.app379971.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // hides the refresh progress, and other statuses leave the UI unchanged.
                    final PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context localContext, Intent intent) {
        }
    }

    /**
     * On connection the activity takes the service from the binder and reconciles playlists. An
     * empty service receives this playlist; a service holding the same playlist has its instance
     * adopted, so the activity, adapter and service share one object; a different non-empty
     * playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Runs before the playlist reconciliation, so a track already playing from this
            // playlist shows its title and time as soon as the service connects.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            Playlist activePlaylist;
            if (playlist != null && audioService != null) {
                activePlaylist = audioService.getPlaylist();

                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // Pending playback from the starting intent or a refresh starts here when the
                // playlist was ready before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else {
                    if (needsPlaylistRefresh) {
                        playTrack(0);
                        needsPlaylistRefresh = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file and merges this activity's own cache file
     * into it, then starts a background pass that brings the cache states in line with the
     * playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio69259_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio69259.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /**
     * Reconciles the cache entry of each playlist item on a background thread and reports whether
     * anything changed. With a bound audio service it also restarts queued downloads, clears stale
     * playing or streaming states and marks the current item; without one only the cached and
     * downloaded states are checked. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio69259 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean stateChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = isExternalStorageMounted();
                boolean downloadEnabled = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist a placeholder item is used, so
                    // isPlayingItem below compares against it instead of the service's track.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            CacheItem.CacheState currentState;
                            CacheItem cacheItem;

                            if (activity.audioCacheService.containsItem(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);

                                // A cached entry stays flagged only while caching is possible and
                                // its file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    // If the state on the file was set to permanent, but that particular persistence/caching setting
                                    // is off, undo the permanent setting
                                    if (!cachingEnabled || !activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    currentState = cacheItem.state;

                                    // A finished download becomes cached when storage is mounted
                                    // and the file exists; otherwise its state is reset to NONE so
                                    // it can be queued again.
                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded item becomes permanent when caching is on and its file exists,
                                        // otherwise its state is reset
                                        if (cachingEnabled && activity.isCached(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }

                                // If this track is currently queued, restart the download if the download setting is on
                                currentState = cacheItem.state;

                                // Queued downloads restart only while the device is online, and
                                // only for downloadable items that are not live streams.
                                if (downloadEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    // If this track thinks it's still playing or streaming, but
                                    // isn't the expected item in the playing playlist,
                                    // make sure the cache state for the track lets users queue it
                                    if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                        // An entry still marked playing or streaming that is not
                                        // the service's current track is set to STOPPED, so the
                                        // row no longer shows it as active.
                                        if (!playingPlaylist || !isPlayingItem) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            stateChanged = true;
                                        }
                                    }
                                }
                            }

                            // If this item is supposed to be playing right now according to the playing playlist,
                            // make sure its cache state reflects the playback state of AudioService
                            if (playingPlaylist && isPlayingItem) {
                                // The state follows the service: playing and streaming gives
                                // STREAMING, playing otherwise gives PLAYING, paused gives PAUSED;
                                // any other state leaves the entry untouched.
                                CacheItem.CacheState newState = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(url, newState);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no current track to compare, so only the
                    // cached and downloaded states are reconciled.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            CacheItem cacheItem;

                            if (activity.audioCacheService.containsItem(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // If the state on the file was set to permanent, but that particular persistence/caching setting
                                    // is off, undo the permanent setting
                                    if (!cachingEnabled || !activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    CacheItem.CacheState currentState = cacheItem.state;
                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded item becomes permanent when caching is on and its file exists,
                                        // otherwise its state is reset
                                        if (cachingEnabled && activity.isCached(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return stateChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when the
            // task was not cancelled and some state changed.
            Boolean bValue = (Boolean) result;

            if (!isCancelled()) {
                // If changes were made to any cache states, update the recycler view
                if (bValue && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final String activityTitleLcl = getString(R.string.Radio69259_activity_title);
        return activityTitleLcl;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String activityTypeLcl = "Radio";
        return activityTypeLcl;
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen opened by showWriteSettingsDialog.
        // When writing is now allowed and a request is pending, it continues with the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingSoundType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop act through service intents only while the
     * service is bound; previous and next go to the service when it plays this playlist, and
     * otherwise only move the list's selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            Intent serviceIntent;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request falls back to index 0.
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69259");
                    return;
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return;
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return;
                }

            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE based on getPlaybackOrder, so the saved
                // preference decides the current state and the toast names the new one.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or a null
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    /**
     * Inflates the radio controls into their stub, wires the buttons and the list, restores saved
     * state, then either waits for the playlist manager or builds the playlist now. Services and
     * receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio69259_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);

            View infFlated = viewStub.inflate();
            if (infFlated == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler); // Assign RecyclerView

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarThemeId == -1) {
            toolbarThemeId = AppUtils.getThemeId(this);
        }

        // True when the track info dialog is showing or its info is still being retrieved
        boolean restoringState = false;

        // restoringState is true when the info dialog was showing or a track-info fetch was
        // pending; it makes the playlist load below accept a saved file of any age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringState = true;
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
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent starterIntent = getIntent();
        // The auto-play track is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (starterIntent != null && savedInstanceState == null) {
            autoPlayTrack = starterIntent.getIntExtra("AutoPlayTrack", -1);
            starterIntent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;

        Playlist newPlaylist2;

        // When the manager is already loading or expanding, no new request is sent; the expandable
        // flag is recomputed only on a fresh start, and the progress is shown if an expansion is
        // running.
        if (Radio69259_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio69259_track_types,
                        R.array.Radio69259_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio69259_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69259_track_types, R.array.Radio69259_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads with a maximum age of 86400000 ms, which is 24 × 60 × 60 × 1000, one day;
                // while restoring the track-info state the age limit is 0.
                loadPlaylist(!showingTrackInfo && !restoringState ? 86400000L : 0L);
            } else {
                // Without expandable entries the playlist is built directly from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio69259/radio_playlist_17";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio69259_track_files,
                        R.array.Radio69259_track_titles,
                        R.array.Radio69259_track_descriptions,
                        R.array.Radio69259_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                newPlaylist2 = trackBuilder.build();
                playlist = newPlaylist2;
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady calls applyToolbarColor
        // again later with its own colors.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows the track info, and its view is kept in trackInfoView for onPrepareDialog to
     * fill; both of its exits clear showingTrackInfo. Dialog 3 is an indeterminate progress shown
     * while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Radio69259.this)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the fetch and removes dialog 3, so the
                        // next request builds a fresh one; without a running task nothing is
                        // cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned or removed according to showShareAction; the refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each entry uses its group id as the action and its item id as the list position, which
     * onContextItemSelected reads back. Entries are added only for a valid position; the info
     * entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Download entries need a downloadable item and a bound cache service: a cached
                // item offers delete, any other offers download and play, download, and cancel.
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
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same content layout used in onCreate.
        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the service reference dropped before the activity goes
        // away, and the time text is left visible.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; a valid row starts playing and records a play event.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio69259");
        }
    }

    /**
     * The menu item id holds the list position, and the group id holds the action. Groups 1 to 4,
     * 6, 11 to 13 and 19 are added in onCreateItemContextMenu, while 14 to 18 come from the list
     * adapter's own menus.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        Intent intent;
        boolean handled = true;
        int position = menuItem.getItemId();

        // An item id of -1 carries no list position, so the selection goes to the superclass.
        if (position == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (canSetRingtone) {
                        // Setting a sound needs write-settings access first, then the storage
                        // permission; without the first, the settings dialog is shown with the
                        // request kept pending.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            showWriteSettingsDialog(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            showWriteSettingsDialog(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            showWriteSettingsDialog(3, position);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(position);

                            if (item != null) {
                                // getNowPlayingText wraps its text in the listening_to string, so
                                // the app-name fallback below only replaces an empty result.
                                String text = getNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarThemeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                default:
                    switch (menuItem.getGroupId()) {
                        case 6:
                            if (playlist != null) {
                                item = playlist.getItem(position);

                                if (item != null) {
                                    // Only the item is recorded here; showing dialog 3 triggers
                                    // onPrepareDialog, which starts the fetch for
                                    // gettingTrackItem.
                                    gettingTrackItem = item;
                                    showDialog(3);
                                }
                            }
                            break;
                        case 11:
                            // Download the track and start playing it when the download is done
                            if (playlist != null) {
                                item = playlist.getItem(position);

                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Builds a PLAY intent for this position and playlist, wrapped
                                    // in a PendingIntent that the cache service fires once the
                                    // download ends. A second PendingIntent for reloading the
                                    // playlist file is embedded in it. Each PendingIntent takes
                                    // its own request code from RequestCodes.next, so neither
                                    // replaces the other.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = item.title;

                                    Intent playIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_MANAGER_PREFIX", Radio69259_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev396765.app379971.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio69259_PlaylistManager.createLoadIntent(this, "Radio69259_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (playPendingIntent != null) {
                                        // With the cache service bound the download starts
                                        // directly; otherwise a DOWNLOAD intent carrying the
                                        // pending play intent starts the service.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Radio", "Play", "Radio69259");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            // Download the track
                            if (playlist != null) {
                                item = playlist.getItem(position);

                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Without a bound cache service the download is requested
                                    // through a service intent with AUTOPLAY false.
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev396765.app379971.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancel the download
                            if (playlist != null && audioCacheService != null) {
                                item = playlist.getItem(position);

                                if (item != null) {
                                    audioCacheService.cancelDownload(item.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            playTrack(position);

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio69259");
                            break;
                        case 16:
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service is playing.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean cacheChanged = false;

                                // Resetting progress on the current track also rewinds the
                                // service; for other rows only the stored cache progress is set to
                                // 0. The rows are redrawn when either changed.
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPosition();
                                    if (audioCacheService != null) {
                                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                                    }
                                    cacheChanged = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                                    cacheChanged = true;
                                }

                                if (cacheChanged) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Delete the downloaded file
                            if (playlist != null) {
                                item = playlist.getItem(position);

                                if (item != null) {
                                    // Without a bound cache service the delete goes through a
                                    // DELETE service intent carrying the item's uri.
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app379971.extra.FROM_URI", item.uri);
                                        startService(intent);
                                    } else {
                                        audioCacheService.deleteCacheFile(item.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            handled = super.onContextItemSelected(menuItem);
                    }
            }
        }

        return handled;
    }

    /**
     * Handles the options menu; unhandled items go to the superclass. The repeat items need a
     * playlist, and the shuffle items set the mode and are still passed on to the superclass
     * because handled is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final Playlist.RepeatMode repeatMode;
        final Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so the list can
                // return there when the expanded playlist is shown.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69259");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                handled = false;
                break;
            case R.id.share:
                String nowPlayingText = "";

                // Prefers the service's now-playing text, skipping the no_track message, and
                // appends the uri of a remote track; without a service track it uses the
                // playlist's current item, and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarThemeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the stop action through the service when it is bound; otherwise the
                    // item does nothing.
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission; a denied or empty result sets nothing.
        // The pending request is cleared afterwards for every code, including those passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so returning or recreating the activity
        // restores the list.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Runs each time dialog 2 or 3 is shown. For dialog 2 it fills the info views and hides each
     * heading, divider and text whose value is empty; for dialog 3 it starts the fetch that will
     * later show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead of an
                    // empty line.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; earlier the view would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri was recorded as bad skips the lookup and shows the
                    // item's own info at once.
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackItem = item;

                        trackInfoTask = new StreamInfoTask(new Radio69259StreamInfoListener(this, item));
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;

                    if (item.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(new Radio69259MetadataCallback(this, item));
                        try {
                            AssetTrackInfoTask ti = (AssetTrackInfoTask) trackInfoTask;

                            String folderLcl = playlist != null ? playlist.folder : null;
                            String fileLcl = item.uri;
                            // A non-empty playlist folder prefixes the asset path: folder "radio"
                            // and uri "a.mp3" give "radio/a.mp3".
                            if (folderLcl != null && !"".equals((folderLcl))) {
                                fileLcl = folderLcl + "/" + fileLcl;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileLcl);

                            ti.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio69259ErrorRunnable(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new TrackInfoTask2(new Radio69259MetadataCallback(this, item));
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so a toast runnable is posted and the
                // error is recorded.
                if (handler != null) {
                    handler.post(new Radio69259ToastRunnable(this));
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED triggers a new expansion,
        // SAVED reloads the file with the one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio69259_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over a retained instance for a configuration change, and
        // cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        final AudioItem audioItem = gettingTrackItem;
        if (audioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", audioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // captured value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter;

        // The player type preference is read again on each start so changes made elsewhere apply.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless bound or already binding; the connection callback
        // then reconciles the playlist and starts pending playback.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.mivorio.dev396765.app379971.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app379971.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio69259.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app379971.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio69259.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app379971.Radio69259.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio69259.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }


        // Until the service connects this changes nothing; onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio69259_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(timeUpdater);
        }

        // Dropping the cached views makes the next start look them up again and refresh the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A base color of -1 leaves the controls background unchanged; the status bar color is passed
     * on, where -1 makes applyToolbarColor use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int statusBarColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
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
     * Clears the fetch state at once and posts the rest to the main thread, which removes the
     * progress dialog, fills the fields and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // lastBadHtml is set by the stream callback when the status page could not
                    // be read, so this label reports whether this lookup succeeded.
                    boolean isNewBadHtml = isDifferentFromLastBad(item.uri);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void populateTrackInfo(AudioItem item, StreamInfo info) {
        // Without stream info only the item's title is shown. Otherwise a song title is added
        // after two line separators, so station "Jazz FM" with song "Blue" shows "Jazz FM", an
        // empty line, then "Blue", and five lines of status, listener counts and bitrate form the
        // stream text.
        if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;

            final StringBuilder sb = new StringBuilder();

            // A status of 0 shows offline and any other value shows online.
            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));

            trackInfoShoutcast = sb.toString();
        }

        // Artist, album and year are cleared so values from an earlier track do not remain; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Refreshes the seek bar and time once, then reschedules itself every 1000 ms only while the
     * service is playing, so it stops by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int playerPos = audioService.getPosition();
                    if (playerPos != -1) {
                        seekBar.setProgress(playerPos);
                        setCurrentTimeText(TimeFormatter.format(playerPos));
                    } else {
                        seekBar.setProgress(playerPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    final int playerPos = audioService.getPosition();
                    if (playerPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(playerPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; stopBlinking stops the timer
     * and forces it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


}
