package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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

/**
 * Podcast27091 from the launcher. The screens bind the app's services, which get the intents the
 * screens start as the system would hand them over; the files of stubs/server are served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27091Test {
    private static final String X = "com.mivorio.dev626263.app690063.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** A download waits halfway while held */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private String episode;
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast27091 list;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File("stubs/server" + exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", f.getName().endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                hold.await();
            } catch (InterruptedException e) { }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        episode = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode1.wav";
        // every track is a 10 s sound, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = (AudioService) bind(AudioService.class, "audio.action.START");
        cache = (AudioCacheService) bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
        // the broadcast manager and the cache maps are static: leave none of this test's receivers or entries
        for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Service service(String name) throws Exception {
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        return services.get(name).get();
    }

    private Service bind(Class<? extends Service> c, String action) throws Exception {
        Intent intent = new Intent(X + action, null, app, c);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service(c.getName()).onBind(intent));
        return service(c.getName());
    }

    /** Hands each started service its intents and runs the main looper until done holds */
    private void run(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                service(i.getComponent().getClassName()).onStartCommand(i, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private <T extends Activity> T start(Class<T> c, Intent intent) throws Exception {
        screens.add(0, Robolectric.buildActivity(c, intent).setup());
        run(() -> true);
        return c.cast(screens.get(0).get());
    }

    /** Opens the section from the launcher; its remote tracks are pointed at the loopback server */
    private void openList() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        int i = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast27091.class.getName());
        ((ListView) home.findViewById(R.id.sections)).performItemClick(null, i, i);
        list = start(Podcast27091.class, shadowOf(home).getNextStartedActivity());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        adapter.getItem(1).uri = episode;
        adapter.getItem(2).uri = episode.replace("episode1.wav", "");
    }

    private View row(int position) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The episode screen a tap on the row opens */
    private Podcast27091_Episode openEpisode(int position) throws Exception {
        row(position).performClick();
        return start(Podcast27091_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /** The long-press menu of the view */
    private static ContextMenuBuilder menu(Activity activity, View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of the view's long-press menu */
    private static void choose(Activity activity, View view, int titleRes) {
        ContextMenuBuilder menu = menu(activity, view);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(titleRes))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail(activity.getString(titleRes) + " not offered");
    }

    @Test
    public void theLauncherOpensTheListAndATapOpensTheEpisode() throws Exception {
        openList();
        assertEquals("Gong", text(row(0), R.id.row_title));
        assertEquals("A short bundled gong.", text(row(0), R.id.row_description));
        assertEquals("Live radio", text(row(2), R.id.row_title));
        Podcast27091_Episode screen = openEpisode(1);
        assertEquals("Evening talk", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("An evening talk, streamed or downloaded from the podcast host.", text(screen, R.id.description_text));
    }

    @Test
    public void theListPlaysPausesMovesAndStops() throws Exception {
        openList();
        choose(list, row(0), R.string.audio_context_menu_play);
        run(() -> audio.isPlaying());
        assertEquals("Playing", text(row(0), R.id.row_playing));
        list.findViewById(R.id.pause).performClick();
        run(() -> audio.isPaused());
        assertEquals("Paused", text(row(0), R.id.row_playing));
        list.findViewById(R.id.play).performClick();
        run(() -> audio.isPlaying());
        list.findViewById(R.id.next).performClick();
        run(() -> audio.currentTrackIndex == 1 && audio.isPlaying());
        assertEquals("", text(row(0), R.id.row_playing));
        assertEquals("Playing", text(row(1), R.id.row_playing));
        list.findViewById(R.id.prev).performClick();
        run(() -> audio.currentTrackIndex == 0 && audio.isPlaying());
        list.findViewById(R.id.stop).performClick();
        run(() -> audio.isStopped());
        assertEquals("", text(row(0), R.id.row_playing));
    }

    @Test
    public void theEpisodePlaysSeeksPausesAndFollowsTheService() throws Exception {
        openList();
        Podcast27091_Episode screen = openEpisode(0);
        screen.findViewById(R.id.play).performClick();
        run(() -> audio.isPlaying());
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertEquals("Playing", text(screen, R.id.status_text));
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        // the elapsed time runs, and this screen blinks it while it runs
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertTrue(shown.contains(View.VISIBLE) && shown.contains(View.INVISIBLE));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        run(() -> true);
        assertEquals(7, audio.getPosition() / 1000);
        assertEquals(7000, cache.getProgress("gong.wav"));
        screen.findViewById(R.id.pause).performClick();
        run(() -> audio.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertEquals("Paused", text(screen, R.id.status_text));
        // the service moves on: the screen shows its track
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        run(() -> audio.currentTrackIndex == 1);
        assertEquals("Evening talk", text(screen, R.id.title_text));
    }

    @Test
    public void repeatCyclesWithItsToastAndIsKeptAndRewindStartsATrackAgain() throws Exception {
        openList();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), app.getSharedPreferences(X + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        cache.setProgress("gong.wav", 4000);
        choose(list, row(0), R.string.audio_context_menu_play);
        run(() -> audio.isPlaying());
        assertEquals(4, audio.getPosition() / 1000);
        choose(list, row(0), R.string.audio_context_menu_rewind);
        assertEquals(0, cache.getProgress("gong.wav"));
        run(() -> audio.getPosition() < 1000);
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        openList();
        Podcast27091_Episode screen = openEpisode(1);
        screen.findViewById(R.id.play).performClick();
        run(() -> audio.isPlaying() && audio.isStreaming());
        app.startService(new Intent(audio.getStopAction(), null, app, AudioService.class));
        run(() -> audio.isStopped());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast27091_Episode downloading = openEpisode(1);
        downloading.findViewById(R.id.play).performClick();
        run(() -> cache.hasFile(episode) && "Downloaded".equals(text(downloading, R.id.status_text)));
        assertTrue(audio.isStopped());
        assertEquals(new File("stubs/server/episode1.wav").length() / 1024,
                ((android.widget.ProgressBar) downloading.findViewById(R.id.download_progress)).getMax());
        downloading.findViewById(R.id.play).performClick();
        run(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocal());
    }

    @Test
    public void theMenusDownloadAndPlayDeleteDownloadAndCancel() throws Exception {
        openList();
        choose(list, row(1), R.string.audio_context_menu_download_and_play);
        run(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertTrue(cache.hasFile(episode));
        list.findViewById(R.id.stop).performClick();
        run(() -> audio.isStopped());

        Podcast27091_Episode screen = openEpisode(1);
        choose(screen, screen.findViewById(R.id.play), R.string.audio_context_menu_delete);
        run(() -> !cache.hasFile(episode) && "Deleted".equals(text(screen, R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        hold = new CountDownLatch(1);
        shadowOf(screen).clickMenuItem(R.id.download);
        run(() -> cache.getState(episode) == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals("Downloading", text(screen, R.id.status_text));
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        run(() -> "Cancelled".equals(text(screen, R.id.status_text)));
        assertFalse(screen.findViewById(R.id.download_progress).isShown());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusOrTheTracksOwnText() throws Exception {
        openList();
        choose(list, row(2), R.string.audio_context_menu_track_info);
        run(() -> list.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live radio\n\nMorning Show", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nListener limit: 100\nBit rate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Robolectric's showDialog prepares a dialog only when it creates it
        list.removeDialog(2);
        choose(list, row(0), R.string.audio_context_menu_track_info);
        run(() -> list.showingTrackInfo);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Gong", text(info, R.id.title_text));
        assertEquals("A short bundled gong.", text(info, R.id.description_text));
        assertEquals("", text(info, R.id.shoutcast_text));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterThePromptsAndALiveStreamIsRefused() throws Exception {
        openList();
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(list, row(0), R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(() -> true);
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(list).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run(() -> "Gong is now the ringtone.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        choose(list, row(2), R.string.audio_context_menu_alarm);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTellsWhatIsPlayingAndTheMenuOpensThePreferences() throws Exception {
        openList();
        choose(list, row(0), R.string.audio_context_menu_play);
        run(() -> audio.isPlaying());
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Gong gong.wav", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAListOrWithATrackOutOfRangeTheScreensDoNothingOrSayWhy() throws Exception {
        Podcast27091_PlaylistManager.setCurrentPlaylist(null);
        Podcast27091_Episode screen = start(Podcast27091_Episode.class, new Intent().putExtra("TRACK_INDEX", 0));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        list = start(Podcast27091.class, new Intent().putExtra("AutoPlayTrack", 9));
        assertTrue(audio.isStopped());
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateItemContextMenu(menu, 3);
        assertEquals(0, menu.size());
        screen = start(Podcast27091_Episode.class, new Intent().putExtra("TRACK_INDEX", 3));
        screen.findViewById(R.id.play).performClick();
        run(() -> true);
        assertEquals("", text(screen, R.id.title_text));
        assertTrue(audio.isStopped());
    }

    @Test
    public void withoutStorageNothingIsDownloadedOrSetAsASound() throws Exception {
        openList();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(list, row(0), R.string.audio_context_menu_notification);
        assertEquals("Can't set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openEpisode(1).findViewById(R.id.play).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        run(() -> true);
        assertEquals(CacheItem.CacheStatus.NONE, cache.getState(episode));
    }

    @Test
    public void beforeTheCacheServiceIsBoundARemoteEpisodeIsNeitherPlayedNorOfferedForDownload() throws Exception {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        openList();
        ContextMenuBuilder menu = menu(list, row(1));
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().toString().contains("Download"));
        }
        openEpisode(1).findViewById(R.id.play).performClick();
        assertEquals("Unable to reach the download cache", ShadowToast.getTextOfLatestToast());
        run(() -> true);
        assertTrue(audio.isStopped());
    }
}
