/*
 * Shows a podcast's episode list and runs playback, downloads and per-track actions for it. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Podcast27094_PlaylistManager, which replies by local broadcast and passes playlists through its
 * static current playlist. Playback goes through a bound AudioService and downloads through a
 * bound AudioCacheService; both are bound, and four broadcast receivers registered, in onStart,
 * and all are released in onStop. A background CacheRefreshTask keeps each row's cache status in
 * line with files on disk and with what the service plays. Row context menus offer playback,
 * download, sharing, a track info dialog and setting ringtone, notification or alarm sounds.
 */
package com.mivorio.dev626263.app690063;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev626263.app690063.AudioService.PlayState;
import com.mivorio.dev626263.app690063.CacheItem.CacheStatus;
import com.mivorio.dev626263.app690063.Playlist.AdvanceMode;
import com.mivorio.dev626263.app690063.Playlist.PlaylistBuilder;
import com.mivorio.dev626263.app690063.Playlist.PlaylistKind;
import com.mivorio.dev626263.app690063.Playlist.RepeatMode;
import com.mivorio.dev626263.app690063.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the play, pause, stop, previous, next and indicator views handled
 * in onClick. It also receives row clicks and row context-menu requests from PlaylistAdapter,
 * which gets this activity in refreshAdapter.
 */
