package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Podcast27089Test {
    private static final String P = "com.mivorio.dev626263.app690063.";
    private static final String M = P + "Podcast27089.PlaylistManager.";
    private static final String FILE = "Podcast27089_playlist.json";
    private static final String EPISODE = "http://127.0.0.1:8089/episode1.wav";
    private static volatile CountDownLatch hold = new CountDownLatch(0);
    private static volatile boolean down;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer server;
    private int startId;

    /**
     * The stand-in's files (stubs/server) come from a loopback server on a free port that takes the
     * app's http://127.0.0.1:8089/ requests as their proxy, so parallel runs don't contend for 8089.
     * While hold is closed, a file stops half way.
     */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(down ? "none" : "stubs/server", exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
            Class<? extends Service> c = action.startsWith("audio") ? AudioService.class : AudioCacheService.class;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, c),
                    new ComponentName(app, c), service(c).onBind(null));
        }
    }

    @After
    public void tearDown() {
        hold.countDown();
        down = false;
        server.stop(0);
        for (String p : new String[]{"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"}) System.clearProperty(p);
        // The broadcast manager and the service slots are static: leave none of this test's in them
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Podcast27089_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> c) {
        if (!services.containsKey(c)) services.put(c, Robolectric.buildService(c).create());
        return (T) services.get(c).get();
    }

    private AudioService audio() {
        return service(AudioService.class);
    }

    private void runUntil(BooleanSupplier done) throws Exception {
        runUntil(done, 20000);
    }

    /** Runs the main looper and hands each started service its intent until done holds (checked before each hand-over). */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; started.add(i)) {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                service(c).onStartCommand(i, 0, ++startId);
                // A cancel stops the service (stopSelf), so the next start makes a new one
                if (i.getAction() != null && i.getAction().endsWith(".action.CANCEL")) services.remove(c).destroy();
            }
        }
        if (ms > 1000) fail("timed out; started " + started);
    }

    private Intent lastStarted(String action) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if ((P + action).equals(started.get(i).getAction())) return started.get(i);
        }
        return null;
    }

    private <T extends Activity> T screen(Class<T> c, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The section as the launcher opens it. */
    private Podcast27089 launch() {
        HomeActivity home = screen(HomeActivity.class, null);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast27089.class.getName());
        ((ListView) home.findViewById(R.id.sections)).performItemClick(null, position, position);
        return screen(Podcast27089.class, shadowOf(home).getNextStartedActivity());
    }

    private Podcast27089 openList() throws Exception {
        Podcast27089 list = launch();
        runUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() > 0);
        return list;
    }

    /** The episode screen a tap on that row opens. */
    private Podcast27089_Episode openEpisode(Podcast27089 list, int position) throws Exception {
        rowView(list, position).performClick();
        Podcast27089_Episode episode = screen(Podcast27089_Episode.class, shadowOf(list).getNextStartedActivity());
        runUntil(() -> false, 50);
        return episode;
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private static View rowView(Activity list, int position) {
        RecyclerView rows = rows(list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 3000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts shown in a view's children of those ids, joined by " | ". */
    private static String texts(View parent, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            TextView view = (TextView) parent.findViewById(id);
            if (view.getVisibility() == View.VISIBLE && view.length() > 0) text.append(text.length() > 0 ? " | " : "").append(view.getText());
        }
        return text.toString();
    }

    private static String row(Activity list, int position) {
        return texts(rowView(list, position), R.id.row_title, R.id.row_description, R.id.row_date, R.id.row_status, R.id.row_playing);
    }

    private static String text(Activity a, int id) {
        return texts(a.getWindow().getDecorView(), id);
    }

    private static MenuItem option(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Chooses the entry of that group (list rows) or id (episode) in the context menu the view builds; false when it offers none. */
    private static boolean contextItem(Activity a, View view, int group, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (group >= 0 ? item.getGroupId() == group : item.getItemId() == id) return a.onContextItemSelected(item);
        }
        return false;
    }

    /** The track info dialog's texts for that row, chosen from its context menu; then it is closed. */
    private String trackInfo(Podcast27089 list, int position) throws Exception {
        assertTrue(contextItem(list, rowView(list, position), 6, 0));
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = texts(dialog.getWindow().getDecorView(), R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    private PlaylistStatus manager(String action, String file, long maxAge) {
        Intent intent = new Intent(M + "action." + action, null, app, Podcast27089_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", file).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildIntentService(Podcast27089_PlaylistManager.class, intent).create().handleIntent();
        return Podcast27089_PlaylistManager.getStatus(app);
    }

    private void setSavedAt(long timestamp) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void theListShowsTheTracksOfItsArraysWithTheFeedsEpisodes() throws Exception {
        Podcast27089 list = openList();
        assertEquals(5, rows(list).getAdapter().getItemCount());
        assertEquals("Bell | A short bundled bell.", row(list, 0));
        assertEquals("Live radio | The station's live stream.", row(list, 2));
        assertTrue(row(list, 3), row(list, 3).startsWith("Evening Talk 2 | The second talk. | "));
    }

    @Test
    public void aTapOpensTheEpisodeOnThatTrack() throws Exception {
        Podcast27089_Episode episode = openEpisode(openList(), 3);
        assertEquals("Evening Talk 2", text(episode, R.id.title_text));
        assertEquals("4 of 5", text(episode, R.id.track_text));
        assertEquals("The second talk.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("0:01", text(episode, R.id.time_total));
        assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopNextAndPreviousFromTheListAndTheEpisodeFollowTheService() throws Exception {
        Podcast27089 list = openList();
        assertTrue(contextItem(list, rowView(list, 0), 15, 0));
        runUntil(() -> audio().isPlaying() && row(list, 0).endsWith("Playing"));
        list.findViewById(R.id.next).performClick();
        runUntil(() -> audio().currentTrackIndex == 1);
        list.findViewById(R.id.prev).performClick();
        runUntil(() -> audio().currentTrackIndex == 0 && audio().isPlaying());
        assertTrue(contextItem(list, rowView(list, 0), 16, 0));
        runUntil(() -> audio().isPaused() && row(list, 0).endsWith("Paused"));
        assertTrue(contextItem(list, rowView(list, 0), 17, 0));
        runUntil(() -> audio().isStopped());

        Podcast27089_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> audio().isPlaying() && "Playing".equals(text(episode, R.id.status_text)) && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        runUntil(() -> audio().getPosition() >= 3000);
        assertEquals("0:03", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        runUntil(() -> audio().isPaused() && "Paused".equals(text(episode, R.id.status_text)));
        View time = episode.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(time.getVisibility() != shown);
        episode.onOptionsItemSelected(option(episode, R.id.stop));
        runUntil(() -> audio().isStopped() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void repeatCyclesWithAToastAndIsKeptRewindClearsTheSavedPositionAPlayResumesAtIt() throws Exception {
        Podcast27089 list = openList();
        for (String toast : new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        list.onOptionsItemSelected(option(list, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        AudioCacheService cache = service(AudioCacheService.class);
        cache.setProgress(EPISODE, 2500);
        assertTrue(contextItem(list, rowView(list, 1), 14, 0));
        runUntil(() -> audio().isPlaying());
        assertEquals(2500, lastStarted("audio.action.PLAY").getIntExtra(P + "extra.SEEK_TO", -1));
        assertTrue(contextItem(list, rowView(list, 1), 18, 0));
        runUntil(() -> audio().getPosition() < 100);
        assertEquals(0, cache.getProgress(EPISODE));
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSaysAndItsMenusWork() throws Exception {
        Podcast27089 list = openList();
        AudioCacheService cache = service(AudioCacheService.class);
        Podcast27089_Episode streamed = openEpisode(list, 1);
        streamed.findViewById(R.id.play).performClick();
        runUntil(() -> audio().isPlaying());
        assertTrue(audio().isStreaming());
        streamed.onOptionsItemSelected(option(streamed, R.id.stop));
        runUntil(() -> audio().isStopped());
        assertNull(lastStarted("FileDownloader.action.DOWNLOAD"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast27089_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertTrue(cache.hasFile(EPISODE));
        assertFalse(audio().isPlaying());
        assertEquals(4, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertTrue(contextItem(episode, episode.findViewById(R.id.play), -1, 19));
        runUntil(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.hasFile(EPISODE));

        hold = new CountDownLatch(1);
        episode.onOptionsItemSelected(option(episode, R.id.download));
        runUntil(() -> cache.getState(EPISODE) == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(option(episode, R.id.cancel_download).isVisible());
        episode.onOptionsItemSelected(option(episode, R.id.cancel_download));
        runUntil(() -> lastStarted("FileDownloader.action.CANCEL") != null);
        hold.countDown();
        runUntil(() -> "Cancelled".equals(text(episode, R.id.status_text)));
        assertFalse(cache.hasFile(EPISODE));

        assertTrue(contextItem(list, rowView(list, 1), 11, 0));
        runUntil(() -> cache.hasFile(EPISODE) && audio().isPlaying());
        assertEquals(1, audio().currentTrackIndex);
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusOrABundledTracksTitleAndDescription() throws Exception {
        assertEquals("Live radio\n\nMorning Show | The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\n"
                + "Listener limit: 100\nBit rate: 128 kbit/s | The station's live stream.", trackInfo(openList(), 2));
        // Robolectric prepares a managed dialog only when it creates it: a new list shows the next one
        assertEquals("Bell | A short bundled bell.", trackInfo(openList(), 0));
    }

    @Test
    public void aBundledTrackIsSetAsASoundThroughThePermissionPromptsButALiveStreamIsRefused() throws Exception {
        Podcast27089 list = openList();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(contextItem(list, rowView(list, 0), 2, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(list).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("bell.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertTrue(contextItem(list, rowView(list, 2), 3, 0));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSaysWhatIsPlayingAndTheMenuOpensThePreferences() throws Exception {
        Podcast27089 list = openList();
        assertTrue(contextItem(list, rowView(list, 0), 15, 0));
        runUntil(() -> audio().isPlaying());
        list.onOptionsItemSelected(option(list, R.id.share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell bell.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        list.onOptionsItemSelected(option(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshExpandsTheFeedUnderTheSpinnerAndSavesItALaterStartReadsItAndAFeedThatFailsEndsInError() throws Exception {
        Podcast27089 list = launch();
        runUntil(() -> option(list, R.id.refresh).isActionViewExpanded());
        runUntil(() -> Podcast27089_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED && !option(list, R.id.refresh).isActionViewExpanded());
        assertEquals(5, rows(list).getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        Intent expand = lastStarted("Podcast27089.PlaylistManager.action.EXPAND");
        Podcast27089 later = openList();
        assertTrue(row(later, 4).startsWith("Evening Talk 1 | The first talk."));
        assertEquals(expand, lastStarted("Podcast27089.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.FRESH, Podcast27089_PlaylistManager.getStatus(app));

        down = true;
        later.onOptionsItemSelected(option(later, R.id.refresh));
        assertTrue(option(later, R.id.refresh).isActionViewExpanded());
        runUntil(() -> !option(later, R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast27089_PlaylistManager.getStatus(app));
        assertEquals(5, rows(later).getAdapter().getItemCount());
    }

    @Test
    public void withoutAListStorageOrTheCacheServiceTheScreensSaySoAndATrackOutOfRangePlaysNothing() throws Exception {
        Podcast27089 list = launch();
        list.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        list.onOptionsItemSelected(option(list, R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        runUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() > 0);

        Podcast27089_Episode none = screen(Podcast27089_Episode.class, new Intent(app, Podcast27089_Episode.class).putExtra("TRACK_INDEX", 9));
        none.findViewById(R.id.play).performClick();
        runUntil(() -> false, 50);
        assertEquals("", text(none, R.id.title_text));
        assertNull(lastStarted("audio.action.PLAY"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        assertEquals("Unable to reach the download cache", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted("FileDownloader.action.DOWNLOAD"));
    }

    @Test
    public void theManagerReadsASavedListOnlyWhileFreshUnlessTheAgeIsNotCheckedAndFailsWithoutANameOrAList() throws Exception {
        long day = 86400000L;
        assertEquals(PlaylistStatus.ERROR_LOADING, manager("LOAD", "", day));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager("EXPAND", FILE, 0));
        assertEquals(PlaylistStatus.ERROR_SAVING, manager("SAVE", FILE, 0));
        Podcast27089_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast27089/podcast_playlist_3", null)
                .addTracks(new String[]{"bell.wav"}, new String[]{"Bell"}, new String[]{""}, new String[]{"asset"}).build());
        assertEquals(PlaylistStatus.SAVED, manager("SAVE", FILE, 0));
        setSavedAt(System.currentTimeMillis() - day - 60000);
        assertEquals(PlaylistStatus.STALE, manager("LOAD", FILE, day));
        Podcast27089_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, manager("LOAD", FILE, 0));
        assertEquals("Bell", Podcast27089_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }
}
