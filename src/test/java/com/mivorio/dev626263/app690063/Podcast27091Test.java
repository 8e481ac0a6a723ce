package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Podcast27091's jobs from the launcher: the screens bind the app's services and every service they
 * start gets its intent as the system would hand it over; the stand-in's files (stubs/server) are
 * served on the app's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27091Test {
    private static final String X = "com.mivorio.dev626263.app690063.";
    private static final String EPISODE = "http://127.0.0.1:8089/episode1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private HttpServer server;
    /** A download waits here halfway while it is held */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                // another run holds the stand-in's port
                if (tries > 120) throw e;
                Thread.sleep(1000);
            }
        }
        server.createContext("/", exchange -> {
            File f = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", f.getName().endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body, 0, Math.min(body.length, 1000));
            exchange.getResponseBody().flush();
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) { }
            exchange.getResponseBody().write(body, Math.min(body.length, 1000), Math.max(body.length - 1000, 0));
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // every track is a 10 s sound, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        bind("audio.action.START", AudioService.class);
        bind("AudioCache.action.START", AudioCacheService.class);
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Service service(String className) {
        try {
            if (!services.containsKey(className)) {
                services.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create());
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return services.get(className).get();
    }

    private void bind(String action, Class<? extends Service> c) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + action, null, app, c),
                new ComponentName(app, c), service(c.getName()).onBind(null));
    }

    /** Hands each started service its intent and runs the main looper until done holds */
    private void run(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                service(i.getComponent().getClassName()).onStartCommand(i, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private AudioService audio() {
        return (AudioService) service(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class.getName());
    }

    /** The section, opened from the launcher */
    private Podcast27091 openList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast27091.class.getName());
        ((ListView) home.findViewById(R.id.sections)).performItemClick(null, position, position);
        Podcast27091 list = Robolectric.buildActivity(Podcast27091.class, shadowOf(home).getNextStartedActivity()).setup().get();
        run(() -> true);
        return list;
    }

    /** The episode screen a tap on the row opens */
    private Podcast27091_Episode openEpisode(Podcast27091 list, int position) throws Exception {
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast27091_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast27091_Episode episode = Robolectric.buildActivity(Podcast27091_Episode.class, intent).setup().get();
        run(() -> true);
        return episode;
    }

    private static View row(Podcast27091 list, int position) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /** The titles of the long-press menu the view offers */
    private static List<String> menu(Activity activity, View view, List<MenuItem> items) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the entry of the view's long-press menu */
    private static void choose(Activity activity, View view, int titleRes) {
        List<MenuItem> items = new ArrayList<>();
        int index = menu(activity, view, items).indexOf(activity.getString(titleRes));
        assertTrue(activity.getString(titleRes) + " offered", index >= 0);
        activity.onContextItemSelected(items.get(index));
    }

    @Test
    public void theLauncherOpensTheListAndATapOpensTheEpisode() throws Exception {
        Podcast27091 list = openList();
        assertEquals("Gong A short bundled gong.", text(row(list, 0), R.id.row_title) + " " + text(row(list, 0), R.id.row_description));
        assertEquals("Live radio", text(row(list, 2), R.id.row_title));
        Podcast27091_Episode episode = openEpisode(list, 1);
        assertEquals("Evening talk", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals("2 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));
        assertEquals("An evening talk, streamed or downloaded from the podcast host.",
                text(episode.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void theListPlaysPausesMovesAndStops() throws Exception {
        Podcast27091 list = openList();
        AudioService audio = audio();
        choose(list, row(list, 0), R.string.audio_context_menu_play);
        run(() -> audio.isPlaying());
        assertEquals("Playing", text(row(list, 0), R.id.row_playing));
        list.findViewById(R.id.pause).performClick();
        run(() -> audio.isPaused());
        assertEquals("Paused", text(row(list, 0), R.id.row_playing));
        list.findViewById(R.id.play).performClick();
        run(() -> audio.isPlaying());
        list.findViewById(R.id.next).performClick();
        run(() -> audio.currentTrackIndex == 1 && audio.isPlaying());
        assertEquals("", text(row(list, 0), R.id.row_playing));
        assertEquals("Playing", text(row(list, 1), R.id.row_playing));
        list.findViewById(R.id.prev).performClick();
        run(() -> audio.currentTrackIndex == 0 && audio.isPlaying());
        list.findViewById(R.id.stop).performClick();
        run(() -> audio.isStopped());
        assertEquals("", text(row(list, 0), R.id.row_playing));
    }

    @Test
    public void theEpisodePlaysSeeksPausesAndFollowsTheService() throws Exception {
        Podcast27091_Episode episode = openEpisode(openList(), 0);
        View screen = episode.getWindow().getDecorView();
        AudioService audio = audio();
        screen.findViewById(R.id.play).performClick();
        run(() -> audio.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(screen, R.id.status_text));
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            idleFor(500);
            shown.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        // the elapsed time runs, and blinks while it runs
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertTrue(shown.contains(View.VISIBLE) && shown.contains(View.INVISIBLE));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        run(() -> true);
        assertEquals(7000, audio.getPosition());
        assertEquals(7000, cache().getProgress("gong.wav"));
        screen.findViewById(R.id.pause).performClick();
        run(() -> audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(screen, R.id.status_text));
        // the service moves on: the screen shows its track
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        run(() -> audio.currentTrackIndex == 1);
        assertEquals("Evening talk", text(screen, R.id.title_text));
    }

    @Test
    public void repeatCyclesWithItsToastAndIsKeptAndRewindStartsATrackAgain() throws Exception {
        Podcast27091 list = openList();
        AudioService audio = audio();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (String toast : toasts) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", app.getSharedPreferences(X + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        cache().setProgress("gong.wav", 4000);
        choose(list, row(list, 0), R.string.audio_context_menu_play);
        run(() -> audio.isPlaying());
        assertTrue(audio.getPosition() >= 4000);
        choose(list, row(list, 0), R.string.audio_context_menu_rewind);
        run(() -> true);
        assertTrue(audio.getPosition() < 1000);
        assertEquals(0, cache().getProgress("gong.wav"));
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        Podcast27091 list = openList();
        AudioService audio = audio();
        View screen = openEpisode(list, 1).getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        run(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        app.startService(new Intent(audio.getStopAction(), null, app, AudioService.class));
        run(() -> audio.isStopped());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen = openEpisode(list, 1).getWindow().getDecorView();
        List<String> progress = new ArrayList<>();
        View status = screen.findViewById(R.id.status_text);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(((TextView) status).getText().toString());
            }
        }, filter(FileDownloader.BROADCAST_PROGRESS));
        screen.findViewById(R.id.play).performClick();
        AudioCacheService cache = cache();
        run(() -> cache.hasFile(EPISODE));
        assertTrue(progress.get(progress.size() - 1).startsWith("Downloading"));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        assertTrue(audio.isStopped());
    }

    @Test
    public void theMenusDownloadAndPlayDeleteDownloadAndCancel() throws Exception {
        Podcast27091 list = openList();
        AudioService audio = audio();
        AudioCacheService cache = cache();
        choose(list, row(list, 1), R.string.audio_context_menu_download_and_play);
        run(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertTrue(cache.hasFile(EPISODE));
        app.startService(new Intent(audio.getStopAction(), null, app, AudioService.class));
        run(() -> audio.isStopped());

        Podcast27091_Episode episode = openEpisode(list, 1);
        View screen = episode.getWindow().getDecorView();
        choose(episode, screen.findViewById(R.id.play), R.string.audio_context_menu_delete);
        run(() -> !cache.hasFile(EPISODE));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(episode.getString(R.string.status_deleted), text(screen, R.id.status_text));

        hold = new CountDownLatch(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        run(() -> cache.getState(EPISODE) == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals("Downloading", text(screen, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        run(() -> cache.getState(EPISODE) == CacheItem.CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusOrTheTracksOwnText() throws Exception {
        Podcast27091 list = openList();
        choose(list, row(list, 2), R.string.audio_context_menu_track_info);
        run(() -> list.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live radio\n\nMorning Show", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nListener limit: 100\nBit rate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        list.showingTrackInfo = false;
        choose(list, row(list, 0), R.string.audio_context_menu_track_info);
        run(() -> list.showingTrackInfo);
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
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
        Podcast27091 list = openList();
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(list, row(list, 0), R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(list).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run(() -> "Gong is now the ringtone.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(list, row(list, 2), R.string.audio_context_menu_alarm);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTellsWhatIsPlayingAndTheMenuOpensThePreferences() throws Exception {
        Podcast27091 list = openList();
        choose(list, row(list, 0), R.string.audio_context_menu_play);
        run(() -> audio().isPlaying());
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Gong gong.wav", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAListOrWithATrackOutOfRangeTheScreensDoNothingOrSayWhy() throws Exception {
        Podcast27091 list = Robolectric.buildActivity(Podcast27091.class, new Intent().putExtra("AutoPlayTrack", 9)).setup().get();
        run(() -> true);
        assertTrue(audio().isStopped());
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateItemContextMenu(menu, 3);
        assertEquals(0, menu.size());
        Podcast27091_Episode episode = Robolectric.buildActivity(Podcast27091_Episode.class,
                new Intent().putExtra("TRACK_INDEX", 3)).setup().get();
        run(() -> true);
        View screen = episode.getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        run(() -> true);
        assertEquals("", text(screen, R.id.title_text));
        assertTrue(shadowOf(app).getNextStartedService() == null && audio().isStopped());
        Podcast27091_PlaylistManager.setCurrentPlaylist(null);
        episode = Robolectric.buildActivity(Podcast27091_Episode.class, new Intent().putExtra("TRACK_INDEX", 0)).setup().get();
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageNothingIsDownloadedOrSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Podcast27091 list = openList();
        choose(list, row(list, 0), R.string.audio_context_menu_notification);
        assertEquals("Can't set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        run(() -> true);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheStatus.NONE, cache().getState(EPISODE));
    }

    @Test
    public void beforeTheCacheServiceIsBoundARemoteEpisodeIsNeitherPlayedNorOfferedForDownload() throws Exception {
        shadowOf(app).declareActionUnbindable(X + "AudioCache.action.START");
        Podcast27091 list = openList();
        assertEquals(Arrays.asList("Share", "Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound"),
                menu(list, row(list, 1), new ArrayList<>()));
        Podcast27091_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        assertEquals("Unable to reach the download cache", ShadowToast.getTextOfLatestToast());
        run(() -> true);
        assertTrue(audio().isStopped());
    }
}
