/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers can read progress from any context
 * without a service instance. A loaded or expanded playlist is put in a static field before its
 * broadcast is sent, so receivers get the object from getSharedPlaylist while the intent carries
 * only its id or filename. A cancel intent is caught in onStartCommand on the main thread, ahead
 * of the queue, and marks the running store or builder cancelled; onHandleIntent checks those
 * flags after loading and after expanding.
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

public class Podcast27090_PlaylistManager extends IntentService
{
    /**
     * This must stay above the ACTION and BROADCAST constants: static fields initialize in text
     * order, and a constant built from PREFIX before it is set would start with "null".
     */
    private static final String PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "com.mivorio.dev626263.app690063.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Key inside the PREFS_NAME preferences file; its value is the name() of a PlaylistStatus
     * constant.
     */
    private static final String KEY_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * These are written on the worker thread in onHandleIntent and read on the main thread by
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; the broadcast helpers and setSharedPlaylist
	 * write it, and the EXPAND and SAVE actions read it.
	 */
	private static Playlist sharedPlaylist;

	public static String getActionPrefix()
	{
		return "com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored file of any age is read
	 * as FRESH.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Podcast27090_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

    /**
     * These helpers read the committed preference rather than the field, so they work without a
     * running service and report whatever status the last step left behind, such as ERROR_LOADING,
     * until the next request changes it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statePrefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(statePrefs != null && statePrefs.contains(KEY_STATUS))
		{
            // valueOf accepts only exact constant names; storeStatus writes the value with name(),
            // so the two match.
            status = PlaylistStatus.valueOf(statePrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static void setSharedPlaylist(Playlist pl)
    {
        sharedPlaylist = pl;
    }

	public Podcast27090_PlaylistManager()
	{
		super(Podcast27090_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store used for saving is not marked cancelled, so destroying the service does not cut
		// off a save; a store still loading is.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread even while onHandleIntent is busy on the
			// worker thread, so cancellation reaches the current job instead of waiting in the
			// queue. The intent is still passed to super and queued, but onHandleIntent does
			// nothing with it.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistStore != null)
				{
					playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day; createLoadIntent always sets 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a successful read: even a playlist that was read is
					// dropped and reported as BROADCAST_ERROR with status CANCELLED_LOADING.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
		            if(playlist != null)
		            {
            			broadcastPlaylistLoaded(playlist, filename);
                	}
                	else
                	{
						// The status in the broadcast gives the reason set by loadPlaylist: STALE,
						// NOT_FOUND or ERROR_LOADING. It stays LOADING if the store was cancelled.
						broadcastPlaylistNotLoaded(filename);
                   	}
				}
				else
				{
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);
		        Playlist source = Podcast27090_PlaylistManager.getSharedPlaylist();
				Playlist resultPlaylist = null;
                if(source != null)
                {
    				// The id is taken here so that both error branches below report the source
    				// playlist.
    				String playlistId = source.id;
	    			// Missing IDs default to 0, which is not a valid resource ID, so
	    			// getStringArray would throw; callers need to pass all four.
	    			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename skips saving. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	if(cancelled)
				    {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, source.id);
    					return;
		    		}
                    else if(source != null)
                    {
                        Resources res = getResources();
                        if(res != null)
                        {
                            playlistExpander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if(playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                playlistExpander.author = source.author;
                                playlistExpander.imageUrl = source.imageUrl;
                                playlistExpander.description = source.description;
                                playlistExpander.link = source.link;
                                resultPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder is reported as CANCELLED_EXPANDING even when build()
                    // returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if(resultPlaylist != null)
                    {
                        // Order: AudioService is told first, then the broadcast replaces
                        // sharedPlaylist, then the optional save, whose SAVED or ERROR_SAVING
                        // status overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        broadcastPlaylistExpanded(resultPlaylist);
                        if(saveAfterExpanding)
                        {
                            savePlaylist(resultPlaylist, filename);
                        }
                    }
                    else
		            {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
	    			}
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
			else if(ACTION_SAVE.equals(action))
			{
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever sharedPlaylist holds, the last loaded or expanded playlist;
                // when it is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(getSharedPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * A null playlist or a null or empty filename is rejected before any store is created. An
     * IOException from save() is printed and reported as ERROR_SAVING, and SAVED is set only after
     * save() returns normally.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        boolean saved = false;
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		if(playlistStore != null)
		{
            try
            {
		    	playlistStore.save(this, filename);
			    saved = true;
    		}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
        if(saved)
        {
            setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
	    }
	    else
	    {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
    	}
    }


    /**
     * The field feeds the broadcasts and onDestroy, and the preference feeds the static readStatus
     * helpers, so the two are always updated together.
     */
    private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences statePrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(statePrefs != null)
		{
			SharedPreferences.Editor editor = statePrefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit() updates the preferences synchronously, so a readStatus call made after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if(playlistStore != null)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // map to NOT_FOUND rather than ERROR_LOADING.
            try
            {
                // The time is taken before opening, so time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasError())
                {
                    long age = now - playlistStore.timestamp;
                    // Example with maxAge 86,400,000: a timestamp 90,000,000 ms ago gives an age
                    // above the limit, so STALE; a timestamp later than now gives a negative age,
                    // also STALE; a maxAge of 0 accepts any age.
                    if(maxAgeInMilliseconds <= 0L || (age >= 0L && age <= maxAgeInMilliseconds))
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(playlistStore.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
	    return playlist;
    }

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is published before the send, so a receiver calling getSharedPlaylist sees
        // it; the intent itself carries only the filename and id.
        Podcast27090_PlaylistManager.sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistNotLoaded(String filename)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the field that loadPlaylist just set, which tells receivers why nothing
        // was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist result)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This replaces the previously loaded playlist, so a later SAVE writes the expanded one.
        sharedPlaylist = result;
        intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the field's value at the moment of sending. Filename and playlist id are
        // added only when non-null, so receivers have to check whether each extra is present.
        intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

}
