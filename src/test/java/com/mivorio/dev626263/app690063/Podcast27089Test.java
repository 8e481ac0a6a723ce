/*
 * Covers the Podcast27089 list, its episode screen and Podcast27089_PlaylistManager, which expands
 * the feed, saves it to a JSON file and loads it back under an age check. Screen tests open the
 * list and wait until its adapter has rows, because the feed's episodes arrive after launch. A row
 * is compared as the joined text of its visible views. Context entries are chosen by group on the
 * list and by item id on the episode. The manager test runs the IntentService directly with built
 * intents and reads the status it stores.
 */
package com.mivorio.dev626263.app690063;

import static com.mivorio.dev626263.app690063.PodcastTestRig.HOST;
import static com.mivorio.dev626263.app690063.PodcastTestRig.P;
import static com.mivorio.dev626263.app690063.PodcastTestRig.entry;
import static com.mivorio.dev626263.app690063.PodcastTestRig.idle;
import static com.mivorio.dev626263.app690063.PodcastTestRig.option;
import static com.mivorio.dev626263.app690063.PodcastTestRig.rows;
import static com.mivorio.dev626263.app690063.PodcastTestRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Podcast27089 from the launcher, with the app's services and the server stand-in's files (PodcastTestRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27089Test {
    /**
     * Prefix of the manager's intent actions; manager() appends "action." and the verb.
     */
    private static final String M = P + "Podcast27089.PlaylistManager.";
    /**
     * Name of the file the manager saves the playlist to under the app's files directory.
     */
    private static final String FILE = "Podcast27089_playlist.json";
    /**
     * The remote episode's URI, which keys both the cache's saved progress and its downloaded
     * file.
     */
    private static final String EPISODE = HOST + "episode1.wav";
    @Rule
    public final PodcastTestRig rig = new PodcastTestRig();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every source reports a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private Podcast27089 openList() throws Exception {
        Podcast27089 list = rig.launch(Podcast27089.class);
        // The list counts as ready only once an adapter exists and holds at least one item; right
        // after launch there may be no adapter.
        rig.runUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() > 0);
        return list;
    }

    /** The episode screen a tap on that row opens. */
    private Podcast27089_Episode openEpisode(Podcast27089 list, int position) throws Exception {
        rowView(list, position).performClick();
        Podcast27089_Episode episode = rig.next(list, Podcast27089_Episode.class);
        // The condition never holds, so the rig always runs the full span of 50 before returning,
        // letting the new screen settle.
        rig.runFor(50, () -> false);
        return episode;
    }

    private static View rowView(Activity list, int position) {
        return PodcastTestRig.row(list, position);
    }

    /** The texts shown in a view's children of those ids, joined by " | ". */
    private static String texts(View parent, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            TextView view = (TextView) parent.findViewById(id);
            // Hidden or empty views are skipped, and " | " goes only between parts. For example,
            // title "Bell", description "A short bundled bell." and an empty date and status give
            // "Bell | A short bundled bell.".
            if (view.getVisibility() == View.VISIBLE && view.length() > 0) text.append(text.length() > 0 ? " | " : "").append(view.getText());
        }
        return text.toString();
    }

    private static String row(Activity list, int position) {
        return texts(rowView(list, position), R.id.row_title, R.id.row_description, R.id.row_date, R.id.row_status, R.id.row_playing);
    }

    /** Chooses the entry of that group (list rows) or id (episode) in the context menu the view builds; false when it offers none. */
    private static boolean contextItem(Activity a, View view, int group, int id) {
        // A group of zero or more matches on group id. A negative group matches on item id
        // instead, which is how the episode's entries are chosen.
        MenuItem item = entry(a, view, i -> group >= 0 ? i.getGroupId() == group : i.getItemId() == id);
        // False when no entry matches or when the screen does not handle the selection.
        return item != null && a.onContextItemSelected(item);
    }

    /** The track info dialog's texts for that row, chosen from its context menu; then it is closed. */
    private String trackInfo(Podcast27089 list, int position) throws Exception {
        assertTrue(contextItem(list, rowView(list, position), 6, 0));
        // The dialog must also be showing, so a dialog closed by an earlier call does not count.
        rig.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = texts(dialog.getWindow().getDecorView(), R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text);
        // Pressing the positive button closes the dialog before the texts are returned.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    private PlaylistStatus manager(String action, String file, long maxAge) {
        // The action is the verb under the manager's prefix, and the intent is aimed at the
        // manager class; the file name and maximum age go along as extras.
        Intent intent = new Intent(M + "action." + action, null, app, Podcast27089_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", file).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // handleIntent runs the work on the calling thread, so the status read next is already
        // this intent's result.
        Robolectric.buildIntentService(Podcast27089_PlaylistManager.class, intent).create().handleIntent();
        return Podcast27089_PlaylistManager.getStatus(app);
    }

    @Test
    public void theListShowsTheTracksOfItsArraysWithTheFeedsEpisodes() throws Exception {
        Podcast27089 list = openList();
        // Five rows: the section's bundled tracks and live stream, plus the feed's episodes.
        assertEquals(5, rows(list).getAdapter().getItemCount());
        assertEquals("Bell | A short bundled bell.", row(list, 0));
        assertEquals("Live radio | The station's live stream.", row(list, 2));
        // The episode row ends with a date whose text is not fixed, so only its start is compared.
        assertTrue(row(list, 3), row(list, 3).startsWith("Evening Talk 2 | The second talk. | "));
    }

    @Test
    public void aTapOpensTheEpisodeOnThatTrack() throws Exception {
        Podcast27089_Episode episode = openEpisode(openList(), 3);
        assertEquals("Evening Talk 2", text(episode, R.id.title_text));
        // Position 3 is shown one-based as "4 of 5".
        assertEquals("4 of 5", text(episode, R.id.track_text));
        assertEquals("The second talk.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("0:01", text(episode, R.id.time_total));
        // Before any play, only the play control is visible.
        assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopNextAndPreviousFromTheListAndTheEpisodeFollowTheService() throws Exception {
        Podcast27089 list = openList();
        // Group 15 starts the track, and the row's last text part then reads "Playing".
        assertTrue(contextItem(list, rowView(list, 0), 15, 0));
        rig.runUntil(() -> rig.audio().isPlaying() && row(list, 0).endsWith("Playing"));
        list.findViewById(R.id.next).performClick();
        rig.runUntil(() -> rig.audio().currentTrackIndex == 1);
        list.findViewById(R.id.prev).performClick();
        rig.runUntil(() -> rig.audio().currentTrackIndex == 0 && rig.audio().isPlaying());
        // Groups 16 and 17 on the same row pause and then stop, each awaited on the service.
        assertTrue(contextItem(list, rowView(list, 0), 16, 0));
        rig.runUntil(() -> rig.audio().isPaused() && row(list, 0).endsWith("Paused"));
        assertTrue(contextItem(list, rowView(list, 0), 17, 0));
        rig.runUntil(() -> rig.audio().isStopped());

        Podcast27089_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        rig.runUntil(() -> rig.audio().isPlaying() && "Playing".equals(text(episode, R.id.status_text)) && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The seek to 3000 ms is awaited on the service's position, and the label then shows
        // "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        rig.runUntil(() -> rig.audio().getPosition() >= 3000);
        assertEquals("0:03", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        rig.runUntil(() -> rig.audio().isPaused() && "Paused".equals(text(episode, R.id.status_text)));
        View time = episode.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        idle(500);
        // While paused, the current-time view changes its visibility within 500 ms, so its state
        // differs from the one read before idling.
        assertTrue(time.getVisibility() != shown);
        episode.onOptionsItemSelected(option(episode, R.id.stop));
        rig.runUntil(() -> rig.audio().isStopped() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void repeatCyclesWithAToastAndIsKeptRewindClearsTheSavedPositionAPlayResumesAtIt() throws Exception {
        Podcast27089 list = openList();
        // Each tap on the repeat indicator moves to the next mode and toasts it. Three taps go
        // through all three modes and end with repeat off.
        for (String toast : new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // The menu sets ALL_TRACKS directly. That reaches the service's playlist and is also
        // stored in shared preferences under REPEAT_MODE.
        list.onOptionsItemSelected(option(list, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        AudioCacheService cache = rig.cache();
        // The episode's 2500 ms of saved progress is what the play intent must carry as its seek
        // position.
        cache.setProgress(EPISODE, 2500);
        assertTrue(contextItem(list, rowView(list, 1), 14, 0));
        rig.runUntil(() -> rig.audio().isPlaying());
        assertEquals(2500, rig.lastStarted("audio.action.PLAY").getIntExtra(P + "extra.SEEK_TO", -1));
        // Group 18 rewinds: the player drops below 100 ms and the saved progress is cleared to 0.
        assertTrue(contextItem(list, rowView(list, 1), 18, 0));
        rig.runUntil(() -> rig.audio().getPosition() < 100);
        assertEquals(0, cache.getProgress(EPISODE));
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSaysAndItsMenusWork() throws Exception {
        Podcast27089 list = openList();
        AudioCacheService cache = rig.cache();
        Podcast27089_Episode streamed = openEpisode(list, 1);
        streamed.findViewById(R.id.play).performClick();
        rig.runUntil(() -> rig.audio().isPlaying());
        // In the default play mode the remote episode streams, and no download is started.
        assertTrue(rig.audio().isStreaming());
        streamed.onOptionsItemSelected(option(streamed, R.id.stop));
        rig.runUntil(() -> rig.audio().isStopped());
        assertNull(rig.lastStarted("FileDownloader.action.DOWNLOAD"));

        rig.playMode("DOWNLOAD");
        Podcast27089_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        // In DOWNLOAD mode, play fetches the file first; the status reaches "Downloaded" while the
        // service is not playing.
        rig.runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertTrue(cache.hasFile(EPISODE));
        assertTrue(option(episode, R.id.delete).isVisible());
        assertFalse(rig.audio().isPlaying());
        // The maximum here is 4; the other section's test derives the same maximum from this
        // file's length divided by 1024.
        assertEquals(4, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        // Item 19 of the play button's context menu deletes the download, as the status, the toast
        // and the cache confirm.
        assertTrue(contextItem(episode, episode.findViewById(R.id.play), -1, 19));
        rig.runUntil(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.hasFile(EPISODE));

        // The one-count latch keeps the download going until countDown below, so its DOWNLOADING
        // state can be seen and cancelled.
        rig.hold = new CountDownLatch(1);
        episode.onOptionsItemSelected(option(episode, R.id.download));
        rig.runUntil(() -> cache.getState(EPISODE) == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(option(episode, R.id.cancel_download).isVisible());
        episode.onOptionsItemSelected(option(episode, R.id.cancel_download));
        // The cancel is awaited as a started FileDownloader cancel intent, and only then is the
        // latch released.
        rig.runUntil(() -> rig.lastStarted("FileDownloader.action.CANCEL") != null);
        rig.hold.countDown();
        rig.runUntil(() -> "Cancelled".equals(text(episode, R.id.status_text)));
        assertFalse(cache.hasFile(EPISODE));

        // Group 11 on the list downloads the episode and then plays it at index 1.
        assertTrue(contextItem(list, rowView(list, 1), 11, 0));
        rig.runUntil(() -> cache.hasFile(EPISODE) && rig.audio().isPlaying());
        assertEquals(1, rig.audio().currentTrackIndex);
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusOrABundledTracksTitleAndDescription() throws Exception {
        // The live stream's info joins its title and show, the stream server's status lines and
        // its description; the artist view adds nothing here.
        assertEquals("Live radio\n\nMorning Show | The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\n"
                + "Listener limit: 100\nBit rate: 128 kbit/s | The station's live stream.", trackInfo(openList(), 2));
        // Robolectric prepares a managed dialog only when it creates it: a new list shows the next one
        assertEquals("Bell | A short bundled bell.", trackInfo(openList(), 0));
    }

    @Test
    public void aBundledTrackIsSetAsASoundThroughThePermissionPromptsButALiveStreamIsRefused() throws Exception {
        Podcast27089 list = openList();
        // Write-settings access is reported as errored, so the set-sound entry leads into the
        // prompts that allowSettingASound answers with type 2.
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(contextItem(list, rowView(list, 0), 2, 0));
        rig.allowSettingASound(list, 2);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("bell.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // Group 3 on the live stream is refused with a toast.
        assertTrue(contextItem(list, rowView(list, 2), 3, 0));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSaysWhatIsPlayingAndTheMenuOpensThePreferences() throws Exception {
        Podcast27089 list = openList();
        assertTrue(contextItem(list, rowView(list, 0), 15, 0));
        rig.runUntil(() -> rig.audio().isPlaying());
        list.onOptionsItemSelected(option(list, R.id.share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", the track's title and its URI.
        assertEquals("Listening to Bell bell.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        list.onOptionsItemSelected(option(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshExpandsTheFeedUnderTheSpinnerAndSavesItALaterStartReadsItAndAFeedThatFailsEndsInError() throws Exception {
        Podcast27089 list = rig.launch(Podcast27089.class);
        // While the feed is being expanded, the refresh item's action view stays expanded as a
        // spinner. It collapses once the manager has saved the list.
        rig.runUntil(() -> option(list, R.id.refresh).isActionViewExpanded());
        rig.runUntil(() -> Podcast27089_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED && !option(list, R.id.refresh).isActionViewExpanded());
        assertEquals(5, rows(list).getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // The last expand intent is kept so the test can show that a later start does not expand
        // again.
        Intent expand = rig.lastStarted("Podcast27089.PlaylistManager.action.EXPAND");
        Podcast27089 later = openList();
        // A second list reads the saved file, with both feed episodes in it.
        assertTrue(row(later, 4).startsWith("Evening Talk 1 | The first talk."));
        assertTrue(contextItem(later, rowView(later, 3), 4, 0));
        // Group 4 shares row 3, whose title carries the episode's date in parentheses.
        assertEquals("Listening to Evening Talk 2 (Dec 10, 2024) " + HOST + "podcast27089_talk2.wav",
                shadowOf(later).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // No new expand was started, and the manager reports the saved list as fresh.
        assertEquals(expand, rig.lastStarted("Podcast27089.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.FRESH, Podcast27089_PlaylistManager.getStatus(app));

        // With the rig's down flag set, the refresh fails. The spinner shows and then collapses
        // with ERROR_EXPANDING, and the five rows already shown remain.
        rig.down = true;
        later.onOptionsItemSelected(option(later, R.id.refresh));
        assertTrue(option(later, R.id.refresh).isActionViewExpanded());
        rig.runUntil(() -> !option(later, R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast27089_PlaylistManager.getStatus(app));
        assertEquals(5, rows(later).getAdapter().getItemCount());
    }

    @Test
    public void withoutAListStorageOrTheCacheServiceTheScreensSaySoAndATrackOutOfRangePlaysNothing() throws Exception {
        Podcast27089 list = rig.launch(Podcast27089.class);
        // Before the list loads, next has no playlist to move through, and go-to-current finds
        // nothing playing.
        list.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        list.onOptionsItemSelected(option(list, R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        rig.runUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() > 0);

        // Index 9 is past the five tracks, so the screen shows an empty title and play starts no
        // play intent.
        Podcast27089_Episode none = rig.start(Podcast27089_Episode.class, new Intent(app, Podcast27089_Episode.class).putExtra("TRACK_INDEX", 9));
        none.findViewById(R.id.play).performClick();
        rig.runFor(50, () -> false);
        assertEquals("", text(none, R.id.title_text));
        assertNull(rig.lastStarted("audio.action.PLAY"));

        rig.playMode("DOWNLOAD");
        // Storage is reported removed before the DOWNLOAD-mode play, which is refused with a
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        // Once the cache service is made unbindable, the next play cannot reach it, and no
        // download intent is started.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        assertEquals("Unable to reach the download cache", ShadowToast.getTextOfLatestToast());
        assertNull(rig.lastStarted("FileDownloader.action.DOWNLOAD"));
    }

    @Test
    public void theManagerReadsASavedListOnlyWhileFreshUnlessTheAgeIsNotCheckedAndFailsWithoutANameOrAList() throws Exception {
        // One day in milliseconds, used as the maximum age.
        long day = 86400000L;
        // An empty file name makes the load fail.
        assertEquals(PlaylistStatus.ERROR_LOADING, manager("LOAD", "", day));
        // The expand and the save here both run before this test sets a current playlist, and both
        // fail.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager("EXPAND", FILE, 0));
        assertEquals(PlaylistStatus.ERROR_SAVING, manager("SAVE", FILE, 0));
        // A one-track playlist is set as current so the save has something to write.
        Podcast27089_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast27089/podcast_playlist_3", null)
                .addTracks(new String[]{"bell.wav"}, new String[]{"Bell"}, new String[]{""}, new String[]{"asset"}).build());
        assertEquals(PlaylistStatus.SAVED, manager("SAVE", FILE, 0));
        // The saved time is pushed back one day plus 60000 ms, a minute past the one-day limit, so
        // the load reports STALE.
        rig.setSavedAt(FILE, System.currentTimeMillis() - day - 60000);
        assertEquals(PlaylistStatus.STALE, manager("LOAD", FILE, day));
        Podcast27089_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of 0 skips the age check. The same file then loads as FRESH, and its track
        // becomes the current playlist again after it was cleared.
        assertEquals(PlaylistStatus.FRESH, manager("LOAD", FILE, 0));
        assertEquals("Bell", Podcast27089_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }
}
