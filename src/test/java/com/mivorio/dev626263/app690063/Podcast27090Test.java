/*
 * Drives Podcast27090's list, episode screen and playlist manager end to end under Robolectric,
 * with the real audio and cache services and the files the rig's server sends. setUp decides which
 * sources the shadow media player can prepare, so a source left out of that registration fails to
 * play. Small helpers read a column of row texts, record a text view's changes, pick context-menu
 * entries by their string and read the track info dialog. Each test then taps, long-presses or
 * picks menu items, polls service, cache or view state with runUntil, and asserts what the
 * screens, services and stored files show.
 */
package com.mivorio.dev626263.app690063;

import static com.mivorio.dev626263.app690063.PodcastTestRig.HOST;
import static com.mivorio.dev626263.app690063.PodcastTestRig.P;
import static com.mivorio.dev626263.app690063.PodcastTestRig.idle;
import static com.mivorio.dev626263.app690063.PodcastTestRig.option;
import static com.mivorio.dev626263.app690063.PodcastTestRig.row;
import static com.mivorio.dev626263.app690063.PodcastTestRig.rows;
import static com.mivorio.dev626263.app690063.PodcastTestRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Podcast27090 from the launcher: its list, episode screen and playlist manager with the app's own
 * services and the server stand-in's files (PodcastTestRig).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast27090Test {
    /**
     * Prefix of the playlist manager's intent actions; lastStarted looks up the LOAD and EXPAND
     * intents under it.
     */
    private static final String ACTION = "Podcast27090.PlaylistManager.action.";
    @Rule
    public final PodcastTestRig rig = new PodcastTestRig();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric's player plays what is registered: the bundled bell (opened from the assets) and two
        // served sounds, not the live stream
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        for (String source : new String[]{"bundled", HOST + "episode1.wav", HOST + "podcast27090_news2.wav"}) {
            // Each registered source gets a duration of 10000 ms and no preparation delay, so a
            // play request reaches the playing state without waiting.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    /** The section's list once the playlist manager has given it one. */
    private Podcast27090 openList() throws Exception {
        Podcast27090 list = rig.launch(Podcast27090.class);
        // The rows appear only once the manager has delivered a playlist, so the test polls for
        // them instead of asserting straight after launch.
        rig.runUntil(() -> rows(list).getChildCount() > 0);
        return list;
    }

    private PlaylistStatus status() {
        // Reads the status the manager stores, which is where a failed refresh is checked.
        return Podcast27090_PlaylistManager.readStatus(app);
    }

    private Intent nextActivity(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** What the view shows from now on, one entry a change. */
    private static List<String> texts(Activity a, int id) {
        // Records every later change, so a passing text such as a download's progress can be
        // checked after the view has moved on; it must be attached before the action it should
        // catch.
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
        // Reads only the row views that exist as children, in child order, and takes the given
        // view's text from each.
        for (int i = 0; i < rows(a).getChildCount(); i++) texts.add(text(rows(a).getChildAt(i), id));
        return texts;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(Activity a, int position, int entry) {
        row(a, position).performLongClick();
        contextMenu(a, entry);
    }

    private void contextMenu(Activity a, int entry) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!a.getString(entry).equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) i++;
        shadowOf(menu).clickOnItem(i);
        // Runs what the click queued on the main looper, so the chosen action has taken effect
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity episode(Podcast27090 list, int position) throws Exception {
        // A tap starts the episode screen for that position; rig.next then gives back the screen
        // that was started.
        row(list, position).performClick();
        return rig.next(list, Podcast27090_Episode.class);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A text of the track info dialog, once it is shown. */
    private static String info(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // When no dialog has been shown, or the latest one is not the support-library dialog, this
        // yields an empty string, so runUntil can poll on it without failing.
        return d instanceof android.support.v7.app.AlertDialog ? text(d.getWindow().getDecorView(), id) : "";
    }

    @Test
    public void theListShowsItsTracksWithTheFeedsEpisodesInTheFeedsPlace() throws Exception {
        Podcast27090 list = openList();
        // The listed tracks come first and the feed's episodes fill the feed's place, Tuesday's
        // before Monday's; only feed episodes carry a date.
        assertEquals(Arrays.asList("Bell", "Episode 1", "Live radio", "News, Tuesday", "News, Monday"), column(list, R.id.row_title));
        assertEquals(Arrays.asList("", "", "", "Dec 10, 2024", "Dec 9, 2024"), column(list, R.id.row_date));
        assertEquals("Tuesday's news.", column(list, R.id.row_description).get(3));
    }

    @Test
    public void tappingATrackOpensItsEpisode() throws Exception {
        Activity episode = episode(openList(), 3);
        // Position 3 is the fourth of the five tracks, hence "4 of 5".
        assertEquals(Arrays.asList("News, Tuesday", "4 of 5", "Tuesday's news.", "0:01"), Arrays.asList(text(episode, R.id.title_text),
                text(episode, R.id.track_text), text(episode, R.id.description_text), text(episode, R.id.time_total)));
        assertTrue(text(episode, R.id.date_text).endsWith("2024"));
    }

    @Test
    public void theListsControlsPlayPauseMoveAndStopWhatTheServicePlays() throws Exception {
        AudioService audio = rig.audio();
        Podcast27090 list = openList();
        contextMenu(list, 0, R.string.audio_context_menu_play);
        rig.runUntil(audio::isPlaying);
        assertEquals("Playing", column(list, R.id.row_playing).get(0));
        click(list, R.id.pause);
        rig.runUntil(audio::isPaused);
        assertEquals("Paused", column(list, R.id.row_playing).get(0));
        click(list, R.id.next);
        // Next moves from track 0 to track 1 and plays it even though the player was paused.
        rig.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertEquals("Playing", column(list, R.id.row_playing).get(1));
        click(list, R.id.prev);
        rig.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
        click(list, R.id.stop);
        rig.runUntil(audio::isStopped);
        // After stop none of the five rows is marked.
        assertEquals(Arrays.asList("", "", "", "", ""), column(list, R.id.row_playing));
        // The live stream's source was never registered with the shadow player, so playing it
        // fails and the bar shows audio_error with the track's title.
        contextMenu(list, 2, R.string.audio_context_menu_stream);
        rig.runUntil(() -> text(list, R.id.track_title).length() > 0);
        assertEquals(app.getString(R.string.audio_error, "Live radio"), text(list, R.id.track_title));
    }

    @Test
    public void theEpisodePlaysPausesAndStopsWithItsSeekBarAndTime() throws Exception {
        AudioService audio = rig.audio();
        Activity episode = episode(openList(), 0);
        click(episode, R.id.play);
        rig.runUntil(audio::isPlaying);
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Two seconds of clock time show as 0:02 elapsed.
        idle(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag to 5000 ms; idle(0) runs what
        // that queued on the main looper.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle(0);
        assertEquals(5000, audio.getPosition());
        click(episode, R.id.pause);
        rig.runUntil(audio::isPaused);
        assertEquals("Paused", text(episode, R.id.status_text));
        // While paused the elapsed time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        idle(500);
        assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.stop);
        rig.runUntil(audio::isStopped);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatCyclesWithItsToastAndIsKeptAndRewindClearsTheResumePoint() throws Exception {
        AudioService audio = rig.audio();
        AudioCacheService cache = rig.cache();
        Podcast27090 list = openList();
        rig.assertRepeatCycles(list);
        Activity episode = episode(list, 0);
        click(episode, R.id.play);
        rig.runUntil(audio::isPlaying);
        idle(3000);
        click(episode, R.id.pause);
        rig.runUntil(audio::isPaused);
        // The position reached after about 3 s of play, kept to check the resume point against.
        int at = audio.getPosition();
        shadowOf(episode).clickMenuItem(R.id.stop);
        rig.runUntil(audio::isStopped);
        // Stopping stores the paused position as the file's resume point, keyed by its file name.
        assertEquals(at, cache.getProgress("bell.wav"));
        contextMenu(list, 0, R.string.audio_context_menu_play);
        rig.runUntil(audio::isPlaying);
        // Playing again starts from the stored point; the 200 ms tolerance allows for time played
        // before the check.
        assertEquals(at, audio.getPosition(), 200);
        // Rewind, picked from the episode screen's menu, moves playback to 0 and also resets the
        // stored resume point.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle(0);
        assertEquals(0, audio.getPosition(), 200);
        assertEquals(0, cache.getProgress("bell.wav"));
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        AudioService audio = rig.audio();
        AudioCacheService cache = rig.cache();
        Podcast27090 list = openList();
        Activity news = episode(list, 3);
        click(news, R.id.play);
        rig.runUntil(audio::isPlaying);
        // Under the default play mode a remote episode streams.
        assertTrue(audio.isStreaming());
        shadowOf(news).clickMenuItem(R.id.stop);
        // In DOWNLOAD mode play fetches the file first and leaves the player stopped.
        rig.playMode("DOWNLOAD");
        String uri = HOST + "episode1.wav";
        Activity episode = episode(list, 1);
        click(episode, R.id.play);
        rig.runUntil(() -> cache.hasFile(uri));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(audio.isStopped());
        // The downloaded file is a new source to the shadow player, so it is registered before the
        // second play, which then plays the local file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        click(episode, R.id.play);
        rig.runUntil(audio::isPlaying);
        assertTrue(audio.isPlayingLocal());
    }

    @Test
    public void theEpisodesMenusDownloadWithProgressCancelDeleteAndDownloadAndPlay() throws Exception {
        AudioService audio = rig.audio();
        AudioCacheService cache = rig.cache();
        String uri = HOST + "episode1.wav";
        Activity episode = episode(openList(), 1);
        List<String> status = texts(episode, R.id.status_text);
        // The latch is handed to the rig before the download starts, and released only after the
        // CANCEL intent has been started, so the cancel arrives while the download is still
        // DOWNLOADING.
        rig.hold = new CountDownLatch(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        rig.runUntil(() -> cache.getState(uri) == CacheItem.CacheStatus.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        rig.runUntil(() -> rig.lastStarted("FileDownloader.action.CANCEL") != null);
        rig.hold.countDown();
        rig.runUntil(() -> cache.getState(uri) == CacheItem.CacheStatus.CANCELLED);
        assertEquals("Cancelled", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.download);
        rig.runUntil(() -> cache.hasFile(uri));
        // Passing the recorded list as the message shows every status text if the progress entry
        // is missing.
        assertTrue(status.toString(), status.contains("Downloading 4.8 kB of 4.8 kB"));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The bar counts whole kilobytes, so the 4.8 kB file gives a maximum of 4, and the bar is
        // hidden once the download is done.
        assertEquals(Arrays.asList("Downloaded", 4, View.GONE), Arrays.asList(text(episode, R.id.status_text), bar.getMax(), bar.getVisibility()));
        String path = cache.getFilePath(uri);
        shadowOf(episode).clickMenuItem(R.id.delete);
        // Deletion is checked on disk, by the path read before the delete.
        rig.runUntil(() -> !new File(path).exists());
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // A long press on the play button opens its own context menu, where download-and-play
        // fetches the file and then plays it.
        episode.findViewById(R.id.play).performLongClick();
        contextMenu(episode, R.string.audio_context_menu_download_and_play);
        rig.runUntil(() -> cache.hasFile(uri));
        // The fetched file must be registered before the player can prepare it, which is why the
        // poll for playing comes after this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        rig.runUntil(audio::isPlaying);
        assertTrue(audio.isPlayingLocal());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsServerStatusAndABundledTracksTitleAndDescription() throws Exception {
        Podcast27090 list = openList();
        contextMenu(list, 2, R.string.audio_context_menu_track_info);
        rig.runUntil(() -> info(R.id.title_text).startsWith("Live radio"));
        assertEquals("Live radio\n\nMorning Show", info(R.id.title_text));
        // Only the start of the server's status text is checked.
        assertTrue(info(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 3 (5 unique)"));
        // Robolectric prepares a screen's managed dialog once only: the next one on a screen of its own
        rig.close();
        contextMenu(openList(), 0, R.string.audio_context_menu_track_info);
        rig.runUntil(() -> info(R.id.title_text).equals("Bell"));
        // A bundled track shows its own description and no server status.
        assertEquals(Arrays.asList("A short bundled bell.", ""), Arrays.asList(info(R.id.description_text), info(R.id.shoutcast_text)));
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterThePromptsAndALiveStreamIsRefused() throws Exception {
        Podcast27090 list = openList();
        // Denying the write-settings app op makes setting the sound go through the prompts that
        // allowSettingASound answers.
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(list, 0, R.string.audio_context_menu_ringtone);
        rig.allowSettingASound(list, 1);
        rig.runUntil(() -> "Bell is now the ringtone.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        contextMenu(list, 2, R.string.audio_context_menu_alarm);
        // The live stream is refused at once, with a toast and no prompts.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayingTrackIsSharedAndThePreferencesOpen() throws Exception {
        AudioService audio = rig.audio();
        Podcast27090 list = openList();
        contextMenu(list, 0, R.string.audio_context_menu_play);
        rig.runUntil(audio::isPlaying);
        shadowOf(list).clickMenuItem(R.id.share);
        // While a track plays, the list shares its title, its playing state and its file name.
        assertEquals("Listening to Bell (Playing) bell.wav", nextActivity(list).getStringExtra(Intent.EXTRA_TEXT));
        Activity episode = episode(list, 3);
        shadowOf(episode).clickMenuItem(R.id.share);
        // The episode screen shares its own track, with the date and the full URL instead.
        assertEquals("Listening to News, Tuesday (Dec 10, 2024) " + HOST + "podcast27090_news2.wav",
                nextActivity(episode).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), nextActivity(list).getComponent().getClassName());
    }

    @Test
    public void theListIsExpandedAndSavedReadBackForADayAndRefreshedAndAFeedThatCannotBeFetchedIsAnError() throws Exception {
        // Counts PLAYLIST_SAVED broadcasts; the array lets the receiver change the count from
        // inside the anonymous class.
        int[] saves = {0};
        IntentFilter saved = new IntentFilter(P + "Podcast27090.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // A filter matches only if it lists every category the broadcast carries, so DEFAULT is
        // added here.
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves[0]++;
            }
        }, saved);
        Podcast27090 list = rig.launch(Podcast27090.class);
        // The refresh action view stays expanded while the first load and the feed's expansion
        // run, then collapses.
        rig.runUntil(() -> option(list, R.id.refresh).isActionViewExpanded());
        // The first launch loads, expands and saves once.
        rig.runUntil(() -> rows(list).getChildCount() == 5 && saves[0] == 1);
        assertFalse(option(list, R.id.refresh).isActionViewExpanded());
        assertTrue(rig.lastStarted(ACTION + "LOAD") != null && rig.lastStarted(ACTION + "EXPAND") != null);
        rig.close();
        // Closing the list saves it a second time.
        rig.runUntil(() -> saves[0] == 2);
        // Backdates the saved list by one day (86400000 ms) plus one minute, so the next launch
        // finds it stale and expands the feed again.
        rig.setSavedAt("Podcast27090_playlist.json", System.currentTimeMillis() - 86400000L - 60000);
        // Cleared so lastStarted sees only the intents of the next launch.
        rig.started.clear();
        Podcast27090 stale = rig.launch(Podcast27090.class);
        rig.runUntil(() -> rows(stale).getChildCount() == 5 && saves[0] == 3);
        assertNotNull(rig.lastStarted(ACTION + "EXPAND"));
        rig.close();
        rig.runUntil(() -> saves[0] == 4);
        rig.started.clear();
        Podcast27090 fresh = rig.launch(Podcast27090.class);
        rig.runUntil(() -> rows(fresh).getChildCount() == 5 && saves[0] == 5);
        // A list saved moments ago is read back without expanding the feed.
        assertNull(rig.lastStarted(ACTION + "EXPAND"));
        // With the server stopped, the manual refresh cannot fetch the feed and ends in
        // ERROR_EXPANDING.
        rig.server.stop(0);
        shadowOf(fresh).clickMenuItem(R.id.refresh);
        assertTrue(option(fresh, R.id.refresh).isActionViewExpanded());
        rig.runUntil(() -> !option(fresh, R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void withNoListATrackOutOfRangeNoStorageOrNoCacheServiceNothingPlaysAndTheUserIsTold() throws Exception {
        Podcast27090 list = rig.launch(Podcast27090.class);
        click(list, R.id.next);
        // Before any playlist has arrived, next only shows this toast.
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        rig.runUntil(() -> rows(list).getChildCount() == 5);
        // Index 9 is past the five tracks: the screen shows no title and play starts no PLAY
        // intent.
        Activity none = rig.start(Podcast27090_Episode.class, new Intent(app, Podcast27090_Episode.class).putExtra("TRACK_INDEX", 9));
        click(none, R.id.play);
        rig.runUntil(() -> true);
        assertEquals("", text(none, R.id.title_text));
        assertNull(rig.lastStarted("audio.action.PLAY"));
        // With storage removed, DOWNLOAD mode cannot fetch the episode and tells the user.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rig.playMode("DOWNLOAD");
        click(episode(list, 1), R.id.play);
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        // Once the cache service's start action cannot be bound, playing a remote episode shows
        // the cache error and starts no PLAY intent.
        shadowOf(app).declareActionUnbindable(P + "AudioCache.action.START");
        click(episode(list, 3), R.id.play);
        assertEquals(app.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
        assertNull(rig.lastStarted("audio.action.PLAY"));
    }
}
