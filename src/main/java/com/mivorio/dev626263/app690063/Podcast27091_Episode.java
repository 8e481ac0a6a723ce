/*
 * Runs the screen for a single podcast episode. It shows the episode's title, date, description
 * and saved position, and lets the user play, pause, stream, download, cancel, delete, rewind or
 * share it. Two bound services do the work: AudioService plays audio, reached both by intents and
 * by a direct reference, and AudioCacheService keeps each URL's CacheStatus and last position.
 * Three local broadcast receivers are registered in onStart and unregistered in onStop; they feed
 * service events back into the status text, seek bar, play/pause buttons and menu visibility.
 * onStart binds both services and loads the track, loadTrack switches the shown episode, and most
 * view helpers look their view up lazily because onStop drops the cached status and seek bar
 * references.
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.mivorio.dev626263.app690063.AudioService.PlayState;
import com.mivorio.dev626263.app690063.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Each status update compares the broadcast's URL or state with the episode at currentTrackIndex,
 * so events for other episodes leave this screen's controls alone.
 */
public class Podcast27091_Episode extends MivorioActivity {
	
	/**
	 * Stays -1 until onCreate looks up the id for this podcast; loadTrack passes it to
	 * ActivityUtils.getActivityName.
	 */
	int podcastIndex = -1;
	/**
	 * Index into playlist of the episode shown, or -1 for none. It can differ from
	 * playlist.getCurrentIndex(), which marks the track the playlist treats as current. It is
	 * saved under "Track" in onSaveInstanceState.
	 */
	private int currentTrackIndex = -1;

