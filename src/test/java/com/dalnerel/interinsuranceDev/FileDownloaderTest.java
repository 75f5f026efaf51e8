/*
 * Runs FileDownloader against a local HttpServer. AudioCacheService queues each download and
 * starts a FileDownloader intent, which the tests take from Robolectric's started-service list and
 * run. The server sends a path's own bytes twice, declaring the full length up front, and counts
 * down halfSent after the first copy. For /slow paths it then holds the response until release.
 * AudioCache broadcasts are recorded as short "ACTION uri" strings, so each test can check item
 * state, file contents, the notification and the broadcast order.
 */
package com.dalnerel.interinsuranceDev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every extra key the service and downloader use.
     */
    private static final String X = "com.dalnerel.interinsuranceDev.extra.";
    private static final String CACHE = "com.dalnerel.interinsuranceDev.AudioCache.";

    /**
     * Counted down after the first half of any response is flushed. The cancel test waits on it to
     * know a transfer is under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Lets a /slow response send its second half. tearDown always counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    // Each AudioCache broadcast as "ACTION uri-or-message"
    private final List<String> heard = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Launch.newProcess();
        // Each body is its own path; /slow.mp3 stops halfway until released
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The body is the path itself. "/a.mp3" is 6 bytes, so the full response is
            // "/a.mp3/a.mp3", 12 bytes.
            final byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is twice the body, since the body is written twice. Paths under
            // /missing get a 404 but still send a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length * 2L);
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            // The flush makes the first half reach the client before the handler blocks for /slow.
            out.flush();
            halfSent.countDown();
            if (path.startsWith("/slow")) {
                try {
                    // The wait is bounded, so a server thread can hold the response for at most
                    // five seconds.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body);
            exchange.close();
        });
        server.start();
        // The real port comes from the bound address, because port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        service = Robolectric.buildService(AudioCacheService.class, new Intent(CACHE + "action.START"))
                .create().startCommand(0, 1).get();
        final IntentFilter filter = new IntentFilter();
        // Only these four actions are recorded, so the cache's other broadcasts do not appear in
        // heard.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String error = intent.getStringExtra(X + "ERROR_MESSAGE");
                // The substring removes CACHE plus "broadcast." (10 characters), leaving e.g.
                // "DOWNLOADED". Error texts vary, so any error is recorded as "message".
                heard.add(intent.getAction().substring(CACHE.length() + 10) + " "
                        + (error != null ? "message" : intent.getStringExtra(X + "FROM_URI")));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // release goes first, so a handler held on /slow returns before stop(0) closes the server
        // with no delay.
        release.countDown();
        server.stop(0);
        // Drops this test's receiver, so it cannot record broadcasts from a later test.
        Launch.newProcess();
    }

    private IntentServiceController<FileDownloader> nextDownloader() {
        // Takes the next service intent the app started, in start order, and builds a
        // FileDownloader for it.
        return Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
    }

    private byte[] twice(String path) {
        // The expected file contents: the path written twice.
        return (path + path).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsFilesIntoTheCacheAndPlaysTheFirst() throws Exception {
        final String a = base + "/a.mp3";
        final String b = base + "/b.mp3";
        // Its broadcast only shows whether autoplay fired.
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // a comes in as a DOWNLOAD command with autoplay. b is queued straight through download(),
        // with no autoplay.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", a)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 2);
        assertTrue(service.download(b));

        // Runs a's download on the test thread.
        nextDownloader().handleIntent();
        // b still holds the foreground notification, which shows a's finished progress
        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification text is the file name of a's local path.
        assertEquals(new File(service.getLocalPath(a)).getName(), String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)));
        // Progress and maximum are both the 12 bytes of "/a.mp3" sent twice, so the bar shows a
        // complete.
        assertEquals(twice("/a.mp3").length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(twice("/a.mp3").length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The autoplay intent was broadcast once a finished.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        nextDownloader().handleIntent();
        for (String uri : new String[] {a, b}) {
            assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(uri).state);
            assertTrue(service.isDownloaded(uri));
            assertArrayEquals(twice(uri.substring(base.length())), Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()));
        }
        // Still one app broadcast: b had no autoplay, so finishing it played nothing.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        // a is already downloaded, so this ends in ALREADY_IN_CACHE.
        service.download(a);
        // Delivers the queued local broadcasts before heard is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADING " + a, "DOWNLOADED " + a, "DOWNLOADING " + b, "DOWNLOADED " + b,
                "ALREADY_IN_CACHE " + a), heard);
        // Nothing was downloaded, so the service leaves the foreground again
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundAndRefusedTypesEndInErrorWithNoFile() {
        // text/html with a charset parameter is still text/html
        for (String name : new String[] {"/missing.mp3", "/page.html"}) {
            // /missing gets a 404. /page.html gets an audio-refusing text/html type.
            final String uri = base + name;
            service.download(uri);
            nextDownloader().handleIntent();
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri).state);
            // No file is left on disk after either error.
            assertFalse(new File(service.getLocalPath(uri)).exists());
        }
        assertEquals(List.of("DOWNLOADING " + base + "/missing.mp3", "ERROR message",
                "DOWNLOADING " + base + "/page.html", "ERROR message"), heard);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String uri = base + "/slow.mp3";
        service.download(uri);
        // The worker thread runs the download while the main thread takes the cancel
        final Intent download = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // onHandleIntent runs on its own thread, so the main thread stays free to deliver the
        // cancel while the body is still arriving.
        final Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waits until the first half has been sent, so the cancel lands mid-transfer.
        assertTrue(halfSent.await(5, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        // The cancel is another intent the service started. It goes through onStartCommand to the
        // same running downloader, as Android delivers to a running IntentService.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server then finishes the body. The item must still end as CANCELLED.
        release.countDown();
        // Bounded join, so a downloader that does not stop cannot hang the test.
        worker.join(5000);
        // Runs the state updates the worker posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getItem(uri).state);
        // The partial file is removed, not kept.
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }
}
