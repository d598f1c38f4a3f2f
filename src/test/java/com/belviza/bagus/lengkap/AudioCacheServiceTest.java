/*
 * Drives AudioCacheService through its own action intents, with AsyncTasks inline and Host
 * standing in for the device. A local HttpServer on a free port counts requests and records the
 * Accept header. It serves an HTML page for .html paths and 404 for paths containing "missing".
 * Any other path gets 100000 bytes of audio whose second half waits on the release latch, so a
 * test can watch a download stopped halfway. Broadcasts the service sends are collected in heard
 * and read back by action and extra.
 */
package com.belviza.bagus.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The cache service's jobs, from its own intents; a local server serves the audio. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes action names and X prefixes extra names, e.g. X + "FROM_URI".
     */
    static final String P = "com.belviza.bagus.lengkap.", X = P + "extra.";
    /**
     * Every byte is set to 7 in setUp, so a saved file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[100000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on the server's thread and read on the test's thread.
     */
    private volatile String accept;
    /**
     * Already counted down, so no request is held unless a test puts a fresh latch here; volatile
     * because the handler reads the field on its own thread.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 picks a free port; url reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a request waiting on release does not stop the server answering another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // 7 is the byte length of "<html/>".
                exchange.sendResponseHeaders(200, 7);
                exchange.getResponseBody().write("<html/>".getBytes());
            } else if (path.contains("missing")) {
                // -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is announced up front, which is why the notification's maximum
                // equals AUDIO.length while only half has arrived.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                body.write(AUDIO, 0, AUDIO.length / 2);
                body.flush();
                try {
                    // Waits at most 10 seconds, then sends the second half anyway, so a latch that
                    // is never released cannot hang the test.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                body.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            }
            exchange.close();
        });
        server.start();
        // Each test starts with a fresh Host and service.
        newProcess();
    }

    /** A new process: a new cache service, and the test listening to its broadcasts. */
    private void newProcess() {
        // Constructing Host resets the statics, which is what makes this a new process; heard
        // keeps what was collected before.
        host = new Host();
        service = host.service(AudioCacheService.class);
        String cache = P + "AudioCache.broadcast.";
        // Registered after new Host(), since Host discards the old LocalBroadcastManager instance.
        host.listen(heard, cache + "STATUS_CHANGE", cache + "ERROR", cache + "DOWNLOADED", cache + "ALREADY_IN_CACHE",
                cache + "DELETED", cache + "SAVED", P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action, String extra, String value) {
        // An explicit intent to AudioCacheService carrying one string extra.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + extra, value);
    }

    private void start(Intent intent) {
        app.startService(intent);
        // settle delivers this intent and any the service starts in turn.
        host.settle();
    }

    /**
     * The values of one extra from broadcasts of one action, in the order sent; a broadcast
     * without the extra adds null.
     */
    private List<String> heard(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard)
            if (intent.getAction().equals(P + action))
                values.add(intent.getStringExtra(X + extra));
        return values;
    }

    /** The download is handed to FileDownloader; the server holds back the second half until release. */
    private Notification startHeldDownload(Intent download) throws InterruptedException {
        release = new CountDownLatch(1);
        // Delivered directly instead of through settle, so this method returns while the server
        // still holds the second half.
        service.onStartCommand(download, 0, 1);
        // The service starts FileDownloader; its intent is taken from the started-service queue
        // and handed to it here.
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Polls every 10 ms, up to 1000 times, idling the main looper so posted updates reach the
        // manager, until the notification shows at least half the bytes; it may return null or a
        // lower progress if that never happens.
        for (int i = 0; i < 1000 && (shown == null || shown.extras.getInt(Notification.EXTRA_PROGRESS) < AUDIO.length / 2); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        }
        return shown;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheShowsProgressAndAutoplays() throws Exception {
        String uri = url("/music/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Notification shown = startHeldDownload(intent("DOWNLOAD", "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        // Derived the same way the service names the file, so the notification text can be
        // compared.
        String name = service.cacheMap.createFilename(uri);
        assertEquals(name, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length / 2, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Releasing the second half, then settling, lets the download finish.
        release.countDown();
        host.settle();

        // Exactly one broadcast per stage, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        assertEquals("audio/*", accept);
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(AudioCacheMap.directory, name), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // Autoplay is carried out by sending the given PendingIntent, which is the first broadcast
        // seen.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of the same URI is answered from the cache: ALREADY_IN_CACHE with the
        // file's path, and the server still counts one request.
        start(intent("DOWNLOAD", "FROM_URI", uri));
        assertEquals(Arrays.asList(file.getPath()), heard("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOrAnHttpErrorEndsInError() {
        String page = url("/page.html"), missing = url("/missing.mp3");
        // The HTML page is answered 200 but still ends in ERROR, as does the 404.
        start(intent("DOWNLOAD", "FROM_URI", page));
        start(intent("DOWNLOAD", "FROM_URI", missing));

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        assertEquals(2, heard("AudioCache.broadcast.ERROR", "FILE").size());
        assertFalse(new File(service.cacheMap.getPath(page)).exists());
        assertFalse(service.isCached(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/music/cancelled.mp3");
        startHeldDownload(intent("DOWNLOAD", "FROM_URI", uri));
        // Sent straight to FileDownloader while the server holds the second half; it carries the
        // URI, a timestamp and the service's current cache file name.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "AUDIO_CACHE_FILENAME", service.currentFilename);
        host.service(FileDownloader.class).onStartCommand(cancel, 0, 2);
        // Released after the cancel so the server's handler ends; no file may remain afterwards.
        release.countDown();
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.cacheMap.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withNoNetworkNothingIsQueued() {
        // A null active network means no connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Nothing may follow a refused enqueue: no started service, no item and no foreground
        // notification.
        assertFalse(service.enqueueDownload(url("/music/song.mp3"), false, false, null));
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(service.containsItem(url("/music/song.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("/music/song.mp3");
        // The release latch is already counted down, so this download completes within settle.
        start(intent("DOWNLOAD", "FROM_URI", uri));
        // Taken while the track is cached, to compare with the path the DELETED broadcast carries.
        String path = service.getFilePath(uri);
        start(intent("DELETE", "FROM_URI", uri));

        assertEquals(Arrays.asList(path), heard("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheIsLoadedByANewServiceAndAMissingFileIsNotFound() throws Exception {
        // Three kinds of state are set so that the save and load round trip can be checked for
        // each.
        service.setStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
        service.setOfflineFlag("http://x/b.mp3", true);
        service.setProgress("http://x/b.mp3", 42);
        start(intent("SAVE_CACHE", "FILENAME", "audio_cache.dat"));
        assertEquals(Arrays.asList("audio_cache.dat"), heard("AudioCache.broadcast.SAVED", "FILENAME"));

        // The fresh process has no cacheMaps, so LOAD_CACHE must read the saved file rather than
        // memory.
        newProcess();
        start(intent("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("http://x/a.mp3"));
        assertTrue(loaded.isDownloaded("http://x/b.mp3"));
        assertEquals(42, loaded.getItem("http://x/b.mp3").progress);

        // A file that was never saved is reported through FILE_NOT_FOUND with its name.
        start(intent("LOAD_CACHE", "FILENAME", "missing.dat"));
        assertEquals(Arrays.asList("missing.dat"), heard("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME"));
    }

    @Test
    public void downloadQueuedForAnotherCacheFileIsRecordedThereThroughTheUpdater() throws Exception {
        String uri = url("/other/song.mp3");
        // Switched before queuing, so the download belongs to other.dat.
        service.setCurrentFile("other.dat", false);
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", uri), 0, 1);
        // Launching the screen binds the service, which ends up back on audio_cache.dat; the
        // download queued earlier must still be recorded in other.dat.
        host.launch();

        assertEquals("audio_cache.dat", service.currentFilename);
        assertFalse(service.containsItem(uri));
        // Read from disk, so the record must have been saved, not just held in memory.
        AudioCacheMap other = AudioCacheMap.load(app, "other.dat");
        assertTrue(other.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
        assertTrue(new File(other.getPath(uri)).exists());
        assertEquals(Arrays.asList(uri), heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
