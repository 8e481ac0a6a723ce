/*
 * Robolectric tests that drive the Podcast27094 list and its episode screen through taps,
 * long-press menus and options, then check what the screens, AudioService and AudioCacheService
 * show. Each test gets a new PodcastTestRig rule, which serves files from a local HTTP server and
 * binds the services. run() delivers every started intent: each IntentService is built, handled
 * and destroyed on the spot, and any other service is handed to the rig's single instance. The
 * helpers list(), episode(), choose(), option() and click() each end with run(), so every
 * assertion sees the state after queued service work and main-looper tasks. waitFor() polls for
 * work that finishes on other threads.
 */
package com.mivorio.dev626263.app690063;

import static com.mivorio.dev626263.app690063.PodcastTestRig.P;
import static com.mivorio.dev626263.app690063.PodcastTestRig.idle;
import static com.mivorio.dev626263.app690063.PodcastTestRig.row;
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
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Podcast27094 opened from the launcher, with the app's services and the server stand-in's files
 * (PodcastTestRig); an IntentService does its work at once.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27094Test {
    /**
     * The storage permission these tests grant, or report as granted in permission results.
     */
    private static final String GRANT = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * As a Rule, the rig's before() starts the server, proxy and service bindings ahead of
     * setUp(), and its after() clears the static state once each test ends.
     */
    @Rule
    public final PodcastTestRig rig = new PodcastTestRig();
    /**
     * The same Application the rig uses; its shadow records the services and activities the
     * screens start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every media source reports a 10000 ms duration and no preparation delay, so a seek to
        // 5000 lands in the middle of a track and playback advances with looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Hands every started intent to its service until none is left (an IntentService does its work at once). */
    private void run() throws Exception {
        // Idling first lets tasks posted by the triggering action run, and those tasks may start
        // services, before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled after each intent because handling one can post tasks that start
        // further services; the loop ends only when the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(c)) {
                // Recorded in rig.started so that expanded() can find IntentService actions, which
                // never pass through rig.hand().
                rig.started.add(i);
                // A new instance is built for each intent, handles it synchronously and is
                // destroyed, so no state carries over between intents.
                Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent().destroy();
            } else {
                // Other services go to rig.hand(), which records the intent itself and reuses the
                // instance the screens are bound to.
                rig.hand(i);
            }
        }
    }

    /** Runs the services and the main looper until the condition holds (some work is on other threads). */
    private void waitFor(BooleanSupplier done) throws Exception {
        // Up to 500 passes of a 10 ms sleep plus run(), so it gives up after at least 5 s. The
        // condition is tested before each pass, so a condition that already holds costs no sleep.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        // Fails the test if the condition never held within the passes.
        assertTrue(done.getAsBoolean());
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) throws Exception {
        // The rig keeps the controller, so close() and after() can destroy the screen later.
        T screen = rig.start(c, intent);
        // Serves the services the screen starts while it is created.
        run();
        return screen;
    }

    /** Podcast27094 as the launcher opens it. */
    private Podcast27094 list() throws Exception {
        // Goes through HomeActivity's section list, so the screen gets the intent the launcher
        // builds.
        Podcast27094 list = rig.launch(Podcast27094.class);
        run();
        return list;
    }

    private Podcast27094_Episode episode(Podcast27094 list, int position) throws Exception {
        // The row click starts the episode screen; its intent is taken from the list's shadow, so
        // the extras come from the list's own code.
        row(list, position).performClick();
        return open(Podcast27094_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static String text(Object in, int id) {
        // Looks up the view in an activity, a dialog (the track info) or a row view.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        // A view that is not VISIBLE reads as "(gone)", unlike the rig's text(), which gives "".
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "(gone)";
    }

    private static List<String> rows(Podcast27094 list) {
        // Reads titles from the adapter rather than from views, so rows that are not laid out are
        // included too.
        PlaylistAdapter adapter = (PlaylistAdapter) PodcastTestRig.rows(list).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) rows.add(adapter.getItem(i).title);
        return rows;
    }

    /** Picks the entry of that title from the context menu a long press on the view builds. */
    private void choose(Activity screen, View view, int title) throws Exception {
        // The rig builds the long-press menu as the view would, asserts that the titled entry is
        // offered and passes it to onContextItemSelected.
        PodcastTestRig.choose(screen, view, title);
        run();
    }

    private void option(Activity screen, int id) throws Exception {
        // A bare RoboMenuItem carries only the id, so this works without the options menu being
        // created.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    @Test
    public void theListShowsTheTracksWithTheFeedsEpisodesInItsPlace() throws Exception {
        Podcast27094 list = list();
        // Five entries in adapter order; the two stories come after Live radio.
        assertEquals("[Gong, Episode 1, Live radio, Story two, Story one]", rows(list).toString());
        View row = row(list, 3);
        assertEquals("Story two", text(row, R.id.row_title));
        assertEquals("The second story.", text(row, R.id.row_description));
        // Only the year is checked, which leaves the rest of the date format open.
        assertTrue(text(row, R.id.row_date).contains("2024"));
    }

    @Test
    public void tappingATrackOpensItsEpisode() throws Exception {
        Podcast27094_Episode episode = episode(list(), 4);
        assertEquals("Story one", text(episode, R.id.title_text));
        // Position 4 is the last of five rows, so the track text is one-based: "5 of 5".
        assertEquals("5 of 5", text(episode, R.id.track_text));
        assertEquals("The first story.", text(episode, R.id.description_text));
        assertEquals("0:01", text(episode, R.id.time_total));
        assertTrue(text(episode, R.id.date_text).contains("2024"));
    }

    @Test
    public void theEpisodesControlsPlayPauseSeekAndStopAndFollowTheService() throws Exception {
        Podcast27094_Episode episode = episode(list(), 0);
        click(episode, R.id.play);
        // Advancing the looper clock 2000 ms also advances the shadow player, so the current time
        // reads "0:02".
        idle(2000);
        assertEquals(AudioService.PlayState.Playing, rig.audio().getPlayState());
        // While playing, the play button is hidden.
        assertEquals("(gone)", text(episode, R.id.play));
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals("0:02", text(episode, R.id.time_current));
        click(episode, R.id.pause);
        assertEquals(AudioService.PlayState.Paused, rig.audio().getPlayState());
        assertEquals("Paused", text(episode, R.id.status_text));
        String shown = text(episode, R.id.time_current);
        idle(500);
        // Even while paused, the shown time must change within 500 ms of looper time.
        assertFalse(shown.equals(text(episode, R.id.time_current)));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, asking for 5000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        // idle(0) runs posted tasks without advancing the clock, so the position stays exactly
        // 5000.
        idle(0);
        assertEquals(5000, rig.audio().getPosition());
        option(episode, R.id.stop);
        assertEquals(AudioService.PlayState.Stopped, rig.audio().getPlayState());
        // Stopping resets the shown position to zero.
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void theListsMenuAndButtonsPlayPauseStopAndMoveThroughTheList() throws Exception {
        Podcast27094 list = list();
        choose(list, row(list, 0), R.string.audio_context_menu_play);
        // Row 0's playing label follows the service's state.
        assertEquals("Playing", text(row(list, 0), R.id.row_playing));
        choose(list, row(list, 0), R.string.audio_context_menu_pause);
        assertEquals("Paused", text(row(list, 0), R.id.row_playing));
        click(list, R.id.next);
        // next moves the service to track 1, and row 0's label is then hidden.
        assertEquals(1, rig.audio().currentTrackIndex);
        assertEquals("(gone)", text(row(list, 0), R.id.row_playing));
        click(list, R.id.prev);
        assertEquals(0, rig.audio().currentTrackIndex);
        choose(list, row(list, 0), R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlayState.Stopped, rig.audio().getPlayState());
        assertEquals("(gone)", text(row(list, 0), R.id.row_playing));
    }

    @Test
    public void repeatCyclesWithItsToastAndIsKeptAndAPlayResumesWhereRewindLeftIt() throws Exception {
        Podcast27094 list = list();
        // Three taps cycle the repeat mode round to OFF, so the rest of the test plays with repeat
        // off.
        rig.assertRepeatCycles(list);
        Podcast27094_Episode episode = episode(list, 0);
        click(episode, R.id.play);
        idle(3000);
        click(episode, R.id.pause);
        // Destroys the episode screen, the last one opened, leaving the list.
        rig.close();
        option(list, R.id.stop);
        choose(list, row(list, 0), R.string.audio_context_menu_play);
        // After 3000 ms of play, a pause and a stop, play from the list resumes at 3 s; the
        // integer division ignores the milliseconds.
        assertEquals(3, rig.audio().getPosition() / 1000);
        choose(list, row(list, 0), R.string.audio_context_menu_rewind);
        assertEquals(0, rig.audio().getPosition() / 1000);
        // Rewind also resets the cache's stored progress for the bundled file to 0.
        assertEquals(0, rig.cache().getProgress("gong.wav"));
    }

    @Test
    public void aRemoteEpisodeStreamsOrIsDownloadedFirstAsThePreferenceSays() throws Exception {
        Podcast27094 list = list();
        click(episode(list, 1), R.id.play);
        // Row 1 is a remote episode; in the default mode it is streamed.
        assertTrue(rig.audio().isStreaming());
        rig.close();
        // With DOWNLOAD stored, the next remote play fetches the file into the cache first.
        rig.playMode("DOWNLOAD");
        Podcast27094_Episode episode = episode(list, 4);
        click(episode, R.id.play);
        // The URI names the address the rig's proxy selector routes to its own server.
        assertTrue(rig.cache().hasFile("http://127.0.0.1:8089/podcast27094_story1.wav"));
        assertEquals("Downloaded", text(episode, R.id.status_text));
    }

    @Test
    public void theEpisodesMenusDownloadWithProgressCancelDeleteAndDownloadAndPlay() throws Exception {
        final Podcast27094_Episode episode = episode(list(), 3);
        String uri = "http://127.0.0.1:8089/podcast27094_story2.wav";
        final List<String> progress = new ArrayList<>();
        // Listens for the download progress broadcasts the screen also receives.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the screen's receiver: sees what the screen made of each report
        LocalBroadcastManager.getInstance(episode).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(episode, R.id.status_text));
            }
        }, filter);
        // The play button carries the episode's long-press menu.
        View controls = episode.findViewById(R.id.play);
        choose(episode, controls, R.string.audio_context_menu_download_and_play);
        assertEquals(AudioService.PlayState.Playing, rig.audio().getPlayState());
        assertEquals(3, rig.audio().currentTrackIndex);
        choose(episode, controls, R.string.audio_context_menu_delete);
        // Deleting finishes off the main thread, so this polls until the status changes.
        waitFor(() -> text(episode, R.id.status_text).equals("Deleted"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(rig.cache().hasFile(uri));
        // The download is started without run(), so its intent stays queued and the screen still
        // counts a download as pending.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = new RoboMenu(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        // While a download is pending, the options menu offers cancel.
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.cancel_download));
        List<Intent> all = shadowOf(app).getAllStartedServices();
        // The cancel is the last started service and names the same URI as the download.
        assertEquals(P + "FileDownloader.action.CANCEL", all.get(all.size() - 1).getAction());
        assertEquals(uri, all.get(all.size() - 1).getStringExtra(P + "extra.FROM_URI"));
        // run() delivers intents in start order, so the download is handled before the cancel; the
        // assertions below expect the whole 4.8 kB file.
        run();
        assertEquals("Downloading 4.8 kB of 4.8 kB", progress.get(progress.size() - 1));
        assertEquals("Downloaded", text(episode, R.id.status_text));
    }

    /** The track info dialog once its lookup is done. */
    private Dialog trackInfo(Podcast27094 list, int position) throws Exception {
        choose(list, row(list, position), R.string.audio_context_menu_track_info);
        // The lookup completes asynchronously, so this polls until the latest dialog is a showing
        // AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsALiveStreamsServerStatusAndABundledTracksTitleAndDescription() throws Exception {
        Podcast27094 list = list();
        Dialog info = trackInfo(list, 2);
        // A live stream's title is followed by a blank line and the show name the server reports.
        assertEquals("Live radio\n\nMorning Show", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online\nListeners: 3 (5 unique)"));
        // Robolectric prepares a managed dialog only when it creates it
        list.removeDialog(2);
        info = trackInfo(list, 0);
        assertEquals("Gong", text(info, R.id.title_text));
        assertEquals("A short bundled gong.", text(info, R.id.description_text));
        // A bundled track shows no server status.
        assertEquals("(gone)", text(info, R.id.shoutcast_text));
    }

    @Test
    public void aTrackIsSetAsRingtoneAfterThePromptsAndALiveStreamIsRefused() throws Exception {
        Podcast27094 list = list();
        // With the write-settings op refused, setting a sound has to send the user through the
        // system settings screen.
        rig.writeSettings(AppOpsManager.MODE_ERRORED);
        choose(list, row(list, 0), R.string.audio_context_menu_ringtone);
        // Answers the prompt, the settings screen and the storage permission request with request
        // code 1.
        rig.allowSettingASound(list, 1);
        run();
        assertEquals("Gong is now the ringtone.", ShadowToast.getTextOfLatestToast());
        // The system's default ringtone URI is now set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_RINGTONE));
        choose(list, row(list, 2), R.string.audio_context_menu_alarm);
        // Row 2 is the live stream, which the app refuses as a sound.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTellsWhatIsPlayingAndTheMenuOpensThePreferences() throws Exception {
        Podcast27094 list = list();
        choose(list, row(list, 0), R.string.audio_context_menu_play);
        option(list, R.id.share);
        // The shared text holds the playing track's title and file name.
        assertEquals("Listening to Gong gong.wav", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean expanded() {
        // Finds any recorded intent whose action ends in action.EXPAND; String.valueOf lets a null
        // action compare as "null".
        for (Intent i : rig.started) if (String.valueOf(i.getAction()).endsWith("action.EXPAND")) return true;
        return false;
    }

    @Test
    public void refreshExpandsWithItsSpinnerALaterStartReadsTheSavedListAndAnUnreachableFeedIsAnError() throws Exception {
        Podcast27094 list = list();
        // The first start has no saved list, so the feed is expanded.
        assertTrue(expanded());
        MenuItem refresh = PodcastTestRig.option(list, R.id.refresh);
        // Refresh expands the item's action view until the queued expansion is served by run().
        list.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        // After a successful expansion the list counts as saved.
        assertEquals(PlaylistStatus.SAVED, Podcast27094_PlaylistManager.getStatus(list));
        rig.close();
        // With the server down, any later expansion fails; clearing started lets expanded() see
        // only new intents.
        rig.server.stop(0);
        rig.started.clear();
        list = list();
        // A recently saved list is read back without expanding and still gives five rows.
        assertFalse(expanded());
        assertEquals(5, rows(list).size());
        rig.close();
        run();
        // Back-dates the saved list by a day (86400000 ms) plus a minute, after which the next
        // start expands again and, with the server down, ends in ERROR_EXPANDING.
        rig.setSavedAt("Podcast27094_playlist.json", System.currentTimeMillis() - 86400000L - 60000);
        list = list();
        assertTrue(expanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast27094_PlaylistManager.getStatus(list));
    }

    @Test
    public void withoutAListOrWithATrackOutOfRangeNothingPlays() throws Exception {
        // Started directly with no intent and without run(), so no playlist is loaded when next is
        // tapped.
        Podcast27094 list = rig.start(Podcast27094.class, null);
        list.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        run();
        // Grant code 0 is PERMISSION_GRANTED; with no playlist, no track can be found.
        list.onRequestPermissionsResult(1, new String[]{GRANT}, new int[]{0});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // Index 9 is beyond the five tracks, so the title is empty and play leaves the service
        // stopped.
        Podcast27094_Episode episode = open(Podcast27094_Episode.class, new Intent(list, Podcast27094_Episode.class).putExtra("TRACK_INDEX", 9));
        assertEquals("", text(episode, R.id.title_text));
        click(episode, R.id.play);
        assertEquals(AudioService.PlayState.Stopped, rig.audio().getPlayState());
    }

    @Test
    public void withoutStorageNothingIsSetOrDownloaded() throws Exception {
        Podcast27094 list = list();
        // Storage is unmounted but the permission is granted, so the refusal comes from the
        // storage state alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(app).grantPermissions(GRANT);
        choose(list, row(list, 0), R.string.audio_context_menu_notification);
        assertEquals("Can't set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        rig.playMode("DOWNLOAD");
        // No run() is needed: the refusal toast comes from the click itself.
        episode(list, 1).findViewById(R.id.play).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeTheCacheServiceIsBoundBundledTracksPlayAndRequestsGoAsIntents() throws Exception {
        // The cache service cannot be bound. A bundled track still plays, a remote play shows a
        // toast, and the download is left as a queued intent to inspect.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Podcast27094 list = list();
        click(episode(list, 0), R.id.play);
        assertEquals(AudioService.PlayState.Playing, rig.audio().getPlayState());
        rig.close();
        Podcast27094_Episode episode = episode(list, 1);
        episode.findViewById(R.id.play).performClick();
        assertEquals("Unable to reach the download cache", ShadowToast.getTextOfLatestToast());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals("http://127.0.0.1:8089/episode1.wav", download.getStringExtra(P + "extra.FROM_URI"));
    }
}
