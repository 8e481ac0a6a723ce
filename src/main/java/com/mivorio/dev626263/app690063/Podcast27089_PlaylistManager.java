package com.mivorio.dev626263.app690063;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast27089_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared with every caller in
     * the process. It is null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    // constants used to identify requested actions
    private static final String PREFIX =
            "com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.";

    // Name of the preferences file holding the status
    private static final String PREFS_NAME =
            "com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager";

    // Prefix of the intent extras
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev626263.app690063.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            PREFIX + "broadcast.ERROR";

    // Broadcast intent keys
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /**
     * Resolves to the same key as PARAM_FILENAME, so a request and its result broadcast carry the
     * file name under one extra name.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    // Params
    public static final String PARAM_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String PARAM_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the string arrays that ACTION_EXPAND reads. All four arrays go to the
     * builder together.
     */
    private static final String PARAM_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    /**
     * The name is given to the worker thread, which handles intents one at a time in arrival
     * order.
     */
    public Podcast27089_PlaylistManager() {
        super("Podcast27089_PlaylistManager");
    }


    /**
     * Utility method to create an intent for requesting that the given
     * playlist be loaded.
     *
     * @param context  The context needed by the ctor of the returned Intent.
     * @param filename The name of the playlist file to load.
     * @return The created intent.
     */
    static Intent newLoadIntent(final Context context,
                                final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast27089_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 turns the age check off in loadPlaylist, so a stored playlist of any age
        // is read. Without this extra, onHandleIntent would apply its one-day default.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the filesystem; must be called from a
     * background thread.
     *
     * @return The {@link Playlist Playlist} object if it was successfully
     * loaded from the filesystem; {@code null} otherwise.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {

        this.loader = new Playlist.PlaylistStore();
        if (this.loader == null) return null;
        try {
            // Taken before load, so the time spent loading does not count toward the playlist's
            // age.
            final long now = System.currentTimeMillis();

            this.loader.open(this, filename);
            // A cancelled load returns null without changing the status here; a failed one sets
            // ERROR_LOADING.
            if (this.loader.isCancelled()) return null;
            if (this.loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // How old is the stored playlist?
            final long elapsed = now - this.loader.timestamp;
            // With maxAgeMillis 86400000, a file stamped 90000000 ms before now is STALE. A stamp
            // later than now gives a negative elapsed and is also STALE. A maxAgeMillis of 0 or
            // less skips the check.
            if ((maxAgeMillis > 0) && ((elapsed < 0) || (elapsed >
                    maxAgeMillis))) {
                // Too old, or dated in the future.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Fresh enough, or age not checked; read the playlist.
            final Playlist playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the AudioService.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND, separately from other I/O failures.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Gets the last-known status of the PlaylistManager.
     *
     * @param context ContextWrapper for getting preferences.
     * @return the last-known status; PlaylistStatus.UNKNOWN indicates nothing
     * stored
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Read from preferences, not the status field, so callers outside the running service see
        // the last stored state even after the service has ended.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            playlistStatus =
                    PlaylistStatus.valueOf(
                            prefs.getString("STATUS",
                                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Gets the status String prefix this class uses.
     */
    public static String getPrefix() {
        return Podcast27089_PlaylistManager.
                PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the {@link Playlist} to make current
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the filesystem; must be called from a
     * background thread.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist (for example a SAVE before any load), ends as
        // ERROR_SAVING with an error broadcast and nothing written.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the store starts. onDestroy leaves the loader running while
        // the status is SAVING, so a write is not cancelled halfway.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the PlaylistManager.
     */
    private void setStatus(final PlaylistStatus statusValue) {
        // The field and the preference are updated together. Broadcasts read the field; the static
        // queries read the preference.
        this.status = statusValue;
        saveStatusPref("STATUS", statusValue);
    }

    /**
     * Broadcasts that the playlist was saved.
     */
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a (status) preference for this class.
     *
     * @param key   The key of this preference.
     * @param value The current status of the PlaylistManager.
     */
    private void saveStatusPref(final String key,
                                final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker thread
                // goes on.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error occurred.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the status name, for example ERROR_LOADING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);

    }

    /**
     * Gets the {@link Playlist} that was loaded by the service.
     *
     * @return The {@link Playlist Playlist} object most recently loaded. Will
     * be
     * {@code null} if no playlist has ever been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return Podcast27089_PlaylistManager.
                currentPlaylist;
    }

    /**
     * Checks whether the {@link Playlist} is expanding
     *
     * @param context Context for getting preferences
     * @return {@code true} if expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the {@link Playlist} is loading or expanding
     *
     * @param context Context for getting preferences
     * @return {@code true} if getting or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status ==
                PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the {@link Playlist} is saving
     *
     * @param context Context for getting preferences
     * @return {@code true} if saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status ==
                PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled only while the status is not SAVING, so a save in progress may
     * finish. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Something has happened to make this service end; cancel at least
// the loader if it's running.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) &&
                    (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander
                .isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Each action sets its in-progress status first, so
        // isLoadingOrExpanding and isSavingOrExpanding report it while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra
                        (PARAM_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra
                        (PARAM_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // An empty or missing file name fails before any store is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename,
                        maxAge);
                // Checked after loadPlaylist returns. A cancel that arrived through onStartCommand
                // during the load wins, and the result is neither stored nor broadcast as loaded.
                if (this.cancelled ||
                        ((this.loader != null) && this.loader.isCancelled
                                ()) ||
                        ((this.expander != null) && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(
                            filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get this playlist.
                        currentPlaylist = newPlaylist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        this.broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason set by loadPlaylist, for example STALE or
                    // NOT_FOUND.
                    resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from an earlier load. With none, it fails at
                // once with ERROR_EXPANDING.
                final Playlist tracklist = currentPlaylist;
                String playlistId = null;
                if (tracklist != null) {
                    playlistId = tracklist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // We have a useful tracklist.

                // Get the track-file-parsing params.
                final int filesArrayId = intent.getIntExtra
                        (PARAM_FILES_RES_ID, 0);
                final int titlesArrayId = intent.getIntExtra
                        (PARAM_TITLES_RES_ID, 0);
                final int descriptionsArrayId =
                        intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayId =
                        intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // An empty file name turns saving off. A null name still passes here, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                Playlist nonEmptyPlaylist = null;


                // A cancel seen before building skips the builder and reports CANCELLED_EXPANDING.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tracklist.id);
                    return;
                }
                else if (tracklist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(tracklist.id,
                                tracklist.title);
                        if (this.expander != null) {
                            // A missing resource ID defaults to 0, which names no resource, so
                            // getStringArray throws Resources.NotFoundException.
                            final String[] files =
                                    resources.getStringArray(filesArrayId);
                            final String[] titles =
                                    resources.getStringArray(titlesArrayId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsArrayId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesArrayId);

                            // Playlist-level fields are copied from the loaded playlist; only the
                            // tracks come from the resource arrays.
                            this.expander.author = tracklist.author;
                            this.expander.description = tracklist.description;
                            this.expander.imageUrl = tracklist.imageUrl;
                            this.expander.link = tracklist.link;

                            nonEmptyPlaylist = this.expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build overrides whatever the build produced.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (nonEmptyPlaylist != null) {
                    // EXPANDED is set before the optional save, which then moves the status on to
                    // SAVING, and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(nonEmptyPlaylist);
                    if (nonEmptyPlaylist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist, so a later SAVE writes the expanded one.
                        currentPlaylist = nonEmptyPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                nonEmptyPlaylist.id);
                        this.broadcastManager.sendBroadcast(resultIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(nonEmptyPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If it holds none, savePlaylist ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    /**
     * Runs on the main thread, so a cancel reaches work already running on the worker thread
     * instead of waiting in the queue behind it. super still queues the cancel intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, so intents still queued behind the cancel are not
            // handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
