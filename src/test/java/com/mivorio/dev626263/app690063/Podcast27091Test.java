/*
 * Runs Podcast27091's list and episode screens against the real audio and cache services under
 * Robolectric, with PodcastTestRig serving the remote files. setUp gives every source the same
 * prepared media info, so downloaded files play without being registered one by one, and keeps
 * both services in fields for the tests to poll. Episode screens are started from the intent a row
 * tap recorded, and each test acts through taps, menus or intents sent straight to the service,
 * then waits with runUntil before asserting what the screens, service and cache hold. The last
 * tests take away the playlist, the storage or the cache binding and check that nothing plays or
 * downloads and that the user is told.
 */
package com.mivorio.dev626263.app690063;

import static com.mivorio.dev626263.app690063.PodcastTestRig.HOST;
import static com.mivorio.dev626263.app690063.PodcastTestRig.choose;
import static com.mivorio.dev626263.app690063.PodcastTestRig.entry;
import static com.mivorio.dev626263.app690063.PodcastTestRig.idle;
import static com.mivorio.dev626263.app690063.PodcastTestRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Podcast27091 from the launcher. The screens bind the app's services, which get the intents the
 * screens start as the system would hand them over; the files of stubs/server are served on loopback
 * (PodcastTestRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27091Test {
    /**
     * The remote episode's URL, under which the cache keeps its download state and file.
     */
    private static final String EPISODE = HOST + "episode1.wav";
    @Rule
    public final PodcastTestRig rig = new PodcastTestRig();
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast27091 list;

    @Before
    public void setUp() {
        // every track is a 10 s sound, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Kept in fields so every test can poll the state that the screens drive.
        audio = rig.audio();
        cache = rig.cache();
    }

    private <T extends Activity> T start(Class<T> c, Intent intent) throws Exception {
        T screen = rig.start(c, intent);
        rig.runUntil(() -> true);
        return screen;
    }

    /** Opens the section from the launcher */
    private void openList() throws Exception {
        list = rig.launch(Podcast27091.class);
        rig.runUntil(() -> true);
    }

    private View row(int position) {
        return PodcastTestRig.row(list, position);
    }

    /** The episode screen a tap on the row opens */
    private Podcast27091_Episode openEpisode(int position) throws Exception {
        row(position).performClick();
        // The tap only records the started intent; starting that intent through the rig gives the
        // episode screen the list's extras, such as the track index.
        return start(Podcast27091_Episode.class, shadowOf(list).getNextStartedActivity());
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
        // choose opens the row's context menu and picks the entry with this string.
        choose(list, row(0), R.string.audio_context_menu_play);
        rig.runUntil(() -> audio.isPlaying());
        assertEquals("Playing", text(row(0), R.id.row_playing));
        list.findViewById(R.id.pause).performClick();
        rig.runUntil(() -> audio.isPaused());
        assertEquals("Paused", text(row(0), R.id.row_playing));
        list.findViewById(R.id.play).performClick();
        rig.runUntil(() -> audio.isPlaying());
        list.findViewById(R.id.next).performClick();
        // Next moves the service from track 0 to track 1, so only row 1 is then marked.
        rig.runUntil(() -> audio.currentTrackIndex == 1 && audio.isPlaying());
        assertEquals("", text(row(0), R.id.row_playing));
        assertEquals("Playing", text(row(1), R.id.row_playing));
        list.findViewById(R.id.prev).performClick();
        rig.runUntil(() -> audio.currentTrackIndex == 0 && audio.isPlaying());
        list.findViewById(R.id.stop).performClick();
        rig.runUntil(() -> audio.isStopped());
        assertEquals("", text(row(0), R.id.row_playing));
    }

    @Test
    public void theEpisodePlaysSeeksPausesAndFollowsTheService() throws Exception {
        openList();
        Podcast27091_Episode screen = openEpisode(0);
        screen.findViewById(R.id.play).performClick();
        rig.runUntil(() -> audio.isPlaying());
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertEquals("Playing", text(screen, R.id.status_text));
        List<Integer> shown = new ArrayList<>();
        // Samples visibility every 500 ms for 3 s, so both phases of the blink are caught and 0:03
        // has elapsed.
        for (int i = 0; i < 6; i++) {
            idle(500);
            shown.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        // the elapsed time runs, and this screen blinks it while it runs
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertTrue(shown.contains(View.VISIBLE) && shown.contains(View.INVISIBLE));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag to 7000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        rig.runUntil(() -> true);
        assertEquals(7, audio.getPosition() / 1000);
        // The seek also records 7000 ms as gong.wav's resume point.
        assertEquals(7000, cache.getProgress("gong.wav"));
        screen.findViewById(R.id.pause).performClick();
        rig.runUntil(() -> audio.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertEquals("Paused", text(screen, R.id.status_text));
        // the service moves on: the screen shows its track
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        rig.runUntil(() -> audio.currentTrackIndex == 1);
        assertEquals("Evening talk", text(screen, R.id.title_text));
    }

    @Test
    public void repeatCyclesWithItsToastAndIsKeptAndRewindStartsATrackAgain() throws Exception {
        openList();
        rig.assertRepeatCycles(list);
        // A stored point of 4000 ms makes the next play start at 4 s.
        cache.setProgress("gong.wav", 4000);
        choose(list, row(0), R.string.audio_context_menu_play);
        rig.runUntil(() -> audio.isPlaying());
        assertEquals(4, audio.getPosition() / 1000);
        choose(list, row(0), R.string.audio_context_menu_rewind);
        // Rewind clears the stored point at once; the position then drops under 1 s.
        assertEquals(0, cache.getProgress("gong.wav"));
        rig.runUntil(() -> audio.getPosition() < 1000);
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        openList();
        Podcast27091_Episode screen = openEpisode(1);
        screen.findViewById(R.id.play).performClick();
        rig.runUntil(() -> audio.isPlaying() && audio.isStreaming());
        // Stops through the service's own action, leaving the screen as it was.
        app.startService(new Intent(audio.getStopAction(), null, app, AudioService.class));
        rig.runUntil(() -> audio.isStopped());

        rig.playMode("DOWNLOAD");
        Podcast27091_Episode downloading = openEpisode(1);
        downloading.findViewById(R.id.play).performClick();
        rig.runUntil(() -> cache.hasFile(EPISODE) && "Downloaded".equals(text(downloading, R.id.status_text)));
        assertTrue(audio.isStopped());
        // The bar's maximum is the served file's size in whole kilobytes.
        assertEquals(new File("stubs/server/episode1.wav").length() / 1024,
                ((android.widget.ProgressBar) downloading.findViewById(R.id.download_progress)).getMax());
        downloading.findViewById(R.id.play).performClick();
        rig.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocal());
    }

    @Test
    public void theMenusDownloadAndPlayDeleteDownloadAndCancel() throws Exception {
        openList();
        // Download-and-play leaves the file in the cache and plays track 1.
        choose(list, row(1), R.string.audio_context_menu_download_and_play);
        rig.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertTrue(cache.hasFile(EPISODE));
        list.findViewById(R.id.stop).performClick();
        rig.runUntil(() -> audio.isStopped());

        Podcast27091_Episode screen = openEpisode(1);
        // Delete comes from the play button's context menu and removes the cached file.
        choose(screen, screen.findViewById(R.id.play), R.string.audio_context_menu_delete);
        rig.runUntil(() -> !cache.hasFile(EPISODE) && "Deleted".equals(text(screen, R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // The latch is handed to the rig before the download starts, so the status can be read
        // while it is still DOWNLOADING and the cancel lands mid-download.
        rig.hold = new CountDownLatch(1);
        shadowOf(screen).clickMenuItem(R.id.download);
        rig.runUntil(() -> cache.getState(EPISODE) == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals("Downloading", text(screen, R.id.status_text));
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        rig.runUntil(() -> "Cancelled".equals(text(screen, R.id.status_text)));
        // A cancelled download hides its progress bar.
        assertFalse(screen.findViewById(R.id.download_progress).isShown());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusOrTheTracksOwnText() throws Exception {
        openList();
        choose(list, row(2), R.string.audio_context_menu_track_info);
        rig.runUntil(() -> list.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live radio\n\nMorning Show", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nListener limit: 100\nBit rate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        // button1 is the dialog's positive button, which closes it.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Robolectric's showDialog prepares a dialog only when it creates it
        list.removeDialog(2);
        choose(list, row(0), R.string.audio_context_menu_track_info);
        rig.runUntil(() -> list.showingTrackInfo);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Gong", text(info, R.id.title_text));
        assertEquals("A short bundled gong.", text(info, R.id.description_text));
        assertEquals("", text(info, R.id.shoutcast_text));
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterThePromptsAndALiveStreamIsRefused() throws Exception {
        openList();
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        choose(list, row(0), R.string.audio_context_menu_ringtone);
        // Denying the write-settings app op makes the flow go through the prompts that
        // allowSettingASound answers.
        rig.allowSettingASound(list, 1);
        rig.runUntil(() -> "Gong is now the ringtone.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        choose(list, row(2), R.string.audio_context_menu_alarm);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTellsWhatIsPlayingAndTheMenuOpensThePreferences() throws Exception {
        openList();
        choose(list, row(0), R.string.audio_context_menu_play);
        rig.runUntil(() -> audio.isPlaying());
        shadowOf(list).clickMenuItem(R.id.share);
        // The shared text is the playing track's title followed by its file name.
        assertEquals("Listening to Gong gong.wav", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAListOrWithATrackOutOfRangeTheScreensDoNothingOrSayWhy() throws Exception {
        // With no current playlist, going to the current track only shows a toast.
        Podcast27091_PlaylistManager.setCurrentPlaylist(null);
        Podcast27091_Episode screen = start(Podcast27091_Episode.class, new Intent().putExtra("TRACK_INDEX", 0));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // AutoPlayTrack 9 is out of range, so the list opens without starting playback.
        list = start(Podcast27091.class, new Intent().putExtra("AutoPlayTrack", 9));
        assertTrue(audio.isStopped());
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // Position 3 is just past the three tracks, so no entries are added to the menu.
        list.onCreateItemContextMenu(menu, 3);
        assertEquals(0, menu.size());
        // TRACK_INDEX 3 is out of range too: the screen shows no title and play leaves the service
        // stopped.
        screen = start(Podcast27091_Episode.class, new Intent().putExtra("TRACK_INDEX", 3));
        screen.findViewById(R.id.play).performClick();
        rig.runUntil(() -> true);
        assertEquals("", text(screen, R.id.title_text));
        assertTrue(audio.isStopped());
    }

    @Test
    public void withoutStorageNothingIsDownloadedOrSetAsASound() throws Exception {
        openList();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The permission is granted so that only the missing storage decides the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(list, row(0), R.string.audio_context_menu_notification);
        assertEquals("Can't set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        rig.playMode("DOWNLOAD");
        openEpisode(1).findViewById(R.id.play).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        rig.runUntil(() -> true);
        // Nothing was queued, so the episode's cache state stays NONE.
        assertEquals(CacheItem.CacheStatus.NONE, cache.getState(EPISODE));
    }

    @Test
    public void beforeTheCacheServiceIsBoundARemoteEpisodeIsNeitherPlayedNorOfferedForDownload() throws Exception {
        // The cache service cannot be bound, so the screens never get a cache to work with.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        openList();
        // No entry containing "Download" is offered in the remote row's menu.
        assertNull(entry(list, row(1), i -> i.getTitle().toString().contains("Download")));
        openEpisode(1).findViewById(R.id.play).performClick();
        assertEquals("Unable to reach the download cache", ShadowToast.getTextOfLatestToast());
        rig.runUntil(() -> true);
        assertTrue(audio.isStopped());
    }
}
