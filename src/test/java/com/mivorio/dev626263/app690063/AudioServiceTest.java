/*
 * Drives the playback services through their start commands under Robolectric and checks both
 * their state getters and the local broadcasts they send. setUp registers fake media for three
 * tracks and records every broadcast in order, so a test can ask for the newest one of a kind
 * through last. Time passes only when idle advances the main looper. That is also what runs posted
 * work and moves the fake players' positions, so each step sends a command and then idles before
 * asserting. Some tests reach static hooks of the service, such as the playlist callbacks and the
 * cache map, which are shared across the process.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Base of the track addresses; the suffixes 0 to 2 name the three fake tracks registered in
     * setUp.
     */
    private static final String URL = "http://127.0.0.1:8080/track";
    /**
     * Prefix of the player's command actions; the soundboard test uses its own prefix instead.
     */
    private static final String A = "com.mivorio.dev626263.app690063.audio.action.";
    /**
     * Prefix of the intent extras, shared by commands and broadcasts.
     */
    private static final String X = "com.mivorio.dev626263.app690063.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast received since setUp, oldest first; the receiver fills it and last
     * searches it backwards.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // 10 s tracks, prepared at once
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Listens for the four kinds of broadcast the service sends.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev626263.app690063.broadcast." + b);
        }
        // A filter matches only an intent whose categories it all holds, so the default category
        // is added to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Advances the main looper's clock by ms and runs everything due by then, while idle(0) runs
     * only work already posted. The fake players take their positions from this clock, so 2000
     * here moves a playing track 2000 ms on.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds a three-track list with the given id over the registered fake tracks, all of type
     * "url"; the id is what lets a requested list be told from another.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, "List").addTracks(new String[]{URL + 0, URL + 1, URL + 2},
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""}, new String[]{"url", "url", "url"}).build();
    }

    /**
     * Delivers one command straight to onStartCommand and runs the work it posts. An index of -1
     * leaves out the track extra, as for PAUSE or STOP. The service is returned so a test can
     * create and command it in one line.
     */
    private static <T extends AudioService> T send(T service, String action, int index) {
        Intent intent = new Intent(action, null, service, service.getClass());
        if (index >= 0) {
            intent.putExtra(X + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
        return service;
    }

    private AudioService podcastService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist("list"));
        return service;
    }

    /**
     * Newest recorded broadcast whose action ends with the given kind, or null if none has come;
     * matching the suffix avoids repeating the broadcast prefix.
     */
    private Intent last(String broadcast) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(broadcast)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void soundboardPlaysASoundAndDoesWhatEachActionSays() {
        String s = "com.mivorio.dev626263.app690063.soundboard.action.";
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        // The sound to play is the intent's data and its title comes from the extra; the
        // notification text joins that title with the play state.
        Intent play = new Intent(s + "PLAY", Uri.parse(URL + 0), context, SoundboardService.class).putExtra(X + "TITLE", "Bell");
        service.onStartCommand(play, 0, 1);
        idle(2000);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bell (Playing)", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2000, service.getPosition());
        // The same PLAY again restarts the sound, so the position falls back to 0 instead of going
        // on from 2000.
        service.onStartCommand(play, 0, 2);
        idle(0);
        assertEquals(0, service.getPosition());
        send(service, s + "PAUSE", -1);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        send(service, s + "PLAY_IF_PAUSED", -1);
        // PLAY_IF_PAUSED resumes from the paused position, and REWIND then puts the position back
        // to 0.
        idle(3000);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        send(service, s + "REWIND", -1);
        assertEquals(0, service.getPosition());
        send(service, s + "PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        send(service, s + "STOP", -1);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        // URL switches to the sound given as data and starts it.
        service.onStartCommand(new Intent(s + "URL", Uri.parse(URL + 1), context, SoundboardService.class), 0, 3);
        idle(0);
        assertEquals(URL + 1, service.getCurrentItem().uri);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        send(service, s + "SKIP", -1);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
    }

    @Test
    public void playsTrackNFromItsPositionPausesResumesAndStops() {
        AudioService service = podcastService();
        // Starts track 1 at 4000 ms; after 1000 ms of play the reported position is 4000 + 1000 =
        // 5000.
        Intent play = new Intent(A + "PLAY", null, context, AudioService.class).putExtra(X + "TRACK_INDEX", 1).putExtra(X + "SEEK_TO", 4000);
        service.onStartCommand(play, 0, 1);
        idle(1000);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(X + "STATE"));
        assertEquals(URL + 1, ((AudioItem) last("STATE_CHANGED").getParcelableExtra(X + "CURRENT_ITEM")).uri);
        assertEquals(URL + 1, last("POSITION_CHANGED").getStringExtra(X + "FILE"));
        assertEquals(5000, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
        // While paused, the second of idling does not move the position, and PLAY for the same
        // index resumes rather than restarts, so it stays at 5000.
        send(service, A + "PAUSE", -1);
        assertEquals(AudioService.PlayState.Paused, service.getPlaylist().playState);
        idle(1000);
        send(service, A + "PLAY", 1);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals(5000, service.getPosition());
        send(service, A + "STOP", -1);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(X + "STATE"));
    }

    @Test
    public void coldStartLoadsThePlaylistThenPlaysTheTrack() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The pending intent wraps this "load" action; a service with no list sends it to ask for
        // the list named by PLAYLIST_ID.
        Intent load = new Intent("load", null, context, AudioService.class);
        Intent play = new Intent(A + "PLAY", null, context, AudioService.class).putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_ID", "saved")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        // A list with another id is ignored and no playlist is set; only the requested id is
        // taken, and the waiting track 2 then starts. onPlaylistLoaded is static, so it reaches
        // the running service without a reference to it.
        AudioService.onPlaylistLoaded(playlist("other"));
        idle(0);
        assertNull(service.getPlaylist());
        AudioService.onPlaylistLoaded(playlist("saved"));
        idle(0);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackEndAndNextPreviousFollowTheRepeatMode() {
        // Track 2 is the last one and 10000 ms is its whole length, so with repeat off the end of
        // the list stops playback.
        AudioService service = send(podcastService(), A + "PLAY", 2);
        idle(10000);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        // Repeating all tracks wraps the end to index 0, and PREVIOUS from 0 and NEXT from 2 wrap
        // both ways.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, A + "PLAY", 2);
        idle(10000);
        assertEquals(0, service.currentTrackIndex);
        send(service, A + "PREVIOUS", -1);
        assertEquals(2, service.currentTrackIndex);
        send(service, A + "NEXT", -1);
        assertEquals(0, service.currentTrackIndex);
        // Repeating one track plays index 0 again at its end, while NEXT still moves on to index
        // 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(10000);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        send(service, A + "NEXT", -1);
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void aBadIndexPlaysNothingAndAnUnplayableTrackReportsAnError() {
        AudioService service = send(podcastService(), A + "PLAY", 7);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        // No media is registered for this address, so the fake player cannot load it and the
        // service reports an error naming the track's title.
        service.setPlaylist(new Playlist.PlaylistBuilder("bad", "List").addTracks(new String[]{"http://127.0.0.1:8080/none"},
                new String[]{"None"}, new String[]{""}, new String[]{"url"}).build());
        send(service, A + "PLAY", 0);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        assertEquals("Cannot play None", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void focusLossAndUnpluggingPauseAndRegainedFocusResumes() {
        AudioService service = send(podcastService(), A + "PLAY", 0);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        // Becoming noisy pauses too, but a focus gain after that pause does not resume it: only a
        // pause caused by losing focus is undone.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFile() {
        // Marks track 1 as downloaded to a local path and publishes the map under the name the
        // service reads. The path gets its own media entry so the player can prepare the file.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setDownloaded(URL + 1, true);
        cache.setFilePath(URL + 1, "/cache/track1");
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/track1"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = send(podcastService(), A + "PLAY", 1);
        assertTrue(service.isPlayingLocal());
        // Track 0 is not in the map, so it is streamed.
        send(service, A + "PLAY", 0);
        assertTrue(service.isStreaming());
        // The map is static, so it is cleared to keep other tests streaming.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void anExpandedListKeepsThePlayingItem() {
        AudioService service = send(podcastService(), A + "PLAY", 1);
        // Same id but without the first track, so the playing item moves from index 1 to index 0
        // and the service must follow it there.
        Playlist expanded = new Playlist.PlaylistBuilder("list", "List").addTracks(new String[]{URL + 1, URL + 2},
                new String[]{"Two", "Three"}, new String[]{"", ""}, new String[]{"url", "url"}).build();
        AudioService.onPlaylistExpanded(expanded);
        idle(0);
        assertEquals(expanded, service.getPlaylist());
        assertEquals(0, service.currentTrackIndex);
    }
}
