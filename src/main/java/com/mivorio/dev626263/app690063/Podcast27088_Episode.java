/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onCreate builds
 * the controls, onStart picks the playlist and track index, calls loadTrack to fill the views,
 * binds both services and registers three local broadcast receivers, and onStop undoes the binding
 * and registration. The activity keeps its own playlist and trackIndex and keeps comparing them
 * with the service's playlist and currentTrackIndex. That comparison decides whether the live
 * player position or the stored per-file progress drives the seek bar, the play/pause buttons and
 * the status line. Commands come from the button area, the options menu and a long-press context
 * menu, and service broadcasts feed state, position, download progress and errors back into the
 * same views.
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

public class Podcast27088_Episode extends MivorioActivity
{
	/**
	 * Read by the context menu and onPrepareOptionsMenu to decide whether download entries can
	 * appear; the shown code only reads it.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Stays -1 until onCreate resolves it with ActivityUtils.getActivityId; loadTrack then uses it
	 * to build the screen name. applyTintColor declares a local of the same name that does not
	 * touch this field.
	 */
	int themeId = -1;
	private static ThemeChecker themeHelper = new ThemeChecker();

	/**
	 * True only between a successful onServiceConnected and onStop or onServiceDisconnected;
	 * startAndBind checks it to choose between binding and refreshing the seek bar directly.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set before each bindService call so that onStart does not issue a second bind while the
	 * first is still pending; onStop clears it together with audioServiceConnected.
	 */
	private boolean audioServiceBinding;
	private boolean cacheServiceConnected;
	/**
	 * Plays the same role for the cache service that audioServiceBinding plays for the audio
	 * service, and is cleared in onStop.
	 */
	private boolean cacheBindRequested;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Obtained in onCreate and needed by onStart and onStop to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Can be replaced by the service's own Playlist instance when isSameAs matches, so that
	 * getCurrentIndex and playState then follow the service directly.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode shown on screen; -1 means nothing is loaded yet. loadTrack sets it only
	 * when the playlist has an item at that index, and onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;

	/**
	 * When true, the share item is forced into the toolbar; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareEnabled = true;

	private int toolbarColor;
	/**
	 * Flipped by the blink runnable on every tick, so the current-time text alternates between
	 * shown and hidden.
	 */
	private boolean blinkVisible;

	// Menu items
	private MenuItem gotoCurrentTrackItem;
	/**
	 * The three cache-related menu items below stay null until onCreateOptionsMenu runs, so every
	 * reader checks for null before changing visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Views and widgets
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	// Default player type for podcasts
	private PlayMode playMode = PlayMode.STREAM;
	
	// Configured default tint color for ImageViews and TextViews
	private int tintColor = 0xDFFFFFFF;

	private AudioService audioService;
	private final Handler handler = new Handler();

	private AudioCacheService audioCacheService;

	/**
	 * Single listener instances so that updatePlayPauseButtons can swap them on the buttons area
	 * without allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Connects the activity to the audio service and reconciles the two playlists, so that
	 * starting this screen never replaces a playlist the service is already playing, preparing or
	 * paused on.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; when that reference yields null, the
			// connection is ignored and audioServiceConnected stays false.
			ServiceBinder sb = (ServiceBinder)service;
			audioService = (AudioService)sb.serviceReference.get();
			if (audioService == null)
				return;
			audioServiceConnected = true;
			
			// Shows the live position right away if the service is already prepared on this track.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is simply given this screen's playlist and player type 2, the
				// same type value sent in PLAY intents and checked in STATE_CHANGED broadcasts.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// For the same list, adopt the service's instance so that both sides share one
					// current index and play state.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						// A different list replaces the service's list only when that list is
						// idle; an active Preparing, Playing or Paused list is left alone.
						if (servicePlaylist.playState != PlayState.Preparing && servicePlaylist.playState != PlayState.Playing && servicePlaylist.playState != PlayState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();

				// Current track paused in the service
				if (audioService != null)
				{
					// A paused service on this very item should show a steady time, so the
					// blinking started elsewhere is stopped here.
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.playState == PlayState.Paused)
						{
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameItem(audioService.getCurrentItem()))
							{
								stopBlink();
							}
						}
					}
				}
			}
			else
			{
				// When no playlist was handed in, the screen adopts the service's list only if it
				// uses player type 2 and names this class as its target or contains the parent
				// class name, and then shows the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					int playerType = audioService.getPlayerType();
					if (playerType == 2)
					{
						String activityName = Podcast27088_Episode.this.getClass().getName();
						if (activityName.equals(servicePlaylist.targetClassName) || activityName.contains(servicePlaylist.parentClassName))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears the reference so that every method that guards on audioService treats the service
		// as absent.
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Connects to the cache service, loads the shared and the podcast-specific cache files, and
	 * then refreshes status, saved progress and menu items for the shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder sb = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)sb.serviceReference.get();
			cacheServiceConnected = true;
			if (audioCacheService != null)
			{
				// Selecting the cache file and merging the podcast file must come before any
				// getState or getProgress call, or those calls would read an unloaded cache.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast27088_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						boolean curTrack = false;
						if (audioService != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()))
							{
								if (audioService.currentTrackIndex == trackIndex)
								{
									curTrack = true;
								}
							}
						}

						// Stored progress is restored only when the service is not on this track;
						// otherwise the live position set by updateSeekBar takes priority.
						if (!curTrack)
						{
							restoreSeekProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; startBlink and
	 * stopBlink control when BlinkTimer runs it.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Returns NONE while the cache service is unbound, so callers treat an unbound cache as
	 * "nothing known".
	 */
	private CacheStatus getCacheState(String fileUri)
	{
		CacheStatus cacheState = CacheStatus.NONE;
		if (audioCacheService != null)
			cacheState = audioCacheService.getState(fileUri);
		return cacheState;
	}

