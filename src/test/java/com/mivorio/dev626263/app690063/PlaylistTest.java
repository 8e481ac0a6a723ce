/*
 * Covers the playlist model: moving through tracks under each repeat and shuffle mode, invalid
 * indexes, building a list whose feed entries are fetched and expanded into episodes, and saving
 * and reading a list through the JSON store. Before each test, a local HTTP server on a free port
 * serves a full feed, a malformed one and a plain page. Tracks are given as pairs of file and
 * type, and the type decides how an entry is treated, such as "feed" for one that expands.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * A channel with title, link, author and image, and three items: one with every field, one
     * with no enclosure that gives no episode, and one with another date form and a duration in
     * plain seconds.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Talk</title><link>http://127.0.0.1/talk</link><itunes:author>Ann</itunes:author>"
            + "<image><url>http://127.0.0.1/art.png</url><title>Art</title></image>"
            + "<item><title>Two</title><description><![CDATA[<b>Second</b>]]></description><pubDate>Mon, 10 Jun 2003 06:00:00 +0200</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration>"
            + "<itunes:subtitle>sub</itunes:subtitle><author>Bo</author></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>One</title><pubDate>2003-06-09T10:30:00+02:00</pubDate><enclosure url=\"http://127.0.0.1/1.mp3\"/>"
            + "<itunes:duration>95</itunes:duration></item></channel></rss>";

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base records the port it took.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[][] pages = {{"/feed.xml", FEED}, {"/bad.xml", "<rss><channel><item></channel>"}, {"/page.html", "<html/>"}};
        for (final String[] page : pages) {
            // Each page is sent whole with status 200 and its exact length; any other path gets
            // the server's default not-found answer.
            server.createContext(page[0], exchange -> {
                byte[] body = page[1].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Arguments alternate file and type. Every title is "t" plus its index and fills both title
     * arrays. The id has a folder before its slash, which the list keeps as its folder.
     */
    private static Playlist.PlaylistBuilder builder(String... filesAndTypes) {
        int n = filesAndTypes.length / 2;
        String[] files = new String[n], types = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
            titles[i] = "t" + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast27088/podcast_playlist_0", "List");
        return builder.addTracks(files, titles, titles, types);
    }

    private static Playlist three() {
        return builder("a.wav", "asset", "/sdcard/b.mp3", "file", "http://127.0.0.1/c.mp3", "url").build();
    }

    @Test
    public void repeatAndShuffleAtTheListsEnds() {
        Playlist list = three();
        // With repeat off, an automatic advance from the last index and previous from the first
        // both fail and leave the index as it was.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceMode.AUTO));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        // Repeating all tracks wraps both ways: previous from 0 goes to 2, and a manual advance
        // from 2 goes to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // Repeating one track keeps index 0 on an automatic advance, but a manual one still moves
        // on to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceMode.AUTO));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // From index 1, each automatic shuffle advance must reach an index not yet played, and
        // advancing stops once all three have played.
        Set<Integer> played = new HashSet<>(Arrays.asList(1));
        while (list.advance(Playlist.AdvanceMode.AUTO)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        int last = list.getCurrentIndex();
        // Previous then a manual advance come back to the same index, so shuffle keeps the order
        // it played.
        assertTrue(list.previous());
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(last, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceMode.AUTO));
        assertTrue(list.isValidIndex(list.getCurrentIndex()));
    }

    @Test
    public void aBadIndexLeavesNoCurrentTrack() {
        Playlist list = three();
        list.setCurrentIndex(1);
        // An out-of-range index clears the current track to -1 instead of keeping 1.
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        assertNull(list.getItem(-1));
        assertNull(list.getUri(3));
        assertFalse(list.isCurrentIndex(-1));
        // With no current track, a manual advance starts at index 0.
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void aFeedEntryExpandsIntoItsEpisodes() {
        // The feed entry is fetched and replaced by its two playable episodes after the asset: 1 +
        // 2 = 3 items.
        Playlist list = builder("a.wav", "asset", base + "/feed.xml", "feed").build();
        assertEquals(3, list.size());
        assertTrue(list.getItem(0).isAsset());
        assertEquals("Podcast27088", list.folder);
        AudioItem two = list.getItem(1);
        assertEquals("http://127.0.0.1/2.mp3", two.uri);
        assertEquals("<b>Second</b>", two.description);
        // The date with its +0200 offset is compared as epoch milliseconds, and 1:02:03 is held as
        // a duration that formats back to the same text.
        assertEquals(1055217600000L, DateParser.parse(two.date).getTime());
        assertEquals("1:02:03", TimeFormatter.formatDuration(two.duration));
        assertEquals("Bo", two.author);
        assertEquals("sub", two.subtitle);
        assertTrue(two.isRemote() && !two.type.isLiveStream());
        assertEquals(1055147400000L, DateParser.parse(list.getItem(2).date).getTime());
        // The other date form parses too, and a plain 95 is kept as 95 seconds.
        assertEquals(95, list.getItem(2).duration);
        assertEquals("Talk", list.title);
        assertEquals("Ann", list.author);
        assertEquals("http://127.0.0.1/art.png", list.imageUrl);
        assertEquals("http://127.0.0.1/talk", list.link);
    }

    @Test
    public void aFeedThatFailsOrIsMalformedBuildsNoList() {
        for (String path : new String[]{"/missing.xml", "/bad.xml", "/page.html"}) {
            // A path the server does not know, a malformed feed and a page that is no feed each
            // make build return null; the path serves as the assertion's message.
            assertNull(path, builder(base + path, "feed").build());
        }
        Playlist.PlaylistBuilder cancelled = builder(base + "/feed.xml", "feed");
        // Cancelling before build also yields no list.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertNull(DateParser.parse("soon"));
    }

    @Test
    public void theStoreSavesAndReadsBackAPlaylistWhole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = builder("a.wav", "asset", base + "/feed.xml", "feed", "http://127.0.0.1/live", "stream");
        // Some settings go on the builder and others on the built list, so the store must keep
        // both kinds.
        builder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27088_Episode";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist list = builder.build();
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(2);
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(list);
        saver.save(context, "test_playlist.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // open reads the file and its timestamp, and readPlaylist then builds the list from it.
        store.open(context, "test_playlist.json");
        assertFalse(store.hasError());
        assertEquals(saver.timestamp, store.timestamp);
        Playlist read = store.readPlaylist(context);
        for (String field : new String[]{"id", "title", "author", "imageUrl", "artwork", "link", "folder", "targetClassName",
                "parentClassName", "kind", "repeatMode", "shuffleMode", "files", "trackTypes"}) {
            // Each named public field is read by reflection from both lists. Arrays are compared
            // element by element, because equals on arrays compares only identity.
            Object expected = Playlist.class.getField(field).get(list), actual = Playlist.class.getField(field).get(read);
            assertTrue(field, expected instanceof Object[] ? Arrays.equals((Object[]) expected, (Object[]) actual) : expected.equals(actual));
        }
        assertEquals(2, read.getCurrentIndex());
        // The asset, the two episodes and the stream make 4 items.
        assertEquals(4, read.size());
        for (int i = 0; i < 4; i++) {
            AudioItem a = list.getItem(i), b = read.getItem(i);
            assertTrue(a.isSameItem(b));
            assertEquals(Arrays.asList(a.description, a.date, a.author, a.subtitle, a.duration, a.type),
                    Arrays.asList(b.description, b.date, b.author, b.subtitle, b.duration, b.type));
        }
    }

    @Test
    public void aMissingOrUnreadablePlaylistFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            new Playlist.PlaylistStore().open(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = new FileOutputStream(context.getFileStreamPath("broken.json"));
        // A JSON text cut off after its first key.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // open does not throw for an unreadable file; it records the error, and readPlaylist then
        // returns null.
        store.open(context, "broken.json");
        assertTrue(store.hasError());
        assertNull(store.readPlaylist(context));
    }
}
