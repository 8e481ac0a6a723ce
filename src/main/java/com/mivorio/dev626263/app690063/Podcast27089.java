/*
 * Shows one podcast's episode list in a RecyclerView and controls playback and downloads through
 * two bound services, AudioService and AudioCacheService. onCreate either builds the playlist at
 * once from resource arrays or asks Podcast27089_PlaylistManager to load or expand it. In the
 * second case the result returns as a local broadcast to PlaylistManagerReceiver, which installs
 * it, merges the service's current position and redraws the list. onStart binds both services and
 * registers four local receivers, and onStop saves the playlist, cancels the background
 * CacheUpdateTask, unbinds and unregisters, in that order. The fields playlist, audioService and
 * audioCacheService are shared by the service callbacks, receivers, menu handlers and the
 * background task. Row context menus put the action in the group id and the row in the item id,
 * and ringtone actions go through a two-step permission flow held in pendingPermissionType and
 * pendingTrackIndex.
 */
package com.mivorio.dev626263.app690063;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click, row-click and row-context-menu listener: refreshList passes this activity
 * three times into the PlaylistAdapter, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu. Context menu entries use the group id as the action code (1 to 4, 6 and
 * 11 to 19) and the item id as the row position, and onContextItemSelected decodes the same pair.
 */
public class Podcast27089 extends MivorioActivity
										implements View.OnClickListener,
                                                    PlaylistAdapter.ItemClickListener,
										            PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * -1 means not yet set; onCreate fills it once from ActivityUtils.getActivityId, and both
	 * share fallbacks pass it to ActivityUtils.getActivityName.
	 */
	int accentColor = -1;

	/**
	 * Taken from the binder in audioConnection and dropped in onDestroy; most handlers test it for
	 * null because the binding completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set before bindService in onStart and playTrackAt, and reset only in onStop after an unbind,
	 * so onStart does not issue a second bind while the first is still pending.
	 */
	private boolean serviceStarting;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Same guard for the cache binding: onStart starts and binds the cache service only when
	 * neither cacheBound nor cacheBinding is set.
	 */
	private boolean cacheBinding;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Last text passed to setStatusText. It is written to the saved state and replayed into the
	 * title view by onCreate, so an error message from AudioServiceReceiver survives a recreation.
	 */
	private String statusText;

	/**
	 * Inflated by onCreateDialog for dialog 2, then reused by onPrepareDialog and
	 * onSaveInstanceState to reach the scroll view and the text fields.
	 */
	private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved only while the dialog shows, reset to
     * 0 by showTrackInfo, and applied after layout by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Loader running for dialog 3. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set to null as soon as a result reaches showTrackInfo.
	 */
	TrackInfoLoader trackInfoLoader;
	AudioItem trackInfoItem; // If not null, track info for this item is being loaded.
	/**
	 * True from the moment showTrackInfo opens dialog 2 until OK or cancel; a restored true value
	 * makes onCreate request the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri in isNewHtml; a match skips the remote metadata request in
     * onPrepareDialog and shows an empty result instead. It is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only when refreshNeeded is true at menu creation; startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before refreshItem exists, so onCreateOptionsMenu
     * can start the animation once the item is available.
     */
    private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set for playlists that the
	 * manager expands, and kept across recreation.
	 */
	private boolean refreshNeeded;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It selects between
     * building the playlist in place and loading, expanding and saving it through
     * Podcast27089_PlaylistManager.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true and no autoPlayTrack is pending, the first track is played once both the playlist
     * and the service are present; it is cleared after that single attempt.
     */
    private boolean autoPlayFirst;

    private CacheSnapshot cacheSnapshot;
    /**
     * Holds only the most recent task started by startCacheUpdateTask, and that is the one onStop
     * cancels.
     */
    private CacheUpdateTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;

	private TextView titleView;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Ringtone kind waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none.
	 * The same number is the request code passed to requestPermissions, which lets
	 * onRequestPermissionsResult map a grant back to a RingtoneManager type.
	 */
	private int pendingPermissionType = -1;
    /**
     * Row the pending ringtone request applies to, -1 when none; both pending fields are reset
     * together on each exit from the permission flow.
     */
    private int pendingTrackIndex = -1;

    /**
     * Gates the download entries (groups 11 and 12) in the row context menu; being static, it is
     * shared by all instances.
     */
    private static boolean cacheActionsEnabled = true;
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Single toast reused by setRepeatMode, so repeated taps replace its text rather than queue
	 * new toasts.
	 */
	private Toast toast = null;

	private int flagsMask = -536870913;
	private int savedFlagsMask = -536870913;
	private int toolbarColor;
	/**
	 * These four switches gate both the matching context menu entries in onCreateItemContextMenu
	 * and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When true, the share action is forced onto the toolbar; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareActionVisible = true;

	private boolean timeBlinkVisible = false;
	/**
	 * Bound to the thread that constructs the activity, so runnables posted from loader callbacks
	 * run on the UI thread, where dialogs and toasts can be shown.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display, read at the end of onCreate; stays -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
	 * onServiceConnected or refreshList first finds both service and playlist plays it once and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService. It reconciles the playlist the service holds with the one
	 * shown here, starts the cache pass and handles any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder holds the service through serviceReference; the cast assumes the bound service
			// returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			isSeekBarEnabled();

			// Nothing is reconciled until a playlist exists; when the playlist arrives later,
			// PlaylistManagerReceiver hands it to the service instead.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that isSameAs ours replaces the local instance, so
				// the rows show the service's current index and play state. A different non-empty
				// playlist is left playing untouched, and a null or empty one is replaced by ours.
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.playerType = 2;
						audioService.setActive(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				}

				isCacheEnabled();
				startCacheUpdateTask();

				// A requested track wins over autoPlayFirst, and both are cleared so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilds the menu so that goto_current_track, whose visibility depends on the bound
			// service, is evaluated again.
			Podcast27089.this.supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;

			// Selects the shared cache file and then merges this screen's own file into it.
			// onStart repeats the same pair when the service is already bound, and
			// AudioCacheServiceReceiver reacts to a LOADED broadcast for either name.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast27089_cache.dat");
			isCacheEnabled();

			// The service is marked active only when it already holds this playlist.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// The bound service doubles as the adapter's cache snapshot, so rows can show download
			// state; the disconnect path and onStop set it back to null.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}

			startCacheUpdateTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSnapshot = null;
			isCacheEnabled();

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(null);
			}
		}
	};

	// Toggles the visibility of the current time view on each tick.
	private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				// The view takes the state held before the flip, so successive ticks alternate
				// between visible and invisible, starting with invisible because the flag starts
				// false.
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar: reads the service position, writes it to the bar and the time label,
	 * and reposts itself every 1000 ms while the service reports playing. Once playback stops it
	 * is not rescheduled, and it sets nothing while the seek bar is absent.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarEnabled();
            }
		}
	};

	/**
	 * Callers pass a fresh request code from RequestCodes.nextRequestCode(). With flags 0,
	 * PendingIntent.getService returns any matching earlier PendingIntent unchanged, and matching
	 * ignores extras, so a reused code would replay an older track index.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id when a playlist is given, the playlist manager's file prefix, an optional title,
	 * and a nested PendingIntent that runs the manager's load action for
	 * Podcast27089_playlist.json.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent startIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY",
				null,
				context,
				AudioService.class);

		startIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);

		startIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			startIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_ID", playlist.id);
		}
		String playlistManagerFilePrefix = Podcast27089_PlaylistManager.getPrefix();
		startIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerFilePrefix);

		// A null or empty title adds no TITLE extra.
		if (title != null && !title.isEmpty()) {
			startIntent.putExtra("com.mivorio.dev626263.app690063.extra.TITLE", title);
		}

		String playlistFilename = "Podcast27089_playlist.json";

		// Intent that reloads the playlist through this activity's PlaylistManager.
		Intent plistIntent = Podcast27089_PlaylistManager.newLoadIntent(context, playlistFilename);
		// The nested PendingIntent is created with its own call to RequestCodes.nextRequestCode,
		// not with the caller's requestCode.
		startIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.nextRequestCode(), plistIntent, 0));

		return startIntent;
	}

	/**
	 * Builds the share text for one item. With a non-empty title, any of artist, album and parsed
	 * date are added in brackets after it, followed by a space and the uri: title Ep 1, artist
	 * Ann, album Show and no date give Ep 1 (Ann, Show) followed by the uri. Without a title the
	 * uri alone is used, and with neither the inner text is empty. The result is always wrapped in
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String msg = "";

		if (item != null) {
			String title = item.title;
			String album, artist, year;
			boolean hasArtist, hasAlbum, hasYear;

			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.date;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;

				// Album and date follow the artist after commas; without an artist the album comes
				// first, and without both the date stands alone inside the brackets.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							// year goes through DateParser and is shown as an abbreviated date,
							// not as the raw string; a year it cannot read is left out.
							Date d = DateParser.parse(year);
							if (d != null) title += ", " + DateUtils.formatDateTime(Podcast27089.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							Date d = DateParser.parse(year);
							if (d != null) title += ", " + DateUtils.formatDateTime(Podcast27089.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date d = DateParser.parse(year);
						if (d != null) title += DateUtils.formatDateTime(Podcast27089.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				msg = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					msg = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Stores the pending kind and row first, because both the rationale dialog and the system
	 * permission prompt finish asynchronously. Without WRITE_EXTERNAL_STORAGE it shows a rationale
	 * dialog or asks directly; with it, the ringtone is set at once and the pending pair is
	 * cleared.
	 */
	private void setRingtoneWhenPermitted(int type, int trackIndex) {
		pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android advises a rationale, the system request waits until the user presses
			// OK; any other button, or dismissing the dialog, clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast27089.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(msg, listener, cancelListener);
			} else {
				// type (1, 2 or 3) serves as the request code and is matched case by case in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// We already have permission to write external files.
			switch (type) {
				// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the
				// same mapping onRequestPermissionsResult uses; any other value sets nothing.
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Podcast27089_PlaylistManager to load Podcast27089_playlist.json and passes maxAgeMillis
	 * as an extra. The reply arrives as a local broadcast: PLAYLIST_LOADED installs the playlist,
	 * and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent =
				new Intent("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.action.LOAD",
						null,
						this,
						Podcast27089_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27089_playlist.json");
		loadIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Replies from the playback, cache, ringtone and playlist services all arrive as local
		// broadcasts through this manager; onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast27089_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ActivityUtils.getActivityId(this);
		}

        boolean startTask = false;
        // Restores the state written by onSaveInstanceState, key for key. startTask ends up true
        // when the track info dialog was open or a track info load was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startTask = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // A restored status is written straight back into the title view.
	        if (statusText != null) {
                setStatusText(statusText);
	        }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
	        // -1 when the launching intent carries no AutoPlayTrack.
	        autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
	        startIntent.getBooleanExtra("fromNotification", false);
        }

        // When the manager is already loading or expanding, no new request is sent. The playlist
        // then arrives through PlaylistManagerReceiver, and a fresh launch only works out again
        // whether the refresh action is needed.
        boolean hasManager = Podcast27089_PlaylistManager.isLoadingOrExpanding(this);

        autoPlayFirst = false;
        if (!hasManager) {
			boolean isEmbedded = Playlist.isExpandable(this,
					R.array.Podcast27089_track_types,
					R.array.Podcast27089_track_files);

	        playlistExpandable = isEmbedded;

	        if (isEmbedded) {
		        refreshNeeded = true;
		        long maxStaleTime;
		        // An open or pending track info dialog requests max age 0; otherwise the max age
		        // is one day, DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
		        if (showingTrackInfo || startTask) {
			        maxStaleTime = 0L;
		        } else {
			        maxStaleTime = DateUtils.DAY_IN_MILLIS;
		        }
		        loadPlaylist(maxStaleTime);
	        } else {
		        // A playlist that is not expandable is built synchronously from the four resource
		        // arrays; the id Podcast27089/podcast_playlist_3 is the same one expandPlaylist
		        // gives the manager's seed playlist.
		        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		        playlistBuilder.id = "Podcast27089/podcast_playlist_3";
		        Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
				        R.array.Podcast27089_track_files,
				        R.array.Podcast27089_track_titles,
				        R.array.Podcast27089_track_descriptions,
				        R.array.Podcast27089_track_types);
		        trackBuilder.kind = Playlist.PlaylistKind.MANUAL;
		        trackBuilder.shuffleMode = getShuffleMode();
		        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        trackBuilder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27089_Episode";
		        playlist = trackBuilder.build();
		        // The adapter is installed right away because no playlist broadcast follows on
		        // this path.
		        refreshList();
	        }
        } else {
	        if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(
				        this,
				        R.array.Podcast27089_track_types,
				        R.array.Podcast27089_track_files);
		        refreshNeeded = playlistExpandable;
	        }

	        // Shows the refresh animation while an earlier expansion is still running; the
	        // EXPANDED or ERROR broadcast stops it.
	        if (Podcast27089_PlaylistManager.isExpanding(this)) {
		        startRefreshAnimation();
	        }
        }

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager currentWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display currentDisplay = currentWindowManager.getDefaultDisplay();
		if (currentDisplay != null)
			displayRotation = currentDisplay.getRotation();
	}

    /**
     * Two managed dialogs: 2 shows track details in an inflated layout, and 3 is an indeterminate
     * progress dialog shown while a loader runs. onPrepareDialog fills in their content, not this
     * method.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
        switch (id) {
            case 2: { // Track Info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id)
		                    {
			                    // Clearing the flag stops onSaveInstanceState from saving the
			                    // dialog's scroll and stops onCreate from treating the dialog as
			                    // open.
			                    showingTrackInfo = false;
		                    }
	                    })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel(DialogInterface dialog)
		                    {
			                    showingTrackInfo = false;
		                    }
	                    })
                        .create();
            }

            case 3: { // Wait for track info
	            ProgressDialog dialog = new ProgressDialog(this);
	            dialog.setMessage(getString(R.string.getting_track_info));
	            dialog.setIndeterminate(true);
	            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

		            @Override
		            public void onCancel(DialogInterface dialog)
		            {
			            // Cancelling the wait cancels the loader and discards dialog 3, so the
			            // next showDialog(3) builds a new one and onPrepareDialog starts a new
			            // load.
			            if (trackInfoLoader != null) {
				            trackInfoLoader.cancel(true);
				            trackInfoLoader = null;
				            trackInfoItem = null;
				            removeDialog(3);
			            }
		            }
	            });

	            return dialog;
            }
        }

		return super.onCreateDialog(id);
	}

	/**
	 * Binds both services and registers the four local receivers; onStop undoes each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound with a START intent carrying player type 2, and
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent bindIntent =
					new Intent("com.mivorio.dev626263.app690063.audio.action.START",
							null,
							this,
							AudioService.class);

			bindIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);

			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

			Intent startIntent =
					new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START",
							null,
							getApplicationContext(),
							AudioCacheService.class);

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises the priority of the bound service.
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				// Load Downloads data.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast27089_cache.dat");
			}
		}

		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering, so each start and stop pair registers and unregisters each receiver
		// once.
		if (cacheReceiver == null) {
			// The cache receiver listens for all seven AudioCache broadcasts with the default
			// category.
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
			}
		}
	}

	/**
	 * When the screen comes back from the background, an expandable playlist is refreshed by the
	 * manager's status: EXPANDED runs the expansion again, SAVED reloads the file with a one-day
	 * max age, and any other status leaves the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (playlistExpandable) {
	        AdHelper.refresh();

			PlaylistStatus status = Podcast27089_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
            }
			if (status == PlaylistStatus.SAVED) {
				long maxStaleTime = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxStaleTime);
            }
        }
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Loader callback. It clears the loader state at once. Then, on the UI thread, it closes the
	 * progress dialog, copies the result into the trackInfo fields, resets the scroll to the top
	 * and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoLoader = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(3);

					fillTrackInfo(item, result);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null result, or the DownloadResult.empty() instance (tested with ==), gives only the item
	 * title and no station section. Otherwise a non-empty stream title goes two line separators
	 * below the item title. The station section lists, one per line, online or offline status,
	 * current and unique listeners, peak, maximum and bitrate. Artist, album and year are blanked,
	 * so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		if (result == null || result == DownloadResult.empty()) { // null or No metadata available
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String s = System.getProperty("line.separator");

			if (result.getStreamTitle().length() > 0)
				trackInfoTitle = item.title + s + s + result.getStreamTitle();
			else
				trackInfoTitle = item.title;

			trackInfoShoutcast = getString(
					result.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + s
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + s
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + s
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + s
					+ getString(R.string.metadata_bitrate, result.bitrate);
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * False for null and for a value equal to lastBadHtml; onPrepareDialog uses it to decide
	 * whether to query a live stream remotely.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Reads the field once into a local, because CacheUpdateTask calls this off the main thread
	 * while onStop may set audioCacheService to null. Returns true only for a bound service, a
	 * non-empty name and an existing file at the service's path for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	private static String formatPosition(int position)
	{
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Fixed switches for this screen: seek bar off, now-playing text off, cache on, load message
	 * off.
	 */
	private static boolean isSeekBarEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return false;
	}

	private static boolean isCacheEnabled()
	{
		return true;
	}

	private static boolean isLoadMessageEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The view is looked up lazily and cached; if the layout has no time_current view, the text is
	 * dropped.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Each call starts a fresh CacheUpdateTask; the field keeps only the newest one.
	 */
	private void startCacheUpdateTask()
	{
		cacheTask = new CacheUpdateTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	// Carries the active playlist's position and state over to a newly loaded playlist.
	private void mergeActivePlaylist(Playlist newPlaylist)
	{
		// Nothing is merged without a service and a new playlist. PlaylistManagerReceiver assigns
		// the new playlist to the playlist field before calling here, so the isEqualTo test
		// compares the service's playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.emptyPlaylist();
				// When the service plays a different playlist that is also not the same as the new
				// one, the method returns and the service keeps its own playlist.
				if (!activePlaylist.isEqualTo(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept if its item still matches the service's
					// current item. Otherwise the item is searched for in the new playlist, first
					// by item and then by uri. Example: the service plays uri U at index 4 of the
					// old list and U sits at index 2 of the new list, so the new playlist's
					// current index becomes 2.
					int index = activePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							index = newPlaylist.indexOfItem(activeItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The play state is copied so the rows show the service's state, and then the
				// service takes the new playlist.
				newPlaylist.playState = audioService.getPlayState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Records the text for the saved state before showing it; the track_title view is looked up
	 * lazily, and playTrackAt clears the cached view so it is looked up again.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
	 * ringtone flow resumes at the storage permission step; otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode,
	                             final int resultCode,
	                             final Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setRingtoneWhenPermitted(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		// Codes 1 to 3 come from setRingtoneWhenPermitted and map to ringtone, notification and
		// alarm; the flow goes on only when the first permission was granted.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared after every result, whether granted, denied or passed on to
		// the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows a rationale and, on OK, opens the system screen that lets this package modify system
	 * settings, with request code 50; onActivityResult continues from there. The pending kind and
	 * row are stored first so they outlive the trip to Settings.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.mivorio.dev626263.app690063"));
						startActivityForResult(i, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(msg, listener, cancelListener);
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid row, an item that is not
	 * a live stream, and, for ringtones, a device with a phone radio. Each failure shows its own
	 * long toast; if every check passes, SetRingtoneService gets the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		boolean mExternalStorageWriteable = isExternalStorageMounted();

		if (mExternalStorageWriteable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Only the ringtone kind is refused on a device whose TelephonyManager
						// reports no phone type; notification and alarm sounds still go through.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent startIntent =
								new Intent(this,
										SetRingtoneService.class);

						startIntent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_ITEM", item);
						startIntent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(startIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Applies the mode to the service and to the local playlist, stores its enum name under
     * REPEAT_MODE in a private preferences file, and shows msg in the shared toast when msg is
     * non-empty. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev626263.app690063.SoundBoardActivity", MODE_PRIVATE);
	    if (preferences != null) {
		    final SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
			    editor.putString("REPEAT_MODE", repeatMode.name());
			    editor.commit();
		    }
	    }

	    if (msg != null && msg.length() > 0) {
		    if (msg != null && msg.length() > 0) {
			    if (toast == null) {
				    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			    }

			    if (toast != null) {
				    toast.setText(msg);
				    toast.show();
			    }
		    }
	    }
    }

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
				startService(playIntent);

				String event = getEventName();
				String type = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it holds this playlist; otherwise
			// only the local cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode; without a playlist the cycle starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns true for handled items so the superclass sees only the rest; repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean b = false;
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.preferences:
				b = true;
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.stop:
				b = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

        case R.id.refresh:
            b = true;
            // The scroll position is stored before expansion so refreshList can restore it when
            // the EXPANDED broadcast installs the new list.
            saveScrollPosition();
            expandPlaylist();
            String event = getEventName();
            String type = getActivityTitleForAnalytics();
            break;

			case R.id.share:
				b = true;
				String msg = "";
				// Share text priority: first the service's now-playing title plus the current
				// item's uri while the service is active, then the local current item through
				// buildNowPlayingText, then the activity name. A title equal to the no_track
				// string is skipped.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					msg = buildNowPlayingText(currentItem);
				}

				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, ActivityUtils.getActivityName(this, accentColor));
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				break;

			case R.id.goto_current_track:
				b = true;

				boolean done = false;
				// Opens the episode screen only when the service holds this playlist and a current
				// index exists, the same test onPrepareOptionsMenu uses to show the item. The
				// playlist is published through Podcast27089_PlaylistManager.setCurrentPlaylist
				// before the launch.
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isCurrentPlaylist && index != -1) {
						intent = new Intent(this, Podcast27089_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast27089_PlaylistManager.setCurrentPlaylist(playlist);
						done = true;
						startActivity(intent);
					}
				}

				if (!done) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    b = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    b = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    b = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
		}

		return b || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Kept in step with the goto_current_track handler, so the item is visible exactly when it
		// can act.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean on = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isCurrentPlaylist && index != -1) {
					on = true;
				}
			}

			item.setVisible(on);
		}

        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// While shareActionVisible is true, the share item is forced onto the toolbar with its
		// icon; otherwise it is removed.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // refreshItem is kept only while the refresh action is needed, and an animation requested
        // before the menu existed is started now.
        if (refreshNeeded) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) {
		        startRefreshAnimation();
	        }
        } else {
            refreshItem = null;
	        menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running track info loader is cancelled, and the references to the pending item and the
		// audio service are dropped.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the first fully visible row, plus the playlist's play state and current index, in
		// the activity's preferences.
		saveScrollPosition();

        retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// onCreate reads back the keys written here; the track info dialog's scroll is captured
		// only while the dialog is showing.
		super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
	        View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27089_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast27089_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled before the services are released; its loops check
		// isCancelled between rows.
		if (cacheTask != null){
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// The adapter loses its cache snapshot before the cache service is unbound, so the rows
		// stop reading from it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot(null);
		}

		// requestSave runs before the unbind, while audioCacheService still holds the bound
		// service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // The views are dropped so the next setStatusText looks them up again.
        titleView = null;
        seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The item id is the row position and the group id the action, as set in
	 * onCreateItemContextMenu. A handled group returns true; unknown groups and a -1 id go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			boolean done = true;
			switch (item.getGroupId()) {
				case 11: // Download & play.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code is drawn for each download and play. With the
							// cache service bound, the download starts directly; otherwise an
							// AudioCache DOWNLOAD intent carries the uri, an AUTOPLAY flag equal
							// to displayMessages, and the same PendingIntent.
							int requestCode = RequestCodes.nextRequestCode();

							String uri = audioItem.uri;
							String title = audioItem.title;
							boolean displayMessages = true;
							PendingIntent intent = createPlayPendingIntent(this, playlist, position, title, requestCode);
							if (intent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(uri, false, displayMessages, intent);
								} else {
									Intent startIntent =
											new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);

									startIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", uri);
									startIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", displayMessages);

									startIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT", intent);
									startService(startIntent);
								}

								String event = getEventName();
								String type = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download without playback; live streams and items that are not remote are
				// ignored.
				case 12: // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false);
							} else {
								Intent startIntent =
										new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);

								startIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; while unbound, the request is dropped.
				case 13: // cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14: // stream
				case 15: // play
					playTrackAt(position);

					String action = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					break;

				// Pause and stop act only on the service's current row of this playlist; on other
				// rows they do nothing.
				case 16: // pause
					boolean playingThisPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

					if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent pauseIntent =
								new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());

						startService(pauseIntent);
					}

					break;

				case 17: // stop
					playingThisPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

					if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent stopIntent =
								new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());

						startService(stopIntent);
					}
					break;

				// Rewind on the playing row seeks the service to 0 and zeroes the stored progress.
				// On any other row only the stored progress is zeroed, which needs the cache
				// service. The rows are redrawn only if something was cleared.
				case 18: // rewind
					if (audioService != null && playlist != null) {
						boolean cleared = false;

						playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}

							cleared = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);

								cleared = true;
							}
						}

						if (cleared) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the downloaded file directly through the bound service, or with a DELETE
				// intent when unbound; the DELETED broadcast then leads to a toast.
				case 19: // delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent =
										new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);

								deleteIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				// Ringtone kinds 1 to 3 first need permission to write system settings and then
				// storage permission; both steps keep the kind and row in the pending fields.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				// Share for a single row uses buildNowPlayingText; a missing playlist or item
				// shows an error toast and starts no activity.
				case 4:
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String msg = buildNowPlayingText(audioItem);

								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, ActivityUtils.getActivityName(this, accentColor));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
                    }
                    break;

                // Track info starts by storing the item and showing dialog 3; onPrepareDialog then
                // picks and runs the loader.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
	                        trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

				default:
					done = super.onContextItemSelected(item);
					break;
			}

			return done;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int title)
	{
		// -1 means no color, so the previous toolbarColor is kept.
		if (bg != -1) {
			toolbarColor = bg;
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen is reachable only while the material theme is active.
		boolean reachable = themeChecker.isThemeActive(this, "material");

		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		int layoutId = R.layout.audio_main;

		setContentView(layoutId);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Negative positions are ignored. The playlist is published through the manager, and then
	 * AdHelper.showInterstitial receives an AdLaunchAction that wraps the episode intent, which
	 * carries the row as TRACK_INDEX.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		Intent startIntent = new Intent(this, Podcast27089_Episode.class);

		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startIntent.putExtra("TRACK_INDEX", position);

		Podcast27089_PlaylistManager.setCurrentPlaylist(playlist);

		AdLaunchAction launcher = new AdLaunchAction(this, startIntent);
		AdHelper.showInterstitial(this, launcher);
	}

	/**
	 * Writing system settings needs a runtime check only from API 23 (M); earlier versions count
	 * as allowed.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		} else {
			writeSettings = true;
		}

		return writeSettings;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Installs playlists produced by Podcast27089_PlaylistManager and controls the refresh
	 * animation; PLAYLIST_SAVED and unknown actions change nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service holds
				// the old playlist or none, so the service gets the new one below. It can only be
				// true with a service present, so the later audioService calls never meet null.
				boolean playingThisPlaylist = false;
				if (audioService != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					boolean activeIsThisPlaylist = activePlaylist != null && activePlaylist.isSameAs(playlist);
					if (activeIsThisPlaylist || activePlaylist == null) {
						playingThisPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist is read from the manager's static slot, not from the
				// broadcast. The default repeat mode and current shuffle mode are applied, the
				// service's position is merged, the list is refreshed and the playlist is saved
				// back.
				Playlist newPlaylist = Podcast27089_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeActivePlaylist(playlist);

					refreshList();

					savePlaylist();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isLoadMessageEnabled();
					isSeekBarEnabled();
					isCacheEnabled();

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the list is built anew from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED except the save, because expandPlaylist asked the manager
				// to save after expanding; the animation stops even when no playlist came back.
				boolean playingThisPlaylist = false;
				if (audioService != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					boolean activeIsThisPlaylist = activePlaylist != null && activePlaylist.isSameAs(playlist);
					if (activeIsThisPlaylist || activePlaylist == null) {
						playingThisPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast27089_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeActivePlaylist(playlist);

					refreshList();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isCacheEnabled();

					supportInvalidateOptionsMenu();
				}

                stopRefreshAnimation();
			} else if ("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.broadcast.ERROR".equals(action)) {
				String code = intent.getStringExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.STATUS");
				if (code != null) {
					// valueOf throws IllegalArgumentException for a name that is not in
					// PlaylistStatus; only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
						case ERROR_EXPANDING:
                            stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev626263.app690063.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playback broadcasts only while the service holds this playlist; broadcasts about
	 * another playlist are dropped before the action is examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) {
				return;
			}

			// A state change redraws every row so the play indicators follow the service.
			if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
				int playerOrdinal = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
                    a.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update moves the seek bar and the time label when the bar exists.
                if (seekBar != null) {
	                int progress = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatPosition(progress));
                } else {
                    isSeekBarEnabled();
                }
			} else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
			} else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action)) {
				// Service errors replace the status text, which is also kept for the saved state.
				String msg = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	/**
	 * Reacts to AudioCache broadcasts. Status changes redraw the rows, a deleted file belonging to
	 * this playlist shows a toast, a LOADED broadcast for either cache file runs CacheUpdateTask
	 * again and redraws, and a non-empty error message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();

			String action = intent.getAction();

			if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
                    a.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");

				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (playlist != null) {
							playlist.indexOfUri(fromUri);
						}
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (playlist != null) {
							int index = playlist.indexOfUri(fromUri);
							if (index != -1) {
								Toast.makeText(Podcast27089.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action)) {
				String playlistFilename = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");

				if (playlistFilename != null) {
					// Only the two files selected in cacheConnection and onStart count; loads of
					// other cache files are ignored.
					if (playlistFilename.equals("audio_cache.dat") || playlistFilename.equals("Podcast27089_cache.dat")) {
						startCacheUpdateTask();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
                            a.notifyDataSetChanged();
                        }
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
				if (msg != null) {
					if (msg.length() > 0) {
						Toast.makeText(Podcast27089.this, msg, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Fills dialog 2 from the trackInfo fields; for dialog 3, starts the matching loader for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A null or empty title shows the track_has_no_title string.
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(text);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section shows its heading, separator line and text only when
					// its text is non-empty; otherwise all three are GONE. fillTrackInfo blanks
					// artist, album and year, so those stay hidden after a load.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Posted to the scroll view's queue so the saved offset is applied
							// after layout.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

            // Chooses the loader by item kind. A live stream is queried remotely unless its uri
            // matches lastBadHtml, an asset is read through its file descriptor, and anything else
            // is read from its uri. Every loader reports to showTrackInfo.
            case 3:
				if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

	                if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
	                        trackInfoItem = item;
                            TrackInfoLoader.OnTrackInfoLoadedListener handler = new TrackInfoLoader.OnTrackInfoLoadedListener() {
	                            @Override
	                            public void onTrackInfoLoaded(DownloadResult result)
	                            {
		                            showTrackInfo(item, result);
                                }
                            };
	                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(handler);
	                        trackInfoLoader = task;
	                        task.execute(item.uri);
                        } else {
                            // A stream marked bad skips the request and shows the dialog with the
                            // empty result.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
	                    trackInfoItem = item;
                        TrackInfoLoader.OnTrackInfoLoadedListener handler = new TrackInfoLoader.OnTrackInfoLoadedListener() {
	                        @Override
	                        public void onTrackInfoLoaded(DownloadResult result)
	                        {
		                        showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
	                        AssetTrackInfoTask task = new AssetTrackInfoTask(handler);
	                        trackInfoLoader = task;
	                        try {
		                        // The asset path is the playlist folder plus the uri: folder audio
		                        // and uri ep1.mp3 open audio/ep1.mp3, and a null or empty folder
		                        // leaves the uri as it is.
		                        String fileName = item.uri;
		                        String path = playlist != null ? playlist.folder : null;
		                        if (path != null && !"".equals(path)) {
			                        fileName = path + "/" + fileName;
		                        }
		                        task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                // A missing asset clears the loader state and reports the uri in a
                                // toast posted to the UI thread.
                                e.printStackTrace();
	                            trackInfoLoader = null;
	                            trackInfoItem = null;
                                if (uiHandler != null) {
	                                uiHandler.post(new Runnable() {
		                                @Override
		                                public void run()
		                                {
			                                String msg = getString(R.string.error_unable_to_read_track_info, item.uri);
			                                Toast.makeText(Podcast27089.this, msg, Toast.LENGTH_LONG).show();
                                        }
	                                });
                                }
                            }
                        } else {
	                        LocalTrackInfoTask task = new LocalTrackInfoTask(handler);
	                        trackInfoLoader = task;
	                        task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item to load, an error toast is posted instead.
                    if (uiHandler != null) {
	                    uiHandler.post(new Runnable() {
		                    @Override
		                    public void run()
		                    {
			                    Toast.makeText(Podcast27089.this, R.string.error_unable_to_read_track_info, Toast.LENGTH_LONG).show();
                            }
	                    });
                    }
                }

		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * in progressWhenReady so onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		boolean progress;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progress = false;
		} else {
			progress = true;
		}
		progressWhenReady = progress;
	}

	/**
	 * Collapses the action view if one is present and drops any recorded request.
	 */
	private void stopRefreshAnimation() {
        if (refreshItem != null) {
	        MenuItemCompat.collapseActionView(refreshItem);
        }
		progressWhenReady = false;
	}

    /**
     * Starts from SEQUENTIAL; the playlist and service fallbacks below are reached only when that
     * value is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
        return shuffleMode;
    }

	/**
	 * Background pass that brings the cache flags into line with the files on disk, the storage
	 * and network state and the service's play state; it returns Boolean true when any cache entry was
	 * changed.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		public CacheUpdateTask() {
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs off the main thread and reads playlist and audioService directly, with
		 * audioCacheService copied once into a local. With the audio service bound it also syncs
		 * each row's play state; without it, only the downloaded flags are checked. Both loops
		 * stop early when the task is cancelled.
		 */
		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean updated = false;
			final AudioCacheService audioCacheService = Podcast27089.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// cachePreference holds whether external storage is available, and
				// cacheOnlyPreference whether the network is.
				boolean cachePreference = CachePreferences.isExternalStorageAvailable();
				boolean cacheOnlyPreference = NetworkChecks.isAvailable();

				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// An empty item never matches, so no row is marked as playing when another playlist is active.
					AudioItem activeItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentPlayItem = item.isSameItem(activeItem);

							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Rules per cached row: a downloaded flag is dropped when
								// storage is not mounted or the file is gone. A DOWNLOADED status
								// without the flag becomes downloaded if the file exists,
								// otherwise NONE. With a network, QUEUED remote non-live
								// items start downloading. PLAYING or STREAMING on any row other
								// than the service's current item becomes STOPPED.
								if (cacheItem.filePresent) {
									// Example: a row flagged as present whose file was deleted, or
									// whose storage is unavailable, has its flag cleared and marks
									// the pass as updated.
									if (!(cachePreference && isCachedFileAvailable(cacheItem.fileName))) {
										audioCacheService.setFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cachePreference && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setFlag(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}

									updated = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads start only while the network is available, and
								// starting them does not count as an update.
								if (cacheOnlyPreference && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.startDownload(item.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!playingThisPlaylist || !isCurrentPlayItem) {
										audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}

							// The service's current row becomes STREAMING or PLAYING while playing
							// and PAUSED while paused, and is left as it is when stopped. This
							// check sits outside the isCached test, so the current row is updated
							// even before it is cached.
							boolean isPlayItem = playingThisPlaylist && isCurrentPlayItem;
							if (isPlayItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
										updated = true;
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
										updated = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.filePresent) {
									if (!(cachePreference && isCachedFileAvailable(cacheItem.fileName))) {
										audioCacheService.setFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cachePreference && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setFlag(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return Boolean.valueOf(updated);
		}

		@Override
		protected void onPostExecute(Object o)
		{
			// The rows are redrawn only when the pass changed something and the task was not
			// cancelled.
			boolean updated = ((Boolean) o).booleanValue();

			if (!isCancelled() && updated) {
				if (recyclerView != null) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
                        a.notifyDataSetChanged();
                    }
				}
			}
		}

	}

    /**
     * True when the service holds a playlist that isSameAs this screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible (an empty list, for example), is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
	  				if (playlist != null) {
		  				editor.putString("playerState", playlist.playState.name());
		  				editor.putInt("currentTrack", playlist.getCurrentIndex());
	  				}
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads back only listIndex; the stored play state and current track are not used here.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

	/**
	 * Installs or updates the adapter, restores the scroll position and handles pending auto-play.
	 * The adapter is created once, with this activity as its three listeners and with the cache
	 * service, which is null until bound; later calls swap in the playlist and, when bound, the
	 * cache snapshot.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
	                this,
	                this,
	                playlist,
	                audioCacheService,
	                R.layout.podcast_list_row_podcast27089));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
		}

        restoreScrollPosition();

		// Auto-play needs both playlist and service. A running player is not interrupted, and a
		// paused one only when it holds another playlist; autoPlayTrack is cleared whether or not
		// it played.
		if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

	/**
	 * Builds the row menu with the action code as group and the row as item id. A remote row not
	 * yet cached gets download, cancel, stream, pause, stop and rewind entries depending on its
	 * cache state. Any other row gets play, pause, stop, rewind and delete based on the playlist's
	 * play state. Share, track info and the three sound entries follow for every valid row.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean currentPodcast = true;
                if (audioItem != null
                        && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasFile(audioItem.uri)) {
                    // Allow download if the track is not in the cache.
                    if (cacheActionsEnabled) {
                        String fromUri = audioItem.uri;
                        CacheItem.CacheStatus cacheStatus;
                        // Download is offered unless the row is queued, downloading, downloaded or
                        // playing, and Download & play is also hidden while streaming; for
                        // example, status NONE shows both entries.
                        boolean canDownload = audioCacheService != null
                                && (cacheStatus = audioCacheService.getState(fromUri)) != CacheItem.CacheStatus.QUEUED
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                                && cacheStatus != CacheItem.CacheStatus.PLAYING;

                        if (canDownload) {
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Always offer to cancel an active download.
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getState(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the row is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // currentPodcast stays true only for the service's current row in this
                    // playlist.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        currentPodcast = false;
                    }

                    if (currentPodcast && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // On the current row, stop is offered while playing or paused, and rewind
                    // while the live position is past 0; on other rows, rewind depends on the
                    // stored cache progress.
                    if (currentPodcast && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        // Offer to rewind the active audio position.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        // Offer to rewind a stored cache position.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        currentPodcast = false;
                    }

                    // This branch reads the local playlist's play state, not the service's, to
                    // choose among play, pause and stop.
                    AudioService.PlayState playState = playlist.playState;
                    if (!currentPodcast || playState != AudioService.PlayState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (currentPodcast) {
                        if (playState == AudioService.PlayState.Playing || playState == AudioService.PlayState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playState != AudioService.PlayState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache service holds a file for the uri.
                    if (audioItem != null && audioCacheService.hasFile(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // These entries do not depend on the cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (ringtoneEnabled) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm);
            }
        }
    }

	/**
	 * Publishes the playlist in the manager's static slot and asks the manager to write it to
	 * Podcast27089_playlist.json; the PLAYLIST_SAVED reply changes nothing here.
	 */
	private void savePlaylist() {
		Intent saveIntent =
				new Intent("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.action.SAVE",
						null,
						this,
						Podcast27089_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27089_playlist.json");
		Podcast27089_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's id, kind, shuffle and repeat
	 * modes and episode class. It then asks the manager to fill the playlist from the four
	 * resource arrays and save the result. The EXPANDED reply installs the list, and both EXPANDED
	 * and ERROR_EXPANDING stop the animation started at the end.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.mivorio.dev626263.app690063.Podcast27089.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Podcast27089_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast27089/podcast_playlist_3";
        playlistBuilder.kind = Playlist.PlaylistKind.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27089_Episode";
        Podcast27089_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27089_track_files);

		expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27089_track_titles);

		expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27089_track_descriptions);

		expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27089_track_types);

		expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27089_playlist.json");

		expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Moves the local cursor, hands the playlist to the service and sends a PLAY intent for the
	 * row. The item comes from the adapter, so nothing plays before an adapter exists or without a
	 * bound service.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
        }

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = playlistAdapter != null
				? playlistAdapter.getItem(trackIndex)
				: null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent playIntent =
						new Intent(audioService.getPlayAction(),
								null,
								Podcast27089.this,
								audioService.getClass());
				playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);

				if (audioCacheService != null) {
					// Stored progress becomes SEEK_TO so playback picks up at the stored offset:
					// progress 90000 is sent as 90000, and a negative value sends no extra.
					int offset = audioCacheService.getProgress(audioItem.uri);

					if (offset >= 0) {
						playIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", offset);
					}
				}

				startService(playIntent);

				titleView = null;

				// If the binding was lost, the same intent is used to bind again, with
				// serviceStarting set as in onStart.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Names the sound kind for toasts; any value other than the three RingtoneManager types throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String label;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

    /**
     * Trace: Podcast lowercased is podcast, and adding _ and event gives podcast_event.
     */
    static private String getEventName()
    {
        String audioType = "Podcast".toLowerCase();
        return audioType + '_' + "event";
    }

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * PHONE_TYPE_NONE means no phone radio. When no TelephonyManager is returned, the device
     * counts as having one, so ringtones are not refused.
     */
    private boolean hasCellularPhone() {
        boolean hasCellular;
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            int phoneType = tManager.getPhoneType();
            hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasCellular = true;
        }

        return hasCellular;
    }

}
