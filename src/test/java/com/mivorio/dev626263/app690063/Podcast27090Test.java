package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Podcast27090 from the launcher: its list, episode screen and playlist manager with the app's own
 * services (Robolectric starts none: each started service is handed its intent here, and binding
 * AudioService or AudioCacheService hands out one real instance of each) and the server stand-in's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast27090Test {
    private static final String P = "com.mivorio.dev626263.app690063.";
    private static final String HOST = "http://127.0.0.1:8089/";
    private static final String ACTION = P + "Podcast27090.PlaylistManager.action.";
    private static final ProxySelector SYSTEM_PROXIES = ProxySelector.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastIds = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<String> started = new ArrayList<>();
    private static volatile CountDownLatch hold;
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The stand-in's files (stubs/server) on a loopback port of this test's own, reached as a proxy
        // for the address the sample data names (127.0.0.1:8089), so no other run's server is in the way
        HttpServer s = server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", exchange -> {
            File f = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            CountDownLatch h = hold;
            if (h != null) {
                // a slow host: half the file, then the rest once the test lets it go
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                try {
                    h.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                body = Arrays.copyOfRange(body, body.length / 2, body.length);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8089 ? new Proxy(Proxy.Type.HTTP, s.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Robolectric's player plays what is registered: the bundled bell (opened from the assets) and two
        // served sounds, not the live stream
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        for (String source : new String[]{"bundled", HOST + "episode1.wav", HOST + "podcast27090_news2.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        bind(AudioService.class, "audio.action.START");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        for (Service s : services.values()) s.onDestroy();
        // the playlist slot and the cache maps are static: leave none of this test's in them
        Podcast27090_PlaylistManager.setSharedPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        if (hold != null) hold.countDown();
        hold = null;
        server.stop(0);
        ProxySelector.setDefault(SYSTEM_PROXIES);
    }

    private <T extends Service> T service(Class<T> c) {
        return c.cast(services.computeIfAbsent(c.getName(), n -> Robolectric.buildService(c).create().get()));
    }

    private void bind(Class<? extends Service> c, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, c),
                new ComponentName(app, c), service(c).onBind(null));
    }

    /** Hands each started service its intent, as the system would, until done. */
    private void runUntil(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(5)) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; started.add(String.valueOf(i.getAction()))) {
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                Service s = service(c);
                if (s instanceof IntentService && lastIds.containsKey(s) && shadowOf(s).getStopSelfId() == lastIds.get(s)) {
                    // an IntentService that stopped itself after its last intent is gone: a new one takes this
                    services.remove(c.getName()).onDestroy();
                    s = service(c);
                }
                lastIds.put(s, ++startId);
                s.onStartCommand(i, 0, startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private Activity show(Intent intent) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(c);
        return c.get();
    }

    private void close(Activity a) {
        for (ActivityController<?> c : screens) {
            if (c.get() == a) {
                c.pause().stop().destroy();
                screens.remove(c);
                return;
            }
        }
    }

    /** The launcher and the section tapped there. */
    private Podcast27090 launch() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int i = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast27090.class.getName());
        ((ListView) home.findViewById(R.id.sections)).performItemClick(null, i, i);
        return (Podcast27090) show(shadowOf(home).getNextStartedActivity());
    }

    /** The section's list once the playlist manager has given it one. */
    private Podcast27090 openList() throws Exception {
        Podcast27090 list = launch();
        runUntil(() -> rows(list).getChildCount() > 0);
        return list;
    }

    private MenuItem refresh(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private PlaylistStatus status() {
        return Podcast27090_PlaylistManager.readStatus(app);
    }

    private Intent nextActivity(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static RecyclerView rows(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static String text(View v, int id) {
        TextView t = (TextView) v.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** What the view shows from now on, one entry a change. */
    private static List<String> texts(Activity a, int id) {
        List<String> texts = new ArrayList<>();
        ((TextView) a.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private static List<String> column(Activity a, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(a).getChildCount(); i++) texts.add(text(rows(a).getChildAt(i), id));
        return texts;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(Activity a, int row, int entry) {
        rows(a).getChildAt(row).performLongClick();
        contextMenu(a, entry);
    }

    private void contextMenu(Activity a, int entry) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!a.getString(entry).equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) i++;
        shadowOf(menu).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private Activity episode(Podcast27090 list, int row) throws Exception {
        rows(list).getChildAt(row).performClick();
        return show(shadowOf(list).getNextStartedActivity());
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A text of the track info dialog, once it is shown. */
    private static String info(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.support.v7.app.AlertDialog ? text(d.getWindow().getDecorView(), id) : "";
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void setPlayMode(String mode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theListShowsItsTracksWithTheFeedsEpisodesInTheFeedsPlace() throws Exception {
        Podcast27090 list = openList();
        assertEquals(Arrays.asList("Bell", "Episode 1", "Live radio", "News, Tuesday", "News, Monday"), column(list, R.id.row_title));
        assertEquals(Arrays.asList("", "", "", "Dec 10, 2024", "Dec 9, 2024"), column(list, R.id.row_date));
        assertEquals("Tuesday's news.", column(list, R.id.row_description).get(3));
    }

    @Test
    public void tappingATrackOpensItsEpisode() throws Exception {
        Activity episode = episode(openList(), 3);
        assertEquals(Arrays.asList("News, Tuesday", "4 of 5", "Tuesday's news.", "0:01"), Arrays.asList(text(episode, R.id.title_text),
                text(episode, R.id.track_text), text(episode, R.id.description_text), text(episode, R.id.time_total)));
        assertTrue(text(episode, R.id.date_text).endsWith("2024"));
    }

    @Test
    public void theListsControlsPlayPauseMoveAndStopWhatTheServicePlays() throws Exception {
        AudioService audio = service(AudioService.class);
        Podcast27090 list = openList();
        contextMenu(list, 0, R.string.audio_context_menu_play);
        runUntil(audio::isPlaying);
        assertEquals("Playing", column(list, R.id.row_playing).get(0));
        click(list, R.id.pause);
        runUntil(audio::isPaused);
        assertEquals("Paused", column(list, R.id.row_playing).get(0));
        click(list, R.id.next);
        runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertEquals("Playing", column(list, R.id.row_playing).get(1));
        click(list, R.id.prev);
        runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
        click(list, R.id.stop);
        runUntil(audio::isStopped);
        assertEquals(Arrays.asList("", "", "", "", ""), column(list, R.id.row_playing));
        contextMenu(list, 2, R.string.audio_context_menu_stream);
        runUntil(() -> text(list, R.id.track_title).length() > 0);
        assertEquals(app.getString(R.string.audio_error, "Live radio"), text(list, R.id.track_title));
    }

    @Test
    public void theEpisodePlaysPausesAndStopsWithItsSeekBarAndTime() throws Exception {
        AudioService audio = service(AudioService.class);
        Activity episode = episode(openList(), 0);
        click(episode, R.id.play);
        runUntil(audio::isPlaying);
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        idle(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle(0);
        assertEquals(5000, audio.getPosition());
        click(episode, R.id.pause);
        runUntil(audio::isPaused);
        assertEquals("Paused", text(episode, R.id.status_text));
        idle(500);
        assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.stop);
        runUntil(audio::isStopped);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatCyclesWithItsToastAndIsKeptAndRewindClearsTheResumePoint() throws Exception {
        AudioService audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        Podcast27090 list = openList();
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(list, R.id.indicator_repeat);
            assertEquals(list.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getPlaylist().repeatMode.name());
            assertEquals(modes[i], list.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        Activity episode = episode(list, 0);
        click(episode, R.id.play);
        runUntil(audio::isPlaying);
        idle(3000);
        click(episode, R.id.pause);
        runUntil(audio::isPaused);
        int at = audio.getPosition();
        shadowOf(episode).clickMenuItem(R.id.stop);
        runUntil(audio::isStopped);
        assertEquals(at, cache.getProgress("bell.wav"));
        contextMenu(list, 0, R.string.audio_context_menu_play);
        runUntil(audio::isPlaying);
        assertEquals(at, audio.getPosition(), 200);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertEquals(0, audio.getPosition(), 200);
        assertEquals(0, cache.getProgress("bell.wav"));
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        AudioService audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast27090 list = openList();
        Activity news = episode(list, 3);
        click(news, R.id.play);
        runUntil(audio::isPlaying);
        assertTrue(audio.isStreaming());
        shadowOf(news).clickMenuItem(R.id.stop);
        setPlayMode("DOWNLOAD");
        String uri = HOST + "episode1.wav";
        Activity episode = episode(list, 1);
        click(episode, R.id.play);
        runUntil(() -> cache.hasFile(uri));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(audio.isStopped());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        click(episode, R.id.play);
        runUntil(audio::isPlaying);
        assertTrue(audio.isPlayingLocal());
    }

    @Test
    public void theEpisodesMenusDownloadWithProgressCancelDeleteAndDownloadAndPlay() throws Exception {
        AudioService audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uri = HOST + "episode1.wav";
        Activity episode = episode(openList(), 1);
        List<String> status = texts(episode, R.id.status_text);
        hold = new CountDownLatch(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        runUntil(() -> cache.getState(uri) == CacheItem.CacheStatus.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        runUntil(() -> started.contains(P + "FileDownloader.action.CANCEL"));
        hold.countDown();
        hold = null;
        runUntil(() -> cache.getState(uri) == CacheItem.CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.download);
        runUntil(() -> cache.hasFile(uri));
        assertTrue(status.toString(), status.contains("Downloading 4.8 kB of 4.8 kB"));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(Arrays.asList("Downloaded", 4, View.GONE), Arrays.asList(text(episode, R.id.status_text), bar.getMax(), bar.getVisibility()));
        String path = cache.getFilePath(uri);
        shadowOf(episode).clickMenuItem(R.id.delete);
        runUntil(() -> !new File(path).exists());
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        episode.findViewById(R.id.play).performLongClick();
        contextMenu(episode, R.string.audio_context_menu_download_and_play);
        runUntil(() -> cache.hasFile(uri));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        runUntil(audio::isPlaying);
        assertTrue(audio.isPlayingLocal());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsServerStatusAndABundledTracksTitleAndDescription() throws Exception {
        Podcast27090 list = openList();
        contextMenu(list, 2, R.string.audio_context_menu_track_info);
        runUntil(() -> info(R.id.title_text).startsWith("Live radio"));
        assertEquals("Live radio\n\nMorning Show", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 3 (5 unique)"));
        // Robolectric prepares a screen's managed dialog once only: the next one on a screen of its own
        close(list);
        contextMenu(openList(), 0, R.string.audio_context_menu_track_info);
        runUntil(() -> info(R.id.title_text).equals("Bell"));
        assertEquals(Arrays.asList("A short bundled bell.", ""), Arrays.asList(info(R.id.description_text), info(R.id.shoutcast_text)));
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterThePromptsAndALiveStreamIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast27090 list = openList();
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(list, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> true);
        Intent settings;
        do settings = shadowOf(list).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(list).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        runUntil(() -> "Bell is now the ringtone.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        contextMenu(list, 2, R.string.audio_context_menu_alarm);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayingTrackIsSharedAndThePreferencesOpen() throws Exception {
        AudioService audio = service(AudioService.class);
        Podcast27090 list = openList();
        contextMenu(list, 0, R.string.audio_context_menu_play);
        runUntil(audio::isPlaying);
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell (Playing) bell.wav", nextActivity(list).getStringExtra(Intent.EXTRA_TEXT));
        Activity episode = episode(list, 3);
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to News, Tuesday (Dec 10, 2024) " + HOST + "podcast27090_news2.wav",
                nextActivity(episode).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), nextActivity(list).getComponent().getClassName());
    }

    @Test
    public void theListIsExpandedAndSavedReadBackForADayAndRefreshedAndAFeedThatCannotBeFetchedIsAnError() throws Exception {
        int[] saves = {0};
        IntentFilter saved = new IntentFilter(P + "Podcast27090.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves[0]++;
            }
        }, saved);
        Podcast27090 list = launch();
        runUntil(() -> refresh(list).isActionViewExpanded());
        runUntil(() -> rows(list).getChildCount() == 5 && saves[0] == 1);
        assertFalse(refresh(list).isActionViewExpanded());
        assertTrue(started.contains(ACTION + "LOAD") && started.contains(ACTION + "EXPAND"));
        close(list);
        runUntil(() -> saves[0] == 2);
        File file = new File(app.getFilesDir(), "Podcast27090_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000).toString().getBytes("UTF-8"));
        started.clear();
        Podcast27090 stale = launch();
        runUntil(() -> rows(stale).getChildCount() == 5 && saves[0] == 3);
        assertTrue(started.contains(ACTION + "EXPAND"));
        close(stale);
        runUntil(() -> saves[0] == 4);
        started.clear();
        Podcast27090 fresh = launch();
        runUntil(() -> rows(fresh).getChildCount() == 5 && saves[0] == 5);
        assertFalse(started.contains(ACTION + "EXPAND"));
        server.stop(0);
        shadowOf(fresh).clickMenuItem(R.id.refresh);
        assertTrue(refresh(fresh).isActionViewExpanded());
        runUntil(() -> !refresh(fresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void withNoListATrackOutOfRangeNoStorageOrNoCacheServiceNothingPlaysAndTheUserIsTold() throws Exception {
        Podcast27090 list = launch();
        click(list, R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        runUntil(() -> rows(list).getChildCount() == 5);
        Activity none = show(new Intent(app, Podcast27090_Episode.class).putExtra("TRACK_INDEX", 9));
        click(none, R.id.play);
        runUntil(() -> true);
        assertEquals("", text(none, R.id.title_text));
        assertFalse(started.contains(P + "audio.action.PLAY"));
        setPlayMode("DOWNLOAD");
        click(episode(list, 1), R.id.play);
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(app).declareActionUnbindable(P + "AudioCache.action.START");
        click(episode(list, 3), R.id.play);
        assertEquals(app.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
        assertFalse(started.contains(P + "audio.action.PLAY"));
    }
}
