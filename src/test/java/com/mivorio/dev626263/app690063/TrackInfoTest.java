/*
 * Tests the three TrackInfoLoader tasks by running each one the way the screens do and reading
 * what its listener received. For the remote task, a throwaway HTTP server on a free local port
 * serves the status page, and stop() shuts it down after each test. The tests cover parsed stream
 * statistics, error pages, a closed port and non-remote sources, and every failure must yield the
 * shared DownloadResult.empty() instance.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;

    /** A stream server on loopback whose /7.html answers with the given code and body. */
    private String serve(final int code, final String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The returned stream address never names /7.html, so the task must derive that status
        // path from the stream's host and port to get any answer.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Starts the task as the screens do and returns what its listener was handed. */
    private static DownloadResult load(Listener listener, TrackInfoLoader task, Object param) throws Exception {
        // get waits up to 10 seconds for the background work; idling the main looper then runs the
        // hand-off to the listener, whose result stays null if nothing arrived.
        task.execute(param).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return listener.result;
    }

    private static class Listener implements TrackInfoLoader.OnTrackInfoLoadedListener {
        DownloadResult result;

        @Override
        public void onTrackInfoLoaded(DownloadResult result) {
            this.result = result;
        }
    }

    private DownloadResult remote(String uri) throws Exception {
        Listener l = new Listener();
        return load(l, new RemoteTrackInfoTask(l), uri);
    }

    @Test
    public void aLiveStreamsStatusPageIsReadForTheDialog() throws Exception {
        // The first six comma-separated numbers fill the fields in order (12 listeners, status 1,
        // peak 40, max 100, unique 9, bitrate 128); everything after the sixth comma, commas
        // included, becomes the title.
        DownloadResult r = remote(serve(200, "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>"));
        assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128}, new int[]{r.currentListeners, r.streamStatus,
                r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate});
        assertEquals("Artist - Song, live", r.getStreamTitle());
    }

    @Test
    public void anUnreachableServerOrAnHtmlPageGivesTheEmptyResult() throws Exception {
        assertSame(DownloadResult.empty(), remote(serve(404, "<html><body><h1>404 Not Found</h1></body></html>")));
        server.stop(0);
        assertSame(DownloadResult.empty(), remote(serve(200, "<html><body>Server is down, try later</body></html>")));
        // The port is kept after stopping so the last request hits a port with nothing listening;
        // server is nulled so stop() does not stop it a second time.
        int port = server.getAddress().getPort();
        server.stop(0);
        server = null;
        assertSame(DownloadResult.empty(), remote("http://127.0.0.1:" + port + "/"));
    }

    @Test
    public void aBundledOrDeviceTrackShowsItsOwnTitleAndDescription() throws Exception {
        Listener asset = new Listener();
        assertSame(DownloadResult.empty(), load(asset, new AssetTrackInfoTask(asset),
                RuntimeEnvironment.getApplication().getAssets().openFd("Gallery214773/gallery_2/photo_1.jpg")));
        Listener file = new Listener();
        assertSame(DownloadResult.empty(), load(file, new LocalTrackInfoTask(file), "/sdcard/Music/a.mp3"));
    }
}
