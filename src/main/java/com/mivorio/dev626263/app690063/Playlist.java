/*
 * Holds an ordered list of AudioItems with a current index, and moves through it under the repeat
 * and shuffle modes. advance() and previous() share move(), which walks an order array: the
 * identity order, or a cached random order. PlaylistBuilder copies its fields into a new Playlist
 * and fills the items from the parallel track arrays. It fetches and parses the RSS feed for each
 * feed entry, and cancel() from another thread breaks that off. PlaylistStore writes the whole
 * list as one JSON object with a timestamp; open() reads it, and readPlaylist() hands it out.
 * Neither the shuffle order nor playState is saved.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a podcast section with the current track, the play modes and the feed's channel
 * data. Built by PlaylistBuilder from the section's four track arrays (a "feed" entry becomes the
 * episodes of its RSS feed) and kept between runs by PlaylistStore.
 */
public class Playlist {
    /**
     * ONE_TRACK holds the current track only on an AUTO advance; ALL_TRACKS lets move() wrap at
     * either end.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * SHUFFLE makes move() walk shuffleOrder instead of the list's own order.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** MANUAL: the user moved on; AUTO: the track ended. */
    public enum AdvanceMode {MANUAL, AUTO}

    public enum PlaylistKind {MANUAL}

    /**
     * isSameAs() compares lists by this value, and build() derives folder and parentClassName from
     * it.
     */
    public String id;
    public String title;
    public String author;
    public String description;
    public String summary;
    public String artwork;
    public String imageUrl;
    public String link;
    public String copyright;
    public String category;
    /** The raw track arrays the list was built from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /** The asset folder of bundled tracks: the id up to its last '/', e.g. "Podcast27088". */
    public String folder;
    /** The detail screen that shows this list: its exact class name, and a part of it. */
    public String targetClassName;
    /**
     * build() sets this to the same value as folder, not from the detail class.
     */
    public String parentClassName;
    public PlaylistKind kind = PlaylistKind.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistStore does not save this, so a list read back from a file starts Stopped.
     */
    public AudioService.PlayState playState = AudioService.PlayState.Stopped;

    /**
     * Items are added only by build(), readFeed() and fromJson(); nothing here removes them.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex and move() only ever store -1 or a valid index.
     */
    private int currentIndex = -1;
    /**
     * A cached permutation of 0..n-1. It is rebuilt when it is null, when its length differs from
     * the list size, or when an ALL_TRACKS wrap happens in shuffle mode.
     */
    private int[] shuffleOrder;

    /**
     * Package-private, so in this code lists come only from PlaylistBuilder.build() and
     * PlaylistStore.fromJson().
     */
    Playlist() {
    }

    public static void emptyPlaylist() {
    }

    /** True when some track type is a feed, which has to be fetched before the list can be shown. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the type array is read; the loop returns at the first FEED entry, and an empty
        // array gives false.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TrackType.fromString(type) == TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null rather than an exception, so getCurrentItem() is null
        // when there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not in the list leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The explicit -1 check means that with no current track, no index counts as current, -1
        // included.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        // The first item that isSameItem matches wins; a null item skips the loop and gives -1.
        for (int i = 0; item != null && i < items.size(); i++) {
            if (item.isSameItem(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Exact string equality on the uri, first match; a null uri gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // Two lists that both have a null id count as the same, because TextUtils.equals(null,
        // null) is true.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isEqualTo(Playlist other) {
        // Identity only, unlike isSameAs(), which matches by id.
        return this == other;
    }

    /**
     * Moves to the next track as the shuffle and repeat modes say. Returns false, with the index
     * unchanged, when the list has ended and does not repeat.
     */
    public boolean advance(AdvanceMode mode) {
        // With ONE_TRACK, an AUTO advance keeps the index so the same track plays again. A MANUAL
        // advance falls through to move(1), where ONE_TRACK behaves like OFF at the end of the
        // list.
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    public boolean previous() {
        return move(-1);
    }

    /**
     * Finds the current track's position in the play order, steps by one, and wraps only under
     * ALL_TRACKS. Example: n=3, sequential order {0,1,2}, current 2, step +1 gives position 3,
     * which is out of range. With OFF, this returns false and keeps 2; with ALL_TRACKS, position 0
     * makes track 0 current.
     */
    private boolean move(int step) {
        int n = items.size();
        int[] order = order(n);
        int position = -1;
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        // With no current track, +1 gives position 0, the first track in play order. -1 gives n,
        // which is out of range, so previous() from nothing reaches the last track only under
        // ALL_TRACKS.
        position = position == -1 && step < 0 ? n : position + step;
        if (position < 0 || position >= n) {
            // The n == 0 check keeps the wrap from indexing an empty order array.
            if (repeatMode != RepeatMode.ALL_TRACKS || n == 0) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The new order has no fixed first track, so each repeat pass is reshuffled. It is
                // stored so that later moves follow the same sequence.
                order = shuffleOrder = newOrder(n, -1);
            }
            position = step > 0 ? 0 : n - 1;
        }
        // Order entries are always within 0..n-1, so currentIndex stays valid here.
        currentIndex = order[position];
        return true;
    }

