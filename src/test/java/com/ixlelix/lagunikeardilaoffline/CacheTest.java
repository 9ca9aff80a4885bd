/*
 * Drives the download cache end to end under Robolectric. A local HTTP server serves fake audio
 * bytes, a Host stands in for Android and runs started services, and a receiver records the name
 * of each cache and downloader broadcast in order. Each test sends cache actions as intents and
 * settles the host so the chain of service starts runs to its end. It then checks the broadcasts,
 * the files on disk, the saved cache file and the entry statuses. One path holds its response
 * mid-body on two latches so that cancelling can be tested while a download runs.
 */
package com.ixlelix.lagunikeardilaoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache, driven through AudioCacheService and the screen. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Every action and extra starts with the package name P. The receiver strips it, so recorded
     * names read like "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.ixlelix.lagunikeardilaoffline.", X = P + "extra.";
    private static final byte[] DATA = "OggS fake audio bytes".getBytes();
    private final List<String> got = new ArrayList<>();
    /**
     * held opens once the first four bytes of a /held response are sent, and release lets that
     * handler send the rest. tearDown opens release so a held handler does not sit out its
     * ten-second wait.
     */
    private final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a held request block without stalling the request for the next
        // download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths ending in .html are answered as text/html, which htmlAnswerIsAnError expects
            // the cache to reject.
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/ogg");
            // The full length is declared up front, so a held response is an unfinished body, not
            // a shorter file.
            ex.sendResponseHeaders(200, DATA.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.startsWith("/held")) {
                    out.write(DATA, 0, 4);
                    out.flush();
                    held.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(DATA, 4, DATA.length - 4);
                } else {
                    out.write(DATA);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded. CATEGORY_DEFAULT is added to the filter so broadcasts
        // carrying that category still match.
        for (String a : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // Host keeps one instance per service class, so this is the same cache service it binds.
        // Tests read its state directly.
        svc = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri);
    }

    private void useCurrentFile() {
        // A cache file is chosen once, as the screen does when it connects, and the broadcasts
        // this causes are cleared so each test sees only its own.
        if (svc.currentFileName.isEmpty()) {
            svc.setCurrentFile("audio_cache.dat", false); // as the screen's connection does
            host.settle();
            got.clear();
        }
    }

    /**
     * Starts one cache action and then settles, so the downloader and any service it starts finish
     * before the checks.
     */
    private void send(String action, String uri) {
        useCurrentFile();
        host.start(cacheIntent(action, uri));
        host.settle();
    }

    @Test
    public void downloadIsCachedThenSavedAndNotFetchedAgain() throws Exception {
        String u = url("/a.ogg");
        send("DOWNLOAD", u);
        // One PROGRESS from the downloader comes before DOWNLOADING. SAVED after DOWNLOADED shows
        // the map was written out to audio_cache.dat.
        assertEquals(Arrays.asList("FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), got);
        File file = new File(svc.getFilePath(u));
        // Downloaded files sit directly in the cache's directory.
        assertEquals(new File(svc.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getItem(u).status);
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        got.clear();
        // A second request for a cached URL only reports ALREADY_IN_CACHE and leaves no download
        // in the foreground.
        send("DOWNLOAD", u);
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), got);
        assertTrue("nothing is downloading", shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void loadCacheBringsTheSavedEntriesBack() {
        String u = url("/a.ogg");
        send("DOWNLOAD", u);
        // Clearing the statics acts as a restart, so the fresh service can only learn the entry
        // from the saved file.
        Host.newProcess();
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("audio_cache.dat", false);
        // Loading is asynchronous: the entry appears only once the host settles and the loaded map
        // is delivered.
        assertFalse(fresh.isCached(u));
        host.settle();
        assertTrue(fresh.isCached(u));
        assertEquals(svc.getFilePath(u), fresh.getFilePath(u));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(u).status);
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() {
        String u = url("/a.ogg");
        send("DOWNLOAD", u);
        File file = new File(svc.getFilePath(u));
        assertTrue(file.exists());
        got.clear();
        // With no active network, DELETE must still remove both the file and the entry.
        offline();
        send("DELETE", u);
        assertFalse(file.exists());
        assertFalse(svc.isCached(u));
        assertTrue(got.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void htmlAnswerIsAnError() {
        String u = url("/page.html");
        send("DOWNLOAD", u);
        assertTrue(got.contains("AudioCache.broadcast.ERROR"));
        assertFalse(got.contains("AudioCache.broadcast.DOWNLOADED"));
        // The rejected answer leaves no file behind and marks the entry ERROR.
        assertFalse(new File(svc.getFilePath(u)).exists());
        assertEquals(CacheItem.Status.ERROR, svc.getItem(u).status);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheQueuedOneStillRuns() throws Exception {
        String u = url("/held.ogg"), next = url("/b.ogg");
        useCurrentFile();
        // Both downloads are started before anything settles, so the second is queued behind the
        // held first.
        host.start(cacheIntent("DOWNLOAD", u));
        host.start(cacheIntent("DOWNLOAD", next));
        // The downloader is built here and fed each recorded start by hand, so its work keeps
        // running while the test cancels it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        int startId = 0;
        for (Intent download; (download = shadowOf(host.app).getNextStartedService()) != null; ) {
            downloader.get().onStartCommand(download, 0, ++startId); // queued for its worker
        }
        // Waits until the first four bytes are out, so the cancel arrives in the middle of the
        // download.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // as the screen cancels
        downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", u).putExtra(X + "AUDIO_CACHE_FILENAME", svc.currentFileName), 0, ++startId);
        // If the cancel made the downloader stop itself, it is destroyed as the system would do,
        // so its destroy path runs too.
        if (shadowOf(downloader.get()).isStoppedBySelf()) {
            downloader.destroy(); // as Android does
        }
        // Releasing the held body lets the cancelled request's handler finish and the queued
        // download go on.
        release.countDown();
        // Polls for up to ten seconds, idling the main looper every 20 ms so that broadcasts and
        // cache updates posted from the worker are delivered.
        for (long end = System.currentTimeMillis() + 10000; !svc.isCached(next) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(got.contains("FileDownloader.broadcast.CANCELLED"));
        // The cancelled download leaves no file and no entry, while the queued one is cached with
        // the full bytes.
        assertFalse(new File(svc.getFilePath(u)).exists());
        assertFalse(svc.isCached(u));
        assertTrue(svc.isCached(next));
        assertArrayEquals(DATA, Files.readAllBytes(new File(svc.getFilePath(next)).toPath()));
    }

    private void offline() {
        // A null active network is how the code under test sees that there is no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void offlineDownloadDoesNothing() {
        offline();
        String u = url("/a.ogg");
        send("DOWNLOAD", u);
        // Offline, startDownload returns false. No service start, broadcast, entry or foreground
        // notification follows.
        assertFalse(svc.startDownload(u, false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(got.isEmpty());
        assertFalse(svc.hasEntry(u));
        assertNull("no download shown", shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void openingTheScreenMergesAndDeletesItsOldCache() throws Exception {
        // An old per-screen cache file with one PAUSED entry is written, to check that opening
        // Audio485988 folds it into audio_cache.dat and deletes it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://old/x.ogg", CacheItem.Status.PAUSED);
        old.save(host.app, "Audio485988_cache.dat");
        Robolectric.buildActivity(Audio485988.class).setup();
        host.settle();
        assertEquals("audio_cache.dat", svc.currentFileName);
        assertEquals(CacheItem.Status.PAUSED, svc.getItem("http://old/x.ogg").status);
        assertFalse(host.app.getFileStreamPath("Audio485988_cache.dat").exists());
    }

    @Test
    public void mergeRules() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records the key joined with the success flag, so "bothtrue" means exactly
        // one file, the one for key "both", was deleted successfully.
        AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + ok));
        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setStatus("new", CacheItem.Status.PAUSED);
        mine.setStatus("got", CacheItem.Status.READY);
        // theirs knows "got" as downloaded while mine has it only READY, and after the merge mine
        // counts it as cached.
        theirs.setDownloaded("got", true);
        for (AudioCacheMap m : Arrays.asList(mine, theirs)) {
            m.setDownloaded("both", true);
            // Both maps hold "both" with different paths. Mine's file name is kept and their file
            // is deleted.
            m.setFilePath("both", m == mine ? "/x/mine.ogg" : "/x/theirs.ogg");
        }
        File theirFile = new File(theirs.getFilePath("both"));
        theirFile.getParentFile().mkdirs();
        Files.write(theirFile.toPath(), DATA);
        mine.merge(theirs);
        assertEquals(CacheItem.Status.PAUSED, mine.getStatus("new"));
        assertTrue(mine.isCached("got"));
        // The kept path is rebuilt inside mine's directory from its file name, so /x/mine.ogg
        // becomes mine.ogg under getDirectory().
        assertEquals(new File(mine.getDirectory(), "mine.ogg").getPath(), mine.getFilePath("both"));
        assertFalse(theirFile.exists());
        assertEquals(Arrays.asList("bothtrue"), deleted);
    }
}