	private Playlist playlist;
	/**
	 * Shared by all instances; it gates the download entries in the context menu and the cache
	 * items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * cacheServiceBound is set by the cache connection callback. cacheBindPending is set before
	 * bindService so a second onStart does not bind again while the first bind is in flight.
	 * onStop resets both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioCacheService audioCacheService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean showShareAction = true;
	/**
	 * Same pairing for AudioService: the pending flag blocks duplicate binds from onStart and
	 * startAudioService until onServiceConnected sets serviceConnected.
	 */
	private boolean serviceBindPending;
	private boolean serviceConnected;
	/**
	 * Preferred play mode, re-read from PodcastPreferences in every onStart. STREAM sends a
	 * remote, uncached item straight to AudioService; any other mode downloads it first with
	 * autoplay.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private AudioService audioService;
	private TextView statusText;
	private TextView timeCurrentText;
	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time text between shown
	 * and hidden.
	 */
	private boolean timeVisible;
	private SeekBar seekBar;
	private TextView timeTotalText;

	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
	 * exists, which is why every visibility update checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private int toolbarColor;
	/**
	 * Tint for the play/pause icons and the control texts; applyIconColor overwrites it from the
	 * swatch or the toolbar theme.
	 */
	private int toolbarIconColor = 0xdfffffff;
	private static ThemeChecker themeChecker = new ThemeChecker();
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Created with the activity, so its delayed tasks, such as the status restore after a delete,
	 * run on the thread that created it.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Both listeners are kept for reuse: updatePlayPauseButtons swaps the buttons container
	 * between them as playback starts and stops.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Starts the shown episode in the preferred mode held in playerType.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
		
	}

	/**
	 * Pauses only when the service is on the shown track; pausePlayback does nothing otherwise.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
		
	}

	/**
	 * Reacts to AudioService broadcasts: state changes, position ticks, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(intentAction)) {
				String newStateName = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
				int playerMode = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev626263.app690063.extra.CURRENT_ITEM");
				// The state is applied only when the broadcast is for player type 2, the
				// playlist's current index is the shown track, and the broadcast's item is that
				// same item. Otherwise the shown episode is not the one the service is reporting,
				// so the controls drop back to idle in the else branch.
				if ((playerMode == 2) && (playlist != null) && (currentItem != null) &&
						 (playlist.getCurrentIndex() == currentTrackIndex) && currentItem.isSameItem(playlist.getCurrentItem())) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlayState constant, and NullPointerException when the extra is missing.
					PlayState state = PlayState.valueOf(newStateName);
					updatePlayPauseButtons(state == PlayState.Playing);
					CacheStatus status;
					// While playing, the cache's own status wins over PLAYING, so a DOWNLOADED
					// episode keeps showing DOWNLOADED and a NONE entry shows PLAYING.
					if (state == PlayState.Playing) {
						updateSeekBar();
						startBlinking();
						String url = getCurrentItemUrl();
						status = resolveCacheStatus(url, CacheStatus.PLAYING);
					} else if (state == PlayState.Paused) {
						stopBlinking();
						status = CacheStatus.PAUSED;
					} else if (state == PlayState.Stopped) {
						resetProgress();
						startBlinking();
						String url = getCurrentItemUrl();
						status = resolveCacheStatus(url, CacheStatus.STOPPED);
					} else if (state == PlayState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrackIndex);
							if ((item != null) && item.isRemote()) {
								if ((audioCacheService == null) || !audioCacheService.hasFile(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						return;
					} else {
						// Any other PlayState is ignored and leaves the controls as they are.
						return;
					}
					setStatusText(status);
		 
					// The goto-current-track item is re-checked only once playback is actually
					// running.
					if (PlayState.valueOf(newStateName) == PlayState.Playing) {
						updateGotoTrackVisibility();
					}
				} else {
					// a different track or playlist: reset the controls
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(intentAction)) {
				String filename = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// nothing to do
			} else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(intentAction)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", -1);
				if (trackIndex != currentTrackIndex) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(intentAction)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					CacheStatus status = CacheStatus.ERROR;
					setStatusText(status);
				}
			}
		}
		
	}

	/**
	 * Handles FileDownloader broadcasts, acting only on the one whose FROM_URI equals the shown
	 * episode's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				// A null or empty URL is ignored, so a broadcast cannot match the empty string
				// getCurrentItemUrl returns when no episode is shown.
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentItemUrl())) {
						long totalRead = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.PROGRESS_BYTES", 0);
						long totalLength = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.TOTAL_BYTES", 0);
						// With a known total, the status reads "x of y" and the bar shows
						// progress. With a total of 0 or less, only the bytes read are shown and
						// the bar is left untouched.
						if (totalLength > 0) {
							String message = TimeFormatter.formatProgress(context, totalRead, totalLength, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);
							
							// Both counts go through TimeFormatter.scaleBytes so max and progress
							// share one scale in the bar's int range.
							int progress = TimeFormatter.scaleBytes(totalRead);
							int max = TimeFormatter.scaleBytes(totalLength);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides once progress reaches max, e.g. 500 of 500 scaled
								// units gives GONE and 499 of 500 gives VISIBLE.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						} else {
							String message = TimeFormatter.formatBytes(context, totalRead, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentItemUrl())) {
						setStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentItemUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message,errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
		}
		
	}

	/**
	 * Handles AudioCacheService broadcasts about the shown episode's URL and about cache files
	 * finishing loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// LOADED refreshes the menu only for the two cache files this screen selects and
			// merges in cacheServiceConnection.
			if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(intentAction)) {
				String filename = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast27091_cache.dat")) {
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
				String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentItemUrl())) {
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
					"com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
				String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentItemUrl())) {
						hideDownloadProgress();
						updateDownloadMenu();
						setStatusText(CacheStatus.DOWNLOADED);
						if (url != null) {
							if ((audioCacheService != null) && (playlist != null)) {
								
								// -1 stands for "service not on this track". In that case only the
								// status is stored and no position is saved.
								int progress = isServiceOnCurrentTrack() ? audioService.getPosition() : -1;
								if (progress != -1) {
									audioCacheService.setProgress(url, progress, CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setState(url, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(intentAction)) {
				String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentItemUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The delayed task reads the services when it runs, not when posted,
							// so a service that unbinds during the 4.5 seconds is skipped by the
							// null checks.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getState(getCurrentItemUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getState(getCurrentItemUrl()));
										}
									}
									updateDownloadMenu();
								}
								
							}, 4500);
						}
						Toast.makeText(Podcast27091_Episode.this,context.getString(R.string.downloaded_file_deleted),Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
				String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentItemUrl())) {
						setStatusText(CacheStatus.CANCELLED);
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(intentAction)) {
				String url = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentItemUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message,errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentItemUrl())) {
						String statusName = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATUS");
						if (statusName != null) {
							CacheStatus status = CacheStatus.valueOf(statusName);
							setStatusText(status);
							updateDownloadMenu();
						}
					}
				}
			}
		}
		
	}

	/**
	 * True when the playlist marks the shown track as its current one.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex);
	}

	/**
	 * The service is bound, plays this same playlist and sits on the shown track. Pause, the
	 * context menu and the seek bar use this to decide whether commands reach the audio actually
	 * heard.
	 */
	private boolean isServiceOnCurrentTrack() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				(audioService.currentTrackIndex == currentTrackIndex);
	}
	
	/**
	 * Only the playlist has to match. Stop and rewind use this because they act on whatever track
	 * the service is on.
	 */
	private boolean isServiceOnCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * False without a cache service. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING counts as downloadable, e.g. NONE, CANCELLED, ERROR or PAUSED.
	 */
	private boolean isDownloadable(String url) {
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getState(url);
			downloadable = (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
					(status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
		}
		return downloadable;
	}

	private boolean isDownloading(String url) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getState(url);
			downloading = status == CacheStatus.DOWNLOADING;
		}
		return downloading;
	}

	/**
	 * Unlike isDownloading, a queued download also counts here. The context menu and
	 * onPrepareOptionsMenu use this version for Cancel.
	 */
	private boolean isQueuedOrDownloading(String url) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getState(url);
			downloading = (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
		}
		return downloading;
	}

	/**
	 * Returns 0 when no seek bar is found. playTrack sends this value as SEEK_TO, so playback
	 * resumes where the bar stands.
	 */
	private int getSeekPosition() {
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent goes out, so the stored status is
	 * set even before the service reacts. If the service plays another track or playlist, nothing
	 * happens.
	 */
	private void pausePlayback() {
		boolean isPlaying = (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				(audioService.currentTrackIndex == currentTrackIndex);
		if (isPlaying) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentItemUrl(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PAUSE",null,getApplicationContext(),AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Skips ids already in the menu, so running the add logic twice does not duplicate an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int labelResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, 0, labelResId);
		}
	}

	/**
	 * Lazy lookup; onStop nulls seekBar, so the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Does nothing for a null playlist or an index with no item. Otherwise it makes that item the
	 * shown episode and refreshes the header, status, progress, menus and play state from the
	 * services.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				
				// A parseable date is shown as a relative span from now at minute resolution with
				// abbreviated words. An unparseable one is shown as raw text, and an empty one
				// hides the date row.
				String podcastDate = "";
				String pubDate = item.date;
				if ((pubDate != null) && (pubDate.length() > 0)) {
					Date date = DateParser.parse(pubDate);
					Date currentTime = new Date();
					if (date != null) {
						long when = date.getTime();
						long now = currentTime.getTime();
						CharSequence span = DateUtils.getRelativeTimeSpanString(when, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH);
						podcastDate = span.toString();
					} else {
						podcastDate = pubDate;
					}
				}
				
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if ((currentTrackIndex != -1) && (playlist != null)) {
					// The index is shown 1-based: index 0 in a 12-item playlist reads as "1 of
					// 12".
					String trackInfo = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackInfo);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView datePubTextText = (TextView) findViewById(R.id.date_text);
				
				if ((podcastDate != null) && (podcastDate.length() > 0)) {
					if (datePubTextText != null) {
						datePubTextText.setText(podcastDate);
						datePubTextText.setVisibility(View.VISIBLE);
					}
				} else {
					if (datePubTextText != null) {
						datePubTextText.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionText.setText(description);
				}
				
				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// The artist is set to empty here, so the else branch runs and the artist heading,
				// divider and text are hidden.
				String artist = "";
				if ((artist != null) && (artist.length() > 0)) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				String url = item.uri;

				updateStatusFor(url);

				// The download bar stays up only while this URL is downloading; any other status
				// hides it.
				if (getCacheItemStatus(url) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// The bar's max is the duration times 1000, e.g. 1800 becomes 1,800,000. A
				// duration of 0 or less leaves the previous max and total time. Because SeekBar
				// clamps progress to its max, restoreProgress must run after this.
				int duration = item.duration;
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(duration));
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}

				// The progress is set after the max above.
				restoreProgress(url);

				updateGotoTrackVisibility();
				updateDownloadMenu();
				// Play/pause buttons, blinking and status follow the bound service's current
				// state.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				ActivityUtils.getActivityName(this, podcastIndex);
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Only a positive saved position moves the bar; 0 or a missing entry leaves it where loadTrack
	 * found it.
	 */
	private void restoreProgress(String url) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(url);
			if ((position > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * STOPPED and READY show a blank status line; every other status shows its label from
	 * getLabel.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Writes free text into the same view setStatusText uses, so whichever runs last wins.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a bound cache service, the status text is left unchanged.
	 */
	private void updateStatusFor(String url) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getState(url));
		}
	}

	/**
	 * Null or empty names never match, so the empty URL of a missing item cannot count as current.
	 */
	private boolean isCurrentFile(String url) {
		return (url != null) && (url.length() > 0) && url.equals(getCurrentItemUrl());
	}

	/**
	 * Returns the empty string when there is no playlist or no item at currentTrackIndex.
	 */
	private String getCurrentItemUrl() {
		String url = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				url = item.uri;
			}
		}
		return url;
	}
	
	/**
	 * Goto-current-track shows when the service plays this playlist but the playlist's current
	 * track is not the one shown. The menu is invalidated only when the visibility actually flips.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean itemVisible = (audioService != null) && (currentTrackIndex != -1) && isServiceOnCurrentPlaylist() && !isCurrentTrack();
			if (visible != itemVisible) {
				gotoCurrentTrackItem.setVisible(itemVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheStatus getCacheItemStatus(String url) {
		CacheStatus status;
		if (audioCacheService != null) {
			status = audioCacheService.getState(url);
		} else {
			status = CacheStatus.NONE;
		}
		return status;
	}

	// the cache's own status wins over the given fallback unless it is NONE
	private CacheStatus resolveCacheStatus(String url, CacheStatus fallback) {
		// e.g. a cached state of DOWNLOADED is returned as is, while NONE, or no service at all,
		// yields the fallback such as PLAYING or STOPPED.
		CacheStatus status;
		if (audioCacheService != null) {
			status = audioCacheService.getState(url);
		} else {
			status = CacheStatus.NONE;
		}
		if (status != CacheStatus.NONE) {
			return status;
		}
		return fallback;
	}

	/**
	 * Exactly one of play or pause is visible. Tapping the buttons container then does the
	 * opposite of the current state: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Download shows for a remote, uncached item that isDownloadable allows. Cancel shows only
	 * while that item is DOWNLOADING. Delete shows when a remote item is cached.
	 * supportInvalidateOptionsMenu runs only if some visibility changed, and then
	 * onPrepareOptionsMenu recomputes the same items.
	 */
	private void updateDownloadMenu() {
		boolean changed = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean downloadable = (item != null) && (item.isRemote() && !audioCacheService.hasFile(url));
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean itemVisible = downloadable && isDownloadable(url);
				if (visible != itemVisible) {
					downloadItem.setVisible(itemVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean itemVisible = downloadable && isDownloading(url);
				if (visible != itemVisible) {
					cancelDownloadItem.setVisible(itemVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean itemVisible = (item != null) && item.isRemote() && audioCacheService.hasFile(getCurrentItemUrl());
				if (visible != itemVisible) {
					deleteItem.setVisible(itemVisible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Runs every second while the service is playing and moves the bar only when the service is on
	 * the shown track. It stops rescheduling itself once playback pauses or stops, so
	 * updateSeekBar must post it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if ((Podcast27091_Episode.this.seekBar != null) && (Podcast27091_Episode.this.audioService != null) &&
					(Podcast27091_Episode.this.audioService.isPlaying() || Podcast27091_Episode.this.audioService.isPaused())) {
				boolean isPlaying = ((playlist != null) && Podcast27091_Episode.this.playlist.isSameAs(audioService.getPlaylist())) &&
							(Podcast27091_Episode.this.audioService.currentTrackIndex == Podcast27091_Episode.this.currentTrackIndex);
				if (isPlaying) {
					int position = Podcast27091_Episode.this.audioService.getPosition();
					// A position of 0 or less shows 0:00 rather than a formatted time.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (Podcast27091_Episode.this.audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
		
	};


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		Intent cacheIntent;

		switch (item.getItemId()) {
			// When the cache service is bound, it is called directly. Otherwise an intent starts
			// the service with the URL and autoplay off.
			case ITEM_DOWNLOAD: 
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentItemUrl(),false);
				} else {
					cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentItemUrl());
	                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
	                startService(cacheIntent);
				}
				break;
			case ITEM_CANCEL_DOWNLOAD: 
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentItemUrl());
				}
				break;
			// A fresh request code keeps this PendingIntent distinct from earlier ones, since
			// PendingIntents with equal intents and request codes are reused. The cache gets it
			// together with autoplay so playback can start when the download ends.
			case ITEM_DOWNLOAD_AND_PLAY: 
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(currentTrackIndex);
					if (trackItem != null) {
						int code = RequestCodes.nextRequestCode();
						PendingIntent intent = Podcast27091.createPlayPendingIntent(this,playlist, currentTrackIndex, trackItem.title, code);
						
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentItemUrl(), false, true, intent);
						} else {
							cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentItemUrl());
			                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", true);
			                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT", intent);
			                startService(cacheIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
			case ITEM_PLAY: 
				playTrack(playerType);
				getActivityTitleForAnalytics();
				break;
			// Streams regardless of the preferred mode held in playerType.
			case ITEM_STREAM: 
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			case ITEM_PAUSE:
				boolean paused = isServiceOnCurrentTrack();
				if (paused) {
					pausePlayback();
				}
				break;
			case ITEM_STOP:
				boolean stopped = isServiceOnCurrentPlaylist();
				if (stopped) {
					cacheIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(cacheIntent);
				}
				break;
			// Rewind seeks the service to 0 and clears the saved position of the playlist's
			// current item, the one playing. The bar resets only when that item is also the shown
			// one.
			case ITEM_REWIND:
				boolean rewound = isServiceOnCurrentPlaylist();
				if (rewound) {
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null) {
						if (isServiceOnCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			case ITEM_DELETE: 
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentItemUrl());
				} else {
					cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentItemUrl());
	                startService(cacheIntent);
				}
				break;
		    default: {
		    	handled = super.onContextItemSelected(item);
          	}
		}
		return handled;
	}

	/**
	 * The intent is started first, then bound when no connection exists, so onServiceConnected can
	 * sync the controls. When already connected, the seek bar is refreshed at once instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
        if (!serviceConnected) {
        	serviceBindPending = true;
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
        	updateSeekBar();
        }
	}

	/**
	 * Does nothing for an invalid index. A bound service first receives this playlist and player
	 * type 2 so the PLAY intent's TRACK_INDEX refers to the right list.
	 */
	private void playTrack(PlayMode mode) {
		if ((playlist != null) && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem urlItem = playlist.getItem(currentTrackIndex);
			if (urlItem != null) {
				// Local files, assets and live streams start at once. Remote items take the cache path below.
				if (urlItem.isLocalFile() || urlItem.isAsset() || urlItem.isStreamOnly()) {
					Intent playIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX",currentTrackIndex);
					playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE",2);
					// Playback starts from the bar's position, which is also stored as the cache's
					// saved progress.
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(urlItem.uri, seekTo);
					}
					setStatusText(CacheStatus.PLAYING);
					startAudioService(playIntent);
				} else if (!urlItem.isUnsupported() && urlItem.isRemote()) {
					// play from the cache if possible, or stream or download
					if (audioCacheService != null) {
						if (audioCacheService.hasFile(urlItem.uri)) {
							Intent playIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX",currentTrackIndex);
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE",2);
							int position = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO",position);
							audioCacheService.setProgress(urlItem.uri, position);
							boolean isCurrent = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri));
							// STREAMING is shown only if the service is already on this file and
							// streaming; a fresh start from the cache shows PLAYING.
							CacheStatus status = (isCurrent && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
							setStatusText(status);
							startAudioService(playIntent);
						} else {
							// stream or download
							if (mode == PlayMode.STREAM) {
								Intent playIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX",currentTrackIndex);
								playIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE",2);
								int position = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO",position);
								audioCacheService.setProgress(urlItem.uri, position);
								boolean isCurrent = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri));
								// The label is inverted here: PLAYING only when the service
								// already plays this file locally, STREAMING otherwise.
								CacheStatus status = (isCurrent && audioService.isPlayingLocal()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
								setStatusText(status);
								startAudioService(playIntent);
							} else {
								// If a download is already queued, running or finished,
								// isDownloadable is false and nothing happens.
								if (isDownloadable(urlItem.uri)) {
									String url = urlItem.uri;
									if ((url != null) && (url.length() > 0)) {
										if (CachePreferences.isExternalStorageAvailable()) {
											int position = getSeekPosition();
											audioCacheService.setProgress(urlItem.uri, position);
											// The true argument asks the cache to start playback
											// when done; a false return means the download could
											// not start and the user is told.
											boolean downloading = audioCacheService.startDownload(url,true);
											if (!downloading) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this,R.string.error_external_storage_not_available,Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Connects the screen to AudioService and reconciles which playlist the service and the screen
	 * share.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	// If the binder no longer yields a service, the callback stops here and
        	// serviceConnected stays false.
        	if (audioService == null) return;
        	serviceConnected = true;

        	updateSeekBar();
        	
    		if (playlist != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
    				// the service has no playlist, give it ours
    				audioService.setPlaylist(playlist);
                	audioService.playerType = 2;
    			} else {
    				// A different playlist is handed over only when the service is not preparing,
    				// playing or paused, so playback started elsewhere is not replaced.
    				if (!playlist.isSameAs(servicePlaylist)) {
	    				boolean playingOrPaused = (servicePlaylist.playState == PlayState.Preparing) || (servicePlaylist.playState == PlayState.Playing) ||
	    						(servicePlaylist.playState == PlayState.Paused);
	    				if (!playingOrPaused) {
	                    	audioService.setPlaylist(playlist);
	                    	audioService.playerType = 2;
	    				}
    				} else {
    					// Same playlist: the screen adopts the service's instance, so its current
    					// index and play state are read live.
    					playlist = servicePlaylist;
    				}
        		}
        		
				supportInvalidateOptionsMenu();

            	// When the shown track is paused in the service, blinking stops.
            	if ((audioService != null) && (playlist.getCurrentIndex() == currentTrackIndex)) {
	            	if (audioService.playState == PlayState.Paused) {
	    				AudioItem item = playlist.getCurrentItem();
	    				if ((item != null) && item.isSameItem(audioService.getCurrentItem())) {
	    					stopBlinking();
	    				}
	            	}
            	}
        	} else {
    			// No playlist of our own: take the service's playlist only if it runs player type
    			// 2 and this class is its target or its parent. Then show the service's current
    			// track.
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
    				int playerMode = audioService.getPlayerType();
    				if (playerMode == 2) {
	    	            String currentClassName = getClass().getName();
	    	            if (currentClassName.equals(servicePlaylist.targetClassName) || currentClassName.contains(servicePlaylist.parentClassName)) {
	    	            	playlist = servicePlaylist;
	    	            	loadTrack(playlist.getCurrentIndex());
	    	            }
    				}
    			}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	serviceConnected = false;
        	audioService = null;
        }
	    
	};

	/**
	 * Connects to the episode cache, loads the cache files and brings the shown episode's status,
	 * progress and menu up to date.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheServiceBound = true;
        	
        	if (audioCacheService != null) {
				// The shared cache file is selected first and this podcast's own file is merged
				// in; LOADED broadcasts for either name refresh the menu.
				audioCacheService.selectFile("audio_cache.dat");
    			audioCacheService.loadAndMerge("Podcast27091_cache.dat");
        		
        		if (playlist != null) {
        			AudioItem item = playlist.getItem(currentTrackIndex);
        			if (item != null) {
        				String url = item.uri;
        		    	updateStatusFor(url);
        		    	// The saved position is restored only when the service is not on this
        		    	// track; otherwise updateSeekBar already shows the live position.
        		    	boolean localPlayback = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == currentTrackIndex);
                		if (!localPlayback) {
                    		restoreProgress(item.uri);
                		}
        			}
        			updateDownloadMenu();
            	}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
        	audioCacheService = null;
        }
	    
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27091_activity_title);
	}

	
	@Override
	protected boolean isParentReachable() {
		// An up or parent link is offered only when the "material" theme is active.
		return themeChecker.isThemeActive(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Applies the same state-to-status mapping as AudioServiceReceiver, but to the service's state
	 * as read now, with no check of which track it is on. Preparing and unknown states return
	 * before setStatusText.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlayState state = audioService.getPlayState();
			CacheStatus status;
			if (state == PlayState.Playing) {
				updateSeekBar();
				startBlinking();
				String url = getCurrentItemUrl();
				status = resolveCacheStatus(url, CacheStatus.PLAYING);
			} else if (state == PlayState.Paused) {
				stopBlinking();
				status = CacheStatus.PAUSED;
			} else if (state == PlayState.Stopped) {
				resetProgress();
				startBlinking();
				String url = getCurrentItemUrl();
				status = resolveCacheStatus(url, CacheStatus.STOPPED);
			} else if (state == PlayState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if ((item != null) && item.isRemote()) {
						if ((audioCacheService == null) || !audioCacheService.hasFile(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			} else {
				return;
			}
			setStatusText(status);
		}
	}

	/**
	 * Zeroes the bar and shows 0:00; the text update runs even if no bar is found.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-finds the bar each time and does nothing until the audio service is bound. If the service
	 * is on the shown track, the bar takes its duration and position and the ticker starts while
	 * playing. Otherwise the cache's saved position, or 0, is shown. The buttons show pause only
	 * while the service plays the shown track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isPlaying = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) &&
							(audioService.currentTrackIndex == currentTrackIndex);
			if (audioService.hasCurrentTrack() && isPlaying) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				// A duration of 0 or less shows 0:00 as the total.
				setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the one-second ticker that keeps the bar moving while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem urlItem = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;
				if ((audioCacheService != null) && (urlItem != null)) {
					int startPoint = audioCacheService.getProgress(urlItem.uri);
					if (startPoint > 0) {
						seekBar.setProgress(startPoint);
						setCurrentTimeText(TimeFormatter.formatTime(startPoint));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener(){
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
					// Only user drags act, so the ticker's own setProgress calls do not seek the
					// service. A drag seeks the service only when it is on the shown track, but it
					// always updates the time text and the cache's saved position.
					if (fromUser && (audioService != null)) {
						boolean playing = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == currentTrackIndex);
						if (playing) {
							audioService.seekTo(progresValue);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progresValue));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentItemUrl(), progresValue);
						}
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// no code needed
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// no code needed
				}
	           	
	        });	
	
			updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
		}
	}

	/**
	 * Inflates the control strip, wires play, pause and the buttons container with click listeners
	 * and a long-press context menu, and finds the podcast id. Episode loading mostly happens
	 * later in onStart, once the playlist is fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast27091_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the episode controls, which supply the play, pause, seek bar
			// and time views used throughout; a null result hides the stub.
			stub.setLayoutResource(R.layout.episode_controls);
		    stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate(); 
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);
		    }
		}
		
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
		
		if (podcastIndex == -1) {
			podcastIndex = ActivityUtils.getActivityId(this, "com.mivorio.dev626263.app690063.Podcast27091");
		}

		if (savedInstanceState != null) {
 	        // The restored index is what onStart later passes to loadTrack.
 	        currentTrackIndex = savedInstanceState.getInt("Track");
    		if ((playlist != null) && (currentTrackIndex != -1)) {
    			loadTrack(currentTrackIndex);
    		}
 		}
		
		if ((playlist != null) && (currentTrackIndex == -1)) {
     	    Intent intent = getIntent();
     	    if (intent != null) {
     			int trackIndex = intent.getIntExtra("TRACK_INDEX",-1);
     	   	    playlist = Podcast27091_PlaylistManager.getCurrentPlaylist();
     			loadTrack(trackIndex);
			}
		}
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyIconColor derive the tint from the toolbar theme before any swatch
		// arrives.
		applyIconColor(-1);
    }

    
	/**
	 * A vibrant color of -1 means none: the controls and header keep their background. The icon
	 * color is applied either way, and -1 there falls back to the theme.
	 */
	@Override
    protected void onToolbarSwatchReady(int vibrantColor, int iconColor) {
        if (vibrantColor != -1) {
        	toolbarColor = vibrantColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
        applyIconColor(iconColor);
    }

    /**
     * For -1, the tint is the contrast color of the toolbar theme's primary color. If the theme
     * attribute does not resolve, the previous toolbarIconColor stays. The result tints the play
     * and pause icons and colors the time, status, track and date texts.
     */
    private void applyIconColor(int iconColor) {
        if (iconColor == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeRes));
                iconColor = ThemeUtils.getContrastColor(defaultColor);
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarIconColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarIconColor,PorterDuff.Mode.SRC_IN);
        }
        TextView timeButton = (TextView)findViewById(R.id.time_current);
        if (timeButton != null) {
            timeButton.setTextColor(toolbarIconColor);
        }
        TextView statusButton = (TextView)findViewById(R.id.status_text);
        if (statusButton != null) {
            statusButton.setTextColor(toolbarIconColor);
        }
        TextView totalTimeButton = (TextView)findViewById(R.id.time_total);
        if (totalTimeButton != null) {
            totalTimeButton.setTextColor(toolbarIconColor);
        }
        TextView trackButton = (TextView)findViewById(R.id.track_text);
        if (trackButton != null) {
            trackButton.setTextColor(toolbarIconColor);
        }
        TextView dateButton = (TextView)findViewById(R.id.date_text);
        if (dateButton != null) {
            dateButton.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible; nothing happens until
     * timeCurrentText has been looked up.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentText != null) {
				int visibility;
				TextView view;
				if (timeVisible) {
					view = timeCurrentText;
					visibility = View.VISIBLE;
				} else {
					view = timeCurrentText;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
    	
    });

	private void stopBlinking() {
 		if (blinkController != null) {
			blinkController.stop();
		}
	}

	/**
	 * Requires timeCurrentText to be found already. The text is made visible as blinking starts,
	 * so the first state is shown.
	 */
	private void startBlinking() {
 		if ((blinkController != null) && (timeCurrentText != null)) {
			blinkController.start();
			timeCurrentText.setVisibility(View.VISIBLE);
 		}
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Parent classes are read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ids of the entries built in onCreateContextMenu and handled in onContextItemSelected; ids
	 * outside this set go to the superclass.
	 */
	private static final int ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int ITEM_DOWNLOAD = 12;
	private static final int ITEM_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_STREAM = 14;
	private static final int ITEM_PLAY = 15;
	private static final int ITEM_PAUSE = 16;
	private static final int ITEM_STOP = 17;
	private static final int ITEM_REWIND = 18;
	private static final int ITEM_DELETE = 19;
	
	/**
	 * Entries are built only with a bound cache service and a playlist. A remote, uncached item
	 * offers download, cancel, stream, pause and stop as its status allows. Other items offer
	 * play, pause and stop from the service state. Rewind and Delete are added in either case when
	 * they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu != null) {
			CacheStatus status;
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            if (audioCacheService != null) {
                if (playlist != null) {
    				AudioItem currentItem = playlist.getItem(currentTrackIndex);
    				if ((currentItem != null) && currentItem.isRemote() && !audioCacheService.hasFile(getCurrentItemUrl())) {
                        // Download entries need the global switch and a downloadable status.
                        // Cancel also covers a queued download.
                        if (downloadsEnabled && isDownloadable(getCurrentItemUrl())) {
                        	addMenuItem(menu,ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        	addMenuItem(menu,ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                        }
                        if (isQueuedOrDownloading(getCurrentItemUrl())) {
                        	addMenuItem(menu,ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                        }
                        String url = getCurrentItemUrl();
						status = (audioCacheService != null) ? audioCacheService.getState(url) : CacheStatus.NONE;
                        // Stream is offered only when the episode is not already streaming,
                        // downloading, downloaded, playing or paused.
                        boolean streamable = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
                        		(status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED);
                        if (streamable) {
                            addMenuItem(menu,ITEM_STREAM, R.string.audio_context_menu_stream);
                        }
                        if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu,ITEM_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu,ITEM_STOP, R.string.audio_context_menu_stop);
                        }
                        
    				} else {
	                    if (audioService != null) {
	                    	// Play is offered unless the service is currently playing the shown
	                    	// track.
	                    	if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
	                    		addMenuItem(menu,ITEM_PLAY, R.string.audio_context_menu_play);
	                    	}
                            if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                                addMenuItem(menu,ITEM_PAUSE, R.string.audio_context_menu_pause);
	                        }
                            if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                addMenuItem(menu,ITEM_STOP, R.string.audio_context_menu_stop);
                            }
	                    } else {
	                    	// With no service, isServiceOnCurrentTrack() is false, so Play is always
	                    	// offered and audioService is never dereferenced.
	                    	if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
	                    		addMenuItem(menu,ITEM_PLAY, R.string.audio_context_menu_play);
	                    	}
	                    }
    				}
                    // Rewind appears only when the bar is past 0. It reads the field directly, so
                    // after onStop clears it the entry is left out until the bar is found again.
                    if ((seekBar != null) && (seekBar.getProgress() > 0)) {
    					addMenuItem(menu,ITEM_REWIND, R.string.audio_context_menu_rewind);
    				}

                    if (audioCacheService.hasFile(getCurrentItemUrl())) {
                        addMenuItem(menu,ITEM_DELETE, R.string.audio_context_menu_delete);
                    }
                }
            }
		}
	}

	
	/**
	 * Keeps references to the cache-related and goto items so updateDownloadMenu and
	 * updateGotoTrackVisibility can toggle them later. Share is pinned as an action with its icon,
	 * or removed when showShareAction is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
				
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto shows when the service plays this playlist and the playlist's current index is set
		// and differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean sameService = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(sameService && (currentIndex != -1) && (currentIndex != currentTrackIndex));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

        // Same rules as updateDownloadMenu, except Cancel also shows for a queued download, and
        // the global downloadsEnabled switch can hide all three.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean downloadable = (item != null) && item.isRemote() && !audioCacheService.hasFile(url);
	        if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(url));
	        }
	        if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
	        }
	        if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.hasFile(getCurrentItemUrl()));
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
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent cacheIntent = null;

		switch (item.getItemId()) {
			case R.id.download: 
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentItemUrl(),false);
				} else {
					cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentItemUrl());
	                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
	                startService(cacheIntent);
				}
				return true;
			case R.id.cancel_download: 
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentItemUrl());
				}
				return true;
			// Jumps to the playlist's current track; a toast explains when there is no playlist or
			// no current track (index -1).
			case R.id.goto_current_track: {
				int message = 0;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
						return true;
					}
					message = R.string.no_current_track;
				} else {
					message = R.string.error_no_playlist;
				}
				Toast.makeText(this,message,Toast.LENGTH_LONG).show();
				return true;
	      	}
			// Same steps as the context-menu rewind: the service seeks to 0, the playing item's
			// saved position is cleared, and the bar resets only if that item is shown.
			case R.id.rewind:
				boolean rewound = isServiceOnCurrentPlaylist();
				if (rewound) {
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null) {
						if (isServiceOnCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case R.id.stop:
				boolean stopped = isServiceOnCurrentPlaylist();
				if (stopped) {
					cacheIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(cacheIntent);
				}
				return true;
			case R.id.delete: 
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentItemUrl());
				} else {
	                cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                cacheIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentItemUrl());
	                startService(cacheIntent);
				}
				return true;

	    	case R.id.preferences: {
				Intent preferencesIntent = new Intent(this,PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
			}
			// Builds "title (author, artist, date) URI", leaving out empty parts. For example,
			// title "Ep 5" with author "Ann" and no artist or date gives "Ep 5 (Ann)", then a
			// space and the URI. An unparseable date is dropped but its parentheses stay. With a
			// playlist but no item the name is empty; with no playlist the activity title is used.
			case R.id.share: {
				String name = getTitle().toString();
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(currentTrackIndex);
					if (trackItem != null) {
						name = trackItem.title;
						String author = trackItem.author;
						String artist = trackItem.artist;
						String date = trackItem.date;
						boolean hasAuthor = (author != null) && (author.length() > 0);
						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasDate = (date != null) && (date.length() > 0);
						if (hasAuthor || hasArtist || hasDate) {
							name += " (";
							if (hasAuthor) {
								name += author;
								if (hasArtist) {
									name += ", " + artist;
								}
								if (hasDate) {
									Date podcastDate = DateParser.parse(date);
									if (podcastDate != null) {
										name += ", " + DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasArtist) {
								name += artist;
								if (hasDate) {
									Date podcastDate = DateParser.parse(date);
									if (podcastDate != null) {
										name += ", " + DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date podcastDate = DateParser.parse(date);
								if (podcastDate != null) {
									name += DateUtils.formatDateTime(this, podcastDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							name += ")";
						}

						String url = trackItem.uri;
						name += " ";
						name += url;
					} else {
						name = "";
					}
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,name));
				startActivity(sendIntent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The activity is finished before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Loads the playlist and shown episode, then binds both services and registers the three
	 * receivers. Each receiver is registered only while its field is null; onStop clears the
	 * fields, so there is one registration per start.
	 */
	@Override
	public void onStart() {
        super.onStart();  

		if (playlist == null) {
			playlist = Podcast27091_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int initialTrack = currentTrackIndex;
			// A track already chosen, for example restored in onCreate, wins over the intent's
			// TRACK_INDEX.
			if (initialTrack != -1) {
	        	loadTrack(initialTrack);
			} else {
			    Intent intent = getIntent();
			    if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX",-1);
					if (trackIndex != -1) {
			        	loadTrack(trackIndex);
			    	}
			    }
			}
		}

        playerType = PodcastPreferences.getDefaultPlayMode(this);

    	// The audio service is only bound here, not started; startAudioService starts it when
    	// playback begins.
    	if (!serviceConnected && !serviceBindPending) {
    		serviceBindPending = true;
    		Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.START",null,getApplicationContext(),AudioService.class);
            intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE",2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}

        if (!cacheServiceBound && !cacheBindPending) {
    		cacheBindPending = true;
    		Intent intent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START",null,getApplicationContext(),AudioCacheService.class);
    		startService(intent);
    		// The cache service is both started and bound, and BIND_IMPORTANT raises its priority
    		// while this screen holds it.
    		bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	} else if (cacheServiceBound && (audioCacheService != null)) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast27091_cache.dat");
    	}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev626263.app690063.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
			    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
			    localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
			    localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Does nothing until the audio service is bound; onServiceConnected calls it again once
		// the reference exists.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Asks the cache to persist statuses and positions before the binding is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding clears the pending flags too, so the next onStart binds afresh.
        if (serviceConnected) {
        	unbindService(audioServiceConnection);
    		serviceConnected = false;
    		serviceBindPending = false;
        	audioService = null;
        }
        if (cacheServiceBound) {
        	unbindService(cacheServiceConnection);
        	cacheServiceBound = false;
    		cacheBindPending = false;
        	audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
		}
        if (fileDownloaderReceiver != null) {
		    localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
		    fileDownloaderReceiver = null;
		}
        if (audioCacheReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioCacheReceiver);
		    audioCacheReceiver = null;
		}
        // The status view and seek bar are dropped so the lazy helpers look them up again after a
        // restart.
        statusText = null;
		seekBar = null;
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
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
        // Read back in onCreate to reopen the same episode.
        state.putInt("Track", currentTrackIndex);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The new intent replaces the old one so later getIntent calls see it. The playlist is
	 * refreshed from the manager when one exists, and a given TRACK_INDEX is shown at once.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast27091_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX",-1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

}
