/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel, delete and share it. onStart picks up the playlist and track, binds
 * the audio and cache services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them. Service callbacks and broadcasts, filtered by the shown
 * track's uri, drive the play/pause buttons, seek bar, status text, blinking time and menu items.
 * Play, pause and stop reach the audio service as intents, while downloads and deletes use the
 * bound cache service or, when it is unbound, an intent. Playback positions are kept per uri in
 * the cache service so the bar returns to where it was.
 */
package com.mivorio.dev626263.app690063;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev626263.app690063.AudioService.PlayState;
import com.mivorio.dev626263.app690063.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast27089_Episode extends MivorioActivity {

    /**
     * Item ids for the long-press menu built in onCreateContextMenu and handled in
     * onContextItemSelected. They must stay distinct from each other, because addMenuItem skips an
     * id that is already in the menu.
     */
    private static final int ID_AUDIO_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_AUDIO_DOWNLOAD = 12;
    private static final int ID_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int ID_AUDIO_DOWNLOAD_AND_STREAM = 14;
    private static final int ID_AUDIO_PLAY = 15;
    private static final int ID_AUDIO_PAUSE = 16;
    private static final int ID_AUDIO_STOP = 17;
    private static final int ID_AUDIO_REWIND = 18;
    private static final int ID_AUDIO_DELETE = 19;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is active.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Static and not assigned anywhere in this class, so this flag always allows the download
     * entries; whether they appear then depends on the cache state alone.
     */
    private static boolean downloadEnabled = true;

    /**
     * Id of the source screen, -1 until onCreate looks it up by class name; loadTrack passes it to
     * ActivityUtils.getActivityName.
     */
    int sourceId;

    /**
     * Background colour that onToolbarSwatchReady applies to the controls bar and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * Colour for the play/pause icons and the time, status, track and date texts; it starts with
     * the constructor default and applyToolbarColor replaces it.
     */
    private int tintColor;

    private boolean shareEnabled;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * cacheBinding and audioBinding are set when bindService is requested, cacheBound and
     * audioConnected once the connection arrives. onStart binds a service only when both of its
     * flags are false, so a bind still pending is not repeated, and onStop clears both after
     * unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Visibility the blink timer applies on its next tick; it flips every tick, so the current
     * time alternates between shown and hidden while paused.
     */
    private boolean timeBlinkVisible;
    /**
     * The views below are looked up on first use and cached. onStop nulls statusView and seekBar,
     * so the next lookup finds them again.
     */
    private TextView statusView;
    private ProgressBar downloadProgress;
    private AudioServiceReceiver audioReceiver;
    private boolean audioConnected;
    private boolean audioBinding;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;
    private AudioService audioService;

    /**
     * Index of the shown episode in playlist, -1 when none is loaded. It is separate from
     * playlist.getCurrentIndex(), which the go-to-current-track action jumps to. getCurrentUri and
     * every uri filter in the receivers use this index.
     */
    private int trackIndex;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is
     * created, so every updater checks them before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem goToCurrentTrackItem;
    private TextView currentTimeView;
    /**
     * Mode used by the play button. It starts as STREAM, and onStart replaces it with
     * PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType;
    /**
     * Created in the constructor, so it is bound to the looper of the constructing thread; it runs
     * the delayed status reset after a delete.
     */
    private final Handler uiHandler;

    /**
     * Sets defaults before any lifecycle call: no source id and no track (-1), sharing on,
     * streaming as the play mode, and the tint used until applyToolbarColor replaces it.
     */
    public Podcast27089_Episode() {
        sourceId = -1;
        trackIndex = -1;
        shareEnabled = true;
        playerType = PlayMode.STREAM;
        uiHandler = new Handler();
        tintColor = 0xdfffffff;
    }

    /**
     * One instance of each listener is reused, so showPlayingControls can swap them on the buttons
     * container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The pause button uses this listener, and so does the buttons container while playing.
     * pausePlayback acts only when the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * The play button uses this listener, and so does the buttons container while not playing. The
     * mode is whatever playerType onStart last read from the preferences.
     */
    final class PlayClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v)
        {
            //Play with the default player type.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles the cache service's broadcasts. Every branch except LOADED acts only when its uri
     * extra is non-empty and equals getCurrentUri(), so events for other episodes leave the screen
     * alone. Because empty extras are rejected first, an empty current uri never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");
                // LOADED is filtered by file name to the two cache files that this screen selects
                // and merges in the cache connection.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast27089_cache.dat"))) {
                    updateDownloadItems();
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the shown uri only refreshes the menu items, so the
                // cancel entry can appear.
                final String from = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (from.equals(getCurrentUri())) {
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and a file already in the cache are handled alike: the bar
                // is hidden, the menus are refreshed and the status becomes DOWNLOADED.
                // updateCachedPosition stores the live position with that status when the service
                // is on this track, and the status alone otherwise.
                final String from = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (from.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadItems();
                        updateStatusText(CacheStatus.DOWNLOADED);
                        updateCachedPosition(from, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (from.equals(getCurrentUri())) {
                        // The deleted message is temporary; the delayed task below puts back the
                        // real status.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        //Reset status back to the actual state after a delay.
                        if (uiHandler != null) {
                            // After 4500 ms the status follows the service first (PLAYING or
                            // PAUSED) and otherwise the cache state for getCurrentUri(). That uri
                            // is read when the task runs, so an episode change during the delay is
                            // reflected.
                            uiHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            updateStatusText(cacheService.getState(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getState(getCurrentUri()));
                                    }
                                    updateDownloadItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast27089_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (from.equals(getCurrentUri())) {
                        // A cancel reported by the cache leaves the progress bar as it is; the
                        // downloader's own CANCELLED broadcast is the one that hides it.
                        updateStatusText(CacheStatus.CANCELLED);
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (from.equals(getCurrentUri())) {
                        // A non-empty error message is shown through the error_message format;
                        // otherwise the generic ERROR label is used.
                        final String msg = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            updateStatusText(CacheStatus.ERROR);
                        }
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final String file = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
                if (file != null && file.length() > 0)
                {
                    if (file.equals(getCurrentUri())) {
                        // The status extra must be the name of a CacheStatus constant, because
                        // CacheStatus.valueOf throws IllegalArgumentException for any other
                        // string. A null extra is skipped.
                        final String statusString = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATUS");
                        if (statusString != null) {
                            final CacheStatus status = CacheStatus.valueOf(statusString);
                            updateStatusText(status);
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's progress, cancel and error broadcasts for the shown uri, keeping
     * the status text, the progress bar and the download menu items current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (from.equals(getCurrentUri())) {
                        // A missing extra reads as 0.
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.TOTAL_BYTES", 0);
                        final String status;
                        // A known length shows "x of y" and drives the progress bar. ProgressBar
                        // takes ints, so both byte counts pass through scaleBytes. An unknown
                        // length (0) shows only the bytes so far and leaves the bar as it is.
                        if (totalBytes > 0) {
                            status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);
                            applyDownloadProgress(TimeFormatter.scaleBytes(progressBytes), TimeFormatter.scaleBytes(totalBytes));
                        } else {
                            status = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }
                        // Runs on every progress tick, but updateDownloadItems redraws the menu
                        // only when some visibility actually changes.
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (from.equals(getCurrentUri())) {
                        // A cancel shows the CANCELLED label and hides the bar, whatever progress
                        // it was showing.
                        updateStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (from.equals(getCurrentUri())) {
                        final String msg = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            updateStatusText(CacheStatus.ERROR);
                        }
                        // The bar is hidden on error whether or not the broadcast carried a
                        // message.
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's broadcasts. State changes drive the controls and status,
     * position ticks move the bar and save the position, and track changes reload the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action)) {
                final String state =  intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);
                final AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev626263.app690063.extra.CURRENT_ITEM");

                // A state applies only when all of these hold: player type 2, a loaded playlist
                // and item, the playlist's current index equal to the shown track, and the
                // broadcast item matching the playlist's current item. Any other state belongs to
                // another player or episode, so the screen falls back to idle: bar at 0, play
                // button shown, no blinking.
                if (playerType != 2 || playlist == null || item == null
                        || playlist.getCurrentIndex() != trackIndex || !item.isSameItem(playlist.getCurrentItem())) {
                    resetProgress();
                    showPlayingControls(false);
                    stopBlinking();
                    return;
                }

                // The state extra must name a PlayState constant, because valueOf throws for any
                // other value. Once a track is playing, the go-to-current-track item is rechecked.
                applyPlayState(PlayState.valueOf(state));

                if (PlayState.valueOf(state) == PlayState.Playing){
                    adjustGoToCurrentTrackMenu();
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
                // Only positions for the shown uri move the bar. Each one is also saved as that
                // uri's progress, so reopening the episode restores it.
                if (isNowPlaying(file)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(file, seekPosition);
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //ignored here
            } else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action)) {
                final int newTrack = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", -1);
                // The episode is reloaded only when the index really changes; loadTrack ignores an
                // index that has no item.
                if (newTrack != trackIndex) {
                     loadTrack(newTrack);
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action)) {
                // Ignored while the audio service is unbound.
                if (audioService != null) {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * On connect, the screen and the service settle on one playlist. If the screen has its own
     * playlist, it installs it in an empty service and adopts the service's copy when the two are
     * the same. Otherwise it replaces the service's playlist only when that playlist is not
     * preparing, playing or paused. A screen without a playlist may take over the service's, as
     * described in the else branch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference can yield null. In that case the connection is ignored and
            // audioConnected stays false, so startAndBindAudio will bind again.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            audioConnected = true;
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The screen now shares the service's object, so later reads of its
                        // current index and play state see the service's own values.
                        playlist = servicePlaylist;
                    } else {
                        //Don't replace the service playlist while it is preparing, playing or paused.
                        if (servicePlaylist.playState != PlayState.Preparing &&
                                servicePlaylist.playState != PlayState.Playing &&
                                servicePlaylist.playState != PlayState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The menu is rebuilt now that isPlaylistActive and the go-to item can be
                // evaluated.
                supportInvalidateOptionsMenu();
                if (audioService != null)
                {
                    // When the service is paused on the shown item, the time starts blinking at
                    // once instead of waiting for the next state broadcast.
                    int audioServiceTrackIndex = playlist.getCurrentIndex();
                    if (audioServiceTrackIndex == trackIndex) {
                        if (audioService.playState == PlayState.Paused) {
                            final AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                                pausePlaybackIndicator();
                            }
                        }
                    }
                }
            } else {
                 // Opened without a playlist of its own, the screen adopts the service's playlist.
                 // It does so only for player type 2 and when the playlist was started from this
                 // activity class, matched by exact name or by parentClassName being contained in
                 // the name.
                 final Playlist servicePlaylist = audioService.getPlaylist();
                 if (servicePlaylist != null && servicePlaylist.size() > 0)
                 {
                     if (audioService.getPlayerType() == 2) {
                         final String activityName = getClass().getName();
                         //Take over only if the service was started from this activity.
                         if (activityName.equals(servicePlaylist.targetClassName) || activityName.contains(servicePlaylist.parentClassName)) {
                             playlist = servicePlaylist;
                             loadTrack(playlist.getCurrentIndex());
                         }
                     }
                 }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connection fields are cleared here; the binding flags stay as they are
            // until onStop.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Selects the shared cache file and merges this podcast's file into it. It then shows the
     * shown track's status and restores its saved position, unless the service is already on that
     * track, in which case setupSeekBar takes the position from the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // cacheBound is set even when the reference yields null, so onStop still unbinds.
            cacheBound = true;

            if (cacheService != null) {
                // onStart repeats these same two calls, in this order, when the service is already
                // bound.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast27089_cache.dat");
            }

            if (cacheService == null || playlist == null) {
                return;
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                updateCacheStatus(item.uri);

                //Restore saved position.
                boolean playingCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                if (!playingCurrentTrack) {
                    restoreCachedPosition(item.uri);
                }
            }

            updateDownloadItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27089_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * These view getters look a view up once and cache it; a lookup that returns null is tried
     * again on the next call.
     */
    private ImageButton getPlayButton() {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        return pauseButton;
    }

    private View getButtonsView() {
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        return buttonsView;
    }

    /**
     * Each tick toggles the current time. It does nothing until setCurrentTime has looked the view
     * up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * A paused track is shown by blinking the current time.
     */
    private void pausePlaybackIndicator() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and leaves the time visible, whichever phase it was in. When the time view
     * has not been looked up yet, the timer is left running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a broadcast play state onto the screen. Playing and Stopped prefer a cache status to
     * the plain label, so a downloaded file plays with the DOWNLOADED label. Preparing shows the
     * buffering text only for a remote item that is not in the cache, and Paused starts the blink.
     */
    private void applyPlayState(PlayState playState) {
        showPlayingControls(playState == PlayState.Playing);
        if (playState == PlayState.Playing) {
            setupSeekBar();
            stopBlinking();
            updateStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
        } else if (playState == PlayState.Paused) {
            pausePlaybackIndicator();
            updateStatusText(CacheStatus.PAUSED);
        } else if (playState == PlayState.Stopped) {
            resetProgress();
            stopBlinking();
            updateStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
        } else if (playState == PlayState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasFile(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Returns the cache's state for uri unless that state is NONE or the cache is unbound; in both
     * of those cases fallback is returned. Example: unbound gives fallback, while a state of
     * STREAMING gives STREAMING.
     */
    private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback) {
        CacheStatus status = (cacheService != null ? cacheService.getState(uri) : CacheStatus.NONE);
        return (status != CacheStatus.NONE ? status : fallback);
    }

    /**
     * With show true, play is hidden, pause is shown and a tap on the buttons container pauses;
     * with show false, all three are reversed. GONE takes the hidden button out of the layout.
     */
    private void showPlayingControls(boolean show){
        if (getPlayButton() != null) {
            getPlayButton().setVisibility((show ? View.GONE : View.VISIBLE));
        }
        if (getPauseButton() != null) {
            getPauseButton().setVisibility((show ? View.VISIBLE : View.GONE));
        }
        if (getButtonsView() != null) {
            getButtonsView().setOnClickListener((show ? pauseClickListener : playClickListener));
        }
    }

    /**
     * Shows the episode at track. The playlist and the item are checked first, and trackIndex
     * changes only when an item exists, so an invalid index leaves the previous episode on screen.
     * Afterwards the status, download bar, duration, saved position, menus and controls are
     * refreshed for the new uri.
     */
    private void loadTrack(final int track) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }

        trackIndex = track;

        String description = item.description;
        String title = item.title;
        String date = "";
        // A date that DateParser can read is shown as an abbreviated span relative to now, at
        // minute resolution; a date it cannot read is shown as given.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            if (d != null) {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        final TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null){
            titleView.setText(title);
        }

        final TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shows the 1-based position and the total: index 2 in a 10-item playlist passes 3 and
            // 10.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackString);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }

        final TextView dateView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }

        final TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null) {
            descriptionView.setText(description != null ? description : getString(R.string.no_description));
        }

        final TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        final View artistLineView = findViewById(R.id.artist_line);
        final TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);
        // The download bar stays only while this uri is downloading, so switching episodes does
        // not leave another download's bar visible.
        if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The bar's max is 1000 times item.duration, so 90 gives 90000. A duration of 0 or less
        // leaves the total time and the max as they were.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The saved position for the new uri is applied to the bar and time when there is one.
        restoreCachedPosition(item.uri);
        adjustGoToCurrentTrackMenu();
        updateDownloadItems();
        updatePlaybackState();
        getActivityTitleForAnalytics();

        StringBuilder s = new StringBuilder();
        s.append("Podcast (");
        s.append(ActivityUtils.getActivityName(this, sourceId));
        s.append(")");
    }

    /**
     * The item is shown when the service is bound, a track is loaded, this playlist is the
     * service's, and its current index is not the shown track. The itemVisible value is the wanted
     * visibility, and the menu is invalidated only on a change.
     */
    private void adjustGoToCurrentTrackMenu()
    {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean itemVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isAtCurrentTrack());
            if (visible != itemVisible) {
                goToCurrentTrackItem.setVisible(itemVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the screen's playlist is the one the service holds, whatever track the service is
     * on. isServiceOnCurrentTrack also requires the service's track index to equal trackIndex.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * False while the cache is unbound. A QUEUED uri does not count here, unlike in
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri)
    {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getState(uri);
        return (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Compares against the playlist's own current index, not the service's track index.
     */
    private boolean isAtCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getState(uri);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }

    private boolean isServiceOnCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, such as NONE,
     * CANCELLED or ERROR. False while the cache is unbound.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getState(uri);
        return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
    }

    /**
     * Returns 0 when the bar cannot be found, so playback then requests position 0.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns the uri of the shown episode, or an empty string when there is no playlist or no
     * item at trackIndex. Callers that compare against it reject empty values first.
     */
    private String getCurrentUri() {
        AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
        return (item != null ? item.uri : "");
    }

    /**
     * Null and empty never match, so an empty current uri is never treated as playing.
     */
    private boolean isNowPlaying(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    private CacheStatus getCacheStatus(String uri) {
        return (cacheService != null ? cacheService.getState(uri) : CacheStatus.NONE);
    }

    /**
     * Stores status for uri. When the service is on the shown track, the service's live position
     * is stored with it; -1 marks the case where it is not.
     */
    private void updateCachedPosition(String uri, CacheStatus status) {
        if (uri != null) {
            if (cacheService != null && playlist != null) {
                int position = (isServiceOnCurrentTrack() ? audioService.getPosition() : -1);
                if (position != -1) {
                    cacheService.setProgress(uri, position, status);
                } else {
                    cacheService.setState(uri, status);
                }
            }
        }
    }

    private void setStatusMessage(String msg) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(msg);
        }
    }

    /**
     * The bar stays visible only while progress is below total: 400 of 1000 shows it, 1000 of 1000
     * hides it.
     */
    private void applyDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < total ? View.VISIBLE : View.GONE));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the bar and the current time back to zero. Used for the Stopped state and for
     * broadcasts about another episode.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Only a positive saved position is applied; 0 leaves the bar and the time untouched.
     */
    private void restoreCachedPosition(String uri) {
        if (cacheService != null) {
            int savedPosition = cacheService.getProgress(uri);
            //Restore saved position.
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatTime(savedPosition));
            }
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its CacheStatus.getLabel text.
     */
    private void updateStatusText(CacheStatus cacheStatus) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Does nothing while the cache is unbound, so the text already shown stays.
     */
    private void updateCacheStatus(String uri) {

        if (cacheService != null) {
            updateStatusText(cacheService.getState(uri));
        }

    }

    /**
     * Acts only when the service holds this playlist and is on the shown track, so pausing from an
     * episode that is not playing does nothing. The cache state is set to PAUSED first, and then
     * the PAUSE action is sent to the service through startService.
     */
    private void pausePlayback(){
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex){
            if (cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The service gets this playlist with autoplay first, then the item type picks the path.
     * Device files, bundled assets and live streams play directly. Unsupported or non-remote items do
     * nothing. Cached items play the file. STREAM mode streams the item, and any other mode requests
     * a download instead. Every path that plays or downloads first saves the bar's position for the uri.
     */
    private void startPlayback(PlayMode playerType) {
        if (playlist == null || playlist.isValidIndex(trackIndex) == false) {
            return;
        }

        int savePos;
        // The playlist is handed to the service before any PLAY intent, so the TRACK_INDEX extra
        // sent next is an index into the same list. When the service is unbound, only the PLAY
        // intent is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            // Items that play without a network fetch start at once, with the bar's position as
            // SEEK_TO, and that position is saved for the uri.
            if (item.isLocalFile() || item.isAsset() || item.isStreamOnly())
            {
                final Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
                final int seekPos = getSeekProgress();
                intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekPos);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPos);
                }
                updateStatusText(CacheStatus.PLAYING);
                startAndBindAudio(intent);
            }
            else if (item.isUnsupported() || !item.isRemote())
            {
                //Nothing to play or download.
            }
            else if (cacheService != null) {
                if (cacheService.hasFile(item.uri))
                {
                    //Start cached file.
                    final Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
                    final int seekPos = getSeekProgress();
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekPos);
                    cacheService.setProgress(item.uri, seekPos);
                    // The label is STREAMING only when the service's current item is this uri and
                    // the service is streaming; otherwise it is PLAYING.
                    final CacheStatus status = ((audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    updateStatusText(status);
                    startAndBindAudio(intent);
                }
                else if (playerType == PlayMode.STREAM){
                    //Start streaming file.
                    final Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
                    final int seekPos = getSeekProgress();
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekPos);
                    cacheService.setProgress(item.uri, seekPos);
                    // The reverse choice: PLAYING when the service already plays this uri from a
                    // local file, otherwise STREAMING.
                    final CacheStatus status = ((audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                    updateStatusText(status);
                    startAndBindAudio(intent);
                } else {
                    // A download is requested only when canDownload allows it and external storage
                    // is available, and a false return from startDownload is reported with a
                    // toast. Other states, such as a download already running, end here without a
                    // message.
                    if (canDownload(item.uri)) {
                        String url = item.uri;
                        if (url != null && url.length() > 0) {
                            if (CachePreferences.isExternalStorageAvailable()) {
                                savePos = getSeekProgress();
                                cacheService.setProgress(item.uri, savePos);
                                if (!cacheService.startDownload(url, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * startService runs first, so the intent is delivered whether or not a binding exists. The
     * bind follows only when not connected; otherwise the service is already bound and the bar is
     * refreshed at once.
     */
    private void startAndBindAudio(Intent intent)
    {
        startService(intent);
        if (!audioConnected) {
            //Bind service.
            audioBinding = true;
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds the id only once; a repeated call with the same id keeps the first entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }

    /**
     * Handles states the same way as applyPlayState, but reads the state from the bound service
     * and sets the controls from isPlaying. Nothing happens while the service is unbound.
     * loadTrack calls it so that a newly shown episode reflects the service at once.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            boolean show = audioService.isPlaying();
            showPlayingControls(show);
            PlayState state = audioService.getPlayState();
            if (state == PlayState.Playing) {
                setupSeekBar();
                stopBlinking();
                updateStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
            } else if (state == PlayState.Paused) {
                pausePlaybackIndicator();
                updateStatusText(CacheStatus.PAUSED);
            } else if (state == PlayState.Stopped) {
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
            } else if (state == PlayState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Looks the bar up again on every call. When the service is prepared on this playlist and
     * track, the bar takes the service's duration and position, and an update every 1000 ms starts
     * if it is playing. Otherwise the bar shows the cache's saved position for the uri, or 0. The
     * listener is installed each time, and the controls switch to pause only when the service is
     * playing this track.
     */
    private void setupSeekBar(){
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean playingCurrentTrackOnly = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

        if (audioService.isPrepared() && playingCurrentTrackOnly) {
            //When resuming play time.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0){
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime((duration > 0 ? TimeFormatter.formatTime(duration) : "0:00"));
            if (audioService.isPlaying()){
                seekBar.postDelayed(timeUpdater, 1000);
            }
        } else {
            AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
            if (cacheService != null && item != null) {
                int savedPosition = cacheService.getProgress(item.uri);
                //Restore saved position.
                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatTime(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache or no item, only the bar resets; the time text keeps its value.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this track, while the
                // time text and the saved position follow the drag on any track. Nothing happens
                // while the audio service is unbound.
                if (fromUser) {
                    if (audioService != null) {

                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        //Update saved position.
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            }
        });
        showPlayingControls((audioService.isPlaying() && playingCurrentTrackOnly));
    }

    /**
     * Repeats every 1000 ms while the service plays and stops rescheduling once playback pauses or
     * stops. The bar moves only when the service is on the shown track, but the loop keeps running
     * while another track plays.
     */
    private Runnable timeUpdater = new Runnable(){
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingCurrentTrackOnly = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
                if (playingCurrentTrackOnly){
                    int position = audioService.getPosition();
                    if (position > 0){
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(timeUpdater, 1000);
                }
            }
        }
    };

    /**
     * Download shows while the item is remote, not cached and canDownload allows it; cancel while
     * it is remote, not cached and DOWNLOADING; delete while the file is cached. With no cache or
     * no playlist all three are hidden. The menu is invalidated only when a visibility actually
     * changes, so a progress tick that stays DOWNLOADING causes no redraw.
     */
    private void updateDownloadItems() {
        boolean optionsMenuChanged = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.hasFile(uri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean itemVisible = (isDownloadable && canDownload(uri));
                if (visible != itemVisible) {
                    downloadItem.setVisible(itemVisible);
                    optionsMenuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean itemVisible = (isDownloadable && isDownloading(uri));
                if (visible != itemVisible) {
                    cancelDownloadItem.setVisible(itemVisible);
                    optionsMenuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean itemVisible = cacheService.hasFile(getCurrentUri());
                if (visible != itemVisible) {
                    deleteItem.setVisible(itemVisible);
                    optionsMenuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsMenuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsMenuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsMenuChanged = true;
            }
        }

        if (optionsMenuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Long-press menu for the registered controls. Local, missing or cached items get play, pause
     * and stop according to the service's state. Remote items not in the cache get download,
     * cancel, stream, pause and stop according to the cache state. Rewind appears when the bar is
     * past 0, delete when the file is cached, and only the title is added while the cache is
     * unbound or there is no playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item == null || !item.isRemote() || cacheService.hasFile(getCurrentUri())) {
                if (audioService == null) {
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, ID_AUDIO_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, ID_AUDIO_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, ID_AUDIO_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, ID_AUDIO_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, ID_AUDIO_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, ID_AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, ID_AUDIO_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                // Stream is offered unless the uri is already STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED; a QUEUED uri still offers it.
                boolean canStream = false;
                if (cacheService != null) {
                    CacheStatus status = cacheService.getState(uri);
                    canStream = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
                            && status != CacheStatus.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, ID_AUDIO_DOWNLOAD_AND_STREAM, R.string.audio_context_menu_stream);
                }
                if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, ID_AUDIO_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, ID_AUDIO_STOP, R.string.audio_context_menu_stop);
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, ID_AUDIO_REWIND, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasFile(getCurrentUri())) {
                addMenuItem(menu, ID_AUDIO_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the long-press choice. Play uses the default mode and stream forces STREAM, both
     * through startPlayback; pause and stop go to the service. Download and delete use the bound
     * cache or, when it is unbound, AudioCacheService intents. Every handled id returns true, and
     * other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // This local playerType shadows the field; ID_AUDIO_PLAY copies the field's value into it.
        PlayMode playerType;

        int itemId = item.getItemId();
        switch (itemId) {
            case ID_AUDIO_PLAY:
                playerType = this.playerType;
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;
            case ID_AUDIO_PAUSE:
                if (isServiceOnCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case ID_AUDIO_STOP:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case ID_AUDIO_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    return true;
                }

                // This local downloadItem is an AudioItem and shadows the menu item field of the
                // same name.
                AudioItem downloadItem = playlist.getItem(trackIndex);
                if (downloadItem == null) {
                    return true;
                }

                // A fresh request code keeps this PendingIntent distinct from earlier ones, so
                // each download carries its own play intent for this playlist, track and title.
                final int requestCode = RequestCodes.nextRequestCode();
                final PendingIntent onDownloadedIntent =
                    Podcast27089.createPlayPendingIntent(Podcast27089_Episode.this, playlist, trackIndex, downloadItem.title, requestCode);

                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false, true, onDownloadedIntent);
                } else {
                    // Without a bound cache, the uri, the autoplay flag and the play intent travel
                    // as extras of a DOWNLOAD action.
                    intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT", onDownloadedIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            case ID_AUDIO_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case ID_AUDIO_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case ID_AUDIO_DOWNLOAD_AND_STREAM:
                playerType = PlayMode.STREAM;
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;
            case ID_AUDIO_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case ID_AUDIO_REWIND:
                // Seeks the service to 0 whenever it holds this playlist and zeroes the saved
                // position of the playlist's current item. The bar resets only when the service is
                // on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServiceOnCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {

        // A colour of -1 leaves both backgrounds as they were; the text tint below is applied
        // either way.
        if (color != -1){

            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null){
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null){
                episodeHeader.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarColor(swatchTextColor);

    }

    private void applyToolbarColor(int textColor){

        //Playing controls tint color; -1 means take it from the toolbar theme.
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // When the attribute resolves to 0, tintColor keeps its earlier value, such as the
            // constructor default.
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        // SRC_IN keeps each icon's shape and replaces its colours with tintColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeActive(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same contentAdLayout as onCreate, after the superclass's
        // delayed hook.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Builds the screen and wires the controls; services and receivers are set up in onStart. The
     * controls come from a ViewStub inflated with episode_controls. Play, pause and the buttons
     * container are registered for the long-press menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27089_activity_title);

        //load Episode player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        final ImageButton playButton = getPlayButton();
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        final ImageButton pauseButton = getPauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        final View buttonsView = getButtonsView();
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The source id is looked up by class name only while none is set.
        if (sourceId == -1) {
            sourceId = ActivityUtils.getActivityId(this, "com.mivorio.dev626263.app690063.Podcast27089");
        }

        // Restores the index saved under "Track". The episode is loaded here only when a playlist
        // already exists; otherwise onStart loads it from trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                // With a playlist but no track, the intent's TRACK_INDEX is loaded against the
                // manager's current playlist.
                playlist = Podcast27089_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed(){
    	finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Picks the playlist and track first, so the service connections find them. Then it reads the
     * default play mode, binds the audio and cache services, registers the three receivers, and
     * refreshes the seek bar. A stored trackIndex takes priority over the intent's TRACK_INDEX, so
     * returning to the screen keeps the episode shown last.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast27089_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int track = -1;
            if (trackIndex != -1) {
                track = trackIndex;
                loadTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with the START action and player type 2;
        // startService is called only by playback actions.
        if (!audioConnected && !audioBinding){
            audioBinding = true;
            final Intent audioIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds,
        // and BIND_IMPORTANT raises its priority with the client's. When it is already bound, the
        // cache files are reselected instead.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast27089_cache.dat");
        }

        // Each receiver is registered only while its field is null and is nulled again in onStop,
        // so one start never registers it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev626263.app690063.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs last so it can use a service that is already connected; with no audio service it
        // returns at once.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is requested before unbinding, while cacheService is still set.
        AudioCacheService.requestSave(this, cacheService);

        if (audioConnected)
        {
            unbindService(audioConnection);
            audioConnected = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are cleared so the next lookup finds them again.
        statusView = null;
        seekBar = null;
    }

    /**
     * Reuses this screen for a new request. The manager's current playlist replaces the shown one
     * when there is one, and a TRACK_INDEX other than -1 loads that episode. setIntent keeps the
     * new intent so onStart reads it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast27089_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            final int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    /**
     * Inflates the menu and keeps references to the items that updateDownloadItems,
     * adjustGoToCurrentTrackMenu and onPrepareOptionsMenu toggle. While shareEnabled the share
     * item is always shown on the bar; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recomputes visibility each time the menu is shown. Go-to-current-track shows when the
     * service holds this playlist and the current index is set and differs from the shown track,
     * for example current 4 and shown 2. The download items here also require downloadEnabled, and
     * cancel covers QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingCurrentTrackOnly = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(playingCurrentTrackOnly && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null)
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.hasFile(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.hasFile(getCurrentUri()));
            }
        } else
        {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Preferences and share set intent and break to the shared startActivity call; every other
        // handled item returns true on its own.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServiceOnCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // The shared text is the title, with any of artist, album and a parseable date in
            // brackets, followed by the uri; title T, artist A and album B give "T (A, B) uri".
            // With a playlist but no item at trackIndex, the shared title is empty.
            case R.id.share: {
                String shareText = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem feedItem = playlist.getItem(trackIndex);
                    if (feedItem != null) {
                        String itemTitle = feedItem.title;
                        String artistName = feedItem.artist;
                        String albumName = feedItem.album;
                        String date = feedItem.date;

                        final boolean hasArtist = (artistName != null && artistName.length() > 0);
                        final boolean hasAlbum = (albumName != null && albumName.length() > 0);
                        final boolean hasDate = (date != null && date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            String details = itemTitle + " (";

                            if (hasArtist) {
                                details += artistName;
                                if (hasAlbum) {
                                    details += ", " + albumName;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += albumName;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    details += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle = details + ")";
                        }

                        shareText = itemTitle + " " + feedItem.uri;
                    }
                    shareTitle = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);

        return true;
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Saves trackIndex under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );

        savedInstanceState.putInt("Track", trackIndex);
    }

}
