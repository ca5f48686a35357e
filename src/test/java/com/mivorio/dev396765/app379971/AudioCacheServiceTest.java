/*
 * Drives AudioCacheService through its bound interface against the local station server and a
 * throwaway slow server, and checks the cache map, the files on disk and the cache broadcasts.
 * Each test starts from setUp's bound instance, whose startup error broadcast has already been
 * drained. Results arrive as broadcasts rather than return values, so each cache call is followed
 * by StartedServices.await with the recorder and the action expected next.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import radioserver.StationServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's broadcast actions; the recorder below appends DOWNLOADED,
     * DELETED, SAVED, LOADED, ERROR and STATUS_CHANGE to it.
     */
    private static final String CACHE = "com.mivorio.dev396765.app379971.AudioCache.broadcast.";
    private static final String TRACK = StationServer.BASE + "/track.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    /**
     * Also listens for the downloader's start and cancel broadcasts, which the cancel test waits
     * on.
     */
    private final Broadcasts broadcasts = new Broadcasts(CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "SAVED",
            CACHE + "LOADED", CACHE + "ERROR", CACHE + "STATUS_CHANGE",
            FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_CANCELLED);
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        NetworkState.init(context);
        // Registers the cache map under the same file name that bind later selects with
        // switchToFile.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = bind();
        // A first run has no cache file yet, which the service reports as an error.
        services.await(broadcasts, CACHE + "ERROR");
        // Cleared so that later lookups over the recorded list only see broadcasts caused by the
        // test itself, and the startup ERROR cannot stand in for the one badAddressEndsInError
        // expects.
        broadcasts.received.clear();
    }

    /** Binds a new service instance the way a station does and selects the shared cache file. */
    private AudioCacheService bind() throws Exception {
        // create() runs onCreate; onBind is then called by hand and the instance is read back
        // through the binder's serviceRef, which gives the test the object a station would get.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent()))
                .serviceRef.get();
        service.switchToFile("audio_cache.dat");
        services.run();
        return service;
    }

    @Test
    public void downloadedTrackIsCached() throws Exception {
        // download returns true when the request is accepted; the cache path and the cached state
        // are only checked after DOWNLOADED arrives.
        assertTrue(cache.download(TRACK));
        Intent downloaded = services.await(broadcasts, CACHE + "DOWNLOADED");

        String path = cache.getCachePath(TRACK);
        // The finished broadcast reports its target path, which must be the path the cache assigns
        // to this URI.
        assertEquals(path, downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
        // Compares the saved file byte for byte with what the station server serves for track.mp3.
        assertArrayEquals(StationServer.fileBytes("track.mp3"), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void deletedTrackLeavesTheCache() throws Exception {
        cache.download(TRACK);
        services.await(broadcasts, CACHE + "DOWNLOADED");
        String path = cache.getCachePath(TRACK);

        // deleteCacheFile reports success at once, but the removal of the file is only asserted
        // after the DELETED broadcast.
        assertTrue(cache.deleteCacheFile(TRACK));
        services.await(broadcasts, CACHE + "DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void savedMapIsLoadedByANewInstance() throws Exception {
        cache.download(TRACK);
        services.await(broadcasts, CACHE + "DOWNLOADED");
        // Sends the save action straight to onStartCommand on the bound instance, with start id 1.
        Intent save = new Intent("com.mivorio.dev396765.app379971.AudioCache.action.SAVE_CACHE");
        cache.onStartCommand(save, 0, 1);
        services.await(broadcasts, CACHE + "SAVED");

        // Repeats setUp's registration before binding a second instance, which must announce
        // LOADED and find the saved entry at the same path.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = bind();
        services.await(broadcasts, CACHE + "LOADED");
        assertTrue(restarted.isCached(TRACK));
        assertEquals(cache.getCachePath(TRACK), restarted.getCachePath(TRACK));
    }

    @Test
    public void cancelledDownloadIsNotCached() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below to build the URI.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            // Declares 8 MiB but sends only 1 KiB before blocking on the latch, so the download is
            // still in progress when it is cancelled.
            exchange.sendResponseHeaders(200, 8 * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                // Waits at most 10 seconds, so the handler thread ends even if the latch is never
                // counted down.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[8 * 1024 * 1024 - 1024]);
            } catch (Exception ignored) {
            }
        });
        slow.start();
        try {
            String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.mp3";
            cache.download(uri);
            services.await(broadcasts, FileDownloader.BROADCAST_DOWNLOADING);
            cache.cancelDownload(uri);
            // The cancel is processed before the server is released, so the rest of the body only
            // arrives after cancellation.
            services.run();
            release.countDown();
            services.await(broadcasts, FileDownloader.BROADCAST_CANCELLED);

            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
        } finally {
            // Counting down a second time has no further effect; it frees the blocked handler when
            // an assertion above fails, before the server is stopped.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void offlineRequestRemovesTheDownloadNotification() {
        // A null active network makes the shadowed ConnectivityManager report no connection at
        // all.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.download(TRACK));
        // The refused request must also have called stopForeground on the service.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void badAddressEndsInError() throws Exception {
        // Port 1 on localhost is expected to refuse the connection, so the download fails and the
        // item ends in ERROR.
        String uri = "http://localhost:1/missing.mp3";
        cache.download(uri);
        services.await(broadcasts, CACHE + "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
    }
}
