/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences, so other components can poll it through
 * the static getStatus helpers. The last loaded or expanded playlist sits in a static field that
 * expand and save requests then work on. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the running store or builder through volatile fields shared with the worker.
 */
package com.mivorio.dev626263.app690063;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27094_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance. It is set by a successful load or expand and by
     * setCurrentPlaylist, and EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist lastPlaylist;

    /**
     * One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000. It applies only when a load
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1L * 24L * 60L * 60L * 1000L;

    /**
     * Preference file that holds the last status name under PREF_STATUS; writeStatusPref writes it
     * and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Podcast27094 segment, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev626263.app690063.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev626263.app690063.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev626263.app690063.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev626263.app690063.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev626263.app690063.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev626263.app690063.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev626263.app690063.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev626263.app690063.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate; every broadcast is sent through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Only ever set to true, by CANCEL in onStartCommand; the shown code never clears it, so later
     * loads and expands handled by the same instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; sendError and the NOT_LOADED broadcast copy it into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast27094_PlaylistManager() {
        super(Podcast27094_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, which runs only when maxAge > 0, so
     * these loads never end as STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27094_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings != null && settings.contains(PREF_STATUS)
                ? PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.";
    }

    /**
     * Lets callers replace the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // Expanding counts as loading.
    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    // Expanding counts as saving.
    static boolean isSaving(ContextWrapper wrapper) {
        final PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Flags the store through its mode field; loads later read this back through
                    // isCancelled.
                    playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING, so destroying the service leaves a
        // save alone; otherwise a pending or running store is flagged cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }
        if (playlistExpander != null && playlistExpander.isRunning()) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; each branch sets an in-progress status
        // first so pollers see the work as under way.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives DEFAULT_MAX_AGE, while createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename fails at once with ERROR_LOADING, and no store is
                // opened.
                if (fileName == null || fileName.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked after the load returns, so a cancel that arrives during the open is
                    // reported as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else {
                        // The status already gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the store was cancelled.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Becomes the current playlist for later EXPAND and SAVE requests;
                                // receivers get only its id.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist left by the previous load or expand; with none, it reports
                // ERROR_EXPANDING without a playlist id.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                } else {
                    playlistId = playlist.id;
                    // Each resource-id extra defaults to 0 when missing; all four must name
                    // string-array resources for getStringArray to resolve them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so save can still be true, and
                    // savePlaylist then ends with ERROR_SAVING; only an empty string or a missing
                    // or false boolean extra turns saving off.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Resources resources = cancelled ? null : playlist == null ? null : this.getResources();
                    Playlist expandedPlaylist = null;
                    // An early cancel returns before any builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null && resources != null) {
                        // Stored in the volatile field so onStartCommand can cancel it while it is
                        // building.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder expander = playlistExpander;
                            // Seeds the builder with the current playlist's entries before
                            // addTracks receives the resource arrays.
                            expander.files = playlist.files;
                            expander.descriptions = playlist.descriptions;
                            expander.titles = playlist.titles;
                            expander.trackTypes = playlist.trackTypes;
                            expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A builder cancellation is reported even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before lastPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves lastPlaylist; savePlaylist reports ERROR_SAVING if no playlist is loaded
                // or no filename is given.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND with saving on. Only IOException is caught, so any other
     * exception from the store propagates out of onHandleIntent.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand can flag it; onDestroy leaves it running because
            // the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the volatile field and persists the name; sendError reads the field, so the status
     * must be set before any broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already current when the
                // next broadcast goes out and receivers calling getStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the store opened without error or cancellation and its data
     * passes the age test; every null return leaves a status that gives the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled store leaves the status at LOADING and returns null; a failed one sets
                // ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    // Example: maxAge 86,400,000 and a timestamp two days old give age 172,800,000
                    // > maxAge, so the status is STALE; a timestamp in the future (age < 0) is
                    // STALE too.
                    final long age = now - playlistStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * non-null.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after the status has become SAVED.
     */
    private void sendPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
