/*
 * Starts FileDownloader through Robolectric with request intents aimed at an in-process HTTP
 * server, then checks the files written and the order of the local broadcasts. The server serves a
 * 3 MiB patterned body, a tiny HTML page, and a slow copy of the body that stalls halfway until
 * the shared latch is released. tearDown releases the latch and stops the server, so no handler
 * stays blocked after a test.
 */
package com.mivorio.dev396765.app379971;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    /**
     * 3 MiB body; setUp sets each byte to its index cast to a byte, so the values 0 to 255 repeat.
     */
    private final byte[] body = new byte[3 * 1024 * 1024];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Bound to port 0 on loopback so the system picks a free port; base is built from the port
        // actually assigned.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The Content-Length equals the body size, which the progress broadcast must report as
            // the total.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A 4-byte HTML body typed text/html, used to test rejection by MIME type.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        // Sends the first 1.5 MiB, then waits on the latch for up to 10 seconds before sending the
        // second half. Exceptions are swallowed because a cancelled client may close the
        // connection mid-write.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length / 2);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        broadcasts = new Broadcasts(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a stalled slow handler finish before the server is
        // stopped with no delay.
        release.countDown();
        server.stop(0);
    }

    private Intent request(String from, String to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, from);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to);
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // create() followed by startCommand(0, 1) runs the service with the given intent as start
        // id 1.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsToFileWithProgress() throws Exception {
        File target = new File(context.getCacheDir(), "track.mp3");
        start(request(base + "/track.mp3", target.getPath()));

        // The finished broadcast reports the target's absolute path, and the file must hold the
        // whole body.
        Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The first recorded action must be the start broadcast.
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, broadcasts.actions().get(0));
        // Progress has already been recorded by this point, so this returns the newest progress
        // intent, whose total must be the 3145728-byte Content-Length.
        Intent progress = broadcasts.await(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void directoryTargetTakesNameFromUrl() throws Exception {
        // Passing the cache directory instead of a file makes the downloader name the file after
        // the URL's last segment, track.mp3.
        start(request(base + "/track.mp3", context.getCacheDir().getPath()));

        Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(new File(context.getCacheDir(), "track.mp3").getAbsolutePath(),
                done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File target = new File(context.getCacheDir(), "kept.mp3");
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        Intent intent = request(base + "/track.mp3", target.getPath());
        // With overwrite off and the file already present, the service reports DOWNLOADED without
        // a transfer: the three bytes stay and no DOWNLOADING is sent.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        start(intent);

        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));
        assertFalse(broadcasts.actions().contains(FileDownloader.BROADCAST_DOWNLOADING));
    }

    @Test
    public void errorsAreBroadcast() throws Exception {
        // A null source URI is rejected with the invalid-parameters message.
        start(request(null, new File(context.getCacheDir(), "x").getPath()));
        Intent invalid = broadcasts.await(FileDownloader.BROADCAST_ERROR);
        assertEquals(context.getString(R.string.error_invalid_parameters),
                invalid.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // Cleared so the next await cannot match this first error.
        broadcasts.received.clear();

        File target = new File(context.getCacheDir(), "missing.mp3");
        // No context handles /missing.mp3, so the server answers 404; the error carries the source
        // URI and no target file is created.
        start(request(base + "/missing.mp3", target.getPath()));
        assertEquals(base + "/missing.mp3", broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(target.exists());
        broadcasts.received.clear();

        Intent html = request(base + "/page.html", new File(context.getCacheDir(), "page.mp3").getPath());
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // Listing text/html as unacceptable makes the page's response type fail the request, so
        // DOWNLOADED never appears.
        html.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        start(html);
        broadcasts.await(FileDownloader.BROADCAST_ERROR);
        assertFalse(broadcasts.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File target = new File(context.getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> controller = start(request(base + "/slow.mp3", target.getPath()));
        // Waiting for DOWNLOADING ensures the transfer is under way, stalled halfway by the slow
        // handler.
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);

        Intent cancel = new Intent(context, FileDownloader.class);
        cancel.setAction(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3");
        // The cancel goes to the same running instance as start id 2 and names the download by its
        // source URI.
        controller.withIntent(cancel).startCommand(0, 2);
        // Released after the cancel, so the server can finish or drop the stream.
        release.countDown();

        broadcasts.await(FileDownloader.BROADCAST_CANCELLED);
        // Keeps the main looper turning for about half a second, so a late DOWNLOADED or ERROR
        // would be recorded before the checks below.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(broadcasts.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(broadcasts.actions().contains(FileDownloader.BROADCAST_ERROR));
        // The target may be absent or hold part of the body, but never the full 3 MiB, and no
        // .part file may remain.
        assertTrue(!target.exists() || target.length() < body.length);
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
