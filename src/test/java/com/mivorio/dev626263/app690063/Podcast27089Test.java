package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast27089Test {
    private static final String M = "com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.";
    private static final String E = "com.mivorio.dev626263.app690063.PlaylistManager.extra.";
    private static final String FILE = "Podcast27089_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = serve();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The stand-in's files (stubs/server) on the app's loopback address; waits while another run holds the port. */
    static HttpServer serve() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
                s.createContext("/", exchange -> {
                    File f = new File("stubs/server", exchange.getRequestURI().getPath());
                    byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                    exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
                s.start();
                return s;
            } catch (BindException e) {
                if (tries > 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    private String manager(String action, String file, long maxAge) {
        Intent intent = new Intent(M + "action." + action, null, app, Podcast27089_PlaylistManager.class)
                .putExtra(E + "FILENAME", file).putExtra(E + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(E + "FILES_RES_ID", R.array.Podcast27089_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Podcast27089_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast27089_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast27089_track_types)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
        Robolectric.buildIntentService(Podcast27089_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getAction().substring(M.length() + 10) + " " + Podcast27089_PlaylistManager.getStatus(app);
    }

    private void setSavedAt(long timestamp) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void theManagerLoadsASavedListOnlyWhileItIsFreshAndReportsWhyNot() throws Exception {
        long day = 86400000L;
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", manager("LOAD", FILE, day));
        assertEquals("ERROR ERROR_LOADING", manager("LOAD", "", day));
        Podcast27089_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast27089/podcast_playlist_3", null)
                .addTracks(new String[]{"bell.wav"}, new String[]{"Bell"}, new String[]{""}, new String[]{"asset"}).build());
        assertEquals("PLAYLIST_SAVED SAVED", manager("SAVE", FILE, day));
        Podcast27089_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", manager("LOAD", FILE, day));
        assertEquals("Bell", Podcast27089_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        setSavedAt(System.currentTimeMillis() - day - 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", manager("LOAD", FILE, day));
        assertEquals("PLAYLIST_LOADED FRESH", manager("LOAD", FILE, 0));
        setSavedAt(System.currentTimeMillis() + 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", manager("LOAD", FILE, day));
    }

    @Test
    public void expandingOrSavingWithoutAListIsAnError() {
        Podcast27089_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", manager("EXPAND", FILE, 0));
        assertEquals("ERROR ERROR_SAVING", manager("SAVE", FILE, 0));
        assertNull(Podcast27089_PlaylistManager.getCurrentPlaylist());
    }
}
