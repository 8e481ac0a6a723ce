/*
 * Runs playlist jobs on the IntentService worker thread. It can load a stored playlist under an
 * optional age limit, expand the current playlist with tracks read from string-array resources, or
 * save it to a file. Each job records its progress through setStatus, which keeps a volatile field
 * for outgoing broadcasts and copies the value into shared preferences so the static status
 * helpers can read it from any context. Results go out as local broadcasts, and a loaded or
 * expanded playlist becomes the static current playlist that later expand and save jobs read. A
 * CANCEL intent is handled in onStartCommand on the main thread, which flags and stops whatever
 * store or builder the worker is using.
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

public class Podcast27091_PlaylistManager extends IntentService {

    /**
     * Base for every action and broadcast name; PREFS_FILENAME is derived from it too, so changing
     * it moves the stored status to a different preferences file.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Broadcasts are sent only through LocalBroadcastManager, so receivers must register with it
     * in the same process.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+ "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+ "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+ "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+ "PLAYLIST_SAVED";

    /**
     * Extras use their own prefix without the Podcast27091 segment, so their keys do not start
     * with ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev626263.app690063.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    /**
     * Read only by the load action: 0 or a negative value disables the age check, and a missing
     * extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Drops the trailing dot, so "...Podcast27091.PlaylistManager." becomes
     * "...Podcast27091.PlaylistManager".
     */
    private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; set after a successful load or expand and read
     * by the expand and save actions and getCurrentPlaylist, with no synchronization.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to cancel.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by cancel() and never cleared, so after one CANCEL every later load or expand intent in
     * this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Podcast27091_PlaylistManager() {
        super("Podcast27091_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no limit, so the stored playlist is read
     * however old it is; an intent built without this extra gets the handler's one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context, Podcast27091_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * In-memory copy of the last status that the error and not-loaded broadcasts send; it starts
     * as UNKNOWN in each new instance, while the preferences copy persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns status stored in preferences
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been written yet; otherwise the enum name stored by
        // writeStatus is turned back into the constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     * @param currentPlaylist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast27091_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save playlist and broadcast the result
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails without touching the store; the error
        // broadcast still carries the filename when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field, but onDestroy leaves it alone while the status is
            // SAVING, so a save in progress is not cancelled by shutdown.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set status and store it in preferences
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field must be set before any broadcastError call, which reads it; the preferences
        // copy is what getStatus and the is-helpers see.
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    /**
     * Broadcast playlist saved event.
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save status value in preferences for later retrieval
     * @param key
     * @param value
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus call made right after this returns
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever setStatus stored last, so every caller sets the error status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the store opens cleanly and its timestamp is within
     * maxAgeMillis. Every other outcome returns null and leaves a status for the caller to
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Time is taken before open, so time spent opening is not counted in the age.
                long now = System.currentTimeMillis();
                loader.open(this,filename);
                // A cancelled store leaves the status as the caller set it and returns null. An
                // invalid store sets ERROR_LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillis = now - loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms old gives
                    // STALE and null, while 0 accepts any age; a timestamp in the future gives a
                    // negative age, which counts as stale whenever a limit is set.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the current playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
     * Getters that help find out what is happening
     * */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three read the preferences copy, so they answer even when no instance is running;
     * isLoading and isSaving also return true while EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /*
     * Callbacks
     * */

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a pending or running load is cancelled through its
        // mode.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Pass cancel to the loader
                loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
        }
        if (expander != null && expander.isRunning()) {
            // Cancel the expander
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check; if the store turns out cancelled, loadPlaylist
                // leaves this value in place.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the
                // extra is absent; createLoadIntent always puts 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when a playlist was read: the result is dropped,
                    // CANCELLED_LOADING is sent as an error, and the current playlist stays as it
                    // was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist loaded
                        // Broadcast that the playlist has been loaded, with its filename and id
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            Podcast27091_PlaylistManager.setCurrentPlaylist(playlist);
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        // Playlist not loaded; broadcast the status
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        intent2.putExtra(EXTRA_STATUS,status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }        
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the shared current playlist, so a load or an earlier expand must have
                // set it; when there is none, ERROR_EXPANDING is sent with no id.
                Playlist playlist = currentPlaylist;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id is read with a default of 0 and is passed to getStringArray; the
                    // four arrays go to addTracks together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than ""; a null
                    // filename still passes this test, and savePlaylist then sets ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    Resources resources;
                    // Checked before anything is built, and the early return skips the status and
                    // broadcast steps below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            final String files[] = resources.getStringArray(filesResId);
                            final String titles[] = resources.getStringArray(titlesResId);
                            final String descriptions[] = resources.getStringArray(descriptionsResId);
                            final String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;
                            expander.copyright = playlist.copyright;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A builder cancelled during addTracks or build gives CANCELLED_EXPANDING;
                    // otherwise a null result gives ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, and the current playlist is replaced
                            // before receivers get the broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast that the playlist has been expanded, with its id
                            if (expandedPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                Podcast27091_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            // The save runs in this same worker call after the EXPANDED broadcast,
                            // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {                                    
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }  else if (ACTION_CANCEL.equals(action)) {                                    
                // Cancellation is handled in onStartCommand
            }
        }        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
        // reach a job the worker is still running; the CANCEL intent itself is then queued and
        // ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Flags the instance, marks any store as cancelled and cancels any builder, then stops the
     * service.
     */
    private void cancel() {
        // Set flag so later process can catch this situation
        cancelled = true;
        // Loader can be null if no load or save has run
        if (loader != null) {
            // pass cancel
            loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }
        if (expander != null) {
            // Cancel the expander
            expander.cancel();
        }
        // Stopping the service leads to onDestroy, which runs its own store and builder
        // cancellation checks.
        stopSelf();
    }
}