    // The order of play: the list's own order, or a random order that starts at the current track.
    private int[] order(int n) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // The identity order is built fresh on every call, e.g. n=3 gives {0,1,2}.
            return newOrder(n, -2);
        }
        // Reusing the cached order keeps the same random sequence from move to move. A new one is
        // built with the current track first, so play carries on from it.
        if (shuffleOrder == null || shuffleOrder.length != n) {
            shuffleOrder = newOrder(n, currentIndex);
        }
        return shuffleOrder;
    }

    // first: the track to put first, -1 none, -2 for no shuffling at all.
    private static int[] newOrder(int n, int first) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            list.add(i);
        }
        // Any value other than -2 shuffles. The boxing in Integer.valueOf makes remove() take a
        // value, not an index. With first -1, or a value that is not in the list, nothing is
        // removed and the plain shuffle stands. Example: n=4, first 2, shuffled [3,0,2,1], after
        // remove [3,0,1], result [2,3,0,1].
        if (first != -2) {
            Collections.shuffle(list);
            if (list.remove(Integer.valueOf(first))) {
                list.add(0, first);
            }
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = list.get(i);
        }
        return order;
    }

    /**
     * Builds a Playlist from the four track arrays. build() fetches each feed entry's RSS feed,
     * so a list with feeds is built off the main thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistKind kind = PlaylistKind.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClass;
        public String author;
        public String artwork;
        public String summary;
        public String category;
        public String description;
        public String imageUrl;
        public String link;
        public String copyright;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * These are volatile because cancel() and the state queries are called from threads other
         * than the one running build().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * The context is not kept, so id and title stay null and build() gives an empty folder.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The four resource arrays are read as they stand; build() indexes them in parallel by
            // position.
            return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        /** The list, or null when a feed cannot be fetched or read, or the build was cancelled. */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.summary = summary;
                playlist.category = category;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.copyright = copyright;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                // The text before the last '/', e.g. "a/b/c" gives "a/b". With no '/', lastIndexOf
                // is -1, Math.max makes it 0, and the result is "". A null id also gives "".
                playlist.folder = playlist.parentClassName = id == null ? "" : id.substring(0, Math.max(0, id.lastIndexOf('/')));
                playlist.targetClassName = detailActivityClass;
                playlist.kind = kind;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // The loop stops early once cancelled. titles, descriptions and trackTypes must be
                // at least as long as files, because each is indexed by i.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    if (TrackType.fromString(trackTypes[i]) == TrackType.FEED) {
                        // A feed entry is replaced in place by its episodes. The channel data it
                        // reads overwrites the fields copied above, so with several feeds the last
                        // feed's title, link and the rest win.
                        readFeed(playlist, files[i]);
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                    }
                }
                // A cancel that lands during the last step still gives null rather than the list.
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Cleared on every exit, so isRunning() is false after success, failure or cancel.
                running = false;
            }
        }

        // Adds the feed's episodes (items with an enclosure) and takes the channel's data.
        private void readFeed(Playlist playlist, String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = HttpDownloader.openConnection(url, null, null, 30000, 60000);
            // Published before any blocking read, so cancel() can disconnect it from another
            // thread.
            connection = c;
            try {
                // Any status other than 200 fails the whole build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + ": " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags such as "itunes:duration" arrive under their
                // literal names, which is what readItemField and readChannelField match.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(c.getInputStream(), null);
                AudioItem item = null;
                boolean rss = false;
                // Depths: rss is 1, channel is 2, channel fields and item are 3, and item fields
                // and the channel image's url are 4.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item is kept only if an enclosure gave it a uri; items without one
                        // are dropped.
                        if (item != null && item.uri != null) {
                            playlist.items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (parser.getDepth() == 1) {
                        // The root element's name is recorded here and checked only after the
                        // whole document has been read.
                        rss = "rss".equals(name);
                    } else if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, "url");
                    } else if (item != null && parser.getDepth() == 4) {
                        readItemField(parser, item, name);
                    } else if (item == null && parser.getDepth() == 3) {
                        readChannelField(parser, playlist, name);
                    } else if (item == null && parser.getDepth() == 4 && "url".equals(name)) {
                        playlist.imageUrl = playlist.artwork = parser.nextText().trim();
                    }
                }
                if (!rss) {
                    throw new IOException("Not an RSS feed: " + url);
                }
            } finally {
                // Runs on every exit, and the field is cleared, so cancel() never touches a
                // finished connection.
                c.disconnect();
                connection = null;
            }
        }

        private static void readItemField(XmlPullParser parser, AudioItem item, String name) throws IOException, XmlPullParserException {
            if ("enclosure".equals(name)) {
                // The url attribute of the enclosure; it is null when the attribute is missing,
                // and the item is then dropped.
                item.uri = parser.getAttributeValue(null, "url");
            } else if ("title".equals(name)) {
                item.title = parser.nextText().trim();
            } else if ("description".equals(name)) {
                item.description = parser.nextText().trim();
            } else if ("pubDate".equals(name)) {
                // Stored as the feed's text; it is not parsed.
                item.date = parser.nextText().trim();
            } else if ("itunes:duration".equals(name)) {
                item.duration = parseDuration(parser.nextText().trim());
            } else if ("author".equals(name) || "itunes:author".equals(name)) {
                item.author = parser.nextText().trim();
            } else if ("itunes:subtitle".equals(name)) {
                item.subtitle = parser.nextText().trim();
            }
        }

        private static void readChannelField(XmlPullParser parser, Playlist playlist, String name) throws IOException, XmlPullParserException {
            // Each match overwrites the value the builder copied in.
            if ("title".equals(name)) {
                playlist.title = parser.nextText().trim();
            } else if ("link".equals(name)) {
                playlist.link = parser.nextText().trim();
            } else if ("description".equals(name)) {
                playlist.description = parser.nextText().trim();
            } else if ("itunes:summary".equals(name)) {
                playlist.summary = parser.nextText().trim();
            } else if ("copyright".equals(name)) {
                playlist.copyright = parser.nextText().trim();
            } else if ("category".equals(name)) {
                playlist.category = parser.nextText().trim();
            } else if ("itunes:author".equals(name)) {
                playlist.author = parser.nextText().trim();
            }
        }

        // "3723", "62:03" or "1:02:03" to seconds; 0 when unreadable.
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part folds in as seconds*60 plus the part. "1:02:03" goes 1, 62, 3723;
                // "62:03" goes 62, 3723. Fractions are cut off by the int cast: "12.7" gives 12.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                // One unreadable part makes the whole duration 0, not a partial sum.
                return 0;
            }
            return seconds;
        }

        /** Stops a build: a fetch under way is broken off and build() returns null. */
        public void cancel() {
            // The flag is set before the disconnect, so the build loop stops and a blocked read is
            // broken off.
            cancelled = true;
            // Read once into a local, because readFeed() may clear the field at the same time.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before build() has been called and while no cancel has been made.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist whole as JSON in the app's files, with the time it was saved, and reads it
     * back: open() reads the file, so that its timestamp can be checked before readPlaylist().
     */
    public static class PlaylistStore {
        public enum StoreMode {IDLE, LOADING, SAVING, CANCELLED}

        /**
         * volatile for use across threads. CANCELLED turns open() and save() into no-ops and is
         * never reset inside the class.
         */
        public volatile StoreMode mode = StoreMode.IDLE;
        /** When the playlist was saved, in ms. */
        public long timestamp;
        /**
         * Comes from the constructor or the last successful open(); readPlaylist() returns it as
         * it is.
         */
        private Playlist playlist;
        private boolean error;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when there is no file; a file that is not a playlist sets hasError(). */
        public void open(Context context, String fileName) throws IOException {
            if (mode == StoreMode.CANCELLED) {
                return;
            }
            mode = StoreMode.LOADING;
            try {
                // A missing file throws FileNotFoundException to the caller; the finally still
                // resets mode.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is decoded as UTF-8, the same encoding save() writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // This key is required; it is set before fromJson runs.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                error = false;
            } catch (JSONException | IllegalArgumentException e) {
                error = true;
            } finally {
                // Only its own LOADING mode is reset, so a CANCELLED set by another thread during
                // the read survives.
                if (mode == StoreMode.LOADING) {
                    mode = StoreMode.IDLE;
                }
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            if (mode == StoreMode.CANCELLED) {
                return;
            }
            mode = StoreMode.SAVING;
            try {
                // The time is taken before writing, so the field and the file carry the same
                // value.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                error = false;
            } catch (JSONException e) {
                error = true;
                // A JSON failure is wrapped, so callers of save() handle a single exception type.
                throw new IOException(e);
            } finally {
                // As in open(): only its own SAVING mode is reset.
                if (mode == StoreMode.SAVING) {
                    mode = StoreMode.IDLE;
                }
            }
        }

        public boolean hasError() {
            return error;
        }

        public boolean isCancelled() {
            return mode == StoreMode.CANCELLED;
        }

        public boolean isPending() {
            return mode == StoreMode.LOADING;
        }

        public boolean isRunning() {
            return mode == StoreMode.SAVING;
        }

        /**
         * The order must match the fields array in toJson and the f indices in fromJson.
         */
        private static final String[] ITEM_FIELDS = {"uri", "title", "description", "artist", "album", "author", "subtitle", "date"};

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // Index for index with LIST_FIELDS; fromJson reads the values back by the same
            // positions.
            String[] values = {p.id, p.title, p.author, p.description, p.summary, p.artwork, p.imageUrl, p.link,
                    p.copyright, p.category, p.folder, p.targetClassName, p.parentClassName, name(p.kind), name(p.repeatMode), name(p.shuffleMode)};
            for (int i = 0; i < LIST_FIELDS.length; i++) {
                // putOpt skips null values, so a null field is simply absent from the file and
                // reads back as null.
                json.putOpt(LIST_FIELDS[i], values[i]);
            }
            // Stored as it is; on load, setCurrentIndex turns an out-of-range value into -1.
            json.put("currentIndex", p.currentIndex);
            String[][] arrays = {p.files, p.titles, p.descriptions, p.trackTypes};
            for (int i = 0; i < ARRAY_FIELDS.length; i++) {
                // A null array is left out and comes back as null through optJSONArray.
                json.putOpt(ARRAY_FIELDS[i], arrays[i] == null ? null : new JSONArray(Arrays.asList(arrays[i])));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                String[] fields = {item.uri, item.title, item.description, item.artist, item.album, item.author, item.subtitle, item.date};
                for (int i = 0; i < ITEM_FIELDS.length; i++) {
                    o.putOpt(ITEM_FIELDS[i], fields[i]);
                }
                o.put("duration", item.duration);
                // The enum name is stored and passed back to the AudioItem constructor on load.
                o.put("type", item.type.name());
                items.put(o);
            }
            return json.put("items", items);
        }

        /**
         * Each name's position fixes its v[i] slot in fromJson; slots 13 to 15 hold enum names.
         */
        private static final String[] LIST_FIELDS = {"id", "title", "author", "description", "summary", "artwork", "imageUrl", "link",
                "copyright", "category", "folder", "targetClassName", "parentClassName", "kind", "repeatMode", "shuffleMode"};
        private static final String[] ARRAY_FIELDS = {"files", "titles", "descriptions", "trackTypes"};

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            String[] v = new String[LIST_FIELDS.length];
            for (int i = 0; i < v.length; i++) {
                // isNull is true both for a missing key and for a JSON null, so either gives null.
                v[i] = json.isNull(LIST_FIELDS[i]) ? null : json.getString(LIST_FIELDS[i]);
            }
            p.id = v[0];
            p.title = v[1];
            p.author = v[2];
            p.description = v[3];
            p.summary = v[4];
            p.artwork = v[5];
            p.imageUrl = v[6];
            p.link = v[7];
            p.copyright = v[8];
            p.category = v[9];
            p.folder = v[10];
            p.targetClassName = v[11];
            p.parentClassName = v[12];
            // An unknown name throws IllegalArgumentException, which open() catches as a file
            // error.
            p.kind = v[13] == null ? null : PlaylistKind.valueOf(v[13]);
            p.repeatMode = v[14] == null ? null : RepeatMode.valueOf(v[14]);
            p.shuffleMode = v[15] == null ? null : ShuffleMode.valueOf(v[15]);
            String[][] arrays = new String[ARRAY_FIELDS.length][];
            for (int i = 0; i < arrays.length; i++) {
                JSONArray a = json.optJSONArray(ARRAY_FIELDS[i]);
                arrays[i] = a == null ? null : new String[a.length()];
                for (int j = 0; a != null && j < a.length(); j++) {
                    arrays[i][j] = a.getString(j);
                }
            }
            p.files = arrays[0];
            p.titles = arrays[1];
            p.descriptions = arrays[2];
            p.trackTypes = arrays[3];
            // items, each item's type and duration, and currentIndex are required; a missing one
            // throws JSONException.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(null, null, null, o.getString("type"));
                String[] f = new String[ITEM_FIELDS.length];
                for (int j = 0; j < f.length; j++) {
                    f[j] = o.isNull(ITEM_FIELDS[j]) ? null : o.getString(ITEM_FIELDS[j]);
                }
                item.uri = f[0];
                item.title = f[1];
                item.description = f[2];
                item.artist = f[3];
                item.album = f[4];
                item.author = f[5];
                item.subtitle = f[6];
                item.date = f[7];
                item.duration = o.getInt("duration");
                p.items.add(item);
            }
            // Set after the items are filled, so the range check runs against the loaded list.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        private static String name(Enum<?> e) {
            // A null enum gives null, which putOpt then leaves out of the file.
            return e == null ? null : e.name();
        }
    }
}
