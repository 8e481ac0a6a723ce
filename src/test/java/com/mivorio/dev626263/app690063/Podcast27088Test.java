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
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.fakes.RoboMenuItem;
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
 * Podcast27088 opened from the launcher, with its services bound as the system would bind them
 * and handed the intents the screens start. The podcast host and stream server are the files of
 * stubs/server, served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27088Test {
    private static final String P = "com.mivorio.dev626263.app690063.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast27088 list;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/server" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                if (hold) release.await();
            } catch (InterruptedException e) { }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = bind(AudioService.class, "audio.action.START");
        cache = bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        // The broadcast manager is static: the screens' receivers must not outlive the test
        for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private <T extends Service> T service(Class<T> c) {
        if (!services.containsKey(c.getName())) services.put(c.getName(), Robolectric.buildService(c).create());
        return c.cast(services.get(c.getName()).get());
    }

    private <T extends Service> T bind(Class<T> c, String action) {
        Intent intent = new Intent(P + action, null, app, c);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service(c).onBind(intent));
        return service(c);
    }

    /** Hands each started service (the bound ones and the cache's workers) its intents until done holds */
    private void run(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                if (services.containsKey(name) || name.matches(".*(FileDownloader|AudioCache(Loader|Saver|Updater))")) {
                    service(Class.forName(name).asSubclass(Service.class)).onStartCommand(i, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private <T extends Activity> T start(Class<T> c, Intent intent) {
        screens.add(0, Robolectric.buildActivity(c, intent).setup());
        return c.cast(screens.get(0).get());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Opens the section from the launcher; its remote tracks are pointed at the loopback server */
    private Podcast27088 openList() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        int i = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast27088.class.getName());
        ((ListView) home.findViewById(R.id.sections)).performItemClick(null, i, i);
        list = start(Podcast27088.class, shadowOf(home).getNextStartedActivity());
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        adapter.getItem(1).uri = url("episode1.wav");
        adapter.getItem(2).uri = url("");
        run(() -> true);
        return list;
    }

    private RecyclerView recycler() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return recycler().getChildAt(position);
    }

    private Podcast27088_Episode openEpisode(int position) throws Exception {
        row(position).performClick();
        Podcast27088_Episode episode = start(Podcast27088_Episode.class, shadowOf(list).getNextStartedActivity());
        run(() -> true);
        return episode;
    }

    /** Long-presses a row and picks the entry of that group from the menu the screen builds */
    private void pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry " + group + " for row " + position);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theListShowsTheSectionsTracks() throws Exception {
        openList();
        assertEquals(3, recycler().getChildCount());
        assertEquals("Chime", text(row(0), R.id.row_title));
        assertEquals("The first episode, streamed or downloaded from the podcast host.", text(row(1), R.id.row_description));
        assertEquals("Live radio", text(row(2), R.id.row_title));
    }

    @Test
    public void aTappedTrackOpensOnTheEpisodeScreen() throws Exception {
        openList();
        Podcast27088_Episode episode = openEpisode(1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(shown(episode, R.id.play));
    }

    @Test
    public void playPauseStopNextAndSeekFollowTheService() throws Exception {
        openList();
        pick(0, 15);
        run(() -> audio.isPlaying());
        assertEquals("Playing", text(row(0), R.id.row_playing));
        list.findViewById(R.id.next).performClick();
        run(() -> audio.currentTrackIndex == 1 && audio.isPlaying());
        list.findViewById(R.id.prev).performClick();
        run(() -> audio.currentTrackIndex == 0);
        list.findViewById(R.id.pause).performClick();
        run(() -> audio.isPaused());
        Podcast27088_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        run(() -> audio.isPlaying() && shown(episode, R.id.pause));
        assertEquals("Playing", text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:08", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        run(() -> audio.isPaused() && shown(episode, R.id.play));
        assertEquals("Paused", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        run(() -> audio.isStopped() && "0:00".equals(text(episode, R.id.time_current)));
    }

    @Test
    public void repeatCyclesAndIsKeptAndRewindClearsTheResumePoint() throws Exception {
        openList();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        cache.setProgress("chime.wav", 4000);
        pick(0, 15);
        run(() -> audio.isPlaying());
        assertEquals(4, audio.getPosition() / 1000);
        pick(0, 18);
        assertEquals(0, cache.getProgress("chime.wav"));
        run(() -> audio.getPosition() < 1000);
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        openList();
        String uri = url("episode1.wav");
        Podcast27088_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        assertEquals("Streaming", text(episode, R.id.status_text));
        run(() -> audio.isPlaying() && audio.isStreaming());
        shadowOf(episode).clickMenuItem(R.id.stop);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        episode = openEpisode(1);
        Podcast27088_Episode shown = episode;
        episode.findViewById(R.id.play).performClick();
        run(() -> cache.hasFile(uri) && "Downloaded".equals(text(shown, R.id.status_text)));
        assertEquals(new File("stubs/server/episode1.wav").length() / 1024, ((android.widget.ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        shadowOf(episode).clickMenuItem(R.id.delete);
        run(() -> !cache.hasFile(uri) && "Deleted".equals(text(shown, R.id.status_text)));
        hold = true;
        shadowOf(episode).clickMenuItem(R.id.download);
        run(() -> cache.getState(uri) == CacheItem.CacheStatus.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        run(() -> "Cancelled".equals(text(shown, R.id.status_text)));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusOrTheBundledTracksText() throws Exception {
        openList();
        pick(2, 6);
        run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live radio\n\nMorning Show", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        assertTrue(text(dialog.findViewById(R.id.scrollview), R.id.shoutcast_text).contains("Listeners: 3 (5 unique)"));
        dialog.dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it
        list.removeDialog(2);
        pick(0, 6);
        run(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A short bundled chime.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aSoundIsSetAfterThePermissionPromptsButNotALiveStream() throws Exception {
        openList();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, 2);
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
        assertEquals("chime.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        pick(2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayingTrackIsSharedAndThePreferencesOpen() throws Exception {
        openList();
        pick(0, 15);
        run(() -> audio.isPlaying());
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to " + audio.getNowPlayingText() + " chime.wav",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        Podcast27088_Episode episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 1 " + url("episode1.wav"), shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAPlaylistOrAValidTrackTheUserIsTold() throws Exception {
        Podcast27088_PlaylistManager.setCurrentPlaylist(null);
        Podcast27088_Episode episode = start(Podcast27088_Episode.class,
                new Intent(app, Podcast27088_Episode.class).putExtra("TRACK_INDEX", 0));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        openList();
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        list.onContextItemSelected(share);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageNothingIsDownloadedOrSet() throws Exception {
        openList();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast27088_Episode episode = openEpisode(1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.play).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, 2);
        assertEquals("Can't set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.hasFile(url("episode1.wav")));
    }

    @Test
    public void beforeTheCacheServiceIsBoundDownloadsGoByIntent() throws Exception {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        openList();
        Podcast27088_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        assertEquals("Unable to reach the download cache", ShadowToast.getTextOfLatestToast());
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(episode).clickMenuItem(R.id.download);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(url("episode1.wav"), download.getStringExtra(P + "extra.FROM_URI"));
    }
}
