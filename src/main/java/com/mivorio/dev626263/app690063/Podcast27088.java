/*
 * Shows one podcast playlist in a RecyclerView and controls playback and downloads for it through
 * two bound services: AudioService plays tracks, and AudioCacheService downloads files and tracks
 * their cache state. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Podcast27088_PlaylistManager service. Results from that service come back as
 * local broadcasts and replace the shared playlist field. onStart binds both services and
 * registers four local broadcast receivers; onStop saves the playlist, unbinds the services and
 * unregisters the receivers. Row context menus carry the action as the menu group and the row
 * position as the item id, and onContextItemSelected reads both back. Track details use a progress
 * dialog while a background loader runs and then an info dialog filled from saved fields, and
 * setting a ringtone goes through a write-settings screen and a storage permission request while
 * the pending choice is remembered.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the player buttons handled in onClick, and its own
 * row click and row context menu listener; refreshList passes this instance to the PlaylistAdapter
 * for those roles.
 */
public class Podcast27088 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Last status message shown in the title view, kept in a field so onSaveInstanceState can
     * store it and onCreate can show it again after recreation.
     */
    private String statusText;

    // Show a status message in the track title view
    private void setStatusText(String text) {
        // The text is stored before the view is looked up, so it is still saved and restored even
        // when the layout has no title view yet.
        statusText = text;
        // The view reference is found lazily because onStop and playTrack reset it to null, which
        // forces a fresh lookup on the next call.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityUtils.getActivityId, and the share
     * actions use it to build a fallback message from the activity name.
     */
    int artResId = -1;
    /**
     * Ringtone choice waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, and -1
     * when nothing is pending. The same value is used as the runtime permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending ringtone choice applies to, or -1; it is cleared together with
     * pendingPermissionRequest on every path that ends the request.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set from the binder in playlistServiceConnection and cleared only in onDestroy, so most uses
     * check it for null first.
     */
    private AudioService audioService;
    /**
     * True from the moment bindService is called until onStop, so onStart and playTrack do not
     * issue a second bind while the first connection is still pending.
     */
    private boolean audioServiceBinding = false;
    private boolean audioServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Playlist shown by the adapter; it may be replaced by the service's own instance on
     * connection or by the manager's playlist after loading, so code that keeps a reference to an
     * older object can fall out of step.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need the playlist manager; it makes onStop save the playlist,
     * makes onRestart reload or re-expand it, and is saved and restored across recreation.
     */
    private boolean playlistExpandable;

    private AudioCacheService cacheService;
    /**
     * Same pending-bind guard as audioServiceBinding, applied to the cache service connection.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Background scan of cache state started whenever either service connects or a cache file
     * finishes loading; onStop cancels the most recent one.
     */
    private CacheStatusTask cacheStatusTask;
    private CacheSnapshot cacheStatusItem;

    /**
     * Content view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState to fill it and to capture its scroll position.
     */
    private View trackInfoView;

    // Ringtone setup
    private SetRingtoneReceiver setRingtoneReceiver;

    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // Broadcast receiver for playlist loader and saver service results
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Set while the activity is retained across a configuration change
    private boolean configChanging;
    /**
     * Whether the refresh action stays in the options menu; true only for playlists handled by the
     * playlist manager.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the menu item is available.
     */
    private boolean progressPending;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; null when the menu is not built yet or
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view as a busy indicator; when the menu is not built yet,
     * it only sets progressPending so the request is not lost.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending here as well stops a later onCreateOptionsMenu from restarting an
     * animation that has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Item whose details are being fetched; non-null from the menu request until showTrackInfo or
     * a cancel, and saved in the instance state so the fetch can start again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running loader for track details, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * True while the info dialog is open; the OK button and cancel listener reset it, and onCreate
     * uses it to ask for a fresh playlist load.
     */
    boolean trackInfoShowing;
    /**
     * The trackInfo strings hold the dialog contents between the loader callback and
     * onPrepareDialog, and they are saved so a recreated dialog shows the same text; an empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Cache of last bad HTML document url
    volatile String lastBadHtml;

    // Play the first track once the playlist and the audio service are ready
    private boolean autoPlayFirst;

    // Track to play when started with an AutoPlayTrack extra
    private int autoPlayTrack = -1;

    /**
     * Text colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    private int swatchColor = 0xDFFFFFFF;
    private int swatchColorDefault = 0xDFFFFFFF;

    private boolean shareMenuVisible = true;

    /**
     * These flags decide which context menu entries are added and are checked again when an entry
     * is chosen.
     */
    private static boolean downloadOptionsEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * One Toast reused by setRepeatMode, so cycling the repeat mode quickly replaces the message
     * instead of queuing several.
     */
    private Toast toast = null;

    private boolean timeBlinkState = false;

    // Local Broadcast Manager to receive messages from our service
    private LocalBroadcastManager broadcastManager;

    // Create a Handler for responding to button presses
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    // Blinks the current time view
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable updateSeekBarTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateSeekBarTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent for AudioService. With flags 0, a PendingIntent whose request code and
     * intent match an existing one is returned as it is, with its old extras, because extras are
     * not part of the match. Callers therefore pass a fresh RequestCodes.nextRequestCode() value for each
     * track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // The intent from createPlayIntent is wrapped with flags 0; context menu action 11 hands
        // the result to the cache service as the callback to run once a download completes.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService that carries the track index, a fixed player
     * type, the playlist id when known, the manager's action prefix, a non-empty title, and a
     * PendingIntent that loads the playlist file. With these extras the service can load the
     * playlist itself when it acts on the intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent playIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, context, AudioService.class);

        playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);

        // Store the player type in the intent so we can use it to create the correct player to receive
        // the intent if a new player is created.
        playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_ID", playlist.id);
        }

        // Set the extra fields that point the audio service at the playlist manager to load the playlist
        playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_MANAGER_PREFIX", Podcast27088_PlaylistManager.getActionPrefix());

        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast27088_PlaylistManager.createLoadIntent(context, "Podcast27088_playlist.json");
        // The nested load PendingIntent also gets a fresh request code; with flags 0 a reused code
        // could match an earlier PendingIntent and bring back that one's extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.nextRequestCode(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    /**
     * Builds share text from an item's metadata and puts it into the listening_to string. Example:
     * title "Ep 1", artist "A", album "B" and a date that parses give "Ep 1 (A, B, <formatted
     * date>) <uri>". Title only gives "Ep 1 <uri>". No title gives just the URI, or an empty
     * insert when the URI is empty too. A date that DateParser cannot parse is left out, but the
     * parentheses stay when the date was the only extra field.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String name = item.title;
            boolean hasName = name != null && name.length() > 0;
            if (hasName) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    // Artist, album and date are joined with ", " in that fixed order, and each
                    // part is added only when present.
                    s = name + " ("; //NON-NLS
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album; //NON-NLS
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            if (d != null) s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); //NON-NLS
                        }
                    } else {
                        if (hasAlbum) {
                            s += album;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); //NON-NLS
                            }
                        } else {
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) s += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    s += ")";
                } else {
                    s = name;
                }
                if (s.length() > 0) {
                    s += " ";
                }
                // When there is a title, the URI is always appended after it, separated by one
                // space.
                s += item.uri; //NON-NLS
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) { //NON-NLS
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * The choice is recorded in fields first because the rationale dialog and
     * onRequestPermissionsResult run later and read it back. When storage access is already
     * granted, 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types and
     * the pending fields are cleared straight away.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // The rationale is shown only when the platform says it should be, for example after
            // an earlier refusal; otherwise the system prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionRequest, which
                                        // holds 1, 2 or 3, so the result arrives in the matching
                                        // case of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast27088.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, and any other button value, drops the pending
                                        // choice so a later result cannot act on it.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Here the ringtone type itself is the request code, for the same reason as in the
                // rationale path.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, ringtoneType);
            }
        } else {
            // Permission is granted, set the ringtone or alarm sound
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // Ask the user to allow this app to modify system settings
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI sends the user straight to this app's entry on
                                // the settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev626263.app690063"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is passed
     * through unchanged: onCreate passes 0 when a track info dialog was open or pending and one
     * day otherwise, and onRestart passes one day. The outcome comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.LOAD", null, this, Podcast27088_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27088_playlist.json");
        loadIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Called by the loader callbacks and by the live stream path in onPrepareDialog. Clearing the
     * task and item first means a state save from now on no longer asks for the fetch to restart.
     * The UI work is posted to the handler, which was created on the main thread with the
     * activity.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog and show the track information dialog
                    removeDialog(3);
                    String s = "";
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator"); //NON-NLS

                        // A non-empty stream title is placed under the item title after two line
                        // separators, for example "Radio" and "Song" become "Radio", a blank line,
                        // then "Song".
                        trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + lineSep + lineSep + result.getStreamTitle() : item.title;
                        // Any non-zero stream status counts as online.
                        int statusResId = result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        s = getString(statusResId) + lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked because this path only fills title,
                    // stream details and description; blank values hide those sections in
                    // onPrepareDialog.
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    // showDialog(2) creates the info dialog on first use, and onPrepareDialog
                    // fills it from the fields set above on every show.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /* Show a simple confirmation dialog and get a yes or no answer
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Determine if the HTML document for an audio item is new or we are just reloading a stream
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Check whether a cached file is still present on storage
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormatter.formatTime(millis);
    }

    /**
     * Uses the same lazy lookup as setStatusText and ignores the call when the layout has no time
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Hand a new playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.emptyPlaylist();
                // When the service's playlist equals the field playlist, no index needs remapping
                // and only the play state is copied.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the service playlist has index 3, but item 3 is not the service's
                    // current item; the current item is looked up in the new playlist, say found
                    // at 5, and 5 becomes the new current index.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOfItem(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playState = audioService.getPlayState();
            }
            // Runs also when the service had no playlist, so a service with nothing loaded always
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because the recycler view is looked up right after it, so the
        // layout must already be set.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        super.setToolbarTitle(R.string.Podcast27088_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip remeasuring itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (artResId == -1) {
            artResId = ActivityUtils.getActivityId(this);
        }

        // Restore any state from the saved instance
        boolean dialogWasShowing = false;
        // Only present after recreation; every key read here is written under the same name in
        // onSaveInstanceState, so a key renamed in one place and not the other reads back as null,
        // false or 0.
        if (savedInstanceState != null) {

            dialogWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = dialogWasShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Allow the track information retrieval task to start
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending also counts as an open dialog, so the playlist load
            // below asks for a maximum age of 0.
            dialogWasShowing |= trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setStatusText both keeps the value and shows it in the title view if the layout
                // has one.
                setStatusText(statusText);
            }

            // Restore progress indicator state
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already busy from an earlier instance, the track arrays decide
        // the source. Expandable playlists are loaded through the manager and arrive later by
        // broadcast; the rest are built here at once.
        if (!Podcast27088_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27088_track_types, R.array.Podcast27088_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 0 when a track info dialog was showing or pending, otherwise one day, passed as
                // the maximum age of the stored playlist.
                long age = dialogWasShowing || trackInfoShowing ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(age);
            } else {
                // Create the runtime playlist synchronously - it should execute fast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must match the one in expandPlaylist so isSameAs-style checks treat the
                // built and expanded playlists as the same playlist.
                builder.id = "Podcast27088/podcast_playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast27088_track_files, R.array.Podcast27088_track_titles,
                        R.array.Podcast27088_track_descriptions, R.array.Podcast27088_track_types);
                trackBuilder.kind = Playlist.PlaylistKind.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27088_Episode"; //NON-NLS
                playlist = trackBuilder.build();

                // Creates the adapter for the synchronously built playlist; for expandable
                // playlists the adapter is created when the manager's broadcast arrives.
                refreshList();
            }
        } else {
            // The manager is still working for an earlier instance, so no new request is made and
            // the result will arrive by broadcast. On a fresh start the flags come from the
            // resources; after recreation they were restored above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27088_track_types, R.array.Podcast27088_track_files);
            }
            if (Podcast27088_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet in onCreate, so this only sets progressPending and
                // onCreateOptionsMenu starts the animation.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Negative positions are ignored. The playlist is published through the manager's static
     * current playlist so the episode activity works on the same object, and the launch waits for
     * an interstitial ad through AdLaunchAction.
     */
    @Override
    public void onItemClick(int position) {
        // Open the track player activity with an intent object
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast27088_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast27088_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.showInterstitial(this, new AdLaunchAction(this, intent));
    }

    // Respond to the user's choice by appropriately modifying the playlist.
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int menuPosition = aItem.getItemId();
        if (menuPosition != -1) {
            int groupId = aItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 share one flow: without permission to write system settings the
                // settings screen is requested first, otherwise the storage permission step runs;
                // both end in setRingtoneFromItem.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, menuPosition);
                        } else {
                            requestWriteSettings(1, menuPosition);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, menuPosition);
                        } else {
                            requestWriteSettings(2, menuPosition);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, menuPosition);
                        } else {
                            requestWriteSettings(3, menuPosition);
                        }
                    }
                    break;

                // Share text comes from buildNowPlayingText; a missing item or playlist shows an
                // error toast instead of a share sheet.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        int resId = -1;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuPosition);
                            if (item != null) {
                                String s = buildNowPlayingText(item);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, ActivityUtils.getActivityName(this, artResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain"); //NON-NLS
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            if (resId != -1) {
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Show track information if available
                case 6:
                    // Dialog 3 is the progress dialog; onPrepareDialog for it starts the loader
                    // for trackInfoItem, so the item must be set before showDialog.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuPosition);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Only remote, non-live items are downloaded. Each download gets a play
                // PendingIntent with a fresh request code, so the cache service can start playback
                // when the file is ready. When the cache service is not bound, the same request
                // goes through a DOWNLOAD intent with the URI, autoplay flag and PendingIntent as
                // extras.
                case 11: // Cache item and then play it
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuPosition);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.nextRequestCode();
                            PendingIntent pi = null;
                            pi = createPlayPendingIntent(this, playlist, menuPosition, item.title, requestCode);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same as action 11 but with autoplay off and no play callback.
                case 12: // Cache item for later playback
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuPosition);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound service; without one the choice is ignored silently.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(menuPosition);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Streaming and playing both go through playTrack; the audio service decides how
                // to play the item.
                case 14: // Cache item and stream it
                case 15: // Play item
                    playTrack(menuPosition); // Also used for stream
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current index; the assignment inside the condition first tests the playlist
                // and then narrows to the row.
                case 16: // Pause item
                    {
                        boolean playlistIsCurrent = false;
                        if (audioService != null && playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlistIsCurrent = playlist.isSameAs(currentPlaylist)) {
                                playlistIsCurrent = playlist.isCurrentIndex(menuPosition);
                            }
                            if (playlistIsCurrent) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                // The action string comes from the service instance, and the
                                // explicit component is the service's own class.
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17: // Stop item
                    {
                        boolean playlistIsCurrent = false;
                        if (audioService != null && playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlistIsCurrent = playlist.isSameAs(currentPlaylist)) {
                                playlistIsCurrent = playlist.isCurrentIndex(menuPosition);
                            }
                            if (playlistIsCurrent) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Rewind resets the saved position for the track. If the row is the one playing,
                // the service also seeks to 0. Otherwise only the cache service's saved position
                // is cleared, and that needs a bound cache service. The list is redrawn only when
                // something was changed. Example: a paused track at 90 s on another playlist with
                // the cache bound gets progress 0 and the rows are redrawn.
                case 18: // Rewind to beginning of item
                    if (audioService != null && playlist != null) {
                        boolean playlistIsCurrent = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlistIsCurrent = playlist.isSameAs(currentPlaylist)) {
                            playlistIsCurrent = playlist.isCurrentIndex(menuPosition);
                        }
                        if (playlistIsCurrent == true) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuPosition), 0);
                            }
                        } else {
                            playlistIsCurrent = false;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuPosition), 0);
                                playlistIsCurrent = true;
                            }
                        }
                        if (playlistIsCurrent == true) {
                            RecyclerView.Adapter adpt  = recyclerView.getAdapter();
                            if (adpt != null) {
                                adpt.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // With a bound cache service the file is deleted directly; otherwise a DELETE
                // intent with the URI starts the service to do it. In both cases DELETED comes
                // back to AudioCacheServiceReceiver.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuPosition);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(aItem);
            }
        } else {
            return super.onContextItemSelected(aItem);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancel the track information task if it is still running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Set the title, artist, description and description scroll position
                // Nothing is filled until onCreateDialog has built the view and a dialog has been
                // requested.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections follows the same rule: a heading, a divider line
                    // and a text view are shown together when the value is non-empty and hidden
                    // with GONE otherwise, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Scroll to the top or a saved position
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses a loader from the item: live streams use RemoteTrackInfoTask unless
            // isNewHtml says the URL is the last bad page, asset items use AssetTrackInfoTask on
            // an opened file descriptor, and other items use LocalTrackInfoTask on the URI. A null
            // result from a loader shows nothing, so the progress dialog stays open.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                    break;
                }

                // Create and start the correct type of task to get the metadata on a background thread
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoLoader.OnTrackInfoLoadedListener itemUpdateActions = new TrackInfoLoader.OnTrackInfoLoadedListener() {
                            @Override
                            public void onTrackInfoLoaded(DownloadResult result) {
                                if (result != null) {
                                    showTrackInfo(item, result);
                                }
                            }
                        };
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(itemUpdateActions);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        // A known bad live stream page gets an empty result, so the dialog shows
                        // only the title and description.
                        DownloadResult result = DownloadResult.empty();
                        showTrackInfo(item, result);
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoLoader.OnTrackInfoLoadedListener loader = new TrackInfoLoader.OnTrackInfoLoadedListener() {
                        @Override
                        public void onTrackInfoLoaded(DownloadResult result) {
                            if (result != null) {
                                showTrackInfo(item, result);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask atask = new AssetTrackInfoTask(loader);
                        trackInfoTask = atask;
                        try {
                            String filePath = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it has one, for
                            // example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (folderPath != null && !"".equals(folderPath)) { //NON-NLS
                                filePath = folderPath + "/" + filePath; //NON-NLS
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            atask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the dialog
                            // still opens with the title and description, with the other sections
                            // hidden.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            // There was a problem getting information about the track.
                            // Display some information anyway and continue.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = ""; //NON-NLS
                                        trackInfoAlbum = ""; //NON-NLS
                                        trackInfoYear = ""; //NON-NLS
                                        trackInfoShoutcast = ""; //NON-NLS
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask atask = new LocalTrackInfoTask(loader);
                        trackInfoTask = atask;
                        atask.execute(new String[]{item.uri});
                    }
                }
            }
            break;

            default:
                break;
        }
    }



    /**
     * Request codes 1 to 3 are the ringtone types used in setRingtoneWithPermission; a grant calls
     * setRingtoneFromItem for the remembered row. The pending fields are cleared afterwards on
     * every path, including refusals and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is read again on each start so changes made in the preferences
        // screen apply on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // On a later start with the connection still up, the cache service is pointed back at
            // this activity's files, as onServiceConnected does on a new connection.
            if (cacheServiceBound && cacheService != null) {
                // Point the cache service at this activity's cache files again
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast27088_cache.dat");
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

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

        // Create the ringtone status change receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev626263.app690063.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create broadcast receiver for playlist change events
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }


    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the modified playlist and it's status
        if (playlistExpandable && !Podcast27088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from the player service
        if (audioServiceBound) {
            unbindService(playlistServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Clear out the cache snapshot reference from the adapter
        PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
        if (adpt != null) {
            adpt.setCacheSnapshot(null);
        }

        // Let the cache service clean up after this client
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the cache service
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Unbind from the receivers
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear out cached control references to prevent memory leaks
        trackTitleView = null;
        seekBar = null;

        // Clears both the animation and any pending request, so a later menu rebuild does not
        // restart a stale spinner.
        stopRefreshAnimation();
    }

    /* Preparing to show the standard Options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {
        MenuItem item = aMenu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean currentVisible = false;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentVisible = playlist.isSameAs(currentPlaylist)) {
                    int index = playlist.getCurrentIndex();
                    if (index == -1) {
                        currentVisible = false;
                    }
                }
            }
            item.setVisible(currentVisible);
        }
        return super.onPrepareOptionsMenu(aMenu);
    }

    /* Show the standard Options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, aMenu);
        if (shareMenuVisible) {
            MenuItem shareItem = aMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            aMenu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = aMenu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            aMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(aMenu);
    }

    /* Respond to the user's choice from the standard Options menu.
     *
     * Go to the correct Activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean handled = true;
        Intent intent = null;
        switch (aItem.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    // The playlist must match the service's playlist and have a current index;
                    // otherwise a toast says there is no current track.
                    boolean currentVisible = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (currentVisible && index != -1) {
                        intent = new Intent(this, Podcast27088_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast27088_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The list position is saved first because expanding replaces the playlist and
                // refreshList scrolls back to the saved row.
                savePlaylistState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.share:
                // While the service has a current track, the text is the listening_to string with
                // the service's now playing text followed by a space and the URI; the no_track
                // placeholder is left out. Without a service track, the playlist's current item
                // goes through buildNowPlayingText, and empty text falls back to the activity
                // name.
                String s = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, name);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (s.length() > 0) {
                            s += " "; //NON-NLS
                        }
                        s += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    s = buildNowPlayingText(item);
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, ActivityUtils.getActivityName(this, artResId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain"); //NON-NLS
                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                startActivity(intent);
                intent = null;
                break;

            default:
                handled = false;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(aItem);
    }

    /**
     * Sets the playlist's current index before anything else so the service sees the right track.
     * The item is read from the adapter, and without an item or a service only the index changes.
     * A saved cache position of 0 or more is sent as SEEK_TO so playback resumes where it stopped.
     * If the service is not bound, the same play intent is used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // Send a play message to the audio service so it can create the correct audio
        // object for our media type
        PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
        if (adpt != null) {
            item = adpt.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent); //NON-NLS
            // The title view is looked up again on the next status update.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Set a ringtone, notification or alarm sound
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, text), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_ITEM", item);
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
            String text = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, text), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into a display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType)); //NON-NLS
        }
        return getString(typeResId);
    }

    /**
     * Evaluates to podcast_event.
     */
    private static String analyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Defines callbacks for audio service binding, passed to
     * the binding.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        // Called when the connection with the audio service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as nothing playing, so the local
                // playlist is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adpt != null) {
                            adpt.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Launch a background task to check the cache status of each audio file
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Autoplay if requested in the intent
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Let the activity know to enable action buttons, etc.
            supportInvalidateOptionsMenu();
        }

        // Called when the connection with the audio service is disconnected.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Checks the status of any cached files of the playlist in the background.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean cacheStatusChanged = false;
            // The field is copied once so the loop keeps one reference even if onStop sets the
            // field to null on the main thread.
            final AudioCacheService cacheService = Podcast27088.this.cacheService;
            if ((playlist != null) && (cacheService != null)) {

                // When external storage is unavailable, checkFiles is false and every file counts
                // as missing, so items marked present lose their flag.
                boolean checkFiles = CachePreferences.isExternalStorageAvailable();
                boolean requeue = NetworkChecks.isAvailable();

                if (audioService != null) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item so no row is treated as the current track.
                    AudioItem item = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each step so onStop's cancel stops the scan
                    // part-way through.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameItem(item);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An item marked present whose file no longer exists loses the
                                // present flag. A DOWNLOADED item not marked present regains the
                                // flag if its file exists and is reset to NONE if not. Example: a
                                // DOWNLOADED entry whose file was deleted outside the app becomes
                                // NONE, and the row stops showing it as downloaded.
                                if (cacheItem.filePresent) {
                                    boolean rehydrated = false;
                                    if (checkFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(filePath);
                                        rehydrated = f.exists();
                                    }
                                    if (rehydrated == false) {
                                        cacheService.setFlag(uri, false);
                                        cacheStatusChanged = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean rehydrated = false;
                                        if (checkFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = cacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(filePath);
                                            rehydrated = f.exists();
                                        }
                                        if (rehydrated) {
                                            cacheService.setFlag(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        cacheStatusChanged = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With the network up, QUEUED remote, non-live items are sent to
                                // the download queue again.
                                if (requeue == true && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistIsCurrent || !currentTrack) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        cacheStatusChanged = true;
                                    }
                                }
                            }
                            // If this is the current track, set it's status to match the current audio status
                            if (playlistIsCurrent && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    cacheStatusChanged = true;
                                } else {
                                    if (audioService.isPaused()) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                        cacheStatusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Not playing - just validate downloaded items quickly
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.filePresent) {
                                    boolean rehydrated = false;
                                    if (checkFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(filePath);
                                        rehydrated = f.exists();
                                    }
                                    if (rehydrated == false) {
                                        cacheService.setFlag(uri, false);
                                        cacheStatusChanged = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean rehydrated = false;
                                        if (checkFiles && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = cacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(filePath);
                                            rehydrated = f.exists();
                                        }
                                        if (rehydrated) {
                                            cacheService.setFlag(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        cacheStatusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return cacheStatusChanged;
        }

        @Override
        protected void onPostExecute(Object param) {

            Boolean cacheStatusChanged = (Boolean) param;
            // Refresh the list here when the background task is done
            if (isCancelled()) return;
            if (((cacheStatusChanged)) && recyclerView != null) {
                RecyclerView.Adapter adpt = recyclerView.getAdapter();
                if (adpt != null) {
                    adpt.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Defines callbacks for cache service binding, passed to
     * the binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when the connection with the cache service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Inform the cache service where it should store data
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast27088_cache.dat");

            if (audioService != null && playlist != null) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (playlistIsCurrent) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
            if (adpt != null) {
                adpt.setCacheSnapshot(cacheService);
            }

            // Launch a background task to check the cache status of each audio file
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        // Called when the connection with the cache service is disconnected.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter's snapshot is cleared so rows stop reading from a service that is no
            // longer connected; cacheService itself keeps its value until onStop.
            cacheServiceBound = false;
            cacheStatusItem = null;
            PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
            if (adpt != null) {
                adpt.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Receive broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adpt = recyclerView.getAdapter();
                if (adpt != null) {
                    adpt.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(uri);
                        }
                    }
                } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (playlist != null && playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast27088.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");
                    // Only the two files this activity selects and merges trigger a scan; loads
                    // started by other activities for other files are ignored.
                    if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast27088_cache.dat"))) {
                        // Check the playlist against the cache status file
                        // read on a background thread in the cache service
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adpt = recyclerView.getAdapter();
                        if (adpt != null) {
                            adpt.notifyDataSetChanged();
                        }
                    }
                } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");

                    if (msg != null && msg.length() > 0) {
                        Toast.makeText(Podcast27088.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Receive broadcasts from the audio service and update the UI
     * in response to them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI when the current playlist is the one in the audio service
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
                intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adpt = recyclerView.getAdapter();
                if (adpt != null) {
                    adpt.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, which resets the bar and shows
                // 0:00.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(formatTime(seekPos));
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action)) {
                // Set the status text to the error message if there is one
                String msg = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                // An error without a message leaves the status text unchanged.
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Receive broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev626263.app690063.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receive broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist runtimePlaylist = Podcast27088_PlaylistManager.getCurrentPlaylist();
                if (runtimePlaylist != null) {
                    playlist = runtimePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded playlist is saved straight away; the expanded branch below does not
                    // save, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // If this is the current playlist, hand the updated playlist to the audio service
                    if (isAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist runtimePlaylist = Podcast27088_PlaylistManager.getCurrentPlaylist();
                if (runtimePlaylist != null) {
                    playlist = runtimePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // If this is the current playlist, hand the updated playlist to the audio service
                    if (isAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager had no playlist to hand back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No update required
            } else if ("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING changes
                    // the UI, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string resource as the toolbar title in onCreate.
        return getString(R.string.Podcast27088_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the material theme is active.
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isThemeActive(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast27088_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current track information
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save information about error pages
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save track information that currently shows on the page
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int color) {
        // -1 is ignored, so the last reported colour is kept.
        if (textColor != -1) {
            toolbarColor = textColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflated by the superclass flow through this hook; onCreate looks up the recycler and ad
        // layout from this layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the service's playlist isSameAs this one, whether or not anything is playing;
     * false while either is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            playing = playlist.isSameAs(currentPlaylist);
        }
        return playing;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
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


    @Override
    public void onCreateItemContextMenu(final ContextMenu aMenu, int menuPosition) {
        if (playlist != null && playlist.isValidIndex(menuPosition)) {
            AudioItem item = playlist.getItem(menuPosition);

            // If there is an item title, add it to the context menu header
            if (item != null) {
                aMenu.setHeaderTitle(item.title);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean playlistIsCurrent = false;
                // Show a player-specific context menu
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlistIsCurrent = playlist.isSameAs(currentPlaylist)) {
                        playlistIsCurrent = playlist.isCurrentIndex(menuPosition);
                    }
                }

                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                    // Items that can be downloaded can be played or played as they download
                    if (downloadOptionsEnabled) {
                        String uri = item.uri;
                        boolean addItem = true;

                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getState(uri);
                            // Download entries are hidden while the item is queued, downloading,
                            // downloaded or playing. Example: state NONE shows download and play,
                            // download, and stream; state DOWNLOADING shows only cancel download.
                            addItem = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (addItem) {
                            // If the file is already streaming, don't show a download and play option
                            if (cacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                aMenu.add(11, menuPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            aMenu.add(12, menuPosition, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    boolean addItem = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getState(uri);
                        addItem = status == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (addItem) {
                        aMenu.add(13, menuPosition, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Only show a stream option if the track isn't already streaming
                    uri = item.uri;
                    addItem = true;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getState(uri);
                        addItem = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (addItem) {
                        aMenu.add(14, menuPosition, 0, R.string.audio_context_menu_stream);
                    }

                    // Add a pause menu option
                    if (playlistIsCurrent && playlist.isCurrentIndex(menuPosition)) {
                        if (audioService.isPlaying()) {
                            aMenu.add(16, menuPosition, 0, R.string.audio_context_menu_pause);
                        }
                    }

                    // Add a stop menu option if it's playing currently
                    if (playlistIsCurrent && playlist.isCurrentIndex(menuPosition) && (audioService.isPlaying() || audioService.isPaused())) {
                        aMenu.add(17, menuPosition, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            aMenu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        // Add a rewind to beginning option
                        aMenu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    playlistIsCurrent = false;
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlistIsCurrent = playlist.isSameAs(currentPlaylist)) {
                            playlistIsCurrent = playlist.isCurrentIndex(menuPosition);
                        }
                    }

                    AudioService.PlayState playState = playlist.playState;

                    // Any item tracked by the cache services can be played and paused
                    if (!playlistIsCurrent || playState != AudioService.PlayState.Playing) {
                        aMenu.add(15, menuPosition, 0, R.string.audio_context_menu_play);
                    }
                    if (playlistIsCurrent) {
                        // Add a pause menu option if it's playing currently
                        if (playState == AudioService.PlayState.Playing || playState == AudioService.PlayState.Preparing) {
                            aMenu.add(16, menuPosition, 0, R.string.audio_context_menu_pause);
                        }

                        // Add a stop menu option when it's not actually stopped
                        if (playState != AudioService.PlayState.Stopped) {
                            // Stop is offered for the current row in any state except Stopped.
                            aMenu.add(17, menuPosition, 0, R.string.audio_context_menu_stop);
                        }

                        // Show a rewind option if the position is past the start
                        if (audioService != null && audioService.getPosition() > 0) {
                            aMenu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        // Add a rewind to beginning option
                        aMenu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.hasFile(item.uri)) {
                        aMenu.add(19, menuPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Add sharing the current track option
            if (shareEnabled) {
                aMenu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
            }
            aMenu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
            if (ringtoneEnabled) {
                aMenu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                aMenu.add(2, menuPosition, 0, R.string.audio_context_menu_notification);
            }
            if (alarmEnabled) {
                aMenu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm);
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                // Show a progress indicator
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the item. The dialog
                // is removed so the next request gets a new one instead of a reused one. Without a
                // running task the cancel does nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState need
                // it after the dialog is built.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both closing paths reset trackInfoShowing so a later
                                        // save and recreation does not reopen the dialog.
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });
                AlertDialog alert = builder.create();
                dialog = alert;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the result is true; from
     * M on, Settings.System.canWrite answers.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Make sure the audio player service starts by sending a play intent
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            // The playlist's current index is sent unchanged, so -1 reaches the
                            // service when the playlist has no current track.
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);

                        // Store the player type in the intent so we can use it to create the correct player to receive
                        // the intent if a new player is created.
                        playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
                        startService(playIntent); //NON-NLS
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist() == true) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adpt = recyclerView.getAdapter();
                            if (adpt != null) {
                                adpt.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist() == true) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adpt = recyclerView.getAdapter();
                            if (adpt != null) {
                                adpt.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycle repeat mode
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or shared storage makes
        // setRingtoneFromItem refuse.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // True unless the device reports that it has no phone radio
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available, so only an explicit PHONE_TYPE_NONE
        // blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Publishes an empty playlist with the same id, kind and modes as the one built in onCreate
     * through the manager's static current playlist, then asks the manager to fill it from the
     * four resource arrays and save it to the playlist file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27088_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast27088/podcast_playlist_0";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27088_Episode"; //NON-NLS
        Podcast27088_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27088_track_files);
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27088_track_titles);
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27088_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27088_track_types);
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27088_playlist.json");
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to write is handed over through
     * the manager's static current playlist just before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev626263.app690063.Podcast27088.PlaylistManager.action.SAVE", null, this, Podcast27088_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27088_playlist.json");
        Podcast27088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards gives the existing adapter the current
     * playlist and cache service, then scrolls to the saved row. With both the playlist and the
     * service present, a pending autoplay starts only when the service is stopped, or paused on
     * another playlist, so a track already playing here is not interrupted.
     */
    private void refreshList() {
        // Return if there is no recycler view
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast27088);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
            if (adpt != null) {
                adpt.setPlaylist(playlist);
                if (cacheService != null) {
                    adpt.setCacheSnapshot(cacheService);
                }
            }
        }

        // Restore the last scrolled to track
        restoreListPosition();

        if(this.playlist != null && audioService != null) {
            // Auto-play the requested track or the first track if the service is not busy with this playlist
            boolean playlistIsCurrent;
            if (autoPlayTrack >= 0) {
                playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when the service was busy, so it is never
                // applied later.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so the method ends here.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads the row saved by savePlaylistState from this activity's private preferences; 0, the
     * top row, when nothing was saved.
     */
    private void restoreListPosition() {
        // Scroll to the saved position in the playlist
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleListItem = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleListItem);
            }
        }
    }

    /**
     * Stores the first completely visible row, with NO_POSITION stored as 0, together with the
     * playlist's play state name and current index. commit writes synchronously, so the values are
     * on disk before the activity can be stopped.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == RecyclerView.NO_POSITION) {
                firstVisibleListItem = 0;
            }

            // Save the main activity's position in the playlist
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleListItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Apply and remember the repeat mode, optionally telling the user about it
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service and to the local playlist, so both agree even before
        // the next playlist hand-over.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode is written under REPEAT_MODE in the shared preferences file named here, so code
        // that reads that file sees the latest choice.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev626263.app690063.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        // A null or empty message changes the mode silently; the options menu calls it that way.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


}
