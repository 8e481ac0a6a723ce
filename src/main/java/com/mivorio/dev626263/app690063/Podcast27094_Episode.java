/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state. onStart takes the playlist from Podcast27094_PlaylistManager, loads the track at the
 * saved or intent-supplied index, binds AudioService and AudioCacheService, and registers three
 * local broadcast receivers; onStop undoes all of that. User actions enter through the play and
 * pause buttons, the options menu and the context menu, which either call a bound service directly
 * or send it an action intent. Service broadcasts come back through the receivers and update the
 * seek bar, the time texts, the status line and menu visibility, each time matched against
 * trackIndex and the uri of the displayed item.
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

import java.util.Date;

/**
 * The displayed episode is always playlist.getItem(trackIndex), and most helpers reach it through
 * getCurrentFile, so playlist and trackIndex must both be set before the status, menu or seek bar
 * code can act on a track. Most methods check each bound service for null on every use, because
 * either one can be unbound between calls.
 */
public class Podcast27094_Episode extends MivorioActivity {
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String STATE_KEY_TRACK = "Track";
    /**
     * Ids 11 to 19 are added only to the context menu by addMenuItem and are handled in
     * onContextItemSelected; the options menu uses resource ids instead.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    /**
     * Static, so one value is shared by every instance; when it is false, the download items stay
     * hidden in both the options menu and the context menu.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Static and shared by all instances; isParentReachable asks it whether the "material" theme
     * is active.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Null until audioConnection connects, and set back to null on disconnect and in onStop, so
     * every use is guarded.
     */
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before the connection arrives. It stops onStart and
     * startAndBindAudio from asking for a second bind while the first one is pending. onStop
     * clears it together with audioServiceBound.
     */
    private boolean audioBindRequested;
    private boolean audioServiceBound;
    /**
     * Receives the AudioService binder. On connect it reconciles this activity's playlist with the
     * one the service holds, then syncs the seek bar and the blinking.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If get() yields null, the method
            // returns with audioServiceBound still false and every later path keeps its null
            // checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Runs before the playlist reconciliation, so it sees the playlist as it was. Later
            // paths such as loadTrack and syncWithService update the seek bar again.
            setupSeekBar();
            if (playlist != null) {
                // Check the playlist held by the service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // empty playlist
                    audioService.setPlaylist(playlist);
                    // The same playlist assignment and player-type value are set in playWithMode,
                    // so the two paths leave the service in matching state.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // our playlist is already being managed by the service,
                        // so use it
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playState != AudioService.PlayState.Preparing
                            && servicePlaylist.playState != AudioService.PlayState.Playing
                            && servicePlaylist.playState != AudioService.PlayState.Paused) {
                        // different playlist that isn't currently playing audio
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Whether the goto and download items should show depends on the playlists now
                // held, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();
                // When the service is paused on the displayed track, the current time starts
                // blinking, as syncWithService and AudioServiceReceiver also do for Paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playState == AudioService.PlayState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null
                            && currentItem.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // We have no current playlist, but the service is holding
                    // playlist data for this activity
                    String className2 = getClass().getName();
                    // The service's playlist is adopted only if it names this class as its target,
                    // or if this class name contains its parent class name. Otherwise the activity
                    // keeps showing nothing.
                    if (className2.equals(servicePlaylist.targetClassName)
                            || className2.contains(servicePlaylist.parentClassName)) {
                        playlist = servicePlaylist;
                        // Shows the track the service is on, which also sets trackIndex to that
                        // index.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the service's process goes away, not on unbindService,
            // which is why onStop clears these same fields itself.
            audioServiceBound = false;
            audioService = null;
        }

    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Receives the AudioCacheService binder. Once connected it loads the cache data, then
     * refreshes the status text, the saved seek position and the menu items for the displayed
     * track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even if the reference yields null. In that case the guarded code below
            // does nothing and the service stays null.
            cacheBound = true;
            if (audioCacheService != null) {
                // The file is selected before the feed's file is loaded and merged. onStart
                // repeats the same pair when the cache service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast27094_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // The saved progress is restored only when the audio service is not on
                        // this track. When it is, setupSeekBar and POSITION_CHANGED broadcasts
                        // supply the live position instead.
                        if (audioService == null
                                || (!playlist.isSameAs(audioService.getPlaylist())
                                || audioService.currentTrackIndex != trackIndex)) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }

    };
    /**
     * Holds the visibility the next blink tick will apply, then flips.
     */
    private boolean blinkOn;
    /**
     * Each tick shows or hides the current time from blinkOn, then inverts it. For example,
     * starting from false, the first tick hides the text and the second shows it again.
     * stopBlinking forces the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private int toolbarColor;
    /**
     * -1 means the activity id has not been looked up yet; onCreate fills it in.
     */
    int sourceId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no track has been loaded. loadTrack sets it only after the playlist yields an item
     * for the index.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    private boolean shareEnabled = true;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Replaced in onStart by the preference default. Both the play button and CONTEXT_PLAY pass it
     * to playWithMode, while CONTEXT_STREAM always forces STREAM.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, which is the
     * main thread. The delayed status reset in AudioCacheServiceReceiver therefore runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tint. setTintColor overwrites it, except when called with -1 and the theme gives no
     * toolbar theme.
     */
    private int tintColor = -536870913;
    /**
     * Both listeners are kept as fields so setPlayButtonState can swap the buttons area between
     * them without allocating new ones.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private View buttonsView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private SeekBar seekBar;

    /**
     * Looks the view up once and caches it. onStop clears the cache, and setupSeekBar always looks
     * it up again, so a new view after a restart is picked up.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private ProgressBar downloadProgress;

    /**
     * Compares only the playlists, not the track index, so it is true while the service plays any
     * track of this episode list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the displayed one, with no service involved.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Strictest of the three checks: the service must hold this playlist and be positioned on the
     * displayed track.
     */
    private boolean isServiceOnCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Does nothing unless the service is on the displayed track. The cache entry is marked PAUSED
     * before the PAUSE action is sent, so the status survives even if the service never answers.
     */
    private void pausePlayback() {
        if (audioService == null
                || playlist == null
                || !(playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex)) {
            return;
        }
        if (audioCacheService != null) {
            audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
        }
        startService(new Intent("com.mivorio.dev626263.app690063.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class));
    }

    /**
     * Seek bar progress is in milliseconds. The max is set from duration in seconds times 1000, or
     * from the service's duration, and values are shown with formatTime.
     */
    private int getSeekPosition() {
        // Returns 0 when the seek bar cannot be found, so play requests then ask the service to
        // start from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows exactly one of play or pause. It also points the whole buttons area at the matching
     * listener, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void setPlayButtonState(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Passing true installs pauseListener, and false installs playListener.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener
                    : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping needs the time view, because it is made visible again afterwards so a blink never
     * leaves it hidden. With no view, the blinker keeps running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This setter and the two after it look up their text view lazily and quietly do nothing when
     * the layout lacks it.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Falls back to NONE when the cache service is not bound, so callers cannot tell "unbound"
     * from "no entry".
     */
    private CacheItem.CacheStatus getCacheState(final String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fileName);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Replaces NONE with the caller's fallback. For example, an untracked file while playing
     * yields PLAYING, while a DOWNLOADED file stays DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheState(final String fileName,
            CacheItem.CacheStatus noItemStatus) {
        CacheItem.CacheStatus status = getCacheState(fileName);
        if (status == CacheItem.CacheStatus.NONE) {
            return noItemStatus;
        }
        return status;
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its label.
     */
    private void setStatusState(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing without the cache service, so any earlier status text stays in place.
     */
    private void updateStatus(final String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(fileName);
            setStatusState(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the seek bar and current time back to zero, but leaves the total time and the bar's max
     * unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Only positive saved positions are applied. Zero or a missing entry leaves the bar where it
     * is rather than resetting it.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(fileName);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter
                        .formatTime(seekPosition));
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so that updateGotoItem and
     * updateMenuItems can toggle them later without a full rebuild.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu
                .findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Removes the share item entirely when sharing is off, so the R.id.share case in
            // onOptionsItemSelected is never reached.
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item shows when this playlist is the service's, its current index is known, and
        // that index differs from the one displayed.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean validPlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(validPlaylist
                        && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download and cancel only make sense for a remote track that is not cached yet, and delete
        // for a remote track that is cached, while both the cache service and the playlist are
        // present. In every other case all three are hidden.
        if (downloadMenuEnabled && audioCacheService != null
                && playlist != null) {
            // getCurrentFile returns "" when there is no item, and currentTrack is then null, so
            // all three items end up hidden.
            final String fileName = getCurrentFile();
            AudioItem currentTrack = playlist.getItem(trackIndex);
            boolean canCache = currentTrack != null && currentTrack.isRemote()
                    && !audioCacheService.hasFile(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(canCache && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache
                        && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentTrack != null && currentTrack.isRemote()
                        && audioCacheService.hasFile(getCurrentFile()));
            }
        } else {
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

    /**
     * Used for the cancel items in onPrepareOptionsMenu and the context menu. updateMenuItems uses
     * isDownloading instead, which leaves out QUEUED.
     */
    private boolean isQueuedOrDownloading(final String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(fileName);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(final String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(fileName);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A download is allowed in any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. NONE,
     * PAUSED, CANCELLED and ERROR all return true. It is false when the cache service is unbound.
     */
    private boolean canDownload(final String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(fileName);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Menu actions either call the bound cache or audio service, or start the service with an
     * action intent when it is not bound. Any id not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        case R.id.download:
            // If bound, the cache service is called directly. If not, the same request goes out as
            // a DOWNLOAD intent that carries the uri and AUTOPLAY false, and startService creates
            // the service if needed.
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFile(), false);
            } else {
                intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case R.id.cancel_download:
            // There is no intent fallback here. Without a bound cache service, the cancel request
            // is dropped.
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentFile());
            } else {
                intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI",
                        getCurrentFile());
                startService(intent);
            }
            return true;
        case R.id.goto_current_track:
            // Jumps to the playlist's current index, which the service also updates. A -1 index
            // shows a toast instead.
            if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    loadTrack(currentTrack);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return true;
        case R.id.rewind:
            if (isPlaylistActive()) {
                // Rewinds the service and zeroes the saved progress of the playlist's current
                // item, which may differ from the displayed track. The bar itself is reset only
                // when the service is on the displayed track.
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null) {
                        audioCacheService.setProgress(currentTrack.uri, 0);
                    }
                }
                if (getSeekBar() != null && isServiceOnCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        case R.id.stop:
            // The STOP action is sent only when the service holds this playlist, whatever track it
            // is on.
            if (isPlaylistActive()) {
                intent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case R.id.share:
            // Builds "title (artist, album, date) uri", leaving out missing parts. For example,
            // title T, album B and no artist or date give "T (B) " followed by the uri. Without a
            // playlist, the activity title is shared instead.
            String listeningTo = "";
            String shareText = getTitle().toString();
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    final String title = item2.title;
                    final String artist = item2.artist;
                    final String album = item2.album;
                    final String publicationDate = item2.date;
                    final boolean includeArtist = (artist != null && artist
                            .length() > 0);
                    final boolean includeAlbum = (album != null && album.length() > 0);
                    final boolean includeDate = (publicationDate != null && publicationDate
                            .length() > 0);
                    if (includeArtist || includeAlbum || includeDate) {
                        String detailsString = title + " (";
                        if (includeArtist) {
                            detailsString += artist;
                            if (includeAlbum) {
                                detailsString += ", " + album;
                            }
                            // A date that fails to parse is simply left out, while the parts
                            // before it stay.
                            if (includeDate) {
                                java.util.Date date = DateParser
                                        .parse(publicationDate);
                                if (date != null) {
                                    detailsString += ", "
                                            + DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (includeAlbum) {
                            detailsString += album;
                            if (includeDate) {
                                java.util.Date date = DateParser
                                        .parse(publicationDate);
                                if (date != null) {
                                    detailsString += ", "
                                            + DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (includeDate) {
                            java.util.Date date = DateParser
                                    .parse(publicationDate);
                            if (date != null) {
                                detailsString += DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        detailsString += ")";
                        listeningTo = detailsString;
                    } else {
                        listeningTo = title;
                    }
                    listeningTo += " ";
                    listeningTo += item2.uri;
                }
                shareText = listeningTo;
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The composed text is placed into the listening_to string resource, then handed to a
            // plain-text send chooser.
            intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, shareText));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the item at index and makes it the displayed track. It fills the header texts, the
     * status, the duration and the saved position, then brings the menus and play controls in line
     * with the services. An index with no item leaves everything unchanged.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // trackIndex changes only once an item exists, so a bad index never leaves the field
        // pointing at nothing.
        trackIndex = index;
        final String trackTitle = item.title;
        final String description = item.description;
        final String publicationDate = item.date;
        String formattedDate = "";
        if (publicationDate != null && publicationDate.length() > 0) {
            Date date = DateParser.parse(publicationDate);
            Date today = new Date();
            // Parsed dates are shown relative to now, down to minutes; text that fails to parse is
            // shown as it is.
            if (date != null) {
                formattedDate = DateUtils.getRelativeTimeSpanString(
                        date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                formattedDate = publicationDate;
            }
        }

        String artist = "";

        TextView view = (TextView) findViewById(R.id.title_text);
        if (view != null) {
            view.setText(trackTitle);
        }

        view = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shows a 1-based position. For example, trackIndex 0 in a 12-item playlist passes 1
            // and 12 to x_of_y.
            String trackNo = this.getString(R.string.x_of_y, trackIndex + 1,
                    playlist.size());
            if (view != null) {
                view.setText(trackNo);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        view = (TextView) findViewById(R.id.date_text);
        if (formattedDate != null && formattedDate.length() > 0) {
            if (view != null) {
                view.setText(formattedDate);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        TextView textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description string, while an empty one shows as
            // blank.
            textView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateStatus(item.uri);

        // The download bar stays only while this track's file is downloading, so a bar left over
        // from another track is hidden.
        if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                // The item duration is in seconds, while the seek bar works in milliseconds. For
                // example, 90 becomes a max of 90000. When the duration is not positive, the
                // previous max and total text remain.
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The saved position is applied after the max is set, so a position beyond the old max is
        // not clipped.
        restoreProgress(item.uri);

        updateGotoItem();

        updateMenuItems();
        // Runs last, so a service already playing or paused on this track overrides the cached
        // status and position set above.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, sourceId)).append(")");
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile and the
     * receivers' empty checks make sure "" never matches a broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    /**
     * Null or empty names never match, even when getCurrentFile is also "".
     */
    private boolean isCurrentFile(final String fileName) {
        return fileName != null && fileName.length() > 0
                && fileName.equals(getCurrentFile());
    }

    /**
     * Applies the same rule as onPrepareOptionsMenu, but changes the item and rebuilds the menu
     * only when its visibility actually differs.
     */
    private void updateGotoItem() {
        boolean changed = false;
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem
                    .isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the displayed file. It rebuilds the
     * options menu only if at least one item changed, and hides all three when the cache service
     * or the playlist is missing.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            final String fileName = getCurrentFile();
            AudioItem currentTrack = playlist.getItem(trackIndex);
            boolean canCache = currentTrack != null && currentTrack.isRemote()
                    && !audioCacheService.hasFile(fileName);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enabled = canCache && canDownload(fileName);
                if (visible != enabled) {
                    downloadItem.setVisible(enabled);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, cancel here shows only while DOWNLOADING, not while
                // QUEUED.
                boolean enabled = canCache && isDownloading(fileName);
                if (visible != enabled) {
                    cancelDownloadItem.setVisible(enabled);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean enabled = currentTrack != null && currentTrack.isRemote()
                        && audioCacheService.hasFile(getCurrentFile());
                if (visible != enabled) {
                    deleteItem.setVisible(enabled);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    // Brings the play controls and status text in line with the service state
    private void syncWithService() {
        // Nothing happens while unbound. The STATE_CHANGED branch of AudioServiceReceiver applies
        // the same mapping from play state to controls.
        if (audioService == null) {
            return;
        }
        setPlayButtonState(audioService.isPlaying());
        AudioService.PlayState state = audioService.getPlayState();
        if (state == AudioService.PlayState.Playing) {
            setupSeekBar();
            stopBlinking();
            setStatusState(resolveCacheState(getCurrentFile(),
                    CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlayState.Paused) {
            startBlinking();
            setStatusState(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlayState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusState(resolveCacheState(getCurrentFile(),
                    CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlayState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()
                        && (audioCacheService == null || !audioCacheService.hasFile(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Swaps in the manager's current playlist when there is one and loads the TRACK_INDEX extra.
     * Without that extra, the current display stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);
        Playlist list = Podcast27094_PlaylistManager
                .getCurrentPlaylist();
        if (list != null) {
            playlist = list;
        }
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            loadTrack(index);
        }
    }

    /**
     * Plays with the preference-based mode taken in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playerType);
            getActivityTitleForAnalytics();
        }

    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts the displayed track according to the item's kind. Local files, assets, cached remote
     * files and streamed remote files go to AudioService as a PLAY intent with the track index and
     * the seek bar position. Uncached remote files in a non-STREAM mode start a download with
     * autoplay instead.
     */
    private void playWithMode(PlayMode mode) {
        // Returns early for a missing playlist or an index the playlist rejects, before the
        // service's playlist is touched.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Hands this playlist to the service before playing, so the service's playlist matches and
        // isServiceOnCurrentTrack can become true.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        if (item.isLocalFile()) {
            Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
            // The bar position is sent as SEEK_TO and also stored in the cache, so playback
            // resumes where the user left the bar.
            int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", progress);
            if (audioCacheService != null) audioCacheService.setProgress(item.uri, progress);
            setStatusState(CacheItem.CacheStatus.PLAYING);
            startAndBindAudio(intent);
        } else if (item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
            int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", progress);
            if (audioCacheService != null) audioCacheService.setProgress(item.uri, progress);
            setStatusState(CacheItem.CacheStatus.PLAYING);
            startAndBindAudio(intent);
        } else if (item.isUnsupported()) {
            // Nothing is played for this kind of item
        } else if (item.isRemote()) {
            // audio cache stuff, downloading, etc.
            if (audioCacheService == null) {
                // Remote items need the cache service to decide between the cached, stream and
                // download paths, so without it only the toast is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
            } else if (audioCacheService.hasFile(item.uri)) {
                // File is in audio cache, so play from there if possible
                Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
                int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", progress);
                audioCacheService.setProgress(item.uri, progress);
                // The status reads STREAMING only if the service's current item is this file and
                // is streaming; otherwise it reads PLAYING.
                setStatusState(audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
                        : CacheItem.CacheStatus.PLAYING);
                startAndBindAudio(intent);
            } else if (mode == PlayMode.STREAM) {
                Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
                int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", progress);
                audioCacheService.setProgress(item.uri, progress);
                // The status reads PLAYING if the service is playing this file from a local copy;
                // otherwise it reads STREAMING.
                setStatusState(audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingLocal() ? CacheItem.CacheStatus.PLAYING
                        : CacheItem.CacheStatus.STREAMING);
                startAndBindAudio(intent);
            } else if (canDownload(item.uri)) {
                // Kickoff a download and play if ready
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    // External storage must be available before anything is stored. Without it the
                    // toast appears and the saved progress stays unchanged.
                    if (!CachePreferences.isExternalStorageAvailable()) {
                        Toast.makeText(this,
                                R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    int progress = getSeekPosition();
                    audioCacheService.setProgress(item.uri, progress);
                    // The true argument starts a download with autoplay. A false result means the
                    // cache service refused, and the toast reports it.
                    if (!audioCacheService.startDownload(fileName, true)) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starts the service, so it outlives the binding, then binds once. When already bound, the
     * seek bar is refreshed at once; otherwise onServiceConnected does it.
     */
    private void startAndBindAudio(Intent intent_) {
        startService(intent_);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent_, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // The BroadcastReceiver that tracks state changes
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // State updates apply only when the broadcast's player type is 2, the playlist's
            // current index is the displayed one, and the broadcast item matches that playlist
            // item. Any other state broadcast resets the controls as if another track were
            // playing.
            if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);
                AudioItem curItem = (AudioItem) intent
                        .getParcelableExtra("com.mivorio.dev626263.app690063.extra.CURRENT_ITEM");
                // Check to see if the currently displayed track is the one this
                // service is playing
                if (playerType == 2
                        && playlist != null
                        && curItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && curItem.isSameItem(playlist
                                .getCurrentItem())) {
                    // stateText must be exactly one of the PlayState constant names for valueOf to
                    // succeed.
                    AudioService.PlayState state2 = AudioService.PlayState.valueOf(stateText);
                    setPlayButtonState(state2 == AudioService.PlayState.Playing);
                    if (state2 == AudioService.PlayState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(),
                                CacheItem.CacheStatus.PLAYING));
                    } else if (state2 == AudioService.PlayState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (state2 == AudioService.PlayState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(),
                                CacheItem.CacheStatus.STOPPED));
                    } else if (state2 == AudioService.PlayState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null
                                        || !audioCacheService.hasFile(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto item is rechecked only when playback starts.
                    if (AudioService.PlayState.valueOf(stateText) == AudioService.PlayState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Switched to a different track
                    resetProgress();
                    // Shows play and stops blinking, so the displayed track does not look active
                    // while the service plays something else.
                    setPlayButtonState(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action)) {
                // If progress has changed and it is for this episode's current
                // track, update the seek bar
                String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
                // Position updates for other files are ignored. For this file, the bar and the
                // time text follow the broadcast, and the cache stores the position as the resume
                // point.
                if (isCurrentFile(url)) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(
                                seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(url, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // We don't use the now playing text
            } else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex_ = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", -1);
                // Follows the service to its new track unless that index is already displayed.
                if (trackIndex_ != trackIndex) {
                    loadTrack(trackIndex_);
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service events to the displayed track. Apart from LOADED, each branch first
     * checks that the broadcast's FROM_URI or FILE equals getCurrentFile.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");
                // Only the two cache files this activity loads trigger a menu refresh.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName
                                .equals("Podcast27094_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // A finished or already cached file hides the bar and the download items and
                    // shows DOWNLOADED before the cache entry is updated.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 means the service is not on this track. Then only the status is
                        // stored, and the saved seek position is kept.
                        int seekTo = -1;
                        // While the service plays this track, its live position is saved together
                        // with the new status.
                        if (isServiceOnCurrentTrack()) {
                            seekTo = audioService.getPosition();
                        }
                        if (seekTo != -1) {
                            audioCacheService
                                    .setProgress(fromUri, seekTo, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // The deletion message is shown first. After 4.5 seconds (4500 ms) the status
                    // goes back to PLAYING, PAUSED or the cache state, and the menus are
                    // refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    // Playing or paused service state wins over the cache entry.
                                    // The cache state is used only when the service is idle or
                                    // unbound.
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService
                                                .getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService
                                            .getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast27094_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    String msg = intent
                            .getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                    // A non-empty error message from the service is shown inside the error_message
                    // string; otherwise the generic ERROR label is used.
                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, msg));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                final String file = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
                if (file != null && file.length() > 0
                        && file.equals(getCurrentFile())) {
                    final String statusString = intent
                            .getStringExtra("com.mivorio.dev626263.app690063.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must be exactly one of the CacheStatus constant names
                        // for valueOf to succeed.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows byte progress, cancellation and errors from the downloader for the displayed file
     * only, and refreshes the menu items after each.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    long progress = intent
                            .getLongExtra(
                                    "com.mivorio.dev626263.app690063.extra.PROGRESS_BYTES",
                                    0);
                    long totalSize = intent
                            .getLongExtra(
                                    "com.mivorio.dev626263.app690063.extra.TOTAL_BYTES", 0);
                    // With a known total, both the "x of y" text and the bar are shown. With a
                    // total of zero, only the received byte count is shown and the bar is left
                    // alone.
                    if (totalSize > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progress,
                                totalSize, context
                                        .getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through the same scaleBytes call, so the bar's max and
                        // progress stay in the same units.
                        int progressi = TimeFormatter
                                .scaleBytes(progress);
                        int totali = TimeFormatter
                                .scaleBytes(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totali);
                            downloadProgress.setProgress(progressi);
                            // The bar shows only while the scaled progress is below the scaled
                            // total and hides once they are equal.
                            downloadProgress.setVisibility(progressi < totali ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                // A cancel or error ends the download, so the progress bar is hidden and the menus
                // are recomputed.
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    String msg = intent
                            .getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, msg));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }

        }
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only while the "material" theme is active.
        return parentChecker.isThemeActive(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27094_activity_title);
        // Inflates the episode controls into the music_controls stub. The stub is hidden if
        // inflation returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play, pause and the buttons area all open the same context menu on long press.
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // The activity id is looked up only once per instance, since -1 marks it as unset.
        if (sourceId == -1) {
            sourceId = ActivityUtils
                    .getActivityId(this, "com.mivorio.dev626263.app690063.Podcast27094");
        }
        if (savedInstanceState != null) {
            // Restores only the index. The playlist is normally supplied later in onStart, which
            // then calls loadTrack with this restored index.
            trackIndex = savedInstanceState.getInt(STATE_KEY_TRACK);
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // The intent's TRACK_INDEX is read before the playlist is replaced with the
                // manager's current one, and is then loaded from that playlist.
                playlist = Podcast27094_PlaylistManager
                        .getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks setTintColor to take the tint from the toolbar theme.
        setTintColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist is taken from the manager only when none is held. A restored trackIndex is
        // used before the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast27094_PlaylistManager
                    .getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds without starting the service. The START intent carries PLAYER_TYPE 2, the same
        // value playWithMode sends.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound. If the binding already exists, the cache
        // files are reloaded directly, since onServiceConnected will not run again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT |
                    Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast27094_cache.dat");
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioCacheServiceReceiver, intentFilter);
            }
        }
        // Runs last, so the bar reflects the service if it is bound; otherwise audioConnection
        // calls it again on connect.
        setupSeekBar();
    }

    /**
     * Looks the seek bar up again and returns early without the audio service. When the service is
     * prepared on this track, the max, position and total come from the service; otherwise only
     * the cached position is applied. It then attaches the touch listener and sets the play
     * buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean curTrackPlaying = playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (audioService.isPrepared() && curTrackPlaying) {
            // Initialize the seek bar from the service
            seekBar.setMax(audioService.getDuration());
            int seekPosition;
            // A position of zero or less shows "0:00" rather than a formatted time.
            if ((seekPosition = audioService.getPosition()) > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(
                        seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration)
                    : "0:00");
            if (audioService.isPlaying()) {
                // Starts the once-a-second progressUpdater only while playing. It keeps reposting
                // itself until playback stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem curItem;
            if (playlist != null) {
                curItem = playlist.getItem(trackIndex);
            } else {
                curItem = null;
            }
            // Without the cache service or an item, only the bar is reset, and the time text keeps
            // its earlier value.
            if (audioCacheService != null && curItem != null) {
                int seekPosition = audioCacheService.getProgress(curItem.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar sb, int progress,
                    boolean fromTouch) {
                // Only user drags count, so the setProgress calls made by broadcasts and the
                // updater do not feed back into seeks.
                if (fromTouch && audioService != null) {
                    // Only actually seek if the same track is loaded
                    if ((playlist != null && playlist
                            .isSameAs(audioService.getPlaylist()))
                            && audioService.currentTrackIndex == trackIndex) {
                        // Seeks the service only when it is on this track. The cache still stores
                        // the new position, so a later play starts there.
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }
        });
        // Shows pause only when the service is playing and is on this track; otherwise play is
        // shown.
        setPlayButtonState(audioService.isPlaying() && curTrackPlaying);
    }

    // Used to update the current time string
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once onStop has cleared the seek bar or the service, so no further
            // posts are made.
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean curTrackPlaying = playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
                // When the service plays another track, the bar is left untouched, but the loop
                // keeps running while playing.
                if (curTrackPlaying) {
                    int seekPosition;
                    if ((seekPosition = audioService.getPosition()) > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Reposts only while playing. A paused service gets one last update and the loop
                // stops, and a later setupSeekBar restarts it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // requestSave runs before the unbind, while audioCacheService still refers to the bound
        // instance.
        AudioCacheService.requestSave(this, audioCacheService);
        // Both bind flags are cleared with the connection, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so that lookups after a restart find the current views again.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the track index is saved; the playlist is fetched again from
        // Podcast27094_PlaylistManager.
        savedInstanceState.putInt(STATE_KEY_TRACK, trackIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the context menu from the same state as the options menu, but only while both the
        // cache service and the playlist are present; otherwise only the header appears.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            boolean canCache = currentTrack != null && currentTrack.isRemote()
                    && !audioCacheService.hasFile(getCurrentFile());
            // An uncached remote track offers download, download and play, cancel and stream,
            // depending on its cache state. Pause and stop are offered only while the service is
            // on this track.
            if (canCache) {
                if (downloadMenuEnabled
                        && canDownload(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status;
                String currentFile = getCurrentFile();
                // Streaming is offered unless the cache state is STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED.
                boolean canStream = audioCacheService != null
                        && (status = audioCacheService.getState(currentFile)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItem(menu, CONTEXT_STREAM,
                            R.string.audio_context_menu_stream);
                }
                if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isServiceOnCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service, isServiceOnCurrentTrack is false, so the first test is
                // true and Play is always added without calling audioService.
                if (audioService == null) {
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PLAY,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PLAY,
                                R.string.audio_context_menu_play);
                    }
                    if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PAUSE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isServiceOnCurrentTrack()
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_STOP,
                                R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears whenever the bar is past zero, whatever kind of track it is.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_REWIND,
                        R.string.audio_context_menu_rewind);
            }
            // Delete appears only when the cache holds the current file, including for items not
            // handled by canCache.
            if (audioCacheService.hasFile(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_DELETE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    // Adds the item only if the menu does not already contain it
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Cases that break fall through to the shared analytics title call and return true. Cases
        // that return skip that call.
        switch (item.getItemId()) {
        case CONTEXT_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null) {
                    // Each download and play gets a fresh request code, so the play PendingIntent
                    // is its own and not a reuse of an earlier one.
                    int requestCode = RequestCodes.nextRequestCode();
                    PendingIntent playIntent = Podcast27094.createPlayPendingIntent(
                            this, playlist, trackIndex,
                            currentTrack.title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentFile(),
                                false, true, playIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI",
                                getCurrentFile());
                        intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT",
                                playIntent);
                        startService(intent);
                    }
                    // break is reached only when an item exists. Without an item, the case returns
                    // true without doing anything.
                    break;
                }
            }
            return true;
        case CONTEXT_STREAM:
            // Forces streaming, whatever the preferred play mode is.
            playWithMode(PlayMode.STREAM);
            break;
        case CONTEXT_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFile(), false);
            } else {
                intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case CONTEXT_CANCEL_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;
        case CONTEXT_DELETE:
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentFile());
            } else {
                intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI",
                        getCurrentFile());
                startService(intent);
            }
            return true;
        case CONTEXT_PLAY:
            playWithMode(playerType);
            break;
        case CONTEXT_STOP:
            if (isPlaylistActive()) {
                intent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case CONTEXT_PAUSE:
            // pausePlayback checks the same condition again itself.
            if (isServiceOnCurrentTrack()) {
                pausePlayback();
            }
            return true;
        case CONTEXT_REWIND:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null) {
                        audioCacheService.setProgress(currentTrack.uri, 0);
                    }
                }
                if (getSeekBar() != null && isServiceOnCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the control and header backgrounds as they were, but the text
        // tint is still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            controls = (LinearLayout) findViewById(R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        setTintColor(textColor);
    }

    /**
     * -1 resolves the tint from the toolbar theme's primary color. If the theme attribute does not
     * resolve, the previous tintColor is applied again. The result tints the play and pause icons
     * and the time, status, track and date texts.
     */
    private void setTintColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout through the base activity's setContentView hook; onCreate then looks
        // up views such as music_controls in it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The classes that count as this screen's parents come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate uses.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
