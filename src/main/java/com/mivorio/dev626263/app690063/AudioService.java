/*
 * Runs playback as a started service that takes action intents from screens and notification
 * buttons, routed in onStartCommand to play, pause, stop, skip and rewind. load gives each track a
 * fresh MediaPlayer wrapped in a Controller; preparation is asynchronous and its listener starts
 * playback, while completion advances through the Playlist. Every state change goes through
 * setPlayState, which copies the state into the playlist and broadcasts it, and updateNotification
 * moves the service into and out of the foreground. The static instance lets playlist managers
 * hand over lists, because a PLAY can arrive before its playlist exists.
 */
package com.mivorio.dev626263.app690063;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist, or a single uri, through MediaPlayer. It runs in the foreground with an
 * ongoing notification while it plays and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Each prefix is joined with a name to form actions, extras and broadcasts, for example ACTION
     * + "PLAY" for the play command.
     */
    static final String ACTION = "com.mivorio.dev626263.app690063.audio.action.";
    static final String EXTRA = "com.mivorio.dev626263.app690063.extra.";
    static final String BROADCAST = "com.mivorio.dev626263.app690063.broadcast.";

    /**
     * Preparing covers both a player that is still preparing and a paused track asked to resume
     * before it was prepared.
     */
    public enum PlayState {Stopped, Preparing, Playing, Paused}

    public enum FocusState {FOCUSED, UNFOCUSED}

    static class PlayerCommand {
        enum Type {SEEK_TO}
    }

    /**
     * The player of the current item and whether it is prepared.
     */
    final class Controller {
        final MediaPlayer player = new MediaPlayer();
        boolean prepared;

        boolean isCommandAvailable(PlayerCommand.Type type) {
            // Seeking needs a prepared player; a live stream has nothing to seek in.
            return prepared && !getCurrentItem().isStreamOnly();
        }

        void seekTo(int ms) {
            player.seekTo(ms);
        }
    }

    /**
     * Asks the AudioManager for focus and hears when it is lost: a short loss pauses until focus comes back,
     * a lasting loss pauses for good.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * FocusListener is created in onCreate, after the service has a context, so
         * getSystemService works in this field initialiser.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * The AudioFocusRequest variants need Android O or later; requestFocus and abandonFocus
         * choose between them by SDK level.
         */
        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestAudioFocus(int gainType) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gainType) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // A gain resumes only a pause caused by a short loss, never a pause the user made.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (pausedByFocus && playState == PlayState.Paused) {
                    resume(-1);
                }
                pausedByFocus = false;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                // A lasting loss gives up focus through pause(true) and marks the service
                // unfocused, so the next play asks for focus again.
                pause(true);
                focusState = FocusState.UNFOCUSED;
            } else if (playState == PlayState.Playing) {
                // Any other change, such as a transient loss with or without ducking, pauses
                // without giving up focus; when the service is not playing, nothing changes.
                pause(false);
                // Set after pause, because pause clears the flag when it starts.
                pausedByFocus = true;
            }
        }
    }

    // The running service, for the playlist managers' static calls
    private static AudioService instance;

    /**
     * Set by callers through the PLAYER_TYPE extra and sent back in every STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * -1 while a single uri plays or no track is loaded; otherwise the playlist index of
     * currentItem.
     */
    public int currentTrackIndex = -1;
    public PlayState playState = PlayState.Stopped;
    FocusState focusState = FocusState.UNFOCUSED;
    Controller controller;
    FocusListener focusListener;

    private Playlist playlist;
    private AudioItem currentItem;
    // Remote items play from their downloaded file when the shared audio cache holds one
    private boolean active = true;
    private boolean streaming;
    private boolean pausedByFocus;
    /**
     * The position in ms to seek to once the player is prepared; 0 or less means no seek.
     */
    private int seekOnPrepared = -1;
    private String notificationText = "";
    // A PLAY that waits for its playlist (cold start)
    private Intent pendingPlay;
    private AudioFocusRequest focusRequest;
    /**
     * Runs the progress task on the main looper; the static playlist callbacks post to the main
     * looper through handlers of their own.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    /**
     * Posts itself again every 1000 ms while playing; in any other state the chain ends.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (playState == PlayState.Playing) {
                onProgress(currentItem.uri, getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * ACTION_AUDIO_BECOMING_NOISY arrives when output moves away from headphones, and playback
     * pauses instead of moving to the speaker.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseIfPlaying();
        }
    };

    int getNotificationId() {
        return R.id.audio_notification;
    }

    int getErrorNotificationId() {
        return R.id.audio_error_notification;
    }

    // Hooks: the podcast player reports the position of the item it leaves, so the screens keep its
    // resume point, and the new track when one is loaded.
    protected void onMediaUrlChanged(String url) {
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        send(intent);
    }

    protected void onPaused() {
        reportPosition();
    }

    /**
     * The long position is cast to int ms. The url lets screens keep a resume point for each
     * track.
     */
    protected void onProgress(String url, long position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) position);
        intent.putExtra(EXTRA + "FILE", url);
        send(intent);
    }

    protected void onStopped() {
        reportPosition();
    }

    protected void onSkipped() {
        reportPosition();
    }

    protected void onRewound() {
        reportPosition();
    }

    /**
     * An unprepared player has no position, so nothing is reported instead of -1.
     */
    private void reportPosition() {
        if (isPrepared()) {
            onProgress(currentItem.uri, getPosition());
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * The player and the focus request share these attributes, so both describe the same music
     * stream.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and reused, because the abandon call must pass the same request object that
        // the request call used.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener).build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // Asks only when the service is not already focused. A refused request leaves focusState
        // UNFOCUSED, but load goes on and plays anyway.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestAudioFocus(buildFocusRequest())
                : focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        // Releases focus only while focused, so stop followed by onDestroy gives it up once.
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonAudioFocus(buildFocusRequest())
                : focusListener.abandonAudioFocus())) {
            focusState = FocusState.UNFOCUSED;
        }
    }

    /**
     * PLAY: a data uri plays that uri; a PLAYLIST_ID the service does not hold waits for the list (the
     * load intent is sent); TRACK_INDEX picks the track, and the track already loaded resumes.
     */
    void play(Intent intent) {
        // A PLAY without PLAYER_TYPE keeps the current player type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        Uri data = intent.getData();
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (data != null) {
            // The same uri while a track is loaded resumes it instead of reloading, which would
            // restart preparation.
            if (playState != PlayState.Stopped && data.toString().equals(currentItem.uri)) {
                resume(seekTo);
            } else {
                loadUrl(intent);
            }
        } else if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The service does not hold a list with this id, so the whole intent is kept;
            // onPlaylistLoaded replays it once the list arrives.
            waitForPlaylist(intent);
        } else {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // No index resumes the loaded track. When the service is stopped, -1 goes on to the
            // index check, where an invalid index does nothing.
            if (index == -1 && playState != PlayState.Stopped) {
                resume(seekTo);
            } else if (playlist != null && playlist.isValidIndex(index)) {
                // Picking the track that is already loaded (same uri and title) keeps its player
                // and position and only updates the index.
                if (playState != PlayState.Stopped && playlist.getItem(index).isSameItem(currentItem)) {
                    currentTrackIndex = index;
                    playlist.setCurrentIndex(index);
                    resume(seekTo);
                } else {
                    playTrack(index, seekTo);
                }
            }
        }
    }

    void pause(boolean abandonFocus) {
        // Cleared on every pause, so a later focus gain never resumes a user's pause; the focus
        // listener sets it again after a transient pause.
        pausedByFocus = false;
        if (playState == PlayState.Playing || playState == PlayState.Preparing) {
            // While preparing there is nothing to pause yet; the Paused state stops the prepared
            // listener from starting playback.
            if (playState == PlayState.Playing) {
                controller.player.pause();
            }
            onPaused();
            setPlayState(PlayState.Paused);
            setNotificationText(getNowPlayingTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        }
        // Focus is given up even when nothing was playing.
        if (abandonFocus) {
            abandonFocus();
        }
    }

    /**
     * Next track, as the list's shuffle and repeat modes say; with none left, playback stops.
     */
    void skip() {
        // The position is reported before advancing, so the track being left keeps its resume
        // point.
        if (playState != PlayState.Stopped) {
            onSkipped();
        }
        advance(Playlist.AdvanceMode.MANUAL);
    }

    /**
     * Previous track of the list; a single uri starts again from its beginning.
     */
    void rewind() {
        if (playState != PlayState.Stopped) {
            onRewound();
        }
        // The list's current index is set from the service's index before stepping, so previous()
        // moves from the track that is actually loaded.
        if (playlist != null && currentTrackIndex != -1) {
            playlist.setCurrentIndex(currentTrackIndex);
            if (playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), 0);
                return;
            }
        }
        // With no list or no earlier track, the current track restarts; if the player is
        // unprepared, the seek waits for preparation.
        seekTo(0);
    }

    void stop() {
        if (playState != PlayState.Stopped) {
            onStopped();
            releasePlayer();
            setPlayState(PlayState.Stopped);
        }
        // A PLAY still waiting for its list is dropped, so a list that arrives later does not
        // start playback.
        pendingPlay = null;
        abandonFocus();
        stopForeground(true);
        // stopSelf ends the started service; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    /**
     * Plays the intent's data uri as an item of its own, titled by the TITLE extra.
     */
    void loadUrl(Intent intent) {
        if (intent.getData() != null) {
            currentTrackIndex = -1;
            // The item gets the url type whatever the uri's scheme, so isRemote holds and load
            // looks for a cached file.
            load(new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA + "TITLE"), null, "url"), -1);
        }
    }

    void pauseIfPlaying() {
        if (playState == PlayState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playState == PlayState.Paused) {
            play(intent);
        }
    }

    private void playTrack(int index, int seekTo) {
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        load(playlist.getItem(index), seekTo);
    }

    private void advance(Playlist.AdvanceMode mode) {
        if (playlist != null && currentTrackIndex != -1) {
            // false from advance means no track is left, and playback stops.
            playlist.setCurrentIndex(currentTrackIndex);
            if (playlist.advance(mode)) {
                playTrack(playlist.getCurrentIndex(), 0);
                return;
            }
        }
        stop();
    }

    private void load(AudioItem item, int seekTo) {
        // Releasing the old player first also cancels its progress task.
        releasePlayer();
        currentItem = item;
        seekOnPrepared = seekTo;
        requestFocus();
        // A new Controller for each track, because a released MediaPlayer cannot be used again;
        // prepared starts false.
        controller = new Controller();
        MediaPlayer player = controller.player;
        // A partial wake lock keeps the CPU running while the screen is off, which needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                controller.prepared = true;
                // A stored position of 0 or -1 needs no seek, because the player starts at 0.
                if (seekOnPrepared > 0) {
                    mp.seekTo(seekOnPrepared);
                }
                // A pause while preparing keeps the track paused
                if (playState == PlayState.Preparing) {
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track starts from its beginning next time
                releasePlayer();
                onProgress(currentItem.uri, 0);
                advance(Playlist.AdvanceMode.AUTO);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                fail(getString(R.string.audio_error, getNowPlayingTitle()));
                return true;
            }
        });
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // A remote item plays its downloaded file when the shared cache marks one as present
            // and no screen has called setActive(false); otherwise the source is opened as below.
            String path = active && item.isRemote() && cache != null && cache.hasFile(item.uri) ? cache.getFilePath(item.uri) : null;
            if (path != null) {
                player.setDataSource(path);
            } else if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder, so an asset item needs a
                // playlist to be set.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Only an http(s) uri without a cached file counts as streaming; isStreaming and
            // isPlayingLocal read this flag.
            streaming = path == null && item.uri.startsWith("http");
            onMediaUrlChanged(item.uri);
            setPlayState(PlayState.Preparing);
            setNotificationText(getNowPlayingTitle() + " (" + getString(R.string.audio_notification_buffering) + ")");
            updateNotification();
            // prepareAsync returns at once; the prepared listener continues the work, or the error
            // listener fails the track.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening the source, such as a missing asset or a bad uri, fails
            // the track instead of throwing.
            fail(getString(R.string.audio_error, getNowPlayingTitle()));
        }
    }

    private void resume(int seekTo) {
        // The seek is applied even when the state is not Paused.
        if (seekTo >= 0) {
            seekTo(seekTo);
        }
        if (playState == PlayState.Paused) {
            requestFocus();
            // A track paused before it was prepared goes back to Preparing, so the prepared
            // listener starts it.
            if (controller.prepared) {
                start();
            } else {
                setPlayState(PlayState.Preparing);
            }
        }
    }

    private void start() {
        controller.player.start();
        // Calls onPrepared itself to set Playing and refresh the notification.
        onPrepared(controller.player);
        // Any queued run is removed first, so only one progress chain runs.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTask);
        if (controller != null) {
            controller.player.release();
            controller = null;
        }
    }

    /**
     * Leaves the service running but out of the foreground. The error gets its own notification
     * id, so it does not replace the playback notification.
     */
    private void fail(String message) {
        releasePlayer();
        setPlayState(PlayState.Stopped);
        abandonFocus();
        stopForeground(true);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
        getNotificationManager().notify(getErrorNotificationId(), newNotification(message).build());
    }

    private void waitForPlaylist(Intent intent) {
        pendingPlay = intent;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            setNotificationText(title);
        }
        // The caller supplies a PendingIntent that loads the list. A cancelled one drops the wait;
        // without one, the service waits until a list with that id arrives.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
        }
    }

    /** A PLAY is waiting for a list with that list's id. */
    private boolean isWaitingFor(Playlist list) {
        // Only the id is compared, so any list with the awaited id ends the wait.
        return list != null && pendingPlay != null && list.id.equals(pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    /**
     * The playlist managers hand over a list they loaded; a PLAY waiting for it plays now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread so that the service's fields are touched only there; instance
        // is read inside the post, when the service may already be gone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(loaded)) {
                    // pendingPlay is cleared before play runs, so the same wait cannot match
                    // twice.
                    Intent play = service.pendingPlay;
                    service.pendingPlay = null;
                    service.setPlaylist(loaded);
                    service.play(play);
                }
            }
        });
    }

    /**
     * A list with the id of the service's list was expanded: the service takes it, keeping its item.
     * A PLAY waiting for a list of that id is served by it, as by a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(expanded)) {
                    // Goes through onPlaylistLoaded, so the play runs one main-loop turn later.
                    onPlaylistLoaded(expanded);
                } else if (service != null && expanded != null && expanded.isSameAs(service.playlist)) {
                    int index = -1;
                    // The loaded item is matched by uri and title first, then by uri alone.
                    if (service.currentItem != null) {
                        index = expanded.indexOfItem(service.currentItem);
                        if (index == -1) {
                            index = expanded.indexOfUri(service.currentItem.uri);
                        }
                    }
                    if (expanded.isValidIndex(index)) {
                        expanded.setCurrentIndex(index);
                    }
                    // The new list takes the service's play state; the index stays -1 when the
                    // item is not in the list.
                    expanded.playState = service.playState;
                    service.playlist = expanded;
                    service.currentTrackIndex = index;
                }
            }
        });
    }

    void setPlayState(PlayState state) {
        playState = state;
        // A single uri leaves the list's state alone, so the list does not show it as playing.
        if (playlist != null && currentTrackIndex != -1) {
            playlist.playState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // getCurrentItem never returns null, so the extra always holds an item, the empty
        // placeholder when nothing is loaded.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        send(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * Shows the text with the controls; while playing or preparing the service runs in the foreground.
     */
    void updateNotification() {
        boolean playing = playState == PlayState.Playing || playState == PlayState.Preparing;
        NotificationCompat.Builder builder = newNotification(notificationText).setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous), command(getPreviousAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
                        command(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next), command(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), command(getStopAction()));
        // When not playing, stopForeground(false) keeps the notification shown, but it can be
        // swiped away.
        if (playing) {
            startForeground(getNotificationId(), builder.build());
        } else {
            stopForeground(false);
            getNotificationManager().notify(getNotificationId(), builder.build());
        }
    }

    private NotificationCompat.Builder newNotification(String text) {
        return new NotificationCompat.Builder(this, "audio")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setShowWhen(false);
    }

    private PendingIntent command(String action) {
        // The action's hash code serves as the request code, and FLAG_UPDATE_CURRENT reuses an
        // existing PendingIntent for the same action.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers in this app's process.
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Matching by item keeps the index of the loaded track; the index is -1 when the track is
        // not in the new list.
        currentTrackIndex = playlist != null && currentItem != null ? playlist.indexOfItem(currentItem) : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean isPlaying() {
        return playState == PlayState.Playing;
    }

    public boolean isPaused() {
        return playState == PlayState.Paused;
    }

    public boolean isStopped() {
        return playState == PlayState.Stopped;
    }

    public boolean isActive() {
        return playState != PlayState.Stopped;
    }

    public boolean isPrepared() {
        return controller != null && controller.prepared;
    }

    public boolean isStreaming() {
        return isActive() && streaming;
    }

    public boolean isPlayingLocal() {
        return isActive() && !streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return notificationText;
    }

    public String getNowPlayingTitle() {
        if (currentItem == null) {
            return null;
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getPosition() {
        // An unprepared player gives -1 as its position and 0 as its duration.
        return isPrepared() ? controller.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? controller.player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        // Before preparation the position is stored and applied by the prepared listener; a seek
        // on a prepared player is reported at once.
        if (isPrepared()) {
            controller.seekTo(ms);
            onProgress(currentItem.uri, ms);
        } else {
            seekOnPrepared = ms;
        }
    }

    public PlayState getPlayState() {
        return playState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * A screen claims the service before it sends a command; false keeps remote items off the cache.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no list is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Called when the prepared player starts (or resumes) playing.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayState(PlayState.Playing);
        setNotificationText(getNowPlayingTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static playlist callbacks can find the service; onDestroy clears it
        // only while it still points here.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener();
        // Notification channels exist only from Android O; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel("audio",
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Registered for the service's whole lifetime and unregistered in onDestroy.
        registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        unregisterReceiver(becomingNoisyReceiver);
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // START only records the player type and plays nothing.
            if ((ACTION + "START").equals(action)) {
                playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            } else if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // a new command arrives.
        return START_NOT_STICKY;
    }
}