	private boolean isDownloading(String fileUri)
	{
		if (audioCacheService == null)
			return false;
		CacheStatus cacheState = audioCacheService.getState(fileUri);
		return cacheState == CacheStatus.DOWNLOADING;
	}

	/**
	 * Unlike isDownloading, this also counts QUEUED, which drives the cancel entry in the context
	 * menu and in onPrepareOptionsMenu.
	 */
	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (audioCacheService == null)
			return false;
		CacheStatus cacheState = audioCacheService.getState(fileUri);
		return (cacheState == CacheStatus.QUEUED || cacheState == CacheStatus.DOWNLOADING);
	}

	/**
	 * Compares only with the playlist's own current index, not with the service, so it can be true
	 * while the service is on another list.
	 */
	private boolean isCurrentTrack()
	{
		if (playlist == null)
			return false;
		return playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True only when the service holds the same playlist and its currentTrackIndex equals this
	 * screen's trackIndex; the seek bar, progressUpdater, menus and pause path all depend on this
	 * check.
	 */
	private boolean isServiceOnCurrentTrack()
	{
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		if (!playlist.isSameAs(audioService.getPlaylist()))
			return false;
		if (audioService.currentTrackIndex == trackIndex)
			return true;
		return false;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on; stop and rewind require
	 * it.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A null or empty uri returns false before the comparison, so broadcasts without a file are
	 * ignored.
	 */
	private boolean isCurrentFile(String fileUri)
	{
		if (fileUri == null || fileUri.length() == 0)
			return false;
		return fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Returns the empty string when no playlist is set or trackIndex has no item; broadcasts and
	 * cache calls compare against this value.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Returns the seek bar's progress, which is in milliseconds because loadTrack sets the maximum
	 * to duration * 1000; it is 0 when the bar is not found.
	 */
	private int getSeekPosition()
	{
		int seekPos = 0;
		if (getSeekBar() != null)
			seekPos = seekBar.getProgress();
		return seekPos;
	}

	/**
	 * Shows nothing new while the cache service is unbound, so the status line keeps its previous
	 * text.
	 */
	private void updateCacheStatus(String fileUri)
	{
		if (audioCacheService != null)
		{
			CacheStatus cacheState = audioCacheService.getState(fileUri);
			showStatus(cacheState);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Applies the per-file position the cache service remembers; 0 or less leaves the bar and the
	 * time text unchanged. For example, a stored 90000 sets the bar to 90000 ms and shows that
	 * time.
	 */
	private void restoreSeekProgress(String fileUri)
	{
		if (audioCacheService != null)
		{
			String timeText;
			int pos = audioCacheService.getProgress(fileUri);
			if (pos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(pos);
					timeText = TimeFormatter.formatTime(pos);
					setCurrentTimeText(timeText);
				}
			}
		}
	}

	private void showStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Prefers the cache's own state and falls back to defaultState only when the cache has no
	 * record. For example, during playback a DOWNLOADED file keeps showing DOWNLOADED, while a
	 * file with state NONE shows PLAYING.
	 */
	private CacheStatus resolveCacheState(String fileUri, CacheStatus defaultState)
	{
		CacheStatus cacheState = CacheStatus.NONE;
		if (audioCacheService != null)
			cacheState = audioCacheService.getState(fileUri);
		if (cacheState == CacheStatus.NONE)
			cacheState = defaultState;
		return cacheState;
	}

	/**
	 * Shows "go to current track" only when the service is bound, a track is loaded, the service
	 * holds this playlist and the playlist's current index is another track. The menu is
	 * invalidated only when visibility actually changes, which avoids needless redraws.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (oldVisible != isVisible)
			{
				gotoCurrentTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * STOPPED and READY clear the line; every other state shows its label from
	 * CacheStatus.getLabel.
	 */
	private void showStatus(CacheStatus cacheState)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (cacheState == CacheStatus.STOPPED || cacheState == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(cacheState.getLabel(this));
		}
	}

	private void stopBlink()
	{
		if (blinkHelper != null)
			blinkHelper.stop();
	}

	/**
	 * Forces the text visible when blinking starts, so the cycle begins from a shown time; it does
	 * nothing before the time view is found.
	 */
	private void startBlink()
	{
		if (blinkHelper != null && currentTimeText != null)
		{
			blinkHelper.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * startService keeps the service alive beyond this binding. When already connected, no new
	 * onServiceConnected callback will arrive, so the seek bar is refreshed here instead.
	 */
	private void startAndBind(Intent startIntent)
	{
		startService(startIntent);
		if (!audioServiceConnected)
		{
			audioServiceBinding = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so repeated calls for the same id
	 * leave a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int titleId)
	{
		if (menu.findItem(menuId) == null)
			menu.add(Menu.NONE, menuId, Menu.NONE, titleId);
	}

	/**
	 * Makes index the shown episode and refreshes title, position in list, date, description,
	 * artist rows, cache status, time and seek bar, menus and play state. When the playlist is
	 * null or has no item at index, nothing changes and trackIndex keeps its old value.
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;

				String title = item.title;
				String artist = "";
				String description = item.description;
				String dateText = "";
				String dateRaw = item.date;
				// A parsable date becomes relative text abbreviated to minute resolution, measured
				// against now; a date that DateParser cannot read is shown as raw text.
				if (dateRaw != null && dateRaw.length() > 0)
				{
					Date publishedDate = DateParser.parse(dateRaw);
					Date currentTime = new Date();
					if (publishedDate != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(),
								currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateText = dateRaw;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// trackIndex is zero-based, so index 2 in a list of 10 is formatted with the
					// values 3 and 10.
					String numberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(numberText);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
				
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					// A missing description falls back to the no_description string, so the view
					// never keeps text from the previous episode.
					if (description == null)
						description = getString(R.string.no_description);
					descriptionText.setText(description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// artist is never filled from the item here, so this branch always hides the three
				// artist views.
				if (artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				updateCacheStatus(item.uri);
				// The download bar is hidden unless this file is downloading right now; progress
				// broadcasts show it again.
				if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// duration is in seconds and the bar in milliseconds, so 1800 becomes a maximum of
				// 1800000. Items with a duration of 0 or less keep the previous total text and
				// maximum.
				int duration = item.duration;
				if (duration > 0)
				{
					String totalTimeText = TimeFormatter.formatDuration(duration);
					setTotalTimeText(totalTimeText);
					if (getSeekBar() != null)
						seekBar.setMax(duration * 1000);
				}
				// Progress is restored after setMax because a ProgressBar clamps progress to its
				// current maximum.
				restoreSeekProgress(item.uri);

				updateGotoItem();
				updateMenuItems();
				// Aligns buttons, blinking and status with the service when it is already bound;
				// otherwise it does nothing until the connection calls updateSeekBar.
				syncPlaybackState();
				String activityTitle = getActivityTitleForAnalytics();
				String name = "Podcast (" + ActivityUtils.getActivityName(this, themeId) + ")";
			}
		}
	}

	/**
	 * Returns false while the cache service is unbound or when the file is already queued,
	 * downloading, downloaded or playing; every other state, NONE included, allows a download.
	 */
	private boolean canDownload(String fileUri)
	{
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getState(fileUri);
		if (status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING
				|| status == CacheStatus.DOWNLOADED
				|| status == CacheStatus.PLAYING)
			return false;
		return true;
	}

	/**
	 * Pauses only when the service is on this track of this playlist, so a pause tap never stops
	 * another episode. The cache state is set to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				boolean curTrack = false;
				if (playlist.isSameAs(audioService.getPlaylist()))
				{
					if (audioService.currentTrackIndex == trackIndex)
					{
						curTrack = true;
					}
				}

				if (curTrack)
				{
					if (audioCacheService != null)
						audioCacheService.setState(getCurrentFileUri(), CacheStatus.PAUSED);
					startService(new Intent("com.mivorio.dev626263.app690063.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
				}
			}
		}
	}
	
	/**
	 * Looks the bar up once and returns null when the layout has no seek bar.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Looks the bar up again on every call because onStop drops the reference. When the service is
	 * prepared on this track, the service's duration and position fill the bar and a progress tick
	 * is scheduled while playing. Otherwise the stored per-file progress is shown. A new change
	 * listener is installed each time.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// Check to see if we should update player
			boolean curTrack = false;
			if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					curTrack = true;
				}
			}

			if (audioService.isPrepared() && curTrack)
			{
				// Here the maximum comes from the service's duration, while loadTrack uses the
				// item's duration times 1000.
				seekBar.setMax(audioService.getDuration());
				String timeText;
				int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					timeText = TimeFormatter.formatTime(pos);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int totalTime = audioService.getDuration();
				if (totalTime > 0)
					timeText = TimeFormatter.formatTime(totalTime);
				else
					timeText = "0:00";
				setTotalTimeText(timeText);

				// Schedules the first one-second tick; progressUpdater then keeps rescheduling
				// itself while playback continues.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);
				// Without live playback, the cache service's saved position is shown; with no
				// cache service or no item, the bar drops to 0 and the time text is left as it
				// was.
				if (audioCacheService != null && audioItem != null)
				{
					String timeText;
					int pos = audioCacheService.getProgress(audioItem.uri);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.formatTime(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Reacts only to user drags. It seeks the player only when the service is on this
				// track, but it always records the position so that the next PLAY intent resumes
				// there through SEEK_TO.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					String timeText;
					if (fromUser && audioService != null)
					{
						boolean curTrack = false;
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
						{
							if (audioService.currentTrackIndex == trackIndex)
							{
								curTrack = true;
							}
						}
						
						if (curTrack)
						{
							audioService.seekTo(progress);
						}
						timeText = TimeFormatter.formatTime(progress);
						setCurrentTimeText(timeText);
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause shows only when the service is playing this track; otherwise play shows, even
			// if another track is playing.
			boolean updateVisible = false;
			if (audioService.isPlaying() && curTrack)
				updateVisible = true;
			updatePlayPauseButtons(updateVisible);
		}
	}

	/**
	 * Moves the bar once per second from the service position while it is on this track. It
	 * reschedules itself only while playing, so a paused service gets one last update and then the
	 * ticks stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// Check to see if we should update player
					boolean curTrack = false;
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					{
						if (audioService.currentTrackIndex == trackIndex)
						{
							curTrack = true;
						}
					}

					if (curTrack)
					{
						String timeText;
						int pos = audioService.getPosition();
						if (pos > 0)
						{
							seekBar.setProgress(pos);
							timeText = TimeFormatter.formatTime(pos);
						}
						else
						{
							seekBar.setProgress(0);
							timeText = "0:00";
						}
						setCurrentTimeText(timeText);
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Used when playback stops or moves to another item; it zeroes the bar and shows 0:00 even
	 * when the bar is missing.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");		
	}
	
	/**
	 * Pulls the current play state from a newly available service and applies the same rules as
	 * the STATE_CHANGED broadcast. Preparing shows buffering for remote files that are not cached
	 * and returns before showStatus, so the buffering text is not overwritten. Unknown states
	 * return without touching the status line.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			PlayState playState = audioService.getPlayState();
			CacheStatus cacheState = CacheStatus.NONE;
			if (playState == PlayState.Playing)
			{
				updateSeekBar();
				startBlink();
				cacheState = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
			}
			else
			if (playState == PlayState.Paused)
			{
				stopBlink();
				cacheState = CacheStatus.PAUSED;
			}
			else
			if (playState == PlayState.Stopped)
			{
				resetSeekBar();
				startBlink();
				cacheState = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
			}
			else
			if (playState == PlayState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.hasFile(item.uri))
						{
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			else
			{
				return;
			}
			showStatus(cacheState);
		}
	}

	/**
	 * Exactly one of the two buttons is visible, and a click on the surrounding buttons area does
	 * the action of the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener: playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Caches the view on first lookup, which also lets startBlink and the blink runnable use it
	 * afterward.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(timeText);
	}

	/** Starts playback when the play button or the button area is clicked */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playEpisode(playMode);
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sends the click to pausePlayback, which ignores it unless the service is on this track.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Starts the shown episode according to the item type and the cache. Local, asset and
	 * stream-only items play at once; unsupported or non-remote items do nothing. Remote items
	 * play from cache when present, stream when the mode is STREAM, or start a download when
	 * allowed and external storage is available. Each PLAY intent carries the seek bar position,
	 * which is also saved as stored progress.
	 */
	private void playEpisode(PlayMode playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service gets this playlist before the PLAY intent, so the intent's TRACK_INDEX
			// refers to the list on screen.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocalFile() || item.isAsset() || item.isStreamOnly())
				{
					Intent startIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					startIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);

					showStatus(CacheStatus.PLAYING);
					startAndBind(startIntent);
				}
				else if (item.isUnsupported() || !item.isRemote())
				{
					// Do nothing
				}
				else
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.hasFile(item.uri))
						{
							Intent startIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							startIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);

							CacheStatus statusNext = CacheStatus.PLAYING;
							if (audioService != null)
							{
								// A cached file may still be streaming when the service is on it,
								// so STREAMING is shown instead of PLAYING.
								if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
									statusNext = CacheStatus.STREAMING;
							}

							showStatus(statusNext);
							startAndBind(startIntent);
						}
						else
						{
							if (playerType == PlayMode.STREAM)
							{
								Intent startIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startIntent.putExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX", trackIndex);
								startIntent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								startIntent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);

								CacheStatus statusNext = CacheStatus.STREAMING;
								if (audioService != null)
								{
									// The reverse case: the service is already playing this file
									// locally, so PLAYING is shown instead of STREAMING.
									if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal())
										statusNext = CacheStatus.PLAYING;
								}
								
								showStatus(statusNext);
								startAndBind(startIntent);
							}
							else
							{
								// Download-first mode: the current seek position is saved before
								// the download starts, and a false result from startDownload shows
								// an error toast.
								if (canDownload(item.uri))
								{
									String fileUri = item.uri;
									if (fileUri != null && fileUri.length() > 0)
									{
										if (CachePreferences.isExternalStorageAvailable())
										{
											audioCacheService.setProgress(item.uri, getSeekPosition());
											if (!audioCacheService.startDownload(fileUri, true))
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										else
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * setIntent makes later getIntent calls in onStart see the new extras. The playlist is
	 * refreshed from the playlist manager when it has one, and a new track is loaded only when
	 * TRACK_INDEX is present.
	 */
	@Override
	public void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			setIntent(newIntent);
			
			Playlist p = Podcast27088_PlaylistManager.getCurrentPlaylist();
			if (p != null)
				playlist = p;
			
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27088_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The parent screen counts as reachable only while the "material" theme is active
		// according to ThemeChecker.
		return themeHelper.isThemeActive(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the control bar from a view stub, wires clicks and long-press menus on play,
		// pause and the buttons area, resolves themeId, and restores the saved track index before
		// onStart runs.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast27088_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id set in the inflated layout instead of overriding it.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();

			if (view == null)
			{
				// When inflation yields no view, the stub is hidden so no empty space is left.
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// The context menu is registered on each control so that a long press opens the same
			// download/stream/stop options.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (themeId == -1)
			themeId = ActivityUtils.getActivityId(this, Podcast27088.class.getName());

		// On a fresh instance, playlist is still null, so the saved index is only stored here and
		// onStart loads it after fetching the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27088_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTintColor to use the toolbar theme's primary color until a swatch arrives
		// through onToolbarSwatchReady.
		applyTintColor(-1);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Restored in onCreate so that recreation shows the same episode.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Order matters: the playlist and track are chosen first, then the play mode is read, then
	 * both services are bound. The receivers are registered last, and the seek bar is refreshed
	 * for any service already bound. If the cache service is still connected, its files are
	 * reloaded here because no new connection callback will come.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
			playlist = Podcast27088_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			// This local shadows the field; loadTrack sets the field itself.
			int trackIndex = -1;
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceConnected && !audioServiceBinding)
		{
			audioServiceBinding = true;
			// The audio service is only bound here, with BIND_AUTO_CREATE, and not started;
			// startAndBind starts it when playback is requested.
			Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;
			// The cache service is both started and bound, with BIND_IMPORTANT added, so that
			// downloads can keep running once this screen unbinds.
			Intent cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else
		{
			if (cacheServiceConnected && audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast27088_cache.dat");
			}
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev626263.app690063.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Does nothing until audioService is set; the connection callback calls it again.
		updateSeekBar();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Saves the cache first, while the cache service reference is still valid, then unbinds both
	 * services and unregisters the receivers. Clearing the view references makes the next onStart
	 * look them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);
		
		if (audioServiceConnected)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceConnected)
		{
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	/** Creates the menu items when created */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Keeps references to the goto, download, cancel and delete items so that updateMenuItems
		// can change their visibility without a menu rebuild.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when you are creating the context menu (long-press on buttons) */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentFileUri()))
			{
				if (downloadEnabled)
				{
					if (canDownload(getCurrentFileUri()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused in the cache.
				boolean okToStream = true;
				String fileUri = getCurrentFileUri();
				if (audioCacheService != null)
				{
					CacheStatus cacheState = audioCacheService.getState(fileUri);
					if (cacheState == CacheStatus.STREAMING
							|| cacheState == CacheStatus.DOWNLOADING
							|| cacheState == CacheStatus.DOWNLOADED
							|| cacheState == CacheStatus.PLAYING
							|| cacheState == CacheStatus.PAUSED)
						okToStream = false;
				}
				if (okToStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if (isServiceOnCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					// Here audioService is null, so isServiceOnCurrentTrack returns false and play
					// is always added.
					boolean curTrackPlaying = isServiceOnCurrentTrack() && audioService.isPlaying();
					if (!curTrackPlaying)
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					boolean curTrackPlaying = isServiceOnCurrentTrack() && audioService.isPlaying();
					if (!curTrackPlaying)
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if (isServiceOnCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	
					if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only when the bar is past 0; delete appears whenever the file is in
			// the cache.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			if (audioCacheService.hasFile(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/** Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handles the toolbar menu; every handled item returns true and anything else goes to the
		// superclass.
		switch (item.getItemId())
		{
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.share:
			// Share text starts from the screen title and becomes the episode text once a playlist
			// exists. With title T, author A, subtitle S and a readable date D it reads "T (A, S,
			// D) uri". Without an author it reads "T (S, D) uri", with only a date "T (D) uri",
			// and with none of them "T uri". The result is wrapped in the listening_to string.
			String text = "";
			String description = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String title = audioItem.title;
					String artist = audioItem.author;
					String album = audioItem.subtitle;
					String date = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					if (hasArtist || hasAlbum || hasDate)
					{
						text += title + " (";
						
						if (hasArtist)
						{
							text += artist;
							if (hasAlbum)
								text += ", " + album;
							if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else
						{
							if (hasAlbum)
							{
								text += album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						
						// Date alone, without author or subtitle
						if (!hasArtist && !hasAlbum && hasDate)
						{
							Date d = DateParser.parse(date);
							if (d != null)
								text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						
						text += ")";
					}
					else
					{
						text += title;
					}
					text += " ";
					text += audioItem.uri;
				}
				description = text;
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, description));
			startActivity(shareIntent);
			return true;
		case R.id.download:
			// Calls the bound cache service directly, or sends a DOWNLOAD intent with AUTOPLAY
			// false when it is unbound, so the request is not lost.
			if (audioCacheService != null)
				audioCacheService.startDownload(getCurrentFileUri(), false);
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			else
			{
				Intent deleteIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		case R.id.goto_current_track:
			// Jumps the screen to the playlist's current index; -1 means there is no current track
			// and a toast is shown instead.
			if (playlist != null)
			{
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
				{
					loadTrack(currentIndex);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive())
			{
				startService(new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			return true;
		case R.id.rewind:
			// Rewinds the service to 0 and zeroes the stored progress of the playlist's current
			// item. The seek bar resets only when the service is on the shown track, because
			// otherwise the bar shows another file.
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null)
				{
					if (isServiceOnCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Recomputes the visibility of the menu items on every menu refresh. Goto needs the same list
	 * and a current index other than this track. Download and cancel apply only to remote,
	 * uncached files. Delete needs a remote cached file, and all three are hidden while the cache
	 * service or playlist is missing or downloads are disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(sameList && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote();
			if (isRemote && !audioCacheService.hasFile(fileUri))
			{
				if (downloadItem != null)
				{
					boolean visible = canDownload(fileUri);
					downloadItem.setVisible(visible);
				}
				if (cancelDownloadItem != null)
				{
					boolean visible = isQueuedOrDownloading(fileUri);
					cancelDownloadItem.setVisible(visible);
				}
			}
			else
			{
				if (downloadItem != null)
					downloadItem.setVisible(false);
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				boolean visible = isRemote && audioCacheService.hasFile(getCurrentFileUri());
				deleteItem.setVisible(visible);
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 added in onCreateContextMenu. Cases ending in break reach the
	 * analytics title call and return true; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 15: // play
			playEpisode(playMode);
			break;
		case 16: // pause
			if (isServiceOnCurrentTrack())
			{
				pausePlayback();
			}
			return true;
		case 14: // stream only
			playEpisode(PlayMode.STREAM);
			break;
		case 17: // stop
			if (isPlaylistActive())
			{
				Intent startIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(startIntent);
			}
			return true;
		case 18: // rewind
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null)
				{
					if (isServiceOnCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case 11: // download and play
			// Download-and-play attaches a pending intent that replays this playlist at this
			// track. The request code comes from RequestCodes.nextRequestCode, so each request
			// gets its own code. The intent is sent with AUTOPLAY true when the cache service is
			// unbound.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String message = audioItem.title;
					int notificationId = RequestCodes.nextRequestCode();
					PendingIntent pendingIntent = Podcast27088.createPlayPendingIntent(this, playlist, trackIndex, message, notificationId);
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentFileUri());
						downloadIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
					}
					break;
				}
			}
			return true;
		case 12: // download only
			if (audioCacheService != null)
			{
				audioCacheService.startDownload(getCurrentFileUri(), false);
			}
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case 13: // cancel download
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		case 19: // delete
			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			}
			else
			{
				Intent deleteIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev626263.app690063.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Receives cache service broadcasts and reacts only to those whose uri equals the shown file,
	 * so downloads of other episodes leave this screen alone. Only the actions registered in
	 * onStart reach it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheName = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILENAME");
				if (cacheName != null)
				{
					// Only the shared cache file and the podcast-specific cache file affect this
					// screen's menu items.
					if (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast27088_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else
			if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// A finished or already-present download hides the progress bar and
						// records DOWNLOADED; the live position is kept when the service is on
						// this track.
						hideDownloadProgress();
						updateMenuItems();
						showStatus(CacheStatus.DOWNLOADED);

						if (audioCacheService != null && playlist != null)
						{
							// The value -1 marks that the service is not on this track; the status
							// is then stored without a position.
							int seekPosition = -1;
							if (isServiceOnCurrentTrack())
							{
								seekPosition = audioService.getPosition();
							}
							if (seekPosition != -1)
							{
								audioCacheService.setProgress(fromUri, seekPosition, CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else
			if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						showStatusMessage(context.getString(R.string.status_deleted));
						// The deleted message stays for 4.5 seconds and is then replaced by the
						// play state or the cache state, followed by a menu refresh.
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showStatus(CacheStatus.PLAYING);
										}
										else
										if (audioService.isPaused())
										{
											showStatus(CacheStatus.PAUSED);
										}
										else
										if (audioCacheService != null)
										{
											showStatus(audioCacheService.getState(getCurrentFileUri()));
										}
									}
									else
									{
										if (audioCacheService != null)
										{
											showStatus(audioCacheService.getState(getCurrentFileUri()));
										}
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast27088_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						showStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showStatus(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
				if (cacheFile != null && cacheFile.length() > 0)
				{
					if (cacheFile.equals(getCurrentFileUri()))
					{
						String status = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATUS");
						if (status != null)
						{
							// CacheStatus.valueOf throws IllegalArgumentException when the string
							// is not a constant name, so the sender must use the exact enum name.
							CacheStatus cacheStatus = CacheStatus.valueOf(status);
							showStatus(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Brings the cache menu items in line with the cache after broadcasts and connections. Unlike
	 * onPrepareOptionsMenu, cancel here follows isDownloading only, so a queued file hides it. The
	 * menu is invalidated only when some visibility actually changed.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote();
			boolean remoteNotCached = isRemote && !audioCacheService.hasFile(fileUri);

			if (downloadItem != null)
			{
				boolean visible = remoteNotCached && canDownload(fileUri);
				if (downloadItem.isVisible() != visible)
				{
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = remoteNotCached && isDownloading(fileUri);
				if (cancelDownloadItem.isVisible() != visible)
				{
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = isRemote && audioCacheService.hasFile(getCurrentFileUri());
				if (deleteItem.isVisible() != visible)
				{
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}	

	/**
	 * Turns downloader broadcasts for the shown file into a status line and a progress bar, and
	 * hides the bar on cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						long sofar = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.TOTAL_BYTES", 0);
						// With a known total, both byte counts go through TimeFormatter.scaleBytes
						// into int range for the bar, and the bar hides once progress reaches the
						// maximum. An unknown total of 0 shows only the byte count, with no bar
						// update.
						if (total > 0)
						{
							String message = TimeFormatter.formatProgress(context, sofar, total, context.getString(R.string.downloading_x_of_y_bytesize));
							showStatusMessage(message);

							int progress = TimeFormatter.scaleBytes(sofar);
							int max = TimeFormatter.scaleBytes(total);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String message = TimeFormatter.formatBytes(context, sofar, context.getString(R.string.downloading_x_bytesize));
							showStatusMessage(message);
						}

						updateMenuItems();
					}
				}
			}
			else
			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						showStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else
			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showStatus(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Receives audio service broadcasts for state, position, track changes and errors, and applies
	 * them to the controls when they concern this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev626263.app690063.extra.CURRENT_ITEM");
				// A state change applies only for player type 2 when the playlist's current index
				// is this track and the broadcast item matches it. Any other change resets the
				// bar, shows play and starts blinking, because this screen is no longer the one
				// playing.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()))
				{
					PlayState playState = PlayState.valueOf(state);
					updatePlayPauseButtons(playState == PlayState.Playing);
					CacheStatus cacheState = CacheStatus.NONE;
					if (playState == PlayState.Playing)
					{
						updateSeekBar();
						startBlink();
						cacheState = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
					}
					else
					if (playState == PlayState.Paused)
					{
						stopBlink();
						cacheState = CacheStatus.PAUSED;
					}
					else
					if (playState == PlayState.Stopped)
					{
						resetSeekBar();
						startBlink();
						cacheState = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
					}
					else
					if (playState == PlayState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								if (audioCacheService == null || !audioCacheService.hasFile(item.uri))
								{
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
						return;
					}
					else
					{
						return;
					}
					showStatus(cacheState);
					// The goto item is refreshed only on Playing, the state in which the service
					// may have moved to another track.
					if (PlayState.valueOf(state) == PlayState.Playing)
						updateGotoItem();
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.FILE");
				// Position updates for the shown file move the bar and are saved as progress, so
				// leaving and returning resumes at the last reported point.
				if (isCurrentFile(cacheFile))
				{
					String timeText;
					int pos = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.formatTime(pos);
						setCurrentTimeText(timeText);
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(cacheFile, pos);
				}
			}
			else
			{
				if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Now-playing text is not shown on this screen
				}
				else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action))
				{
					// Follows the service to its new track; loadTrack leaves the screen as it is
					// when the index has no item.
					int track = intent.getIntExtra("com.mivorio.dev626263.app690063.extra.TRACK_INDEX",-1);
					if (track != trackIndex)
						loadTrack(track);
				}
				else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action))
				{
					// Errors are shown only while the service is bound.
					if (audioService != null)
					{
						showStatus(CacheStatus.ERROR);
					}	
				}
			}
		}
	}

	/**
	 * A vibrant value of -1 leaves the control and header backgrounds unchanged; the accent is
	 * always passed on to applyTintColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int accent)
	{
		int toolColor = vibrant;
		if (toolColor != -1)
		{
			toolbarColor = toolColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		applyTintColor(accent);
	}
	
	/**
	 * An accent of -1 means "use the theme". The toolbar theme's primary color is used when the
	 * attribute resolves, and otherwise tintColor keeps its previous value. The chosen color then
	 * tints both buttons and the time, status, track and date texts.
	 */
	private void applyTintColor(int accentColor)
	{
		if (accentColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
				accentColor = primaryColor;
				tintColor = accentColor;
			}
		}
		else
		{
			tintColor = accentColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(tintColor);
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(tintColor);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(tintColor);
		TextView track = (TextView)findViewById(R.id.track_text);
		if (track != null)
			track.setTextColor(tintColor);
		TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null)
			date .setTextColor(tintColor);
	}

}
