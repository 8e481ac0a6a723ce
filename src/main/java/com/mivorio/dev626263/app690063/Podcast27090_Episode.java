/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. In onStart the activity binds to an audio player service and an
 * audio cache service, and it unbinds in onStop. Each ServiceConnection reconciles the playlist,
 * seek bar and status text once its service arrives. Three local broadcast receivers, also
 * registered in onStart and removed in onStop, turn player and download events into updates of the
 * play/pause buttons, seek bar, status line and menu visibility for the episode at trackIndex.
 * Play and pause requests go to the audio service as intents and downloads go to the cache
 * service, while the playback position is copied into the cache so the seek bar can be restored
 * when the episode is shown again.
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

import com.mivorio.dev626263.app690063.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast27090_Episode extends MivorioActivity {

	/**
	 * One checker is shared by every instance because the field is static; it is only queried for
	 * whether the "material" theme is active.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	@Override
	protected boolean isParentReachable() {
		// Up navigation to the parent screen is offered only while the "material" theme is active.
		return themeChecker.isThemeActive(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27090_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Receives the audio player's local broadcasts for state, position, track and error changes,
	 * and mirrors them onto the controls of the episode at trackIndex.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A state change is applied to the buttons and status only when it belongs to this
			// screen; any other state change resets the controls to idle.
			if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev626263.app690063.extra.CURRENT_ITEM");
				// All four conditions must hold: the player type is 2, the playlist exists, the
				// broadcast item is present, and the playlist's current index and item are the
				// shown track. For example, a Playing broadcast for track 4 while this screen
				// shows track 2 takes the else branch and shows the play button.
				if (playerType == 2 && playlist != null && currentItem != null
					&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
					// Enum valueOf throws if the extra is missing or is not a PlayState constant
					// name, so the sender must pass the exact constant name.
					AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);

					setPlayPauseVisibility(state == AudioService.PlayState.Playing);
					CacheStatus newStatus;
					if (state == AudioService.PlayState.Playing) {
						updateSeekBar();
						stopTimeBlink();
						// A status recorded by the cache wins over the generic label, so a
						// DOWNLOADED episode keeps that label while it plays; PLAYING is used only
						// when the cache reports NONE or is unbound.
						newStatus = getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING);
					} else if (state == AudioService.PlayState.Paused) {
						startTimeBlink();
						newStatus = CacheStatus.PAUSED;
					} else if (state == AudioService.PlayState.Stopped) {
						resetProgress();
						stopTimeBlink();
						newStatus = getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED);
					} else if (state == AudioService.PlayState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() &&
									(cacheService == null || !cacheService.hasFile(audioItem.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
						return;
					} else {
						return;
					}
					setStatusText(newStatus);

					// The "go to current track" item can change only once playback has actually
					// started, so it is refreshed only for Playing.
					if (state == AudioService.PlayState.Playing) {
						updateGotoItem();
					}
				} else {
					// The broadcast concerns another track, playlist or player type, so this
					// screen shows itself as idle: progress at zero, play button visible and no
					// blinking.
					resetProgress();
					setPlayPauseVisibility(false);
					stopTimeBlink();
				}
			} else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
				// Position updates are applied only to the shown file; an empty or missing URI
				// never matches because isCurrentFile rejects it.
				if (isCurrentFile(uri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// The new position is written to the view and to the cache, so reopening
						// the episode later restores it through restoreProgress.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(uri, seekPosition);
					}
				}
			} else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			} else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex shadows the field and is -1 when the extra is missing; the
				// outer field is reached through the qualified this.
				int trackIndex = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast27090_Episode.this.trackIndex) {
					// The screen follows the player to its new track only when the track differs
					// from the one already shown.
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action)) {
				// A player error changes the status text only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}

		}
	}
	/**
	 * Receives the audio cache's local broadcasts and updates the status text, download progress
	 * and download menu items when they concern the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");
				// Either of the two cache files used by this screen can trigger a menu refresh;
				// they are the same names selected and merged in cacheConnection and onStart.
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast27090_cache.dat")
					)) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				// The non-empty check matters because getCurrentUri returns an empty string when
				// no track is shown, so an empty URI in a broadcast must not count as a match.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Once the file is complete the byte progress bar is hidden and the menu
					// switches from download or cancel to delete.
					hideDownloadProgress();
					updateDownloadMenu();
					setStatusText(CacheStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						int seekPosition = -1;
						// When the player is on this very track, its live position is stored
						// together with the new status, so the saved progress does not lag behind
						// playback.
						if (isServiceOnCurrentTrack()) {
							seekPosition = audioService.getPosition();
						}
						// -1 marks "service not on this track". A position of 0 is still stored
						// together with the DOWNLOADED status.
						if (seekPosition != -1) {
							cacheService.setProgress(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						} else {
							// When the player is elsewhere, only the state changes and the
							// progress already stored for the URI is kept.
							cacheService.setState(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// The deleted notice is shown first and then replaced after 4500 ms by the
						// real state.
						showStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The runnable reads audioService and cacheService when it runs, not
							// when it is posted, because onStop may have cleared either of them in
							// between.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {

									// Priority order: a playing player shows PLAYING, a paused
									// player shows PAUSED, and otherwise the cache state for the
									// shown URI is displayed.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else {
											if (cacheService != null) {
												setStatusText(cacheService.getState(getCurrentUri()));
											}
										}
									} else {
										if (cacheService != null) {
											setStatusText(cacheService.getState(getCurrentUri()));
										}
									}
									updateDownloadMenu();

								}
							}, 4500);
						}
						// The toast does not wait for the delayed status restore; it is shown
						// immediately.
						Toast.makeText(Podcast27090_Episode.this, context.getString
							(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
					// A non-empty message from the cache is formatted into the error string;
					// without one the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast carries the URI in the FILE extra rather than FROM_URI, unlike
				// the other cache broadcasts.
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String s = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATUS");
					if (s != null) {
						// valueOf throws for a name that is not a CacheStatus constant, so the
						// status extra must be an exact constant name.
						final CacheStatus status = CacheStatus.valueOf(s);
						setStatusText(status);
						updateDownloadMenu();
					}
				}
			}
		}
	}
	/**
	 * Receives the file downloader's local broadcasts and shows byte progress, cancellation or
	 * errors for the shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final long progressBytes = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.TOTAL_BYTES", 0);
					// A positive total means the size is known, so a bar plus an "x of y" message
					// is shown; with a total of 0 only the downloaded byte count is shown.
					if (totalBytes > 0) {
						showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both counts go through the same scaleBytes call so the bar's max and
						// progress share one unit and fit the int-based ProgressBar.
						final int progressKb = TimeFormatter.scaleBytes(progressBytes);
						final int totalKb = TimeFormatter.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							// The view is looked up lazily because the field stays null until the
							// first progress broadcast or hideDownloadProgress call.
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							// The bar hides itself once progress reaches the total; for example,
							// 500 of 500 scaled units leaves it GONE.
							downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A cancelled download also hides the progress bar, unlike the cache service's
					// own cancellation broadcast.
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Id of this podcast screen, resolved once in onCreate; -1 means it has not been looked up
	 * yet.
	 */
	int podcastId = -1;
	/**
	 * Static, so the setting is shared by every instance; it gates the download entries in both
	 * the options menu and the context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Episode list shown by this screen; it may be replaced by the audio service's own instance
	 * when both describe the same playlist, so both then see the same current index.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown; it is saved under "Track"
	 * and restored in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	/**
	 * Play mode used by the play button and the plain play context item; onStart reloads it from
	 * the preferences every time.
	 */
	private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * Created during construction on the main thread, so delayed runnables posted to it run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	/**
	 * Set as soon as bindService is requested, so onStart does not bind twice before
	 * onServiceConnected arrives; onStop clears it after unbinding.
	 */
	private boolean audioBindRequested;
	/**
	 * True only after onServiceConnected got a live service, and false again on disconnect or in
	 * onStop.
	 */
	private boolean serviceConnected;
	private AudioServiceReceiver audioReceiver;

	private TextView timeCurrent;
	/**
	 * Blink phase for the current-time label; timeBlinkUpdater flips it on each tick.
	 */
	private boolean timeVisible;

	private TextView timeTotal;

	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	private TextView statusText;
	private ImageButton playButton;
	/**
	 * The play and pause listeners are created once and reused, so setPlayPauseVisibility can swap
	 * the container's click target without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private ImageButton pauseButton;
	private View buttonsView;
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Default tint for controls and labels, replaced by the theme's primary color or the toolbar
	 * swatch's foreground color in applyToolbarColor.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every visibility update checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private AudioCacheService cacheService;
	/**
	 * Same request/bound pair as for the audio service, but for the cache service.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Local broadcasts stay inside the app process; all three receivers of this screen are
	 * registered through this manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast27090_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The episode controls layout is inflated into the stub's place, and the stub is
			// hidden if inflation yields no view.
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and their container are registered for a context menu, so a long press on
		// any of them opens the episode menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);

		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

        // The podcast id is resolved only once per instance because the field keeps its value
        // after the first lookup.
        if (podcastId == -1) {
            podcastId = ActivityUtils.getActivityId(this, "com.mivorio.dev626263.app690063.Podcast27090");
        }

		// The restored trackIndex is shown at once only if a playlist is already present;
		// otherwise onStart loads the shared playlist and then shows that index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27090_PlaylistManager.getSharedPlaylist();
				showTrack(i);
			}
		}

		 // The banner is loaded again in onDelayedAdLoad when the base class asks for a delayed
		 // load.
		 final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		 AdHelper.loadBanner(this, adLayout);
		// Hardware volume keys adjust the music stream while this screen is in front, even before
		// playback starts.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the theme's toolbar color to the controls
		applyToolbarColor(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Connects to the audio service and reconciles its playlist with this screen's playlist before
	 * the controls are refreshed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			ServiceBinder b = (ServiceBinder) binder;
			// The binder holds a reference that may return null; in that case the connection is
			// ignored and serviceConnected stays false.
			audioService = (AudioService)b.serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;
			// The seek bar is refreshed right away so it shows the live position if the service is
			// already playing this track.
			updateSeekBar();

			// Reconciliation rules: an empty service playlist is replaced by ours; an equal one is
			// adopted so both share one instance; a different one is replaced only when it is not
			// Preparing, Playing or Paused, so running playback of another list is never
			// interrupted.
			if (playlist != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// Service has a non-empty playlist
					if (playlist.isSameAs(svcPlaylist)) {
						// Service has same playlist as our activity
						playlist = svcPlaylist;
					} else if (svcPlaylist.playState != AudioService.PlayState.Preparing &&
						svcPlaylist.playState != AudioService.PlayState.Playing &&
						svcPlaylist.playState != AudioService.PlayState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The options menu is rebuilt so onPrepareOptionsMenu recomputes the "go to
				// current track" item against the reconciled playlist.
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, the current-time label starts
				// blinking the same way a Paused broadcast would make it.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playState == AudioService.PlayState.Paused) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isSameItem(audioService.getCurrentItem())) {
							startTimeBlink();
						}
					}
				}
			} else {

				// Without a playlist of its own the screen can only show something by taking the
				// service's playlist, and then it jumps to the service's current track.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() > 0) {
					// With no playlist of its own, the activity adopts the service's playlist only
					// if it was started for player type 2. The owner must also match this class,
					// either by full class name or by parentClassName being contained in it.
					String thisClassName = Podcast27090_Episode.this.getClass().getName();

					// Adopt the service's playlist if it belongs to this activity
					if (audioService.getPlayerType() == 2) {
						if (thisClassName.equals(svcPlaylist.targetClassName) || thisClassName.contains(svcPlaylist.parentClassName)) {
							playlist = svcPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
			audioService = null;
		}

	};

	/**
	 * Connects to the cache service, loads the cache files this screen uses and then restores the
	 * shown episode's status, stored position and menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			cacheService = (AudioCacheService)b.serviceReference.get();
			// cacheBound is set even if the reference came back null, so onStop still unbinds this
			// connection.
			cacheBound = true;

			if (cacheService != null) {
				// The shared cache file is selected first and then the podcast-specific file is
				// merged into it; LOADED broadcasts for either name refresh the download menu.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast27090_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);

						// The stored position is restored only when the player is not on this
						// track, because updateSeekBar already shows the live position in that
						// case and an older stored value would overwrite it.
						if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex)) {
							restoreProgress(audioItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Recomputes whether download, cancel and delete are visible for the shown URI, and rebuilds
	 * the menu only when at least one visibility actually changed.
	 */
	private void updateDownloadMenu() {
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Downloadable means a remote item that has no file in the cache yet; local and asset
			// items never show download or cancel.
			boolean isDownloadable = (audioItem != null) && audioItem.isRemote() && (!cacheService.hasFile(fromUri));

			if (downloadItem != null) {
				// Download needs both a downloadable item and a status outside queued,
				// downloading, downloaded and playing; for example, a remote item with status
				// CANCELLED shows it again.
				boolean doVisible = isDownloadable && isDownloadable(fromUri);
				if (downloadItem.isVisible() != doVisible) {
					invalidate = true;
					downloadItem.setVisible(doVisible);
				}
			}
			if (cancelDownloadItem != null) {
				// Here the cancel item is shown only while the status is DOWNLOADING.
				boolean doVisible = isDownloadable && isDownloading(fromUri);
				if (cancelDownloadItem.isVisible() != doVisible) {
					invalidate = true;
					cancelDownloadItem.setVisible(doVisible);
				}
			}
			if (deleteItem != null) {
				// Delete depends only on a cached file existing for a remote item, whatever its
				// status.
				boolean doVisible = (audioItem != null) && audioItem.isRemote() && cacheService.hasFile(fromUri);
				if (deleteItem.isVisible() != doVisible) {
					invalidate = true;
					deleteItem.setVisible(doVisible);
				}
			}
		} else {
			// Without a cache service or playlist nothing can be downloaded or deleted, so all
			// three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				invalidate = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				invalidate = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				invalidate = true;
				deleteItem.setVisible(false);
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns false while the cache service is unbound; otherwise every status except the four
	 * listed counts as downloadable, including NONE, CANCELLED and ERROR.
	 */
	private boolean isDownloadable(String fromUri) {
		if (cacheService == null) return false;

		final CacheStatus status = cacheService.getState(fromUri);

		return status != CacheStatus.QUEUED
			&& status != CacheStatus.DOWNLOADING
			&& status != CacheStatus.DOWNLOADED
			&& status != CacheStatus.PLAYING;
	}

	private boolean isDownloading(String fromUri) {
		if (cacheService == null) return false;

		final CacheStatus status = cacheService.getState(fromUri);

		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Used for the cancel entries in the context menu and in onPrepareOptionsMenu, which count a
	 * queued download as cancellable as well.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (cacheService == null) return false;

		final CacheStatus status = cacheService.getState(fromUri);

		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Applies the bound audio service's current state to the buttons, blink and status text using
	 * the same mapping as the STATE_CHANGED broadcast, and does nothing while unbound.
	 */
	private void updatePlaybackState() {
		if (audioService == null) {
			return;
		}

		final boolean isPlaying = audioService.isPlaying();
		setPlayPauseVisibility(isPlaying);
		AudioService.PlayState state = audioService.getPlayState();
		CacheStatus newStatus;
		if (state == AudioService.PlayState.Playing) {
			updateSeekBar();
			stopTimeBlink();
			newStatus = getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING);
		} else if (state == AudioService.PlayState.Paused) {
			startTimeBlink();
			newStatus = CacheStatus.PAUSED;
		} else if (state == AudioService.PlayState.Stopped) {
			resetProgress();
			stopTimeBlink();
			newStatus = getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED);
		} else if (state == AudioService.PlayState.Preparing) {
			// Preparing returns without calling setStatusText, so a buffering message, if shown,
			// is not overwritten.
			stopTimeBlink();
			if (playlist == null) {
				return;
			}
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() &&
				(cacheService == null || !cacheService.hasFile(audioItem.uri))) {
				showStatusMessage(getString(R.string.buffering));
			}
			return;
		} else {
			return;
		}
		setStatusText(newStatus);
	}

	/**
	 * Puts the seek bar at 0 and the current-time label at "0:00"; the stored cache progress is
	 * left unchanged.
	 */
	private void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Polls the service position once per second while playing; it stops rescheduling itself when
	 * the seek bar reference is null, the service is unbound, or playback is neither playing nor
	 * paused.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null) {
				return;
			}
			if (audioService == null) {
				return;
			}
			if (!(audioService.isPlaying() || audioService.isPaused())) {
				return;
			}

			// The bar is updated only when the service is on this playlist and track, but the loop
			// keeps rescheduling while anything is playing, so it resumes updates if the player
			// returns to this track.
			final boolean isCurrentItem = playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
			if (isCurrentItem) {
				int position = audioService.getPosition();
				// Zero or negative positions are shown as the start, so the label never displays a
				// negative time.
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying()) {
				// While paused the loop ends after this pass; updateSeekBar starts a new loop when
				// playback resumes.
				seekBar.postDelayed(progressUpdater, 1000);
			}

		}
	};

	/**
	 * Finds the seek bar view on first use; onStop clears the field, so the view is looked up
	 * again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Rebuilds the seek bar from one of two sources: the live service position and duration when
	 * the service is prepared on this track, otherwise the position stored in the cache for the
	 * shown URI.
	 */
	private void updateSeekBar() {

		// The view is always looked up again here, unlike getSeekBar, which reuses the cached
		// field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			final boolean isCurrentItem = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentItem) {
				String totalTimeText;

				// The bar's max and progress are both in milliseconds, matching formatTime and
				// seekTo.
				seekBar.setMax(audioService.getDuration());
				// A position of 0 or less shows "0:00" instead of the formatted value.
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				// A duration of 0 or less is shown as "0:00".
				if (duration > 0) {
					totalTimeText = TimeFormatter.formatTime(duration);
				} else {
					totalTimeText = "0:00";
				}
				setTotalTime(totalTimeText);
				if (audioService.isPlaying()) {
					// The once-per-second position polling starts only while the service is
					// actually playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Get audio item for current track
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				// Without a cache service or a valid item the bar goes back to 0 while the
				// current-time label keeps its old text.
				if (cacheService != null && audioItem != null) {
					int position = cacheService.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is installed again on every call; only drags by the user act, so
			// setProgress calls made by this screen do not trigger seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// The service is told to seek only when it is on this playlist and track;
						// otherwise only the stored progress changes, and a later play starts
						// there because playTrack reads the bar through getProgress.
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});
			// The pause button is shown only when the service is playing this very track, so
			// playback of another episode leaves the play button visible here.
			setPlayPauseVisibility(audioService.isPlaying() && isCurrentItem);
		}
	}

	/**
	 * Looks up the label lazily and silently skips the update when the layout has no such view.
	 */
	private void setCurrentTime(String s) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(s);
		}
	}

	private void setTotalTime(String s) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(s);
		}
	}

	/**
	 * After the blink stops the label is forced visible, since a stop can happen during the
	 * invisible phase; nothing happens when the label has not been looked up yet.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && timeCurrent != null) {
			timeBlinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Each tick applies the current phase and then flips it, so successive ticks alternate between
	 * visible and invisible.
	 */
	private Runnable timeBlinkUpdater = new Runnable() {

		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	};

	/**
	 * Declared after timeBlinkUpdater because field initializers run in textual order; declared
	 * earlier, it would receive a null runnable.
	 */
	private BlinkTimer timeBlinker =
		new BlinkTimer(timeBlinkUpdater);

	/**
	 * Shows the episode at the given index: invalid indexes, where getItem returns null, leave the
	 * screen and trackIndex unchanged; otherwise the texts, status, stored progress, menus and
	 * playback state are refreshed in that order.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		this.trackIndex = trackIndex;
		final String title = audioItem.title;
		final String description = audioItem.description;

		String dateText = "";
		if (audioItem.date != null && audioItem.date.length() > 0) {
			String value = null;
			// Parsed dates are shown relative to now with one-minute resolution and abbreviated
			// units and months; a date the parser cannot read is shown exactly as stored.
			Date d = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (d != null) {
				long timeSpan = d.getTime();
				long now2 = now.getTime();

				value = android.text.format.DateUtils.getRelativeTimeSpanString(timeSpan, now2, 60000,
					android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
						| android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				value = audioItem.date;
			}

			StringBuilder b = new StringBuilder(dateText);
			b.append(value);
			dateText = b.toString();
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		String trackTitle = "";
		String artistTitle = "";
		textView = (TextView)findViewById(R.id.track_text);
		// The position label is 1-based; for example, trackIndex 2 in a ten-item playlist is
		// formatted with 3 and 10.
		if (this.trackIndex != -1 && playlist != null) {
			trackTitle = getString(
				R.string.x_of_y,
				this.trackIndex + 1,
				playlist.size()
			);
			if (textView != null) {
				textView.setText(trackTitle);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description shows the placeholder string, while an empty description is shown
			// as empty.
			if (description != null) {
				textView.setText(description);
			} else {
				textView.setText(getString(R.string.no_description));
			}
		}

		final TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		if (artistTitle.length() > 0) {
			if (artistLabel != null) {
				artistLabel.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artistTitle);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistLabel != null) {
				artistLabel.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(audioItem.uri);
		// The download bar stays visible only while the cache reports DOWNLOADING; every other
		// status, including NONE when unbound, hides it.
		final CacheStatus status = getCacheStatus(audioItem.uri);
		if (status != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		// The item duration is multiplied by 1000 so the bar max is in milliseconds like the
		// service positions; for example, 90 becomes 90000.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Restores the stored position for the new URI, applied only when it is positive.
		restoreProgress(audioItem.uri);

		updateGotoItem();
		updateDownloadMenu();
		// Playback state is applied last so a live Playing or Paused state overrides the cache
		// status set a few steps earlier.
		updatePlaybackState();

		getActivityTitleForAnalytics();
		StringBuilder screenName = new StringBuilder("Podcast (");
		screenName.append(ActivityUtils.getActivityName(this, podcastId));
		screenName.append(")");
	}

	/**
	 * Applies only a positive stored position; a value of 0 leaves the bar and label as they are.
	 */
	private void restoreProgress(String fromUri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(fromUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Null or empty strings never match, so an empty URI from a broadcast is not mistaken for "no
	 * track shown".
	 */
	private boolean isCurrentFile(String s) {
		return s != null && s.length() > 0 && s.equals(getCurrentUri());
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or the index has
	 * no item; callers test the length before comparing.
	 */
	private String getCurrentUri() {
		String fromUri = "";
		AudioItem audioItem;
		if (playlist != null) {
			audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				fromUri = audioItem.uri;
			}
		}
		return fromUri;
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the surrounding container runs the
	 * action of the visible button.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Looks up the download progress bar on first use and hides it if the layout contains one.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * With -1 the color comes from the theme's toolbar style; if that attribute does not resolve
	 * (style id 0), iconColor keeps its previous value. Any other argument becomes the new color
	 * directly.
	 */
	private void applyToolbarColor(int i) {
		if (i == -1) {
			int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				i = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, styleId));
				iconColor = i;
			}
		} else {
			iconColor = i;
		}

		// Color controls
		ImageView buttonView;
		buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null) {
			// SRC_IN tints only the icon's opaque pixels, so the icon keeps its shape in the new
			// color.
			buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Shows free text, such as buffering or byte progress, in the same label that setStatusText
	 * uses for status labels.
	 */
	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY blank the label; every other status shows its own label text.
			switch (status) {
				case STOPPED:
				case READY:
					statusText.setText("");
					break;
				default:
					statusText.setText(status.getLabel(this));
					break;
			}
		}
	}

	private void updateCacheStatus(String fromUri) {
		if (cacheService != null) {
			final CacheStatus status = cacheService.getState(fromUri);
			setStatusText(status);
		}
	}

	/**
	 * NONE from the cache, or no cache service at all, yields the default; for example, with
	 * status NONE and a default of PLAYING the result is PLAYING, while DOWNLOADED stays
	 * DOWNLOADED.
	 */
	private CacheStatus getStatusOrDefault(String fromUri, CacheStatus defaultStatus) {
		CacheStatus status =
			cacheService != null ? cacheService.getState(fromUri) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : defaultStatus;
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(String fromUri) {
		return cacheService != null ? cacheService.getState(fromUri) : CacheStatus.NONE;
	}

	/**
	 * Compares only the playlist's own current index with the shown track; the service's index is
	 * not consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service is bound and holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track index.
	 */
	private boolean isServiceOnCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * The seek bar is the source of the start position for playback; 0 is returned when the view
	 * is missing.
	 */
	private int getProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Starts the shown episode: local files and assets play directly; remote supported items play
	 * from the cache if a file exists, stream when the mode is STREAM, and otherwise are queued
	 * for download when their status allows it.
	 */
	private void playTrack(final PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist is handed to the service before the play intent is sent, so the
				// TRACK_INDEX extra refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					final Intent playIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
					// Playback starts at the seek bar position, and that position is also stored
					// in the cache so it survives if playback fails to begin.
					final int seekTo = getProgress();
					playIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setProgress(audioItem.uri, seekTo);
					}
					setStatusText(CacheStatus.PLAYING);
					startAudioService(playIntent);
				} else if (!audioItem.isUnsupported() && audioItem.isRemote()) {
					if (cacheService != null) {
						boolean isCached = cacheService.hasFile(audioItem.uri);
						if (isCached) {
							Intent playIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
							int seekTo = getProgress();
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
							cacheService.setProgress(audioItem.uri, seekTo);
							CacheStatus status = CacheStatus.PLAYING;
							// The label says PLAYING unless the service is streaming this same
							// file, in which case STREAMING is shown.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isStreaming()
							) {
								status = CacheStatus.STREAMING;
							}
							setStatusText(status);
							startAudioService(playIntent);
						} else if (playMode == PlayMode.STREAM) {
							Intent playIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
							int seekTo = getProgress();
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
							cacheService.setProgress(audioItem.uri, seekTo);
							CacheStatus status = CacheStatus.STREAMING;
							// The opposite rule applies to streaming: STREAMING is shown unless
							// the service is already playing this file locally.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isPlayingLocal()
							) {
								status = CacheStatus.PLAYING;
							}
							setStatusText(status);
							startAudioService(playIntent);
						} else {
							// The download path runs only when the status allows a new download,
							// so a second tap while a download is queued or running does nothing.
							final boolean downloadable = isDownloadable(audioItem.uri);
							if (downloadable) {
								String fromUri = audioItem.uri;
								if (fromUri != null && fromUri.length() > 0) {
									// The download is started only when external storage is
									// available; otherwise a toast explains why nothing happens.
									if (CachePreferences.isExternalStorageAvailable()) {
										cacheService.setProgress(audioItem.uri, getProgress());
										final boolean result = cacheService.startDownload(fromUri, true);
										// A false result from startDownload is reported with a
										// toast, and the status text stays unchanged.
										if (!result) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// Without the cache service a remote item cannot be checked for a cached
						// copy, so it is not played.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started before binding so it keeps running after onStop unbinds; an already
	 * connected service only needs a seek bar refresh.
	 */
	private void startAudioService(Intent playIntent) {
		startService(playIntent);
		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Pauses only when the service holds this playlist and is on the shown track; the PAUSED state
	 * is written to the cache before the pause intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null &&
			playlist != null
			&& playlist.isSameAs(audioService.getPlaylist())
		) {
			final boolean isCurrentItem = audioService.currentTrackIndex == trackIndex;
			if (isCurrentItem) {
				if (cacheService != null) {
					cacheService.setState(getCurrentUri(), CacheStatus.PAUSED);
				}
				final Intent pauseIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Shows "go to current track" when the service is bound and on this playlist while a different
	 * track is shown; the menu is rebuilt only when the visibility changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem == null) {
			return;
		}
		final boolean wasVisible = gotoCurrentItem.isVisible();
		final boolean doBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
		if (wasVisible != doBeVisible) {
			gotoCurrentItem.setVisible(doBeVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Inflates the menu and keeps references to the items whose visibility later methods toggle.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With showShare the share item is pinned to the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (showShare) {
			MenuItem miItem = menu.findItem(R.id.share);
			if (miItem != null) {
					miItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (miItem != null) {
						miItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						miItem.setIcon(R.drawable.ic_share_black_24dp);
					}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cases that return true handle the action themselves; share and preferences break out of the
	 * switch to start the activity they built.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				int current = -1;
				if (playlist != null) {
					current = playlist.getCurrentIndex();
					// A current index of -1 means the playlist has no current track, which is
					// reported with a toast.
					if (current != -1) {
						showTrack(current);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// With the cache bound the download is started directly; otherwise an intent to
				// the cache service carries the URI with AUTOPLAY false.
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// The service seeks to 0 whichever track of this playlist it is on; the stored
				// progress is cleared for the playlist's current item, and the bar resets only
				// when that item is the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isServiceOnCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					// Stop goes to the service as an intent; the resulting STATE_CHANGED broadcast
					// resets the controls.
					intent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.share:
				// Builds the shared text as the title, an optional parenthesised list of artist,
				// album and date, and then the URI; for example, artist "A" with no album and a
				// parseable date gives "Title (A, date) uri".
				String itemText = "";
				String podcastTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						final String title = audioItem.title;
						final String artist = audioItem.artist;
						final String album = audioItem.album;
						final String date = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						itemText = title;
						if (hasArtist || hasAlbum || hasDate) {
							itemText += " (";
							if (hasArtist) {
								itemText += artist;
								if (hasAlbum) {
									itemText += ", " + album;
								}
								if (hasDate) {
									// Dates the parser cannot read are left out of the share text
									// rather than shown raw.
									Date d = DateParser.parse(date);
									if (d != null) {
										itemText += ", " + DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								itemText += album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										itemText += ", " + DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									itemText += DateUtils.formatDateTime(this, d.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemText += ")";
						}
						itemText += " ";
						itemText += audioItem.uri;
					}
					podcastTitle = itemText;
				}

				// Plain text is sent through ACTION_SEND, so the system lets the user choose the
				// receiving app.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, podcastTitle));
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	/**
	 * Builds the long-press menu for the play, pause and container views; entries appear only when
	 * the cache service and playlist are available, and their ids 11 to 19 are handled in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean isDownloadableFile = (audioItem != null) && (audioItem.isRemote()) &&
				(!cacheService.hasFile(getCurrentUri()));

			// For a remote item without a cached file the menu offers download variants, cancel
			// and stream, instead of the plain play entry.
			if (isDownloadableFile) {
				// Both download entries need the static downloadEnabled flag and a status that
				// allows a new download.
				if (downloadEnabled && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				final String fromUri = getCurrentUri();
				final CacheStatus status = cacheService != null ? cacheService.getState(fromUri) : CacheStatus.NONE;

				// Stream is hidden while the status shows the item already streaming, downloading,
				// downloaded, playing or paused.
				final boolean isStreamMenuItemVisible = status != CacheStatus.STREAMING
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING
					&& status != CacheStatus.PAUSED;
				if (isStreamMenuItemVisible) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
					// isServiceOnCurrentTrack() is false whenever audioService is null, so the
					// audioService calls after && are only reached with a bound service.
					if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isServiceOnCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}

			} else {

				if (audioService == null) {
					// When audioService is null, isServiceOnCurrentTrack() is false, so the negation
					// short-circuits and audioService.isPlaying() is never evaluated. Play is
					// always offered in this branch.
					if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isServiceOnCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered whenever the bar is past 0, using the seek bar field without a new
			// lookup.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached file, regardless of the branch taken above.
			if (cacheService.hasFile(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already present, so an entry is never added twice to the same menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemValue, int itemTitleResId) {
		if (menu.findItem(itemValue) == null) {
			menu.add(0, itemValue, 0, itemTitleResId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this pending intent distinct from other
						// pending intents that would otherwise match it, so each one keeps its own
						// extras.
						int requestCode = RequestCodes.nextRequestCode();
						PendingIntent autoplayIntent = Podcast27090.buildPlayPendingIntent(
							this,
							playlist,
							trackIndex,
							audioItem.title,
							requestCode
						);
						if (cacheService != null) {
							// The autoplay pending intent goes along with the download so the
							// cache service can start playback when the file is complete.
							cacheService.startDownload(getCurrentUri(), false, true, autoplayIntent);
						} else {
							intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14:
				// The stream entry forces STREAM mode, while the plain play entry uses the mode
				// from the preferences, which can lead to a download instead.
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15:
				playTrack(streamMode);
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause is sent only while the service is on the shown track; pausePlayback checks
				// this again.
				if (isServiceOnCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isServiceOnCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the playlist and track are loaded first, the play mode is read, both services
	 * are bound, the receivers are registered, and the seek bar is refreshed with whatever is
	 * available so far.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			// The shared playlist is loaded only when this instance has none, so a playlist
			// adopted from the service is kept across restarts.
			playlist = Podcast27090_PlaylistManager.getSharedPlaylist();
		}

		if (playlist != null) {
			int loadedTrackIndex;
			// A retained or restored trackIndex wins over the intent's TRACK_INDEX extra, so
			// rotation or returning keeps the episode the user was viewing.
			if (trackIndex != -1) {
				loadedTrackIndex = trackIndex;
				showTrack(loadedTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					loadedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (loadedTrackIndex != -1) {
						showTrack(loadedTrackIndex);
					}
				}
			}
		}

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with player type 2 creates the service if needed; the request flag stops a
		// second bind before the connection callback arrives.
		if (!serviceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound so it keeps running after this screen
			// unbinds in onStop.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			// An already bound cache service is pointed at the same files again so its state
			// matches this screen.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast27090_cache.dat");
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so every start registers exactly once.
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

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Runs with whatever services are connected now; the connection callbacks refresh the bar
		// again once the services arrive.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * The new intent replaces the old one so later getIntent calls see it; a shared playlist, if
	 * present, replaces the current one, and a missing TRACK_INDEX keeps the shown episode.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);

			Playlist loadedPlaylist = Podcast27090_PlaylistManager.getSharedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			int i = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (i != -1) {
				showTrack(i);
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
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving happens before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, cacheService);

		// Each service is unbound only if it was connected, and its flags are reset so the next
		// onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindRequested = false;

			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;

			cacheService = null;
		}

		// Receivers are removed so no broadcast updates the views while the screen is stopped, and
		// the null fields allow onStart to register fresh ones.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing the cached views forces fresh lookups after a restart, and the null seekBar
		// makes progressUpdater stop on its next run.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under "Track", the key onCreate reads back; -1 is saved when no episode is shown.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Recomputes the goto and download items each time the menu is prepared; goto needs the
	 * service's playlist to equal this one and a current index that is set and differs from the
	 * shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				final int current = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isThisPlaylist && current != -1 && current != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (downloadEnabled &&
			cacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadableFile = (audioItem != null) && (audioItem.isRemote()) &&
				(!cacheService.hasFile(fromUri));

			if (downloadItem != null) {
			downloadItem.setVisible(isDownloadableFile && isDownloadable(fromUri));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateDownloadMenu, the cancel item here also shows for a QUEUED status.
				cancelDownloadItem.setVisible(isDownloadableFile && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				// Delete is shown for any remote item with a cached file, whether or not
				// downloadEnabled was set.
				deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && cacheService.hasFile(fromUri));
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
	 * A background of -1 means no swatch color, so the backgrounds keep their colors; the
	 * foreground is always passed on, and -1 there makes applyToolbarColor fall back to the theme
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout viewGroup = (LinearLayout)findViewById(R.id.music_controls);
			if (viewGroup != null) {
				viewGroup.setBackgroundColor(this.toolbarColor);
			}
			viewGroup = (LinearLayout)findViewById(R.id.episode_header);
			if (viewGroup != null) {
				viewGroup.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(foregroundColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	/**
	 * A tap on play uses the preferred play mode, the same as the plain play context entry.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
				playTrack(streamMode);
				getActivityTitleForAnalytics();
			}
	}

	/**
	 * A tap on pause pauses only when the service is on the shown track of this playlist.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
}
