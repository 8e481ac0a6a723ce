/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts actions or calls the
 * service, then runUntil hands queued service intents to the cache services, idles the main looper
 * and polls a condition, while a receiver records every cache broadcast. Downloads come from a
 * loopback HTTP server whose path prefix picks an error, an HTML answer or a held body. The last
 * tests use AudioCacheMap directly for eviction, merging and an unreadable file.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev626263.app690063.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs through AudioCacheService's intents and bound calls, with the episodes
 * served by a loopback HTTP server. Started services get their intents as the system would hand
 * them over; the IntentServices work on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev626263.app690063.";
    private static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    private static final String ERROR = P + "AudioCache.broadcast.ERROR";
    private static final String FD_CANCELLED = FileDownloader.BROADCAST_CANCELLED;
    /**
     * Only these classes get onStartCommand in runUntil. Other started intents, such as
     * AudioService's, are just recorded.
     */
    private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);
    /**
     * 3000 zero bytes, sent as 1000 then 2000, so a held response can stop part way.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * rig.service returns one instance per class until that instance is removed from rig.services.
     */
    private final PodcastTestRig rig = new PodcastTestRig();
    private final List<Intent> started = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds /slow responses after their first 1000 bytes; tearDown releases it.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    /**
     * Each handed-over intent gets the next start id, so a stopSelf id identifies the intent that
     * ended.
     */
    private int startId;
    /**
     * Stays -1 until the first progress broadcast, then holds the notification's progress at the
     * latest one.
     */
    private int progressShown = -1;
    private HttpServer server;
    private AudioCacheService acs;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /err answers 500 with no body, and /page answers text/html. Every other path gets
            // audio/mpeg with a declared length of 3000.
            if (path.startsWith("/err")) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, 1000);
                out.flush();
                try {
                    // Waits at most 10 seconds, so a test that never releases the body still ends.
                    if (path.startsWith("/slow")) slowBody.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) { }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            }
            exchange.close();
        });
        server.start();
        acs = rig.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(FD_CANCELLED);
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        // Matching also checks categories, so broadcasts sent with the default category need it
        // here too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it sees what they made of each broadcast
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                    // Reads the notification when each progress broadcast arrives, after the
                    // service's own receivers have updated it.
                    progressShown = downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on the slow body before the server stops.
        slowBody.countDown();
        server.stop(0);
        // The broadcast manager and the cache maps are static: leave none of this test's in them
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        rig.after();
    }

    /** Hands each started service its intent and runs the main looper until done holds */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, because the IntentServices finish on their own threads.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; started.add(i)) {
                for (Class<? extends Service> c : CACHE_SERVICES) {
                    // Intents are delivered in start order, each with a new start id.
                    if (c.getName().equals(i.getComponent().getClassName())) rig.service(c).onStartCommand(i, 0, ++startId);
                }
            }
            // Delivers pending local broadcasts and main-thread work.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                // Idles once more, so work posted by the final step runs before the asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Lists everything received and started, to show where the flow stopped.
        fail("timed out; received " + received + " started " + started);
    }

    private void start(String action, String uri) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI, uri));
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : received) if (i.getAction().equals(action)) n++;
        return n;
    }

    private int countStarted(String className) {
        int n = 0;
        for (Intent i : started) if (i.getComponent().getClassName().equals(className)) n++;
        return n;
    }

    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadIntentFetchesEpisodeIntoCacheAndSecondRequestFindsIt() throws Exception {
        String uri = url("ep1.mp3");
        start("DOWNLOAD", uri);
        runUntil(() -> count(DOWNLOADED) == 1);
        // The last progress shown covers the whole file.
        assertEquals(AUDIO.length, progressShown);
        assertEquals(CacheStatus.DOWNLOADED, acs.getState(uri));
        File file = new File(acs.getFilePath(uri));
        // The file sits directly in the cache directory and holds the served bytes.
        assertEquals(new File(acs.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertNull(downloadNotification());

        // A cached uri is still accepted but answered with ALREADY_IN_CACHE. FileDownloader is
        // started only for the first request.
        assertTrue(acs.startDownload(uri, false));
        runUntil(() -> count(P + "AudioCache.broadcast.ALREADY_IN_CACHE") == 1);
        assertEquals(1, countStarted(FileDownloader.class.getName()));
        assertNull(downloadNotification());
    }

    @Test
    public void downloadAndPlaySendsAutoplayIntentOnceFileIsIn() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        String uri = url("ep2.mp3");
        // The third argument asks for autoplay; the PendingIntent is started once the file is in.
        acs.startDownload(uri, false, true, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // AudioService is not in CACHE_SERVICES, so its intent is only recorded in started.
        runUntil(() -> countStarted(P + "AudioService") == 1);
        assertEquals(play.getAction(), started.get(started.size() - 1).getAction());
        assertTrue(acs.hasFile(uri));
    }

    @Test
    public void cancelStopsDownloadAndRemovesNotification() throws Exception {
        String uri = url("slow.mp3");
        start("DOWNLOAD", uri);
        // The server holds the body, so the download stays in DOWNLOADING.
        runUntil(() -> acs.getState(uri) == CacheStatus.DOWNLOADING);
        acs.cancelDownload(uri);
        runUntil(() -> count(FD_CANCELLED) == 1);
        // startId is the id of the last intent handed over so far. The test then waits for
        // FileDownloader to stop with that id.
        int cancelId = startId;
        // Letting the body through lets the download thread reach its end.
        slowBody.countDown();
        runUntil(() -> shadowOf(rig.service(FileDownloader.class)).getStopSelfId() == cancelId);
        // After the thread ends, the state stays CANCELLED, no outcome is broadcast and no partial
        // file is left.
        assertEquals(CacheStatus.CANCELLED, acs.getState(uri));
        assertEquals(0, count(DOWNLOADED) + count(ERROR));
        assertFalse(new File(acs.getFilePath(uri)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void deleteIntentRemovesDownloadedFile() throws Exception {
        String uri = url("ep4.mp3");
        start("DOWNLOAD", uri);
        runUntil(() -> count(DOWNLOADED) == 1);
        File file = new File(acs.getFilePath(uri));
        // Deleting a cached file needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", uri);
        runUntil(() -> count(P + "AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(acs.hasFile(uri));
        // After deletion the uri stays in the map with state READY.
        assertEquals(CacheStatus.READY, acs.getState(uri));
    }

    @Test
    public void positionsSurviveSaveAndLoadAndLegacyFileIsMergedOnce() throws Exception {
        // An old file name whose entries are merged into audio_cache.dat; the file is deleted
        // afterwards.
        String legacyName = "Podcast27088_cache.dat";
        // Capacity 8, no delete listener.
        AudioCacheMap legacy = new AudioCacheMap(8, null);
        legacy.setProgress("u2", 500);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(legacyName, 0))) {
            legacy.write(out);
        }
        acs.selectFile("audio_cache.dat");
        acs.loadAndMerge(legacyName);
        acs.setProgress("u1", 1234);
        // Waits for the merge to bring in u2's progress and to delete the legacy file.
        runUntil(() -> acs.getProgress("u2") == 500 && !app.getFileStreamPath(legacyName).exists());
        acs.loadAndMerge(legacyName);
        AudioCacheService.requestSave(app, acs);
        runUntil(() -> count(P + "AudioCache.broadcast.SAVED") == 1);
        assertEquals(2, countStarted(AudioCacheLoader.class.getName()));

        // Destroys the first service and drops the map held for audio_cache.dat, so the second
        // instance must read the saved file.
        rig.services.remove(AudioCacheService.class).destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService second = rig.service(AudioCacheService.class);
        second.selectFile("audio_cache.dat");
        // Both the position set directly and the merged one came back from disk.
        runUntil(() -> second.getProgress("u1") == 1234);
        assertEquals(500, second.getProgress("u2"));
    }

    @Test
    public void failedDownloadsEndInErrorWithoutNotification() throws Exception {
        // err.mp3 gets a 500 and page.mp3 a text/html answer; both must end in ERROR.
        for (String name : new String[] {"err.mp3", "page.mp3"}) {
            String uri = url(name);
            start("DOWNLOAD", uri);
            runUntil(() -> acs.getState(uri) == CacheStatus.ERROR && count(ERROR) > 0);
            assertNull(downloadNotification());
        }
        // The last broadcast comes from page.mp3 and carries the content-type message.
        assertEquals("Unacceptable content-type.",
                received.get(received.size() - 1).getStringExtra(AudioCacheService.MIVORIO_AUDIO_CACHE_EXTRA_ERROR_MESSAGE));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without a network, startDownload returns false and posts no notification.
        assertFalse(acs.startDownload(url("ep6.mp3"), false));
        assertNull(downloadNotification());
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedEntryWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records the uri followed by the success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + success));
        File file = File.createTempFile("aaa", ".mp3", app.getCacheDir());
        map.setFilePath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setState("b", CacheStatus.READY);
        // Reading a touches it, leaving b the least recently used entry.
        map.getState("a");
        // Adding c evicts b, which has no file, so the listener is not called.
        map.setState("c", CacheStatus.READY);
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        // Adding d evicts a, now the eldest entry; its file is deleted and the listener gets
        // "atrue".
        map.setState("d", CacheStatus.READY);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("atrue"), deleted);
    }

    @Test
    public void mergeTakesInOtherMapsEntriesWhichWin() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.setProgress("x", 1);
        map.setProgress("y", 2);
        other.setProgress("y", 3);
        // x stays 1, and y, present in both maps, takes other's 3.
        map.merge(other);
        assertEquals(1, map.getProgress("x"));
        assertEquals(3, map.getProgress("y"));
    }

    @Test
    public void unreadableCacheFileEndsInErrorAndKeepsCacheUsable() throws Exception {
        // The record's status name matches no CacheStatus, so loading fails.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("audio_cache.dat", 0))) {
            out.writeInt(1);
            out.writeInt(1);
            out.writeUTF("u");
            out.writeUTF("NO_SUCH_STATUS");
        }
        acs.selectFile("audio_cache.dat");
        // Expects one ERROR on the cache's broadcast and one on AudioCacheLoader's.
        runUntil(() -> count(ERROR) == 1);
        assertEquals(1, count(P + "AudioCacheLoader.broadcast.ERROR"));
        // The cache still takes and returns new positions after the failed load.
        acs.setProgress("u", 7);
        assertEquals(7, acs.getProgress("u"));
    }
}
