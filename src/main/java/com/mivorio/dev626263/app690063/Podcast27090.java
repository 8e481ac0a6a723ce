/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads and ringtone setting
 * for its tracks through background services. onCreate either builds the playlist from resource
 * arrays or asks the playlist manager service to load it; the manager's local broadcasts then
 * replace the playlist, hand it to the audio service and refresh the adapter. onStart binds the
 * audio and cache services and registers four receivers, and onStop saves state and undoes each of
 * those steps. Context-menu entries carry the action in the group id and the track position in the
 * item id. Track details load behind progress dialog 3 and then show in dialog 2.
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
 * Listens for the transport buttons through onClick, and for row taps and row context menus
 * through the PlaylistAdapter callbacks it implements.
 */
public class Podcast27090 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Set from the binder's serviceReference when playbackConnection connects, and null until then
     * and after onDestroy; almost every playback path checks it for null first.
     */
    private AudioService audioService;

    /**
     * audioBound is true only while the connection is live; audioBindRequested stops onStart from
     * issuing a second bindService while a bind is still pending. onStop clears both after
     * unbinding.
     */
    private boolean audioBound = false;

    private boolean audioBindRequested = false;

    private Playlist playlist;
    /**
     * Static switch read by onCreateItemContextMenu; when false, the download and
     * download-and-play entries are left out of the row menu.
     */
    private static boolean downloadMenuEnabled = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * The four receiver fields are non-null exactly while registered: onStart creates and
     * registers each only when null, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * True when the track resource arrays need expanding by the playlist manager; decides whether
     * onStop saves the playlist and whether onRestart reloads it, and is kept across recreation in
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts playing once both a playlist and the audio service are available;
     * onCreate sets it false and each consumer clears it after use.
     */
    private boolean playFirstOnLoad;
    /**
     * The most recent CacheRefreshTask started by startCacheRefresh; onStop cancels it and drops
     * the reference.
     */
    private CacheRefreshTask refreshTask;

    private boolean showShareAction = true;

    /**
     * The refresh menu item whose action view acts as the busy spinner; null until
     * onCreateOptionsMenu runs or when refresh is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a startProgress call made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshItem is found; saved in instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none; played
     * once by the service connection or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private TextView trackTitleView;
    /**
     * Last text given to setStatusText, kept so onSaveInstanceState can store it and onCreate can
     * put it back into the title view.
     */
    private String statusText;

    /**
     * Shared across instances; isParentReachable asks it whether the "material" theme is active.
     */
    private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();
    private SeekBar seekBar;
    private TextView timeCurrent;
    /**
     * Same pattern as the audio pair: cacheBound tracks a live connection and cacheBindRequested
     * blocks a repeated bind from onStart.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private CacheSnapshot cacheSnapshot;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private int toolbarColor;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    /**
     * Flag flipped by blinkTimer on every run to alternate the current-time text between shown and
     * hidden.
     */
    private boolean timeVisible = false;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Android matches PendingIntents by intent
     * identity and request code while ignoring extras, so callers pass a fresh code from
     * RequestCodes to keep a different track index from reusing an older PendingIntent's extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String playlistTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, playlistTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent always carries the track index, player type 2 and the manager's action
     * prefix; the playlist id goes in only for a non-null playlist and the title only when
     * non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String playlistTitle) {
        Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_MANAGER_PREFIX", Podcast27090_PlaylistManager.getActionPrefix());
        if (playlistTitle != null && !playlistTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev626263.app690063.extra.TITLE", playlistTitle);
        }
        // Also embeds a PendingIntent that starts the playlist manager's load of the playlist
        // file, with its own fresh request code so it does not collide with other pending intents.
        Intent loadIntent = Podcast27090_PlaylistManager.createLoadIntent(context, "Podcast27090_playlist.json");
        intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.nextRequestCode(), loadIntent, 0));
        return intent;
    }


    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Worked out before the playlist field is replaced: the service may take the
                    // new list only when it holds no playlist or is playing the one currently on
                    // screen, so a different playlist in the service is not interrupted.
                    boolean playIfNew = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    // The modes returned by getRepeatMode and getShuffleMode are captured first
                    // and written onto the loaded playlist, overriding whatever the manager read
                    // from the file.
                    Playlist.RepeatMode repeat = getRepeatMode();
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    Playlist loaded = Podcast27090_PlaylistManager.getSharedPlaylist();
                    if (loaded != null) {
                        playlist = loaded;
                        playlist.repeatMode = repeat;
                        playlist.shuffleMode = shuffle;
                        // syncServicePlaylist runs before the list is redrawn so the service's
                        // current track is carried into the new playlist; savePlaylist then writes
                        // the adjusted list back to the playlist file.
                        syncServicePlaylist(playlist);
                        refreshList();
                        savePlaylist();
                        if (playIfNew) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        playListIsFiltered();
                        updateSeekBar();
                        isCacheEnabled();
                        supportInvalidateOptionsMenu();
                    }
                } else if ("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No playlist yet, start expanding one.
                    expandPlaylist();
                } else if ("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same sequence as the loaded case, but without savePlaylist, because
                    // expandPlaylist already asks the manager to save after expanding.
                    boolean playIfNew = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeat = getRepeatMode();
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    Playlist loaded = Podcast27090_PlaylistManager.getSharedPlaylist();
                    if (loaded != null) {
                        playlist = loaded;
                        playlist.repeatMode = repeat;
                        playlist.shuffleMode = shuffle;
                        syncServicePlaylist(playlist);
                        refreshList();
                        if (playIfNew) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        isCacheEnabled();
                        supportInvalidateOptionsMenu();
                    }
                    // Runs whether or not a shared playlist came back, so the spinner never stays
                    // expanded after an expansion broadcast.
                    stopProgress();
                } else if ("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // Nothing to do after a save.
                } else if ("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect here, stopping
                    // the spinner.
                    String statusString = intent.getStringExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING: {
                                stopProgress();
                                break;
                            }
                            default:
                                break;
                        }
                    }

                }
            }
        }

    /**
     * Receives the ringtone service's result broadcasts while the activity is started; onStart
     * registers it and onStop removes it.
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
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission or settings screen, with -1 meaning nothing pending. The type doubles as the
     * permission request code that onRequestPermissionsResult switches on.
     */
    private int pendingPermission = -1;
    private int pendingPosition = -1;

    /**
     * Runs once WRITE_SETTINGS is settled: it either sets the sound straight away or first obtains
     * storage write permission, parking the request in the pending fields meanwhile.
     */
    private void setRingtoneWithPermission(int ringtoneType, int indexToSet) {
        pendingPermission = ringtoneType;
        pendingPosition = indexToSet;
        if (ContextCompat.checkSelfPermission(Podcast27090.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the confirm dialog explains first and only its
            // OK button sends the permission request; any other button or cancelling clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast27090.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermission = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions((Podcast27090.this),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermission);
                                break;
                            }
                            default: {
                                pendingPermission = -1;
                                pendingPosition = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt comes up at once with the ringtone
                // type as request code; the pending fields stay set for the result callback.
                ActivityCompat.requestPermissions(Podcast27090.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already granted: type 1 becomes TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3
            // TYPE_ALARM; any other value does nothing. The pending fields are cleared in every
            // case.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(indexToSet, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(indexToSet, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(indexToSet, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermission = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a non-live item and telephony
     * support for the ringtone type; the first failure shows a toast and returns. Only when all
     * pass is SetRingtoneService started.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The index is validated before getItem, so an out-of-range position ends as a null item
        // and the could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only TYPE_RINGTONE needs a phone: on a device without telephony, notification and alarm
        // sounds still go through while a ringtone is refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist folder the item lives in and the
        // RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display strings for the toasts; any
     * other value throws, for example 99 gives "Invalid type: 99".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Sends the manager a LOAD for the playlist file together with an age limit in milliseconds;
     * onCreate passes 0 or one day, onRestart passes one day, and the answer returns through
     * PlaylistManagerReceiver.
     */
    private void refreshPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.action.LOAD", null, Podcast27090.this, Podcast27090_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27090_playlist.json");
        intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

    }

    /**
     * Playback service connection: on connect it reconciles which playlist object the screen and
     * the service share, refreshes cache status and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder)service;
            audioService = (AudioService) b.serviceReference.get();
            audioBound = true;
            updateSeekBar();

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty or absent service playlist receives this screen's list. When the
                // service already plays the same list, the screen adopts the service's instance so
                // current index and play state match, and the adapter is switched to it. A
                // different playlist is left running.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // The service is already playing this playlist.
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                isCacheEnabled();

                // Reruns cache reconciliation now that the audio service's current item and play
                // state are available.
                startCacheRefresh();

                // An explicit auto-play track wins over playFirstOnLoad; both are cleared
                // afterwards so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // The goto-current-track item's visibility depends on the service, so the menu is
            // rebuilt after connecting.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Cache service connection: chooses the cache files, tells the service to go active if it
     * plays this playlist, gives the adapter the service as snapshot source and starts
     * reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder)service;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            // selectFile is given the shared cache file and loadAndMerge this screen's own cache
            // file; onStart repeats the same pair when the service is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast27090_cache.dat");
            isCacheEnabled();

            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
            }

            startCacheRefresh();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's snapshot is cleared so rows stop reading status from the disconnected
            // service.
            cacheBound = false;
            cacheSnapshot = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }

        }

    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run shows the text when timeVisible is true and hides it otherwise, then flips
            // the flag, so successive runs alternate; nothing happens until setCurrentTimeText has
            // looked the view up.
            if (timeCurrent != null) {
                if (timeVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Handles the cache service's broadcasts: status changes redraw the rows, a loaded cache file
     * triggers reconciliation, and deletions and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            // Any status change may affect any row's icon, so the whole adapter is redrawn.
            if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null) {
                    r.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromURI);
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromURI);
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Only toast if this is a cache file from us
                    if (playlist != null && playlist.indexOfUri(fromURI) != -1) {
                        Toast.makeText(Podcast27090.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file and this screen's cache file trigger a refresh;
                    // loads of other cache files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast27090_cache.dat")) {
                        startCacheRefresh();
                        RecyclerView.Adapter r = recyclerView.getAdapter();
                        if (r != null) {
                            r.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do on cancel.
            } else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action)) {
                // Error toasts appear only for a non-empty message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast27090.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the seek bar, status text and rows from audio service broadcasts, but only while the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check happens before the action is read, so broadcasts about another playlist
            // change nothing here.
            if (!isPlayingThisPlaylist()) {
                // Not our playlist, ignore it.
                return;
            }

            if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
                intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null) {
                    r.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast's position extra, 0 when missing, drives both the seek bar and the
                // time label.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(formatTime(newPos));
                } else {
                    updateSeekBar();
                }
            } else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title line through setStatusText, which also keeps
                // the text for the saved state.
                String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted by the track-info loaders
     * touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position: a real position updates the bar and time label, -1 sets the bar
     * to -1 and the label to "0:00". While playing it posts itself again after 1000 ms through the
     * seek bar, so updates stop once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPos = audioService.getPosition();
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(formatTime(newPos));
                    } else {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                updateSeekBar();
            }
        }
    };

    /**
     * Looks up the time_current view lazily on first use; a layout without that view makes the
     * call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(com.mivorio.dev626263.app690063.R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    private static boolean updateSeekBar() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the named preference file; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Toast shows message if non-empty.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences state = getSharedPreferences("com.mivorio.dev626263.app690063.SoundBoardActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editState = state.edit();
            if (editState != null) {
                editState.putString("REPEAT_MODE", mode.name());
                editState.commit();
            }
        }

        // One Toast instance is reused and its text replaced, so quick repeated taps update a
        // single toast instead of queuing several.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Podcast27090.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service only when it plays this playlist;
     * otherwise they move the local index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.mivorio.dev626263.app690063.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, the buttons move only this list's current
                // index; the other playback is left alone.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                 if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast27090.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast27090.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the cycle starts from OFF, so the first tap asks for ONE_TRACK;
                // setRepeatMode then updates only the service and preferences.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
    }

    /**
     * Lower-cases "Podcast" and appends a suffix, giving "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The item whose details are being loaded; set before progress dialog 3 is shown, saved as a
     * parcelable, and cleared once results arrive or loading is abandoned.
     */
    AudioItem pendingItem;
    /**
     * The running details loader, kept so cancelling dialog 3 or onDestroy can stop it.
     */
    TrackInfoLoader pendingLoader;

    /**
     * Read by isNewHtml to skip remote metadata for that one name; saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Scroll offset of the details dialog; captured on save and reapplied when the description is
     * shown.
     */
    int scrollY;

    private View trackInfoView;

    /**
     * The details dialog's texts, filled by applyTrackInfo, written out in onSaveInstanceState and
     * read by onPrepareDialog for dialog 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * True while details dialog 2 is meant to be visible; the OK button and cancelling set it
     * false.
     */
    boolean showingTrackInfo;

    /**
     * Shows the track info dialog for the given item and metadata.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The pending fields are cleared at once, before the post runs, so a state save in between
        // does not record a load in progress. The posted runnable removes progress dialog 3, fills
        // the fields, resets scrolling and shows dialog 2.
        pendingLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a real result the title gains the stream title after two line separators, for example
     * "Episode 1" and "Live" give "Episode 1", a blank line, then "Live"; five status lines cover
     * online state, listeners, peak, maximum and bitrate. Artist, album and year are set empty, so
     * dialog 2 hides those sections.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        String gravityBoxInfo;
        if (result != null && result != DownloadResult.empty()) {
            String br = System.getProperty("line.separator");
            trackTitle = result.getStreamTitle().length() > 0 ? item.title + br + br + result.getStreamTitle() : item.title;
            // A streamStatus other than 0 is shown as online.
            gravityBoxInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + br
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + br
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            gravityBoxInfo = "";
        }
        trackShoutcast = gravityBoxInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * True for a non-null name that differs from lastBadHtml; a null name gives false, and while
     * lastBadHtml is null every non-null name counts as new.
     */
    private boolean isNewHtml(String htmlFilename) {
        if (htmlFilename != null) {
            return !htmlFilename.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Builds share text: a titled item becomes "title (album, artist, date) uri", leaving out the
     * missing parts, and an untitled one is just its uri. The result is wrapped in the
     * listening_to string; an item with neither gives that string around empty text.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Example: title "Ep 3", no album, artist "Host" and a parsable date give "Ep 3
                // (Host, <formatted date>)"; a date DateParser cannot parse is dropped.
                if (hasAlbum || hasArtist || hasDate) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            if (parsed != null) details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasArtist) {
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            if (parsed != null) details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + artist;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            if (parsed != null) details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a single space always separates it from the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Keeps the text for the saved state and shows it in the track_title view, looked up lazily.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * OK and Cancel share one listener that tells them apart by the which code; back or touching
     * outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Podcast27090.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Activity-result code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQ_CODE = 50;

    /**
     * Parks the request in the pending fields, explains why, and on OK opens the system screen
     * that lets this package modify system settings; the flow resumes in onActivityResult.
     */
    private void requestWriteSettings(int ringtoneType, int indexToSet) {
        pendingPermission = ringtoneType;
        pendingPosition = indexToSet;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermission = -1;
                        pendingPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev626263.app690063"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQ_CODE);
                        break;
                    }
                    default: {
                        pendingPermission = -1;
                        pendingPosition = -1;
                    }
                    break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingPosition = -1;
            }
        });

    }

    /**
     * The outcome is decided by asking canWriteSettings again rather than by resultCode; when
     * granted and a request is parked, it continues to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQ_CODE) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingPermission, pendingPosition);
                }
            } else {
                pendingPermission = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types set earlier; a cancelled prompt yields empty
     * result arrays and so sets nothing. The pending fields are cleared afterwards whatever the
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermission = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchIndex) {
        // -1 means no usable swatch, and the previous toolbar colour is kept.
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27090_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onPause() {
        // Stores the list scroll position and current track so they survive leaving the screen.
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    // The episode screen opens only when the service plays this playlist and a
                    // current index exists; the playlist goes over through setSharedPlaylist and
                    // the index as TRACK_INDEX. Otherwise the break is skipped and a toast
                    // explains there is no current track.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast27090_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast27090_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text unless it equals the no-track string,
                // then appends the current uri; failing that, the playlist's current item is
                // described; failing both, the activity name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityUtils.getActivityName(Podcast27090.this, themeColor));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position first, then rebuilds the playlist through the manager;
                // expandPlaylist also starts the spinner.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices count as handled only with a playlist; without one the item falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            default:
                break;
        }
        // Items not handled here are passed to the superclass's menu handling.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same condition as the goto_current_track action, so the item is visible exactly
        // when selecting it would open a track.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1) {
                    enabled = true;
                }
            }
            currentTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned as an always-shown action with its icon or removed entirely; the
     * refresh item is kept only when needRefreshAction is set, and a spinner request made before
     * the menu existed is honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(com.mivorio.dev626263.app690063.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.mivorio.dev626263.app690063.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev626263.app690063.R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev626263.app690063.R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev626263.app690063.R.id.refresh);

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same contentAdLayout container that onCreate uses.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configRetained;

    @Override
    public void onStop() {
        // Saves the playlist only when it is expandable and the manager is not already saving or
        // expanding.
        super.onStop();
        if (playlistExpandable && !Podcast27090_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (audioBound) {
            unbindService(playbackConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter's snapshot is cleared before the cache service is unbound, so rows stop
        // reading it first; requestSave is also issued before the unbind.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Unregistering and nulling each receiver lets the next onStart register a fresh one.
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
        // View references are dropped and the spinner collapsed; setStatusText and
        // setCurrentTimeText look views up again when needed.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A details load still in progress is stored so onCreate can reopen its progress dialog
        // after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last scrollY
        // is not refreshed.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.scrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setSharedPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.action.SAVE", null, Podcast27090.this, Podcast27090_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27090_playlist.json");
        Podcast27090_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only while themeHelper reports the "material"
        // theme as active.
        return themeHelper.isThemeActive(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored. The episode screen gets the position as TRACK_INDEX, the
        // playlist through setSharedPlaylist, and opens through AdLaunchAction after the
        // interstitial.
        if (pos < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast27090_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast27090_PlaylistManager.setSharedPlaylist(playlist);
        AdHelper.showInterstitial(this, new AdLaunchAction(this, intent));
    }

    /**
     * Starts a new reconciliation pass; called when either service connects and when a matching
     * cache file has loaded.
     */
    private void startCacheRefresh() {
        refreshTask = new CacheRefreshTask();
        if (refreshTask != null) {
            refreshTask.execute();
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise checks the
        // path the service reports for that name.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Off the UI thread, brings each playlist item's cache record in line with the files on
     * storage and with the audio service's play state, returning whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            // The field is read once into a local, so the loop keeps one reference even if onStop
            // clears the field meanwhile.
            final AudioCacheService cacheService = Podcast27090.this.cacheService;
            if (playlist != null && cacheService != null) {

                boolean storageAvailable = CachePreferences.isExternalStorageAvailable();
                boolean shouldAutoDownload = NetworkChecks.isAvailable();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist the empty item stands in for the current item, so no
                    // row counts as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int max = playlist.size();
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean refreshCurrent = item.isSameItem(currentItem);
                            if (cacheService.isCached(key)) {
                                CacheItem itemDownloadStatus = cacheService.getItem(key);
                                // A record marked present whose file is gone, or whose storage is
                                // unavailable, loses its flag; a DOWNLOADED record without the
                                // flag gets it when the file exists and is otherwise reset to
                                // NONE.
                                if (itemDownloadStatus.filePresent) {
                                    if (!(storageAvailable && cacheFileExists(itemDownloadStatus.fileName))) {
                                        // no longer exists. Remove from cache.
                                        cacheService.setFlag(key, false);
                                        modified = true;
                                    }
                                } else if (itemDownloadStatus.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cacheFileExists(itemDownloadStatus.fileName)) {
                                        cacheService.setFlag(key, true);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheStatus status = itemDownloadStatus.status;

                                // Queued items start downloading only when NetworkChecks allows it,
                                // and only for remote items that are not live streams.
                                if (shouldAutoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !refreshCurrent)) {
                                    cacheService.setState(key, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's status is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; this runs whether or
                            // not the item had a cache record.
                            if (samePlaylist && refreshCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                    cacheService.setState(key, status);
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(key, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service. Just check the status of all cached items.
                    int max = playlist.size();
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.isCached(key)) {
                                CacheItem itemDownloadStatus = cacheService.getItem(key);
                                if (itemDownloadStatus.filePresent) {
                                    if (storageAvailable && cacheFileExists(itemDownloadStatus.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(key, false);
                                } else {
                                    if (itemDownloadStatus.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cacheFileExists(itemDownloadStatus.fileName)) {
                                        cacheService.setFlag(key, true);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // The list is redrawn only for a pass that was not cancelled and changed something.
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void expandPlaylist() {
        // Publishes an empty playlist shell with fixed id, kind, modes and detail screen, then
        // sends EXPAND with the resource ids of the four track arrays and the file name.
        // SAVE_AFTER_EXPANDING asks the manager to store the result; the reply is
        // PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast27090_PlaylistManager.class);
        Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
        listBuilder.id = "Podcast27090/podcast_playlist_4";
        listBuilder.kind = Playlist.PlaylistKind.MANUAL;
        listBuilder.shuffleMode = getShuffleMode();
        listBuilder.repeatMode = Playlist.RepeatMode.OFF;
        listBuilder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27090_Episode";
        Playlist pl = listBuilder.build();
        Podcast27090_PlaylistManager.setSharedPlaylist(pl);

        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27090_track_files);
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27090_track_titles);
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27090_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27090_track_types);
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27090_playlist.json");
        expandIntent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgress();
    }

    /**
     * Hands a new playlist to the service while keeping its current track. When the service holds
     * a playlist that is not equal to the current one and not the same as the new one, the method
     * returns and the service keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.emptyPlaylist();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The play state is copied over so rows show the service's real state before the
                // new list is handed to it.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each entry's group id is the action and its item id the row position, both decoded in
     * onContextItemSelected. Remote items without a cached file offer download, stream, pause,
     * stop and rewind; others offer play, pause, stop, rewind and delete. Share, info and the
     * three sound entries follow.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {

                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                    String key = item.uri;

                    if (downloadMenuEnabled) {
                        boolean canStartDownload = false;

                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getState(key);
                            // A fresh download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it
                            // streams.
                            canStartDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canStartDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, pos, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getState(key) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getState(key);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, pos, 0, R.string.audio_context_menu_stream);
                    }

                    // The row counts as current only when the service plays this playlist and this
                    // position is its current index.
                    boolean currentTrackSelected = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(pos);

                    if (currentTrackSelected && audioService.isPlaying()) {
                        menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind appear for the current row while playing or paused, rewind
                    // only past position 0; any other row gets rewind when the cache holds saved
                    // progress for it.
                    if (currentTrackSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean currentTrackSelected = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(pos);
                    // This branch reads the playlist's own play state rather than asking the
                    // service.
                    AudioService.PlayState state = playlist.playState;

                    if (!currentTrackSelected || state != AudioService.PlayState.Playing) {
                        menu.add(15, pos, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrackSelected) {
                        if (state == AudioService.PlayState.Playing || state == AudioService.PlayState.Preparing) {
                            menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayState.Stopped) {
                            menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service holds a file for the item.
                    if (item != null) {
                        if (cacheService.hasFile(item.uri)) {
                            menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            if (contextShareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            if (ringtoneEnabled) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so such items go to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The three sound entries first need WRITE_SETTINGS; with it they go on to the
                // storage permission step, otherwise the settings screen is requested and the flow
                // resumes in onActivityResult.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }

                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }

                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4: { // share
                    if (contextShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String shareText = buildTrackText(trackItem);
                                // An empty text falls back to the activity name inside the
                                // listening_to string.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityUtils.getActivityName(Podcast27090.this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(Podcast27090.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast27090.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                case 6: { // show Info
                    // Only the progress dialog is shown here; onPrepareDialog for dialog 3 starts
                    // the loader that matches the item.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        // Live streams and local items are not downloaded.
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {

                            // A fresh request code keeps this PendingIntent from reusing another
                            // track's extras. A bound cache service downloads with autoplay;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with the pending intent as an extra.
                            int requestCode = RequestCodes.nextRequestCode();
                            PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, trackItem.title, requestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(trackItem.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download only
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Stream and play both go through playTrack, which resumes from any saved cache
                // progress.
                case 14: // Stream
                case 15: { // play
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause
                    // Pause and stop act only on the current row of the playlist the service is
                    // playing, and mark the service active first.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }
                case 18: { // rewind
                    boolean isChangedRow = false;
                    if (audioService != null && playlist != null) {
                        // For the current row the service seeks to 0 and saved progress is reset;
                        // for any other row only the saved progress is reset. Both need
                        // audioService, and rows are redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            isChangedRow = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            isChangedRow = true;
                        }
                        if (isChangedRow) {
                            RecyclerView.Adapter r = recyclerView.getAdapter();
                            if (r != null) {
                                r.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent instead of a direct call.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports the selection as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * -1 until onCreate fills it from ActivityUtils.getActivityId; passed to getActivityName for
     * the share fallback text.
     */
    int themeColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev626263.app690063.R.string.Podcast27090_activity_title);

        recyclerView = (RecyclerView)findViewById(com.mivorio.dev626263.app690063.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityUtils.getActivityId(this);
        }

        // True when a details load was in progress before recreation; it and showingTrackInfo
        // decide the playlist load's age limit below.
        boolean restoredInfoDialogOpen = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredInfoDialogOpen = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play request is read from the launching intent; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // When the manager is idle, an expandable playlist is loaded with age limit 0 if a details
        // dialog is being restored, and 86,400,000 ms (24*60*60*1000, one day) otherwise. A fixed
        // playlist is built directly from the four resource arrays and shown at once.
        if (!Podcast27090_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27090_track_types, R.array.Podcast27090_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                refreshPlaylist(restoredInfoDialogOpen || showingTrackInfo ? 0 : 24*60*60*1000);
            } else {

                Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
                listBuilder.id = "Podcast27090/podcast_playlist_4";
                listBuilder = listBuilder.addTracks(this, R.array.Podcast27090_track_files, R.array.Podcast27090_track_titles, R.array.Podcast27090_track_descriptions, R.array.Podcast27090_track_types);
                listBuilder.kind = Playlist.PlaylistKind.MANUAL;
                listBuilder.shuffleMode = getShuffleMode();
                listBuilder.repeatMode = Playlist.RepeatMode.OFF;
                listBuilder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27090_Episode";
                playlist = listBuilder.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, the expandable flags are worked out only on a
            // fresh start, since saved values were restored above; the result arrives through the
            // receiver registered in onStart.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27090_track_types, R.array.Podcast27090_track_files);
            }
            if (Podcast27090_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Playback mode comes from PodcastPreferences each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The playback bind uses the START action with player type 2; BIND_AUTO_CREATE creates the
        // service when it is not running.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.START", null, Podcast27090.this, AudioService.class);
            intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; when already bound, only the file selection and merge are repeated.
            Intent cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast27090_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null, matching onStop, which
        // unregisters and nulls it.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev626263.app690063.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev626263.app690063.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.mivorio.dev626263.app690063.Podcast27090.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: after an EXPANDED status the playlist is
        // expanded again, after SAVED it is reloaded with a one-day age limit, and other statuses
        // do nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast27090_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(24*60*60*1000L);
            }
        }
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills dialog 2 from the track fields. Each of artist, album, year, stream
                // metadata and description shows its heading, divider and text only when non-empty
                // and is set GONE otherwise; an empty title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView dialogTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitle != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            dialogTitle.setText(trackTitle);
                        } else {
                            dialogTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackArtist);
                            content.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackAlbum);
                            content.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastContent != null) {
                            shoutcastContent.setText(trackShoutcast);
                            shoutcastContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastContent != null) {
                            shoutcastContent.setVisibility(View.GONE);
                        }
                    }

                    // Handle the description last.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackDescription);
                            content.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // ScrollView clamps scrollTo to its content size, so an immediate
                                // call could land short of the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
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
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                // Live streams use the remote metadata loader unless their uri matches
                // lastBadHtml, in which case details show at once with an empty result. Assets
                // open a file descriptor for AssetTrackInfoTask, and other items go to
                // LocalTrackInfoTask. Every loader reports back through showTrackInfo.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoLoader loader = new RemoteTrackInfoTask(new TrackInfoLoader.OnTrackInfoLoadedListener() {
                                @Override
                                public void onTrackInfoLoaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            pendingLoader = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {

                        pendingItem = item;
                        TrackInfoLoader.OnTrackInfoLoadedListener listener = new TrackInfoLoader.OnTrackInfoLoadedListener() {
                            @Override
                            public void onTrackInfoLoaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                        };

                        if (item.isAsset()) {

                            AssetTrackInfoTask loader = new AssetTrackInfoTask(listener);
                            pendingLoader = loader;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3";
                                // a null or empty folder leaves "ep1.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                        } else {
                            LocalTrackInfoTask loader = new LocalTrackInfoTask(listener);
                            pendingLoader = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item; allow the progress dialog to be dismissed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is built once; trackInfoView is kept so onPrepareDialog and
            // onSaveInstanceState can reach its views, and both OK and cancel clear
            // showingTrackInfo.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The text is set in onPrepareDialog, which is called before each show.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling stops the loader and removes the dialog, so the next showDialog(3)
                // builds it again and starts a fresh load; without a loader it only dismisses.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Default playback mode, replaced in onStart by the value from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;

    @Override
    public void onDestroy() {
        // A running details loader is cancelled so its callback does not post dialog work after
        // the activity is gone.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets the current index, takes the item from the adapter, and without an adapter or service
     * does nothing more. The play intent carries the position and, when the cache holds progress
     * of 0 or more, a SEEK_TO; an unbound service is bound again with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = null;
        if (adapter != null) {
            newItem = adapter.getItem(position);
        }

        if (newItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(newItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    protected RecyclerView recyclerView;
    /**
     * Creates the adapter on first use, otherwise gives it the current playlist and cache service,
     * then restores the scroll position. Auto-play from here happens only once both playlist and
     * service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, com.mivorio.dev626263.app690063.R.layout.podcast_list_row_podcast27090));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: plays when the service is stopped, or when it is
                // paused on a different playlist; a pause on this same playlist is left alone.
                // Example: paused here, so nothing plays and autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request and without playFirstOnLoad the method returns
                // here, before the flag reset below.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void restoreScrollPosition() {
        // Reads "listIndex" from this activity's private preferences, defaulting to the top row.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    protected LinearLayoutManager layoutManager;
    private static boolean playListIsFiltered() {
        return false;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; -1, when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The play state name and current index are stored too when a playlist exists;
                    // commit writes synchronously.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Android 6.0 and later require the special WRITE_SETTINGS grant, checked through
        // Settings.System.canWrite; earlier versions report it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Podcast27090.this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE yields
        // false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the fully mounted state of external storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startProgress() {
        // With the refresh item present its action view is expanded as the spinner; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        // Clears the deferred flag as well, so a menu created later does not start a spinner that
        // was already stopped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

}