public class Podcast27094 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Name of the stored playlist file. The same name goes into the LOAD, EXPAND and SAVE intents
	 * and into the load intent nested in play intents, so all of them refer to one stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Podcast27094_playlist.json";

    /* Player type value used by this activity. */
    private static final int PLAYER_TYPE_MIVORIO = 2;

    /* Context menu groups. */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Group ids are the switch keys in onContextItemSelected, while each entry's item id carries
     * the track index, so the group id alone must identify the action and the values must stay
     * distinct.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * If true, show context menu item to download and play files.
	 */
	private static boolean downloadAndPlayEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * theme is active.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();


    /* Current swatch color required when starting sharing. */
    int swatchColor = -1;

    /* Track currently having its info retrieved. */
    AudioItem pendingTrack;
    /* Task to get track info. */
    TrackInfoLoader currentTrackTask;
    /* Last HTML loaded from server. */
    volatile String lastHtml;
    /* If true, we are showing the track info dialog. */
    boolean trackInfoShowing;
    /* Track info table rows. */
    String trackInfoTitle;
    /**
     * Together with trackInfoTitle these strings fill the sections of the track info dialog in
     * onPrepareDialog; a null or empty value hides that section's heading, line and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Multi-line listener and bitrate summary built by showTrackInfo from server data; set to
     * empty when no data came back.
     */
    String trackInfoShoutcast;
    String trackInfoYear;
    /* Scroll position for track info view. */
    int trackInfoScrollY;
    /* View for track info. */
    private View trackInfoView;
	/* UI handler to use for updates. */
    private final Handler uiHandler = new Handler();

    /* The toolbar menu item for refreshing the track list. */
    private MenuItem refreshMenuItem;
    /* The current playlist, or null if there is none. */
    private Playlist playlist;
    /* The type of player to use for the next song. */
    private PlayMode playerType = PlayMode.STREAM;
    /* Service for playing tracks. */
    private AudioService audioService;
    /* Receiver to get broadcasts from AudioService. */
    private AudioServiceReceiver audioReceiver;
    /* Status bar text */
    private String statusText;
    /* TextView for status bar text. */
    private TextView titleView;
    /* SeekBar showing progress of current track. */
    private SeekBar seekBar;
    /* Simple Toast to show help, to reuse. */
    private Toast toast = null;
    /* Broadcast manager for sending and receiving status. */
    private LocalBroadcastManager broadcastManager;
    /* True if the refresh spinner should be shown once the menu item is ready. */
    private boolean refreshInProgress;
    /* True if refresh item is needed. */
    private boolean refreshNeeded;
    /* True if retaining instance. */
    private boolean retainingInstance;
    /* Must be true for the ringtone context menu action to be handled. */
    private boolean ringtonePermissionPending = true;
    /* Must be true for the notification sound context menu action to be handled. */
    private boolean notificationPermissionPending = true;
    /* Must be true for the alarm sound context menu action to be handled. */
    private boolean alarmPermissionPending = true;
    /* True if binding to the audio service has been requested. */
    private boolean audioBindRequested = false;
    /* True if audio service is bound to this activity. */
    private boolean audioBound = false;
    /* True if playlist is generated from resources and needs expanding. */
    private boolean playlistExpandable;
    /* True if we should automatically play when the audio service appears. */
    private boolean autoPlayPending;
    /* Index of track to select when autoplaying. */
    private int autoPlayTrack = -1;
    /* Request code of a pending ringtone request, or -1. */
    private int pendingRequestCode = -1;
    /* Track index of a pending ringtone request, or -1. */
    private int pendingRequestId = -1;
    /* Recycler view for displaying tracks. */
    protected RecyclerView recyclerView;
    /* LayoutManager to manage items of recycler adapter. */
    protected LinearLayoutManager layoutManager;
    /* Cache service for downloading and playing files. */
    private AudioCacheService audioCacheService;
    /* Receiver to get broadcasts from SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;
    /* Receiver to get broadcasts from PlaylistManager. */
    private PlaylistManagerReceiver playlistReceiver;
    /* True if audiocacheservice is bound to this activity. */
    private boolean cacheBound;
    /* True if we have already tried to connect to the AudioCacheService. */
    private boolean cacheStartRequested;
    /* Receiver to get broadcasts from AudioCacheService. */
    private AudioCacheServiceReceiver cacheReceiver;
    /* Task to refresh cache info. */
    private CacheRefreshTask cacheRefreshTask;
    /* Current snapshot from AudioCacheService. */
    private CacheSnapshot pendingCacheItem;

    /**
     * Set by onToolbarSwatchReady unless the color passed is -1, which is treated as no color.
     */
    private int toolbarSwatch;
    private int primarySwatch = -536870913;
    private int accentSwatch = -536870913;
    /* True if share icon is shown. */
    private boolean shareIconShown = true;

    /* TextView showing current position of current track. */
    private TextView currentTimeView;

    /* True if share action is enabled. */
    private boolean shareEnabled = true;

    /* Visibility to apply at the next blink. */
    private boolean blinkVisible = false;

    /**
     * Rotation of the default display, read at the end of onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /* Timer to blink TextView. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each run applies blinkVisible to currentTimeView and then flips the flag, so two runs in
        // a row bring the view back to where it started.
        @Override
        public void run() {
            // Does nothing, and leaves blinkVisible unchanged, until setCurrentTimeText has looked
            // the view up and cached it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Updates the seek bar and time text while a track is playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, shows it on the seek bar and as text, then posts itself
        // again one second later for as long as the service reports playing. Once playback stops
        // the chain ends and the runnable has to be posted again to resume updates.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as no position: the bar receives -1 and the text
                    // shows "0:00" instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through seekBar runs the next update on the view's thread; the
                        // 1000 ms delay gives one update per second.
                        seekBar.postDelayed(Podcast27094.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        // Only the background color is kept; -1 leaves the previous toolbarSwatch in place.
        if (swatchBackgroundColor != -1) {
            this.toolbarSwatch = swatchBackgroundColor;
        }
    }

    /**
     * Wraps the play intent so another component can start AudioService later. With flags 0, an
     * existing PendingIntent with the same request code and an equal intent would be returned with
     * its old extras, which is why callers pass a fresh code from RequestCodes.nextRequestCode().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        PendingIntent intent = PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0
        );
        return intent;
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, PLAYER_TYPE_MIVORIO, the
     * playlist id when a playlist is given, the playlist manager's action prefix and an optional
     * title. It also nests a PendingIntent that runs the manager's load intent for
     * PLAYLIST_FILE_NAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", PLAYER_TYPE_MIVORIO);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_MANAGER_PREFIX", Podcast27094_PlaylistManager.getActionPrefix());
        // Null and empty titles are left out instead of being stored as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev626263.app690063.extra.TITLE", title);
        }
        Intent loadIntent = Podcast27094_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        // The nested load intent gets its own request code so it does not match another
        // PendingIntent made for an earlier play request.
        intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.nextRequestCode(), loadIntent, 0));

        return intent;
    }

    /**
     * Describe a track.
     * @param track Track to describe, may be null.
     * @return A "listening to" text for the track.
     */
    private String describeTrack(AudioItem track) {
        // Builds "title (artist, album, date) uri". For title "T", artist "A", album "B" and a
        // parsable date, the text is "T (A, B, date) uri"; with only album "B" it is "T (B) uri".
        // An empty title falls back to the uri alone, and a null track gives an empty description.
        String description = "";
        if (track != null) {
            String trackTitle = track.title;
            String artist = track.artist;
            String album = track.album;
            String releaseDate = track.date;
            // Only a non-empty title gets the bracketed details and the uri appended; otherwise
            // the description is just the uri, when there is one.
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
                if (hasArtist || hasAlbum || hasReleaseDate) {
                    String artistText = trackTitle + " (";
                    if (hasArtist) {
                        artistText += artist;
                        if (hasAlbum) {
                            artistText += ", " + album;
                        }
                        if (hasReleaseDate) {
                            // A date DateParser cannot parse returns null and is left out.
                            // Otherwise formatDateTime shows the date with month and weekday names
                            // abbreviated, as the two flags ask.
                            Date releaseDateObject = DateParser.parse(releaseDate);
                            if (releaseDateObject != null) artistText += ", " + DateUtils.formatDateTime(this, releaseDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        artistText += album;
                        if (hasReleaseDate) {
                            Date releaseDateObject = DateParser.parse(releaseDate);
                            if (releaseDateObject != null) artistText += ", " + DateUtils.formatDateTime(this, releaseDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasReleaseDate) {
                        Date releaseDateObject = DateParser.parse(releaseDate);
                        if (releaseDateObject != null) artistText += DateUtils.formatDateTime(this, releaseDateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    artistText += ")";
                    trackTitle = artistText;
                }
                // trackTitle is non-empty at this point, so a space separates it from the uri.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += track.uri;
                description = trackTitle;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // The listening_to resource wraps the description as its argument, so even an empty
        // description yields that resource's text.
        return getString(R.string.listening_to, description);
    }

    /**
     * Create ServiceConnection for managing service connections.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and reconciles playlists. A service with
        // no playlist, or an empty one, gets this playlist. A service already holding the same
        // playlist has its instance adopted here and in the adapter. A service holding a different
        // playlist is left alone. Afterwards the cache refresh starts and any pending autoplay
        // runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Reconciling and autoplay need both a playlist and the service; when the playlist has
            // not arrived yet, PlaylistManagerReceiver and refreshAdapter do this work later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_MIVORIO;
                    audioService.setActive(true);
                } else {
                    // From here on the activity and the service refer to one Playlist object, so
                    // changes either side makes to it are seen by the other.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_MIVORIO;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
				// Cache statuses depend on which item the service reports as current, so they are
				// recomputed once the service is known.
				startCacheRefresh();
                // An AutoPlayTrack index from the launching intent takes precedence over
                // autoPlayPending, which starts track 0. Both are cleared so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can decide on the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            audioBound = false;
        }
    };

    /**
     * Create ServiceConnection for managing audio cache service connections.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects audio_cache.dat and merges Podcast27094_cache.dat into it, hands the service to
        // the adapter as its cache snapshot, and starts a refresh. The same two names appear in
        // onStart and in AudioCacheServiceReceiver's LOADED check, so a change here must be made
        // in all three places.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast27094_cache.dat");
            // Reactivates the audio service only when it already holds this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
			startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The snapshot is removed from the adapter so rows stop reading cache state from a
            // service that is gone.
            cacheBound = false;
            pendingCacheItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // True only when parentHelper reports the "material" theme as active for this activity.
        return parentHelper.isThemeActive(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Opens the episode detail activity for the clicked row. The playlist goes through the
     * manager's static current playlist rather than the intent, so it is set before launch. The
     * launch runs through AdHelper.showInterstitial with an AdLaunchAction wrapping the intent.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(Podcast27094.this, Podcast27094_Episode.class);
        // CLEAR_TOP reuses an episode activity already on the back stack and removes anything
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast27094_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(Podcast27094.this, new AdLaunchAction(this, intent));
    }

	private static String getAnalyticsEvent() {
		// Returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

    /**
     * Clears the loader and pending track at once, then posts the dialog work to uiHandler, which
     * belongs to the thread that constructed the activity. The posted step removes progress dialog
     * 3, fills the trackInfo fields and shows dialog 2, whose views onPrepareDialog fills from
     * those fields.
     */
    private void showTrackInfo(final AudioItem track, final DownloadResult result) {
        currentTrackTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of progress bar.
                    removeDialog(3);
                    // DownloadResult.empty() is compared by identity. That value and null both mean
                    // there is no server data, so only the title is used.
                    if (result != null && result != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: title "T" with stream title "S" gives "T", a blank line, then
                        // "S"; an empty stream title leaves just "T".
                        trackInfoTitle = result.getStreamTitle().length() > 0 ? track.title + eol + eol + result.getStreamTitle() : track.title;
                        // A streamStatus of 0 reads as offline and any other value as online. The
                        // current listener, peak, max and bitrate lines follow, each ended by a
                        // line separator except the last.
                        String shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The scroll offset is reset to the top for a new track; only a restored state
                    // brings back an earlier offset.
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog creates the dialog once but calls onPrepareDialog on every show,
                    // which is where the fields set above reach the views.
                    showDialog(2);
                    isDifferentFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by button id.
     * cancelListener covers back presses and outside touches, which produce no button click.
     */
    private void showPermissionDialog(final String explanation, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(explanation).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();

    }

	/**
	 * False for null or a value equal to lastHtml, true otherwise. onPrepareDialog uses it to
	 * decide whether a stream's page is fetched again or the empty result is shown.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		if (html == null || html.equals(lastHtml)) {
			return false;
		}
		return true;
	}

    /**
     * Stores the request so onActivityResult can resume it, then explains why the permission is
     * needed. On OK it opens the system write-settings screen for this package with request code
     * 50. Any other button, or a cancel, clears both pending values so a later result finds
     * nothing to resume.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestId) {
        pendingRequestCode = requestCode;
        pendingRequestId = requestId;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev626263.app690063"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestId = -1;
                    }
                });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing trackInfoShowing stops onPrepareDialog from refilling
                                // the view and stops onSaveInstanceState from recording a scroll
                                // offset.
                                trackInfoShowing = false;
                            }
                        }
                ).setOnCancelListener(
                        (DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        }
                ).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running loader and forgets
                        // the pending track. removeDialog drops the dialog from the managed set,
                        // so showDialog(3) creates it anew next time.
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Track info
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, shoutcast and description repeat one pattern: a
                    // non-empty value shows the heading, line and text, and an empty or null one
                    // sets all three to GONE.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has taken in the new
                            // text, so trackInfoScrollY restored after recreation applies to the
                            // full content.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Track info progress
                final AudioItem track = pendingTrack;
                // A local copy is used because the listeners and the IOException path refer to
                // this track after pendingTrack has been cleared by showTrackInfo or by
                // cancelling.
                if (track != null) {
                    // Live streams fetch metadata from the track uri with RemoteTrackInfoTask, but
                    // only when the uri differs from lastHtml. Otherwise showTrackInfo gets
                    // DownloadResult.empty() and shows the title alone.
                    if (track.type.isLiveStream()) {
                        // Stream
                        String htmlPage = track.uri;
                        if (isDifferentFromLastHtml(htmlPage)) {
                            pendingTrack = track;
                            TrackInfoLoader.OnTrackInfoLoadedListener action = new TrackInfoLoader.OnTrackInfoLoadedListener() {
                                @Override
                                public void onTrackInfoLoaded(DownloadResult result) {
                                    showTrackInfo(track, result);
                                }
                            };
                            RemoteTrackInfoTask trackTask = new RemoteTrackInfoTask(action);
                            currentTrackTask = trackTask;
                            trackTask.execute(new String[]{htmlPage});
                        } else {
                            showTrackInfo(track, DownloadResult.empty());
                        }
                    } else {
                        // Audio
                        pendingTrack = track;
                        TrackInfoLoader.OnTrackInfoLoadedListener action = new TrackInfoLoader.OnTrackInfoLoadedListener() {
                            @Override
                            public void onTrackInfoLoaded(DownloadResult result) {
                                showTrackInfo(track, result);
                            }
                        };
                        // Asset tracks are opened with AssetManager.openFd, prefixed with the
                        // playlist folder when one is set: folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3". Other tracks are read from their uri by
                        // LocalTrackInfoTask.
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTrackTask = new AssetTrackInfoTask(action);
                            currentTrackTask = assetTrackTask;
                            try {
                                String uri = track.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                assetTrackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTrackTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalTrackInfoTask fileTrackTask = new LocalTrackInfoTask(action);
                            currentTrackTask = fileTrackTask;
                            fileTrackTask.execute(new String[]{track.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With nothing to look up, the progress dialog is removed and an error toast
                    // shown.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Get rid of progress bar.
                            removeDialog(3);
                            Toast.makeText(Podcast27094.this, getString(R.string.error_track_info_not_displayable), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }


    /**
     * Remembers the text for onSaveInstanceState and shows it in track_title. The view is looked
     * up lazily because playTrack and onStop set titleView to null, which forces a fresh lookup.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks up time_current on first use and caches it; blinkTask also uses this cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and playlist when present, and stores its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences file. A non-empty toastText is shown in
     * one reused Toast, so quick repeated taps replace the message instead of queuing several
     * toasts.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev626263.app690063.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Start playing a track in the play list.
     * @param trackIndex Index of track to play.
     */
    private void playTrack(int trackIndex) {
		// Sets the playlist's current index. Then, if the adapter has an item at that index and
		// the service is known, it hands the playlist to the service and sends a PLAY intent. A
		// saved cache progress of 0 or more for the uri goes along as SEEK_TO so playback resumes
		// there; negative values are left out.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_MIVORIO;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(trackItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Clearing titleView makes setStatusText look the view up again.
            titleView = null;
            // When the connection has been lost while audioService is still set, the service is
            // bound again with the same intent so onServiceConnected can finish setup.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set a ringtone.
     * @param trackNumber Index of the track in the current playlist.
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setRingtone(int trackNumber, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own
        // toast. On success SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackNumber)) {
                    trackItem = playlist.getItem(trackNumber);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int r;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                r = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                r = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                r = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(r);
    }

    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // gives false.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        // MEDIA_MOUNTED means mounted for reading and writing; read-only mounts and every other
        // state count as not mounted.
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Display an indeterminate refresh spinner in the Actionbar.
     */
    private void showRefreshAction() {
        // When the menu item does not exist yet, refreshInProgress records the request, and
        // onCreateOptionsMenu calls this method again once the item is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Hide the indeterminate refresh spinner in the Actionbar.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item so a later onCreateOptionsMenu does not bring the
        // spinner back.
        refreshInProgress = false;
    }

    /**
     * Expand a Playlist from a resource definition, and queue an intent to play it.
     */
    private void expandPlaylist() {
        // Sets the manager's current playlist to one built with the id, kind, modes and detail
        // activity but without addTracks. It then asks the manager to expand it from the four
        // track resource arrays and save the result to PLAYLIST_FILE_NAME. PlaylistManagerReceiver
        // hides the spinner shown here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent serviceIntent = new Intent("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27094_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// Same id as the playlist built in onCreate.
		builder.id = "Podcast27094/podcast_playlist_7";
		builder.kind = PlaylistKind.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27094_Episode";
        Podcast27094_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27094_track_files);
        serviceIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27094_track_titles);
        serviceIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27094_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27094_track_types);
        serviceIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Creates the PlaylistAdapter on first use, passing this activity three times along with the
     * playlist, the cache service and the row layout. Later calls only swap in the playlist and
     * cache snapshot. It then restores the saved scroll position and may start autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast27094
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        restoreListPosition();
        // Autoplay is decided only when both playlist and service exist; otherwise the pending
        // values wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean shouldStart;
            if (autoPlayTrack >= 0) {
                boolean isLoadedSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads !isActive() || (isPaused() &&
                // !isLoadedSamePlaylist). Playback starts when the service is stopped, or when
                // it is paused on some other playlist. A service paused on this same playlist is
                // left as it is.
                shouldStart = !audioService.isActive() || audioService.isPaused() && !isLoadedSamePlaylist;
                if (shouldStart) {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is cleared even when playback was not started, so it applies
                // at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isLoadedSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                shouldStart = !audioService.isActive() || audioService.isPaused() && !isLoadedSamePlaylist;
                if (shouldStart) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, returning here skips clearing autoPlayPending, which is
                // already false.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL, the value result starts with. expandPlaylist, onCreate and
     * PlaylistManagerReceiver apply it to each playlist they build or load.
     */
    private ShuffleMode getPlayOrder() {
        ShuffleMode result = ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static current playlist, so that is set before
        // the SAVE intent goes out. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
        // reply.
        Intent serviceIntent = new Intent("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.action.SAVE", null, this, Podcast27094_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast27094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition in this activity's private preferences,
        // or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (no row fully visible) stored as 0,
     * plus the playlist's play state name and current index. onPause and the refresh menu item
     * call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs this one; whether audio is actually
        // playing is not checked.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Below API level M there is no runtime write-settings grant to check, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Replaces cacheRefreshTask with a new task and runs it; only the latest task is the one
     * onStop cancels. AsyncTask.execute runs tasks one at a time on the shared serial executor, so
     * refreshes queue behind each other.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Bring a newly loaded playlist in line with the playlist of the audio service.
     */
    private void syncWithService(Playlist newPlaylist) {
        // When the service holds a playlist, this copies its play state to newPlaylist and, for
        // the same playlist under another instance, carries the current position across. If the
        // service's playlist is not isEqualTo the current one and not isSameAs newPlaylist, it
        // returns and the service keeps its playlist. In every other case newPlaylist is handed to
        // the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.emptyPlaylist();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 whose item matches the service's current item keeps
                    // 3. If the index is -1 or the items differ, the current item's position in
                    // newPlaylist is used, found by item first and by uri as fallback.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves newPlaylist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_MIVORIO;
        }
    }

    /**
     * Brings each playlist item's cache entry in line with the files on disk and with what the
     * service plays. It returns true when any entry changed, so onPostExecute redraws the list. It
     * reads activity fields such as playlist and audioService from the worker thread and checks
     * for cancellation between items.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

		@Override
		protected void onCancelled() {
		}

		@Override
        protected Boolean doInBackground(Void... params) {
            // A local copy of the service is used, so onStop setting the field to null during the
            // pass does not affect it.
            AudioCacheService audioCacheService = Podcast27094.this.audioCacheService;
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // With keepOffline false every fileExists test below is false, so each cached
                // entry loses its offline flag and DOWNLOADED entries drop to NONE.
                boolean keepOffline = CachePreferences.isExternalStorageAvailable();
                // Queued downloads start only when the network is available.
                boolean autoDownload = NetworkChecks.isAvailable();
                if (audioService != null) {
                    boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, empty() stands in as the
                    // current item, so no track here is treated as current.
                    AudioItem currentItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i=0; i<n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A filePresent entry whose file is gone loses its flag. A
                                // DOWNLOADED entry gains the flag when its file is found,
                                // otherwise drops to NONE. Example: fileName "x.mp3" with no file
                                // at getFilePath("x.mp3") and status DOWNLOADED becomes NONE.
                                if (cacheItem.filePresent) {
                                    // If keepOffline is false, offline copies must be purged.
                                    boolean fileExists = keepOffline && (audioCacheService != null && cacheItem.fileName != null &&
                                                                         cacheItem.fileName.length() > 0 &&
                                                                         new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean fileExists = keepOffline && (audioCacheService != null && cacheItem.fileName != null &&
                                                                         cacheItem.fileName.length() > 0 &&
                                                                         new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    // If the file exists, mark it as an offline copy.
                                    if (fileExists) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheStatus status = cacheItem.status;
                                // Queued downloads start only for remote, non-live items. A
                                // PLAYING or STREAMING entry that is no longer the service's
                                // current item is set to STOPPED.
                                if (autoDownload && status == CacheStatus.QUEUED) {
                                    // If Download & Play has been queued, start downloading now.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!playlistMatch || !isCurrentItem)) {
                                    // If we finished playing, set status to STOPPED.
                                    audioCacheService.setState(uri, CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // Check current status to see if it has changed.
                            CacheStatus status = null;
                            // For the service's current item the entry mirrors the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // untouched otherwise. This runs whether or not the uri was cached
                            // before.
                            if (playlistMatch && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheStatus.STREAMING;
                                    } else {
                                        status = CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheStatus.PAUSED;
                                }
                                if (status != null) {
                                    audioCacheService.setState(uri, status);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just refresh the cache.
                    int n = playlist.size();
                    // Without a known service only the file checks run; play states are left as
                    // they are.
                    for (int i=0; i<n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.filePresent) {
                                    boolean fileExists = keepOffline && (audioCacheService != null && cacheItem.fileName != null &&
                                                                         cacheItem.fileName.length() > 0 &&
                                                                         new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean fileExists = keepOffline && (audioCacheService != null && cacheItem.fileName != null &&
                                                                         cacheItem.fileName.length() > 0 &&
                                                                         new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    // If the file exists, mark it as an offline copy.
                                    if (fileExists) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isCacheUpdated) {
            // Skips the redraw when cancelled or when nothing changed; notifyDataSetChanged
            // rebinds every row.
            if (!isCancelled() && isCacheUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles cache broadcasts delivered by the local broadcast manager, registered in onStart and
     * removed in onStop. Status changes redraw the list, deleting a track of this playlist shows a
     * toast, a finished load of either cache file restarts the refresh, and errors with text
     * appear as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(action)
                       || "com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int i = playlist.indexOfUri(fromUri);
                        // The toast appears only when the deleted uri belongs to this playlist.
                        if (i != -1) {
                            Toast.makeText(Podcast27094.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");
                if (filename != null) {
                    // Must match the file names passed to selectFile and loadAndMerge. Other files
                    // finishing loading do not refresh this list.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast27094_cache.dat")) {
                        startCacheRefresh();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast27094.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Create a BroadcastReceiver for messages from this Activity's AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback started from another playlist does not move this seek bar or status text.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // A state change redraws every row so their play indicators follow the service.
            if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
                int player = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the new position in SEEK_POSITION, defaulting to 0 when
                // absent.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                // The error text replaces the status text, which is also saved across recreation.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Helper class to receive completion notice after ringtone for a track has been set.
     */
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
     * Helper class to reload playlist after PlaylistManager reports it has been expanded or loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded playlist replaces the field, gets repeat OFF and the play order
         * from getPlayOrder, is synced with the service and shown. A load that found no usable
         * file triggers expandPlaylist. Only the loaded case saves the playlist again, and only
         * the expanded case and an ERROR_EXPANDING status hide the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; a service without a playlist counts as a match.
                boolean isLoadedSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playOrder = getPlayOrder();
                // The manager passes its result through its static current playlist, not the
                // intent.
                Playlist loadedPlaylist = Podcast27094_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // When the service held the old playlist or none, it is pointed at the new
                    // instance, even in cases where syncWithService returned early.
                    if (isLoadedSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MIVORIO;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isLoadedSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast27094_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncWithService(playlist);
                    refreshAdapter();
                    if (isLoadedSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MIVORIO;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus does not
                    // define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item shows only when the service holds this playlist and the
        // playlist's current index is not -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlaylistPlaying && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Builds the row menu from the track's state. Local, non-remote or already stored items get
	 * play, pause, stop, rewind and delete as the service state allows. Remote items not stored
	 * get download, cancel and stream options by cache status. Share, info and the three sound
	 * entries follow for any valid index, and each entry's item id is the track index.
	 */
	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            // Without the cache service only the share, info and sound entries are added.
            if (audioCacheService != null) {
                if (item == null || !item.isRemote() || item.isLocalFile() || audioCacheService.hasFile(item.uri)) {
                    boolean currentItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    PlayState playState = playlist.playState;
                    // Play is offered unless this row is the service's current track and already
                    // Playing.
                    if (!currentItem || playState != PlayState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (currentItem) {
                        if (playState == PlayState.Playing || playState == PlayState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playState != PlayState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind appears for the current track once the service position is past
                        // 0, and for other tracks once a stored progress above 0 exists.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadAndPlayEnabled) {
                        String uri = item.uri;
						boolean canEnqueue = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getState(uri);
							// Enqueueing is blocked while an entry is QUEUED, DOWNLOADING,
							// DOWNLOADED or PLAYING; a STREAMING entry still gets Download but not
							// Download & Play.
							canEnqueue = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
									&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
						}
                        if (canEnqueue) {
							CacheStatus status = audioCacheService.getState(item.uri);
                            if (status != CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_CACHE, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
					boolean canCancel = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getState(uri);
						// Cancel is offered only while the download is running.
						if (status == CacheStatus.DOWNLOADING) {
							canCancel = true;
						}
					}
                    if (canCancel) {
                        menu.add(CONTEXT_MENU_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uri2 = item.uri;
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getState(uri2);
						// Stream is hidden while streaming, downloading, downloaded or playing; a
						// QUEUED entry, for example, still shows Stream.
						canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
					}
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    boolean currentItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentItem && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            menu.add(CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
            // Each sound entry depends on its own flag, which onContextItemSelected checks again
            // before acting.
            if (ringtonePermissionPending) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationPermissionPending) {
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification);
            }
            if (alarmPermissionPending) {
                menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as the content view when the base activity asks for it.
		setContentView(R.layout.audio_main);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed activity type reported for analytics.
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores track info and refresh state from a saved bundle, and reads
        // any AutoPlayTrack request. It then gets a playlist one of three ways: wait for a load
        // already running, ask the manager to load the stored file when the resources describe an
        // expandable playlist, or build it directly from the resource arrays. Services and
        // receivers are attached in onStart.
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27094_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 marks no color yet; the activity id from ActivityUtils takes its place and is later
		// passed to getActivityName for share text.
		if (swatchColor == -1) {
			swatchColor = ActivityUtils.getActivityId(this);
		}

        boolean restoredInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredInfo = trackInfoShowing;
            // Keys read here must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means an info lookup was interrupted; restoredInfo then
            // selects a maxAge of 0 below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null) {
            // -1 when absent, which refreshAdapter and onServiceConnected treat as no autoplay.
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load already running will report through PlaylistManagerReceiver, so no new one is
        // started; expandability is recomputed only when there is no saved bundle.
        if (Podcast27094_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Podcast27094_track_types,
                                    R.array.Podcast27094_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast27094_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Podcast27094_track_types,
                                    R.array.Podcast27094_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge is 0 while track info is shown or restored, otherwise 86400000 ms, that
                // is 24 hours; the manager receives it as MAX_AGE_MILLISECS.
                long maxAge = trackInfoShowing || restoredInfo ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
					// Non-expandable resources give the whole playlist at once, so the adapter is
					// filled without waiting for the manager.
					PlaylistBuilder builder = new PlaylistBuilder(this);
					builder.id = "Podcast27094/podcast_playlist_7";
					builder = builder.addTracks(this,
							R.array.Podcast27094_track_files,
							R.array.Podcast27094_track_titles,
							R.array.Podcast27094_track_descriptions,
							R.array.Podcast27094_track_types
							);
					builder.kind = PlaylistKind.MANUAL;
					builder.shuffleMode = getPlayOrder();
					builder.repeatMode = RepeatMode.OFF;
                    builder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27094_Episode";
					playlist = builder.build();
                    refreshAdapter();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILE_NAME with maxAge in milliseconds. The answer arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.action.LOAD",
                                    null, this, Podcast27094_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	/**
	 * Inflates the list menu, pins the share item as an always-visible icon when shareIconShown,
	 * and keeps the refresh item only when refreshNeeded. Keeping it lets a spinner requested
	 * earlier through showRefreshAction appear now that refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareIconShown) {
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

		boolean nominal = true;
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			// With refreshMenuItem null, showRefreshAction records requests in refreshInProgress
			// instead of touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Releases what onStart set up: saves an expandable playlist unless a save is already running,
     * cancels the cache refresh, unbinds the audio service, detaches the adapter from the cache,
     * asks the cache service to save, unbinds it and unregisters the four receivers. Clearing the
     * bound and requested flags lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast27094_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling stops the loop between items, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so no redraw happens on a stopped activity.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter must stop reading from the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // requestSave receives the service reference before the field is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setStatusText looks titleView up again on its next use.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Binds AudioService with a START intent unless bound or a bind is pending, starts and binds
     * AudioCacheService once, reloads the cache files when already bound, and registers the cache,
     * audio, ringtone and playlist receivers. Each receiver field is null only before the first
     * start or after onStop, so no receiver is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the preferred play mode from PodcastPreferences each time the activity starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", PLAYER_TYPE_MIVORIO);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheStartRequested prevents a second start and bind while the first connection is still
        // pending.
        if (cacheBound || cacheStartRequested) {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast27094_cache.dat");
            }
        } else {
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // startService keeps the cache service running after unbinding, and BIND_IMPORTANT
            // asks the system to treat the service as important to this client while bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        if (cacheReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");

            // An intent matches only if each of its categories is in the filter; intents with no
            // categories match as well.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast27094.AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, broadcastFilter);
			}
        }

        if (audioReceiver == null) {
            // Create a broadcast receiver for receiving action, of tracks, from the audio service

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
        }

        if (ringtoneReceiver == null) {
            // Create a broadcast receiver for getting results of actions from the ringtone service

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev626263.app690063.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.Podcast27094.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and play state whenever the activity leaves the foreground, so
        // restoreListPosition can scroll back on the next adapter refresh.
        saveListPosition();
        // Reset here and set again by onRetainCustomNonConfigurationInstance, which runs after
        // onPause during a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The scroll offset comes from the live view only
        // while the info dialog is showing; otherwise the key is left out and onCreate falls back
        // to 0.
        super.onSaveInstanceState(outState);

        // Storing the pending track lets a recreated activity see that an info lookup was under
        // way.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handles share, go-to-current, refresh, preferences, repeat modes and stop, and passes
		// whatever it leaves unhandled to the superclass.
		int n = menuItem.getItemId();
		boolean result = false;
        switch (n) {
			case R.id.share: {
				String description = "";
				// While the service is active, the share text is listening_to with the now-playing
				// title, unless that title is empty or equals no_track, followed by the current
				// item's uri. Otherwise describeTrack is used for the playlist's current item.
				if (audioService != null && audioService.isActive()) {
					String audioTitle = audioService.getNowPlayingTitle();
					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, audioTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						description = describeTrack(currentItem);
					}
				}
		            // If nothing produced a description, listening_to is filled with the activity
		            // name for swatchColor.
		            String shareText = description.length() == 0
		                    ? getString(R.string.listening_to, ActivityUtils.getActivityName(this, swatchColor))
		                    : description;
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
					result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentitemPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    Intent intent = null;
                    // The detail activity reads the playlist from the manager's static current
                    // playlist, so it is set just before launch.
                    if (isCurrentitemPlaylist && currentTrackIndex != -1) {
                        intent = new Intent(Podcast27094.this, Podcast27094_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast27094_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                    }
                }
                // Without a current track the item still counts as handled, after a toast.
                if (!result) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            case R.id.refresh:
                // The position is saved before the refresh replaces the adapter's playlist, so
                // refreshAdapter can scroll back to it.
                saveListPosition();
                expandPlaylist();
				String analyticsEvent = getAnalyticsEvent();
				getActivityTitleForAnalytics();
				result = true;
                break;
            case R.id.preferences:
				Intent newActivity = new Intent(this, PodcastPreferences.class);
				startActivity(newActivity);
				result = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist; otherwise they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
			default:
				break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Play, when the service is known, hands it this playlist and starts the current index.
        // Previous and next go to the service when it holds this playlist, otherwise they only
        // move the local index and redraw. Pause and stop go straight to the service.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_MIVORIO;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // When no track is selected the current index can be -1, and that value is
                        // sent unchanged as TRACK_INDEX.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", PLAYER_TYPE_MIVORIO);
                    startService(playIntent);
					String analyticsEvent = getAnalyticsEvent();
					getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode playOrder = getPlayOrder();
                if (playOrder == ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode; without a playlist the cycle starts from OFF.
                RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any info loader and drops the pending track and service references before the
        // base class tears down.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, refreshes ads and acts on the manager's last status:
        // EXPANDED starts a new expand, SAVED a load with the 24-hour maxAge, and other statuses
        // leave the playlist alone.
        if (playlistExpandable) {
			AdHelper.refresh();
            PlaylistStatus status = Podcast27094_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // If an ad has been loaded after this activity has finished loading, show it now.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and mean ringtone,
        // notification and alarm. On a grant, the track in pendingRequestId is set. The pending
        // values are cleared in every case, so each grant is used once.
        int ringtoneType = -1;
        int ringtoneId = -1;
        switch (requestCode) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                ringtoneId = pendingRequestId;
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneId, ringtoneType);
                }
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                ringtoneId = pendingRequestId;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneId, ringtoneType);
                }
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                ringtoneId = pendingRequestId;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneId, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the grant
        // is checked with canWriteSettings rather than read from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestId != -1) {
                    // Resumes the saved request, which goes on to check the storage permission.
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestId);
                }
            } else {
                // Set failed due to no permission.
                pendingRequestCode = -1;
                pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step after the write-settings grant: storage write permission. Without it, a
     * rationale dialog comes first when the system advises one, then the request goes out with the
     * same code and onRequestPermissionsResult finishes. With it, the sound is set at once by code
     * 1, 2 or 3 and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneId) {
        pendingRequestCode = requestCode;
        pendingRequestId = ringtoneId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is clicked,
                                        // so it must still hold the code from when the dialog was
                                        // shown.
                                        ActivityCompat.requestPermissions(Podcast27094.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestId = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                requestCode);
            }
        } else {
            int trackNumber = pendingRequestId;
            switch (requestCode) {
                case 1:
                    setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestId = -1;
        }
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as set in
        // onCreateItemContextMenu. Every handled group returns true; unknown groups and an
        // INVALID_POSITION index go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != AdapterView.INVALID_POSITION) {
            int option = item.getGroupId();
            switch (option) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtonePermissionPending) {
                        // Without the write-settings grant the system settings screen comes first,
                        // and onActivityResult then continues with setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationPermissionPending) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmPermissionPending) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
						String description = null;
						// A missing playlist or item shows an error toast and leaves description
						// null, so nothing is shared.
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {
								description = describeTrack(playlistItem);
								if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ActivityUtils.getActivityName(this, swatchColor));
								}
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (description != null) {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            startActivity(intent);
						}
                    }
					break;
				case CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog reads it for that id to choose a loader.
                            pendingTrack = playlistItem;
                            showDialog(3);
                        }
                    }
					break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    // Get the track.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching one made
                            // for another track, whose extras would otherwise be reused.
                            int requestId = RequestCodes.nextRequestCode();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestId);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download starts directly.
                                // Otherwise a DOWNLOAD intent starts the service with the uri, the
                                // autoplay flag and the PendingIntent for playback.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
								String analyticsEvent = getAnalyticsEvent();
								getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE:
                    // Get the track.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL:
                    // Get the track.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_STREAM:
                case CONTEXT_MENU_PLAY:
                    // Stream and Play both go through playTrack.
                    playTrack(trackIndex);
					String analyticsEvent = getAnalyticsEvent();
					getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause acts only when this row is the service's current track, so a menu
                        // left open for another row does nothing; stop below uses the same test.
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentItem) {
                            audioService.playerType = PLAYER_TYPE_MIVORIO;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentItem) {
                            audioService.playerType = PLAYER_TYPE_MIVORIO;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                        isCurrentItem = isCurrentItem && playlist.isCurrentIndex(trackIndex);
                        // For the current track the service seeks to 0 and the stored progress is
                        // reset. For any other track only the stored progress is reset, which
                        // needs the cache service.
                        if (isCurrentItem) {
                            audioService.playerType = PLAYER_TYPE_MIVORIO;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                rewound = true;
                            }
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes to the bound service or, when unbound, through a
                                // DELETE intent; AudioCacheServiceReceiver shows a toast when the
                                // DELETED broadcast names a track of this playlist.
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
