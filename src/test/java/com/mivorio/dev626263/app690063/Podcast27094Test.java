package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Podcast27094 opened from the launcher. The services it binds are real instances, every intent it
 * starts reaches the service it names (an IntentService does its work at once), and the stand-in's
 * files (stubs/server) are served on the loopback address the sample data names.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27094Test {
    private static final String P = "com.mivorio.dev626263.app690063.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = serve();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        for (Service s : services.values()) s.onDestroy();
        Podcast27094_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server.stop(0);
    }

    /** The stand-in's files on the app's loopback address; waits while another run holds the port. */
    private static HttpServer serve() throws Exception {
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

    private Service service(String className) throws Exception {
        if (!services.containsKey(className)) {
            services.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get());
        }
        return services.get(className);
    }

    private void bind(Class<? extends Service> c, String... actions) throws Exception {
        for (String action : actions) {
            Intent intent = new Intent(P + action, null, app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(c.getName()).onBind(intent));
        }
    }

    /** Hands every started intent to its service until none is left. */
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            started.add(i);
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(c)) {
                Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent();
            } else {
                service(c.getName()).onStartCommand(i, 0, started.size());
            }
        }
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    /** Podcast27094 as the launcher opens it. */
    private Podcast27094 list() throws Exception {
        Activity home = open(HomeActivity.class, null);
        ListView sections = (ListView) home.findViewById(R.id.sections);
        int position = ((android.widget.ArrayAdapter<?>) sections.getAdapter()).getCount() - 1;
        for (int i = 0; i < sections.getCount(); i++) {
            sections.performItemClick(null, i, i);
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(Podcast27094.class.getName())) {
                return open(Podcast27094.class, next);
            }
        }
        throw new AssertionError("not in the launcher");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Podcast27094 list) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).title);
        }
        return rows;
    }

    private static View row(Podcast27094 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The entry of the context menu a long press on the view builds, null when it has none of that title. */
    private static MenuItem menuItem(View view, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(view.getContext().getString(titleRes))) return menu.getItem(i);
        }
        return null;
    }

    private void choose(Activity screen, View view, int titleRes) throws Exception {
        screen.onContextItemSelected(menuItem(view, titleRes));
        run();
    }

    private Podcast27094_Episode episode(Podcast27094 list, int position) throws Exception {
        row(list, position).performClick();
        return open(Podcast27094_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private AudioService audio() throws Exception {
        return (AudioService) service(AudioService.class.getName());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    @Test
    public void theListShowsTheTracksWithTheFeedsEpisodesInItsPlace() throws Exception {
        Podcast27094 list = list();
        assertEquals("[Gong, Episode 1, Live radio, Story two, Story one]", rows(list).toString());
        View row = row(list, 3);
        assertEquals("Story two", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second story.", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.row_date)).getText().toString().contains("2024"));
    }

    @Test
    public void tappingATrackOpensItsEpisode() throws Exception {
        Podcast27094_Episode episode = episode(list(), 4);
        assertEquals("Story one", text(episode, R.id.title_text));
        assertEquals("5 of 5", text(episode, R.id.track_text));
        assertEquals("The first story.", text(episode, R.id.description_text));
        assertEquals("0:01", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
    }

    @Test
    public void theEpisodesControlsPlayPauseAndStopAndFollowTheService() throws Exception {
        Podcast27094_Episode episode = episode(list(), 0);
        episode.findViewById(R.id.play).performClick();
        run();
        idle(2000);
        assertEquals(AudioService.PlayState.Playing, audio().getPlayState());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:02", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        run();
        assertEquals(AudioService.PlayState.Paused, audio().getPlayState());
        assertEquals("Paused", text(episode, R.id.status_text));
        int shown = episode.findViewById(R.id.time_current).getVisibility();
        idle(500);
        assertTrue(shown != episode.findViewById(R.id.time_current).getVisibility());
        shadowOf((android.widget.SeekBar) episode.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged((android.widget.SeekBar) episode.findViewById(R.id.seekbar), 5000, true);
        idle(0);
        assertEquals(5000, audio().getPosition());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        run();
        assertEquals(AudioService.PlayState.Stopped, audio().getPlayState());
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    private static String marker(Podcast27094 list, int position) {
        TextView playing = (TextView) row(list, position).findViewById(R.id.row_playing);
        return playing.getVisibility() == View.VISIBLE ? playing.getText().toString() : "";
    }

    @Test
    public void theListsMenuAndButtonsPlayPauseStopAndMoveThroughTheList() throws Exception {
        Podcast27094 list = list();
        choose(list, row(list, 0), R.string.audio_context_menu_play);
        assertEquals(AudioService.PlayState.Playing, audio().getPlayState());
        assertEquals("Playing", marker(list, 0));
        choose(list, row(list, 0), R.string.audio_context_menu_pause);
        assertEquals("Paused", marker(list, 0));
        list.findViewById(R.id.next).performClick();
        run();
        assertEquals(1, audio().currentTrackIndex);
        assertEquals("", marker(list, 0));
        list.findViewById(R.id.prev).performClick();
        run();
        assertEquals(0, audio().currentTrackIndex);
        choose(list, row(list, 0), R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlayState.Stopped, audio().getPlayState());
        assertEquals("", marker(list, 0));
    }

    private void close() {
        screens.remove(screens.size() - 1).pause().stop().destroy();
    }

    private AudioCacheService cache() throws Exception {
        return (AudioCacheService) service(AudioCacheService.class.getName());
    }

    @Test
    public void repeatCyclesWithItsToastAndIsKeptAndAPlayResumesWhereRewindLeftIt() throws Exception {
        Podcast27094 list = list();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio().getPlaylist().repeatMode);
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        Podcast27094_Episode episode = episode(list, 0);
        episode.findViewById(R.id.play).performClick();
        run();
        idle(3000);
        episode.findViewById(R.id.pause).performClick();
        run();
        close();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        run();
        choose(list, row(list, 0), R.string.audio_context_menu_play);
        assertEquals(3, audio().getPosition() / 1000);
        choose(list, row(list, 0), R.string.audio_context_menu_rewind);
        assertEquals(0, audio().getPosition() / 1000);
        assertEquals(0, cache().getProgress("gong.wav"));
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        Podcast27094 list = list();
        episode(list, 1).findViewById(R.id.play).performClick();
        run();
        assertTrue(audio().isStreaming());
        close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast27094_Episode episode = episode(list, 4);
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(cache().hasFile("http://127.0.0.1:8089/podcast27094_story1.wav"));
        assertEquals("Downloaded", text(episode, R.id.status_text));
    }

    private static Menu options(Activity screen) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Runs the services and the main looper until the text shows (a deletion works on another thread). */
    private void waitFor(Activity screen, int id, String shown) throws Exception {
        for (int i = 0; i < 500 && !text(screen, id).equals(shown); i++) {
            Thread.sleep(10);
            run();
        }
        assertEquals(shown, text(screen, id));
    }

    @Test
    public void theEpisodesMenusDownloadWithProgressCancelDeleteAndDownloadAndPlay() throws Exception {
        final Podcast27094_Episode episode = episode(list(), 3);
        String uri = "http://127.0.0.1:8089/podcast27094_story2.wav";
        final List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(episode, R.id.status_text));
            }
        }, filter);
        View controls = episode.findViewById(R.id.play);
        choose(episode, controls, R.string.audio_context_menu_download_and_play);
        assertEquals(AudioService.PlayState.Playing, audio().getPlayState());
        assertEquals(3, audio().currentTrackIndex);
        choose(episode, controls, R.string.audio_context_menu_delete);
        waitFor(episode, R.id.status_text, "Deleted");
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(!cache().hasFile(uri));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem cancel = options(episode).findItem(R.id.cancel_download);
        assertTrue(cancel.isVisible());
        episode.onOptionsItemSelected(cancel);
        List<Intent> all = shadowOf(app).getAllStartedServices();
        assertEquals(P + "FileDownloader.action.CANCEL", all.get(all.size() - 1).getAction());
        assertEquals(uri, all.get(all.size() - 1).getStringExtra(P + "extra.FROM_URI"));
        run();
        assertEquals("Downloading 4.8 kB of 4.8 kB", progress.get(progress.size() - 1));
        assertEquals("Downloaded", text(episode, R.id.status_text));
    }
}
