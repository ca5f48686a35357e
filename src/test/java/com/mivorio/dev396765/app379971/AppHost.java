/*
 * Boots the app under Robolectric for tests. The constructor starts StationServer and registers
 * the cache map. It teaches the shadow media player and metadata retriever four server addresses
 * and their cache files, and makes binds to AudioService and AudioCacheService return the
 * instances built here. open finds and clicks a station's launcher row, then polls settle until
 * the station's list has rows. play taps a row and polls until the player runs, and visibleTexts
 * reads back what the screen shows.
 */
package com.mivorio.dev396765.app379971;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import radioserver.StationServer;

/**
 * Runs the app in Robolectric the way a device would: the stand-in station server, a decoder that
 * knows the server's tracks, the app's services bound and started, and the launcher.
 */
final class AppHost {

    static final String STREAM = StationServer.BASE + "/stream";
    static final String TRACK = StationServer.BASE + "/track.mp3";
    /**
     * Each registered address, and its cache file, reports this 4000 ms duration with no
     * preparation delay.
     */
    static final int TRACK_MILLIS = 4000;

    final Application application = RuntimeEnvironment.getApplication();
    final StartedServices services = new StartedServices();
    /**
     * Each service is created once per host, so every bind and test step reaches the same
     * instance.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();

    AppHost() throws Exception {
        StationServer.start();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        for (String uri : new String[] {STREAM, TRACK, StationServer.BASE + "/episode1.mp3",
                StationServer.BASE + "/episode2.mp3"}) {
            // The address and the file path AudioCacheMap gives for it are both registered, so
            // playback works from either source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheMap.filePathFor(uri)),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            // An empty header map matches TrackInfoTask2's setDataSource(uri, new HashMap) call,
            // so its read finds these tags; no title tag is added, so that field reads null.
            DataSource tags = DataSource.toDataSource(uri, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live Album");
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        }
        services.running.put(AudioService.class.getName(), audio);
        services.running.put(AudioCacheService.class.getName(), cache);
        // Robolectric answers a bind whose intent equals this one with the service's own onBind
        // binder, so the app gets the live instance.
        bindable(new Intent(AudioService.ACTION_START, null, application, AudioService.class), audio.get().onBind(null));
        bindable(new Intent("com.mivorio.dev396765.app379971.AudioCache.action.START", null, application,
                AudioCacheService.class), cache.get().onBind(null));
    }

    private void bindable(Intent intent, android.os.IBinder binder) {
        // The component comes from the intent, which names the service class.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Opens the launcher. */
    ActivityController<LauncherActivity> launcher() {
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /** Opens a station from its launcher row, as a tap does, and lets its first work finish. */
    <T extends Activity> ActivityController<T> open(Class<T> station) throws Exception {
        LauncherActivity launcher = launcher().get();
        ListView list = launcher.getListView();
        // The station is located by its manifest label, the text its launcher row shows.
        String title = application.getPackageManager().getActivityInfo(component(station), 0)
                .loadLabel(application.getPackageManager()).toString();
        int row = 0;
        while (!title.equals(list.getAdapter().getItem(row))) row++;
        list.performItemClick(null, row, row);
        // Robolectric only records the start, so the station is built from the recorded intent and
        // gets whatever extras the launcher put in.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(station, intent).setup();
        // The list fills once the playlist manager has expanded the station's feed.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && rows(controller.get()).getChildCount() == 0; ) {
            settle();
        }
        settle();
        return controller;
    }

    private static ViewGroup rows(Activity station) {
        // The first child of the view with id recycler is taken as the container of the rows.
        return (ViewGroup) ((ViewGroup) station.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The station list's row at the position. */
    static View row(Activity station, int position) {
        return rows(station).getChildAt(position);
    }

    /** Taps the station's row at the position, lets the player start, and returns the player. */
    AudioService play(Activity station, int position) throws Exception {
        row(station, position).performClick();
        // Waits up to 15 s for isPlaying; the service is returned even if it never started, so
        // callers must check its state.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !audio.get().isPlaying(); ) {
            settle();
        }
        return audio.get();
    }

    /** Delivers started service intents and runs the main looper for a while. */
    void settle() throws Exception {
        // Fifty rounds with 10 ms sleeps, about half a second, give background threads time to
        // finish between passes. Each round delivers started-service intents and idles the main
        // looper, so work posted as a result of one round runs in the next.
        for (int i = 0; i < 50; i++) {
            services.run();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The texts the screen shows, view by view. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped; the walk is depth-first, a parent before its children and
        // children in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    static ComponentName component(Class<?> type) {
        // Built on the test application, the package under which PackageManager knows the
        // activity.
        return new ComponentName(RuntimeEnvironment.getApplication(), type);
    }
}
