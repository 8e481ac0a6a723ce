/*
 * Drives the Podcast27088 list and its episode screen through Robolectric as a user would. It then
 * checks the AudioService and AudioCacheService instances the rig binds, along with toasts,
 * dialogs and started intents. Each test opens the list first, so the rig can bind the services
 * and load the rows. Long-press entries are picked by group id through pick, and taps go through
 * performClick. Playback, downloads and dialogs finish asynchronously, so every wait uses
 * rig.runUntil with a condition on service or view state.
 */
package com.mivorio.dev626263.app690063;

import static com.mivorio.dev626263.app690063.PodcastTestRig.HOST;
import static com.mivorio.dev626263.app690063.PodcastTestRig.P;
import static com.mivorio.dev626263.app690063.PodcastTestRig.entry;
import static com.mivorio.dev626263.app690063.PodcastTestRig.idle;
import static com.mivorio.dev626263.app690063.PodcastTestRig.rows;
import static com.mivorio.dev626263.app690063.PodcastTestRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Podcast27088 opened from the launcher, with its services bound as the system would bind them
 * and handed the intents the screens start (PodcastTestRig). The podcast host and stream server
 * are the files of stubs/server, served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27088Test {
    @Rule
    public final PodcastTestRig rig = new PodcastTestRig();
    /**
     * The Robolectric application, used to inspect the services and activities the screens start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both service fields are filled from the rig in setUp, so a test can seed cached progress
     * before opening the list and compare screen state with service state.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Set by openList; row, pick and openEpisode all read it, so openList must run before any of
     * them.
     */
    private Podcast27088 list;

    @Before
    public void setUp() {
        // Every data source reports a 10000 ms duration with no preparation delay, which gives the
        // seek and time assertions fixed numbers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = rig.audio();
        cache = rig.cache();
    }

    /** Opens the section from the launcher */
    private Podcast27088 openList() throws Exception {
        list = rig.launch(Podcast27088.class);
        rig.runUntil(() -> true);
        return list;
    }

    private View row(int position) {
        return PodcastTestRig.row(list, position);
    }

    /**
     * Robolectric only records the activity a tap starts, so rig.next is what builds the episode
     * screen from the list's started intent.
     */
    private Podcast27088_Episode openEpisode(int position) throws Exception {
        row(position).performClick();
        Podcast27088_Episode episode = rig.next(list, Podcast27088_Episode.class);
        rig.runUntil(() -> true);
        return episode;
    }

    /** Long-presses a row and picks the entry of that group from the menu the screen builds */
    private void pick(int position, int group) {
        // entry builds the context menu the screen creates for that row and returns the first item
        // of the group, or null; the assertion turns null into a failure naming the group and the
        // row.
        MenuItem item = entry(list, row(position), i -> i.getGroupId() == group);
        assertNotNull("no entry " + group + " for row " + position, item);
        list.onContextItemSelected(item);
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theListShowsTheSectionsTracks() throws Exception {
        openList();
        // Three rows: a bundled track, a remote episode and a live stream, as the texts below and
        // the later tests show.
        assertEquals(3, rows(list).getChildCount());
        assertEquals("Chime", text(row(0), R.id.row_title));
        assertEquals("The first episode, streamed or downloaded from the podcast host.", text(row(1), R.id.row_description));
        assertEquals("Live radio", text(row(2), R.id.row_title));
    }

    @Test
    public void aTappedTrackOpensOnTheEpisodeScreen() throws Exception {
        openList();
        Podcast27088_Episode episode = openEpisode(1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        // Position 1 is shown one-based against the three tracks, giving "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(shown(episode, R.id.play));
    }

    @Test
    public void playPauseStopNextAndSeekFollowTheService() throws Exception {
        openList();
        // Group 15 on row 0 starts playback of that track, as the wait for isPlaying shows.
        pick(0, 15);
        rig.runUntil(() -> audio.isPlaying());
        assertEquals("Playing", text(row(0), R.id.row_playing));
        list.findViewById(R.id.next).performClick();
        // Next must both move the service to index 1 and keep it playing.
        rig.runUntil(() -> audio.currentTrackIndex == 1 && audio.isPlaying());
        list.findViewById(R.id.prev).performClick();
        rig.runUntil(() -> audio.currentTrackIndex == 0);
        list.findViewById(R.id.pause).performClick();
        rig.runUntil(() -> audio.isPaused());
        Podcast27088_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        rig.runUntil(() -> audio.isPlaying() && shown(episode, R.id.pause));
        assertEquals("Playing", text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called as if the user had dragged to 6000 ms. After 2000 ms more of
        // playback the label reads 8000 ms, shown as "0:08".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        idle(2000);
        assertEquals("0:08", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        rig.runUntil(() -> audio.isPaused() && shown(episode, R.id.play));
        assertEquals("Paused", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);
        // Stop must reset the shown time to "0:00" as well as stop the service.
        rig.runUntil(() -> audio.isStopped() && "0:00".equals(text(episode, R.id.time_current)));
    }

    @Test
    public void repeatCyclesAndIsKeptAndRewindClearsTheResumePoint() throws Exception {
        openList();
        rig.assertRepeatCycles(list);
        // Seeding 4000 ms of saved progress makes playback resume there: 4000 / 1000 gives 4.
        cache.setProgress("chime.wav", 4000);
        pick(0, 15);
        rig.runUntil(() -> audio.isPlaying());
        assertEquals(4, audio.getPosition() / 1000);
        // Group 18 clears the saved position at once, and the player then falls back below one
        // second.
        pick(0, 18);
        assertEquals(0, cache.getProgress("chime.wav"));
        rig.runUntil(() -> audio.getPosition() < 1000);
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        openList();
        String uri = HOST + "episode1.wav";
        Podcast27088_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        assertEquals("Streaming", text(episode, R.id.status_text));
        rig.runUntil(() -> audio.isPlaying() && audio.isStreaming());
        shadowOf(episode).clickMenuItem(R.id.stop);
        rig.playMode("DOWNLOAD");
        episode = openEpisode(1);
        // episode is reassigned above, so this final copy is what the lambdas below can capture.
        Podcast27088_Episode shown = episode;
        episode.findViewById(R.id.play).performClick();
        rig.runUntil(() -> cache.hasFile(uri) && "Downloaded".equals(text(shown, R.id.status_text)));
        // The progress bar's maximum is the served file's length in whole 1024-byte units, since
        // integer division rounds down.
        assertEquals(new File("stubs/server/episode1.wav").length() / 1024, ((android.widget.ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        shadowOf(episode).clickMenuItem(R.id.delete);
        rig.runUntil(() -> !cache.hasFile(uri) && "Deleted".equals(text(shown, R.id.status_text)));
        // A fresh one-count latch goes on the rig before the download, so the test can see the
        // DOWNLOADING state and cancel while it lasts.
        rig.hold = new CountDownLatch(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        rig.runUntil(() -> cache.getState(uri) == CacheItem.CacheStatus.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        rig.runUntil(() -> "Cancelled".equals(text(shown, R.id.status_text)));
    }

    @Test
    public void downloadAndPlayAsTheFirstThingDoneHerePlaysOnceTheListIsExpanded() throws Exception {
        // the service still holds another section's list
        audio.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[]{"a.wav"},
                new String[]{"A"}, new String[]{""}, new String[]{"file"}).build());
        openList();
        pick(1, 11);
        // The service held a one-track playlist from another section. Playing at index 1 therefore
        // needs this section's list to have replaced it.
        rig.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertTrue(cache.hasFile(HOST + "episode1.wav"));
    }

    @Test
    public void aDownloadThatFailsSaysWhy() throws Exception {
        openList();
        // With the rig's down flag set, the download of row 1 fails, and the toast carries the
        // episode's URI.
        rig.down = true;
        pick(1, 12);
        rig.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(HOST + "episode1.wav", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusOrTheBundledTracksText() throws Exception {
        openList();
        pick(2, 6);
        rig.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live radio\n\nMorning Show", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        // The live stream's info includes the stream server's listener counts.
        assertTrue(text(dialog.findViewById(R.id.scrollview), R.id.shoutcast_text).contains("Listeners: 3 (5 unique)"));
        dialog.dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it
        list.removeDialog(2);
        pick(0, 6);
        rig.runUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A short bundled chime.", text(info, R.id.description_text));
        // A bundled track has no stream status, so that view is gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aSoundIsSetAfterThePermissionPromptsButNotALiveStream() throws Exception {
        openList();
        // Write-settings access is reported as errored, so setting a sound must go through the
        // prompts that allowSettingASound then answers.
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        pick(0, 2);
        rig.allowSettingASound(list, 2);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("chime.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        // The ringtone type given to the service is the same 2 that was passed through the
        // prompts.
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        pick(2, 3);
        // Group 3 on the live stream row is refused with a toast.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayingTrackIsSharedAndThePreferencesOpen() throws Exception {
        openList();
        pick(0, 15);
        rig.runUntil(() -> audio.isPlaying());
        shadowOf(list).clickMenuItem(R.id.share);
        // The share text joins "Listening to", the service's now-playing text and the track's URI.
        assertEquals("Listening to " + audio.getNowPlayingText() + " chime.wav",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        Podcast27088_Episode episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 1 " + HOST + "episode1.wav", shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAPlaylistOrAValidTrackTheUserIsTold() throws Exception {
        // With no current playlist, the episode opened directly by intent has no track to go to.
        Podcast27088_PlaylistManager.setCurrentPlaylist(null);
        Podcast27088_Episode episode = rig.start(Podcast27088_Episode.class,
                new Intent(app, Podcast27088_Episode.class).putExtra("TRACK_INDEX", 0));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        openList();
        // A menu item made by hand rather than from a long-press carries no row, so the group 4
        // entry cannot find its track.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        list.onContextItemSelected(share);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageNothingIsDownloadedOrSet() throws Exception {
        openList();
        rig.playMode("DOWNLOAD");
        Podcast27088_Episode episode = openEpisode(1);
        // Storage is unmounted only after the episode opens, so only the DOWNLOAD-mode play sees
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.play).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        // Granting write access lets the set-sound entry get past the permission check to the
        // storage check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, 2);
        assertEquals("Can't set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Neither refusal leaves a file in the cache.
        assertFalse(cache.hasFile(HOST + "episode1.wav"));
    }

    @Test
    public void beforeTheCacheServiceIsBoundDownloadsGoByIntent() throws Exception {
        // The cache service cannot be bound, so the episode has to fall back to starting it by
        // intent.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        openList();
        Podcast27088_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        assertEquals("Unable to reach the download cache", ShadowToast.getTextOfLatestToast());
        // Drains every service start recorded so far, so the next one read is the download intent.
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(episode).clickMenuItem(R.id.download);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(HOST + "episode1.wav", download.getStringExtra(P + "extra.FROM_URI"));
    }
}
