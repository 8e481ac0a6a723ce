/*
 * Runs a podcast list screen: it shows a playlist in a RecyclerView, controls playback through a
 * bound AudioService and downloads through a bound AudioCacheService. When the resource arrays
 * mark the playlist as expandable, Podcast27091_PlaylistManager loads or expands it, and the
 * result comes back through local broadcasts that replace the playlist field. Otherwise the
 * playlist is built directly from the arrays. onStart binds both services and registers four local
 * receivers, and onStop saves state, unbinds the services and unregisters the receivers. Context
 * menu choices are encoded as group IDs, which onContextItemSelected switches on. Setting a
 * ringtone, notification or alarm sound passes through a write-settings check, then a storage
 * permission check, carried between callbacks by pendingSoundType and pendingTrackIndex.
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

public class Podcast27091 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Static flag shared by every instance; when false, onCreateItemContextMenu leaves out the
	 * download and download-and-play entries, but cancel-download and stream can still appear.
	 */
	private static boolean downloadMenuEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" theme is active
	 * for this activity.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Last text passed to setStatusText; kept even when the title view is missing, so
	 * onSaveInstanceState can store it under "StatusText" and onCreate can restore it.
	 */
	private String trackTitle;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
	 * non-null after onServiceDisconnected; every use checks it for null first.
	 */
	private AudioService audioService;

	/**
	 * Registered with the LocalBroadcastManager in onStart and unregistered and nulled in onStop;
	 * the null check in onStart prevents a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheBindPending is set before bindService and cacheServiceBound once connected; onStart
	 * binds only when both are false, and onStop clears both after unbinding, so the cache service
	 * is bound once per start.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent sync task; startCacheSync overwrites this reference on each call, and onStop
	 * cancels the task held here.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog(2), filled in onPrepareDialog(2), and read in onSaveInstanceState
	 * for the scroll position; null until dialog 2 is first created.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown by dialog 2; showTrackInfo fills them, and
	 * onSaveInstanceState and onCreate save and restore them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog(3), and
	 * cleared by showTrackInfo, by cancelling the progress dialog, by a failed asset open and by
	 * onDestroy. Saved as "GettingTrackInfo" so a recreated activity fetches again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Loader started in onPrepareDialog(3); cancelling dialog 3 or destroying the activity cancels
	 * it, and showTrackInfo drops the reference when a result arrives.
	 */
	TrackInfoLoader trackInfoTask;
	// The last HTML we know was bad.
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable says the resource arrays need expanding by the playlist
	 * manager; it selects loading over direct building in onCreate, saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is pending, refreshList and onServiceConnected start track 0
	 * and then clear it; onCreate sets it to false.
	 */
	private boolean autoPlayFirst;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is set; while null,
	 * startRefreshProgress records refreshPending instead of expanding the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * A refresh progress request made before the menu existed; onCreateOptionsMenu replays it, and
	 * it is saved as "StartProgressWhenActionReady" so a recreated activity keeps the spinner.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is showing; its OK and cancel listeners clear it. When restored as true,
	 * onCreate loads the playlist with a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist on screen. The playlist manager broadcasts replace it, and onServiceConnected
	 * swaps in the service's own instance when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;

	/**
	 * Read by progressUpdater and the position broadcast, each of which skips its work while this
	 * is null; onStop sets it to null.
	 */
	private SeekBar seekBar;

	private TextView timeCurrentText;
	private TextView trackTitleText;

	/**
	 * Updated from onToolbarSwatchReady only when the reported color is not -1.
	 */
	private int toolbarColor;

	/**
	 * -1 means not yet set, and onCreate then fills it from ActivityUtils.getActivityId; the share
	 * fallbacks pass it to ActivityUtils.getActivityName.
	 */
	int toolbarIconColor = -1;

	/**
	 * -1 means no request is pending. Sound types 1, 2 and 3 stand for ringtone, notification and
	 * alarm, and the same numbers serve as context menu group IDs and permission request codes.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Created on the first non-empty message in setRepeatMode and reused afterwards, with its text
	 * replaced on each show.
	 */
	private Toast toast = null;

	private int savedPositionX = -536870913;
	private int savedPositionY = -536870913;

	/**
	 * Same scheme as the cache flags: onStart binds only when both are false, startPlayback
	 * rebinds when not connected, and onStop clears both after unbinding.
	 */
	private boolean audioServiceConnected = false;
	private boolean audioServiceBindPending = false;

	/**
	 * These three flags gate both the context menu entries for groups 1 to 3 and the handlers for
	 * those groups in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * Controls whether a track can be shared.
	 */
	private boolean shareEnabled = true;

	/**
	 * Controls whether the share action is shown in the options menu.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Toggled by blinkTimer after each visibility change.
	 */
	private boolean timeVisible = false;
	/**
	 * Created on the thread that builds the activity; loader callbacks post their dialog work
	 * through it so removeDialog and showDialog run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Index of a track to start playing, passed in the launching intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles playlists when the audio service connects. If the service holds a non-empty list
	 * that isSameAs ours, the activity adopts the service's instance. If the service holds no list
	 * or an empty one, ours is pushed to it. If it holds a different non-empty list, that list is
	 * left playing. A cache sync and any pending auto-play follow.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder, and its reference may yield null, which the
			// check below guards.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceConnected = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// Adopting servicePlaylist rather than keeping ours means later edits, such as the
				// current index, are shared with the player.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// The player has a playlist, so check that it is the one we
					// originally started
					if (playlist.isSameAs(servicePlaylist))
					{
						// Switch to the player's playlist in case anything was
						// changed
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						// Pass a reference to the playlist to the adapter.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The player has no playlist, so set it to the current
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Runs now that the service is known, so cache states such as PLAYING or STREAMING
				// are set against the track the service is on.
				startCacheSync();

				// autoPlayTrack takes precedence over autoPlayFirst; both are cleared after use so
				// a later reconnect does not restart playback.
				if (autoPlayTrack >= 0)
				{
					startPlayback(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					startPlayback(0);
					autoPlayFirst = false;
				}
			}

			// Makes onPrepareOptionsMenu run again, so goto_current_track visibility reflects the
			// newly connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its old reference, which is why
			// startPlayback can find a service while audioServiceConnected is false and bind
			// again.
			audioServiceConnected = false;
		}
	};

	/**
	 * On connect it loads the cache files, reactivates the service if it plays our list, gives the
	 * adapter the cache service for item states, and starts a sync; on disconnect it detaches all
	 * of these.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// onStart makes the same two calls when already bound. A LOADED broadcast naming
			// either file triggers another sync in AudioCacheServiceReceiver.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast27091_cache.dat");

			// isSameAs also returns false here when the service has no playlist, so an idle
			// service is not reactivated.
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			// Pass reference to the cache service to the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();

			if (adapter != null)
			{
				// The cache service itself is handed to the adapter as its snapshot source, so
				// rows show the download and playback status per URI.
				adapter.setCacheSnapshot(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is reset here; audioCacheService keeps its reference until
			// onStop clears it.
			cacheServiceBound = false;
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();

			// So any existing cached items won't continue to show after the
			// service is detached.
			if (adapter != null)
			{
				adapter.setCacheSnapshot(null);
			}
		}
	};

	/**
	 * On each tick the text's visibility is set from timeVisible, and then the flag flips, so
	 * starting with false hides the time on the first tick and shows it on the next.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(timeVisible ? View.VISIBLE
					: View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Shows the service's position on the seek bar and in the time text, then reschedules itself
	 * every 1000 ms while playing. It stops rescheduling once isPlaying returns false, and it does
	 * nothing without a service or seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			}

			int position = audioService.getPosition();

			// A position of -1 means the service has none; the bar is still set to -1 and the text
			// reads "0:00".
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// Keep updating while the track is playing.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Creates a pending intent that can be used to play an item.
	 * 
	 * @param context
	 *            The current context.
	 * @param playlist
	 *            The playlist.
	 * @param index
	 *            The index of the track on the playlist to play.
	 * @param itemTitle
	 *            The item title.
	 * @param requestCode
	 *            The request code for the new PendingIntent.
	 * @return A PendingIntent.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
		Playlist playlist, int index, String itemTitle, int requestCode)
	{
		// PendingIntent matching ignores extras, so callers pass distinct request codes, as case
		// 11 does with RequestCodes.nextRequestCode(), to keep one item's intent from replacing
		// another's.
		return PendingIntent.getService(context, requestCode,
			createPlayIntent(context, playlist, index, itemTitle), 0);
	}

	/**
	 * Constructs an Intent for playback.
	 * 
	 * @param context
	 *            The current context.
	 * @param playlist
	 *            The playlist.
	 * @param index
	 *            The index of the track on the playlist to play.
	 * @param itemTitle
	 *            The item title.
	 * @return An intent.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist,
		int index, String itemTitle)
	{
		// The intent is explicit to AudioService with the PLAY action and carries the track index,
		// a player type, the playlist ID when there is a playlist, and the manager's action
		// prefix.
		Intent playIntent = new Intent("com.mivorio.dev626263.app690063.audio.action.PLAY",
			null, context, AudioService.class);
		playIntent.putExtra(
			"com.mivorio.dev626263.app690063.extra.TRACK_INDEX", index);
		playIntent.putExtra(
			"com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			playIntent.putExtra(
				"com.mivorio.dev626263.app690063.extra.PLAYLIST_ID", playlist.id);
		}

		playIntent.putExtra(
			"com.mivorio.dev626263.app690063.extra.PLAYLIST_MANAGER_PREFIX", Podcast27091_PlaylistManager
				.getActionPrefix());

		// The title extra is added only for a non-null, non-empty title.
		if (itemTitle != null && !itemTitle.isEmpty())
		{
			playIntent.putExtra(
				"com.mivorio.dev626263.app690063.extra.TITLE", itemTitle);
		}

		// A pending intent that reloads the playlist, so the service can get
		// at it.
		Intent loadIntent = Podcast27091_PlaylistManager.createLoadIntent(context,
			"Podcast27091_playlist.json");
		// Each call draws a fresh request code, so this load PendingIntent is not merged with
		// earlier ones that differ only in extras.
		playIntent.putExtra(
			"com.mivorio.dev626263.app690063.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.nextRequestCode(), loadIntent, 0));

		return playIntent;
	}

	/**
	 * Returns a description of the track title, artist, album, publish date
	 * and URI.
	 * 
	 * @param item
	 *            The audio item.
	 * @return A description.
	 */
	private String buildListeningText(AudioItem item)
	{
		// Builds "title (artist, album, date) uri", leaving out absent parts, and wraps it in the
		// listening_to string. For example, title "Ep 1", artist "A", no album and a parseable
		// date give "Ep 1 (A, <formatted date>) <uri>". With no title the URI alone is used, and
		// with neither an empty string is wrapped.
		String title = "";

		if (item != null)
		{
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validAlbum = album != null && album.length() > 0;
				boolean validYear = year != null && year.length() > 0;

				// The bracket opens when any of the three parts is non-empty, even if the date
				// later fails to parse. Title "Ep 1" with only an unparseable date therefore
				// yields "Ep 1 () <uri>".
				if (validArtist || validAlbum || validYear)
				{
					itemTitle += " (";

					if (validArtist)
					{
						itemTitle += artist;

						if (validAlbum)
						{
							itemTitle += ", " + album;
						}

						if (validYear)
						{
							// DateParser.parse returns null for text it cannot read, and then the
							// date is left out.
							Date date = DateParser.parse(year);

							if (date != null) itemTitle += ", "
								+ DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (validAlbum)
					{
						itemTitle += album;

						if (validYear)
						{
							Date date = DateParser.parse(year);

							if (date != null) itemTitle += ", "
								+ DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (validYear)
					{
						// With only a date, no leading comma is added because nothing comes before
						// it inside the bracket.
						Date date = DateParser.parse(year);

						if (date != null) itemTitle += DateUtils.formatDateTime(this,
							date.getTime(),
							DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}

					itemTitle += ")";
				}

				// itemTitle is non-empty in this branch, so a space always separates it from the
				// URI.
				title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
			}
			else
			{
				// An untitled item falls back to its URI; a null or empty URI leaves title as "".
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Last step before setAsSound. The pending fields are stored first so the rationale dialog and
	 * onRequestPermissionsResult can finish the request. soundType also serves as the permission
	 * request code, so results for 1, 2 and 3 map back to ringtone, notification and alarm.
	 */
	private void checkStoragePermission(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog comes first when the system says one should be shown; the
				// request then happens only after the user presses OK.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The positive button requests the permission using the stored
						// pendingSoundType. The negative button clears both pending fields, so a
						// later onActivityResult does not resume the request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast27091.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingSoundType);

								break;

							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				// Back or an outside touch dismisses the dialog without a button, so the pending
				// fields are cleared here too.
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, clickListener, cancelListener);
				return;
			}

			// This will show the standard permission request dialog UI
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				soundType);
			// Returns without clearing the pending fields, because onRequestPermissionsResult
			// reads pendingTrackIndex and clears both afterwards.
			return;
		}

		// The permission is already held: map 1, 2 and 3 to RingtoneManager types and act now; any
		// other value does nothing.
		switch (soundType)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Cleared after the immediate path, so no stale request survives.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one leads to
	 * expandPlaylist. onCreate passes 0 when track info is pending and one day otherwise, while
	 * onRestart passes one day.
	 */
	private void loadPlaylist(long expiredMillisecs)
	{
		Intent intent = new Intent(
			"com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.action.LOAD",
			null, this, Podcast27091_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME",
			"Podcast27091_playlist.json");
		intent.putExtra(
			"com.mivorio.dev626263.app690063.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMillisecs);
		startService(intent);
	}

	/**
	 * Callback target for every track info loader. The task and pending item are cleared at once
	 * so onSaveInstanceState stops saving a request that has finished. The visible work is posted
	 * to handler, where it drops progress dialog 3 and shows dialog 2 filled from the local item
	 * and the result.
	 */
	private void showTrackInfo(final AudioItem localCopy, final DownloadResult result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the managed progress dialog so the next showDialog(3)
					// creates and prepares a new one.
					removeDialog(3);

					// DownloadResult.empty() is the empty marker and is compared by identity. With
					// it, or with null, only the local title and description are shown.
					if (result != null && result != DownloadResult.empty())
					{
						// The status block joins its lines with the platform line separator:
						// online or offline first, then current and unique listeners, peak,
						// maximum and bitrate.
						String nl = System.getProperty("line.separator");

						// A non-empty stream title is appended below the item title after a blank
						// line; otherwise the item title stands alone.
						trackInfoTitle = result.getStreamTitle().length() > 0 ? localCopy.title
							+ nl + nl + result.getStreamTitle()
							: localCopy.title;
						// Any non-zero streamStatus counts as online.
						trackInfoShoutcast = getString(result.streamStatus != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)
							+ nl
							+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + nl
							+ getString(R.string.metadata_peak_listeners,
								result.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners,
								result.maxListeners) + nl
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = localCopy.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog(2) hides those three
					// sections on this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = localCopy.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(localCopy.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist when present, and stores its enum name
	 * under REPEAT_MODE with a synchronous commit. It shows message as a toast only when it is
	 * non-empty, and the options menu passes null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// The preferences file is named after SoundBoardActivity, not this class, so the setting
		// is shared with code that reads that file.
		SharedPreferences preferences = getSharedPreferences(
			"com.mivorio.dev626263.app690063.SoundBoardActivity",
			MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share clickListener and are told apart by the which argument, while
	 * cancelListener covers dismissal without a button.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * False without a bound cache service or with an empty path; otherwise the path is resolved
	 * through the service's getFilePath and checked on disk.
	 */
	private boolean cacheExists(String path)
	{
		AudioCacheService service = audioCacheService;

		return service != null && path != null && path.length() > 0
			&& new File(service.getFilePath(path)).exists();
	}

	/**
	 * False for a null URI; when lastBadHtml is null, any non-null URI counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step for setting a sound when the system denies writing settings. It stores the
	 * pending request, then offers to open the system screen for this package. The answer comes
	 * back to onActivityResult with request code 50, which resumes through checkStoragePermission.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Settings.ACTION_MANAGE_WRITE_SETTINGS opens the system page where the
						// user grants this app permission to modify system settings.
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev626263.app690063"));
						// Code 50 must match the test in onActivityResult, or the pending request
						// is never resumed.
						startActivityForResult(intent, 50);
						break;

					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Lines the loaded playlist up with the one the audio service is playing
	 * and hands it to the service.
	 */
	private void matchServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens without a service or a loaded list. If the service has no playlist, the
		// loaded list is handed over directly with no index matching.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.emptyPlaylist();

				// When the service's list equals the current one, index matching is skipped and
				// only the play state is copied over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// The service runs a different list; only go on if it
					// matches the loaded one.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}

					// The service's index is trusted only when the item at that index is the item
					// the service reports as current; otherwise the item is looked up again.
					int index = servicePlaylist.getCurrentIndex();

					// If the service's current item is not in the list at its current index, it is
					// searched for in the loaded list, first as an item and then by URI. For
					// example, if the service reports index 2 but its current item now sits at
					// position 4 of the loaded list, index becomes 4.
					if (index == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Look up the service's current item in the loaded
						// list, first by item, then by URI
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = loadedPlaylist.indexOfItem(currentItem);

							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that could not be found, such as -1, leaves the loaded list's
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// The play state is copied so the context menu, which reads playlist.playState,
				// agrees with the service.
				loadedPlaylist.playState = audioService.getPlayState();
			}

			// Reached also when the service list equals the old one or matched the loaded one; a
			// service list that matches neither returned earlier and keeps playing untouched.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Looks up the title view lazily and caches it; startPlayback and onStop clear the cache so
	 * the next call finds the view again.
	 */
	private void setStatusText(String text)
	{
		trackTitle = text;

		if (trackTitleText == null)
		{
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleText != null)
		{
			trackTitleText.setText(text);
		}
	}

	/**
	 * Sets the playlist index before looking up the item, then sends a PLAY intent for it. It does
	 * nothing without a service or an item at that index.
	 */
	private void startPlayback(int index)
	{
		if (playlist != null)
		{
			// Set current playlist index
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter rather than the playlist, so it reflects the list the
		// adapter was last given.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index)
			: null;

		// The list is handed to the service and marked active before the PLAY intent is sent, so
		// the service plays from this list.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
				.getClass());
			intent.putExtra(
				"com.mivorio.dev626263.app690063.extra.TRACK_INDEX", index);

			// A stored progress of 0 or more becomes SEEK_TO, so playback resumes where the cache
			// service last recorded; a negative value starts from the beginning.
			if (audioCacheService != null)
			{
				int position = audioCacheService
					.getProgress(item.uri);

				if (position >= 0)
				{
					intent.putExtra("com.mivorio.dev626263.app690063.extra.SEEK_TO",
						position);
				}
			}

			startService(intent);

			// Clears the cached view so the next setStatusText looks it up again.
			trackTitleText = null;

			// audioService can still be set after a disconnect, so this binds again with the same
			// PLAY intent when the connection flag is down.
			if (!audioServiceConnected)
			{
				audioServiceBindPending = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks storage, playlist, index, then item type, showing a toast and stopping at the first
	 * failure. It refuses live streams, and refuses ringtones when hasTelephony is false. The rest
	 * is left to SetRingtoneService, given the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int index, int soundType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem currentItem = playlist.isValidIndex(index) ? playlist
					.getItem(index) : null;

				if (currentItem != null)
				{
					if (currentItem.type.isLiveStream())
					{
						Toast
							.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra(
						"com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_ITEM",
						currentItem);
					intent.putExtra(
						"com.mivorio.dev626263.app690063.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra(
						"com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_TYPE",
						soundType);
					startService(intent);
				}
				else
				{
					Toast
						.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; it throws IllegalArgumentException for any
	 * other value, and its callers pass only the three RingtoneManager types handled here.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId = 0;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException(
					"Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. It shows refresh progress, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * stops.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast27091_PlaylistManager.class);

		// The manager is first given an empty playlist carrying this ID, kind, modes and detail
		// class, so the expanded result keeps those settings.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.id = "Podcast27091/podcast_playlist_5";
		playlistBuilder.kind = Playlist.PlaylistKind.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27091_Episode";

		Podcast27091_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra(
			"com.mivorio.dev626263.app690063.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast27091_track_files);
		intent.putExtra(
			"com.mivorio.dev626263.app690063.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast27091_track_titles);
		intent.putExtra(
			"com.mivorio.dev626263.app690063.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast27091_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev626263.app690063.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast27091_track_types);
		intent.putExtra(
			"com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME", "Podcast27091_playlist.json");
		// The expanded list is saved by the manager, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylistState.
		intent.putExtra(
			"com.mivorio.dev626263.app690063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist and cache
	 * service. It then restores the saved scroll position and runs pending auto-play. During
	 * onCreate audioService is still null, so auto-play waits for onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// A new adapter takes this activity as its click and context menu listener, along with the
		// playlist, the cache service (possibly null) and the row layout.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this,
				playlist, audioCacheService,
				R.layout.podcast_list_row_podcast27091));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
				{
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// autoPlayTrack comes from the launching intent and may be out of range; startPlayback
			// does nothing when the adapter has no item there.
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());

				// Playback starts only when the service is inactive, or when it is paused on a
				// different list (&& binds tighter than ||). Example: with autoPlayTrack 3 and the
				// service playing this same list, nothing restarts, but autoPlayTrack is still
				// reset to -1.
				if (!audioService.isActive()
					|| audioService.isPaused() && !matches)
				{
					// Track is not playing, or is paused and
					// about to be replaced, so start playback
					startPlayback(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Returns without clearing anything, since autoPlayFirst is already false.
				if (!autoPlayFirst)
				{
					return;
				}

				boolean matches = playlist.isSameAs(audioService.getPlaylist());

				if (!audioService.isActive()
					|| audioService.isPaused() && !matches)
				{
					startPlayback(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Returns SEQUENTIAL: the local is assigned before the null check, so the fallback to the
	 * playlist or service mode is not reached.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ?
				audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls to it;
	 * saveListPosition writes the value.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Caches the time view the same way setStatusText caches the title view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null)
		{
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (for example an empty
	 * list), plus the play state name and current index when there is a playlist. It writes
	 * nothing without a layout manager.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState",
							playlist.playState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Gates AudioServiceReceiver and decides whether prev and next go to the service or only move
	 * the local cursor.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so the check is
	 * skipped and true returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Starts a new task on each call; AsyncTask.execute runs it in the background, and
	 * onPostExecute refreshes the rows if anything changed.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.execute();
		}
	}

	/**
	 * Counts a device as able to take calls unless it reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also yields true, so ringtones are not blocked then.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or absent storage makes setAsSound refuse.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress, or records refreshPending so
	 * onCreateOptionsMenu can start it later.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			// The menu item isn't there yet; start the progress once the
			// options menu is created.
			refreshPending = true;
		}
	}

	/**
	 * Clears refreshPending even without a menu item, so a later menu creation does not restart
	 * the progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	/**
	 * Hands the manager this playlist instance before starting its SAVE action, so the service
	 * writes this list to the JSON file.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.action.SAVE",
			null, this, Podcast27091_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev626263.app690063.PlaylistManager.extra.FILENAME",
			"Podcast27091_playlist.json");
		// setCurrentPlaylist must come before startService, since the service takes the list from
		// the manager rather than from the intent.
		Podcast27091_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row; CLEAR_TOP reuses an existing episode activity,
	 * and the launch waits for an interstitial through AdLaunchAction.
	 */
	@Override
	public final void onItemClick(int index)
	{
		// A negative position is ignored.
		if (index < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast27091_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);

		// The episode screen picks the playlist up from the manager.
		Podcast27091_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist is handed over through the manager's static slot before the launch, because
		// the intent carries only the index.
		AdHelper.showInterstitial(this, new AdLaunchAction(this, intent));
	}

	/**
	 * Group IDs name the action and each item's ID is the list position; onContextItemSelected
	 * relies on both. The groups are 11 download and play, 12 download, 13 cancel download, 14
	 * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6 track info and 1 to 3
	 * ringtone, notification and alarm.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position or no playlist produces an empty menu with no header.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		//
		// Caching options
		//
		if (audioCacheService != null)
		{
			// Downloadable means remote, not stream-only, and not already present in the cache;
			// every cache entry is skipped when no cache service is bound.
			boolean validForDownload = item != null && item.isRemote()
				&& !item.isStreamOnly()
				&& !audioCacheService.hasFile(item.uri);

			if (validForDownload)
			{
				if (downloadMenuEnabled)
				{
					CacheItem.CacheStatus status = audioCacheService.getState(item.uri);
					// Example: status NONE gives both download-and-play and download. STREAMING
					// passes this test but fails the next one, so only download is added. QUEUED,
					// DOWNLOADING, DOWNLOADED and PLAYING add neither.
					boolean canDownload = status != CacheItem.CacheStatus.QUEUED
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;

					if (canDownload)
					{
						if (audioCacheService
							.getState(item.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11, position, 0,
								R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, position, 0,
							R.string.audio_context_menu_download);
					}
				}

				// Cancel appears only while DOWNLOADING, and it appears even when
				// downloadMenuEnabled is false.
				boolean isDownloading = audioCacheService
					.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

				if (isDownloading)
				{
					menu.add(13, position, 0,
						R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus streamStatus = audioCacheService.getState(item.uri);
				// Stream is offered only while the item is not already streaming, downloading,
				// downloaded or playing.
				boolean directPlay = streamStatus != CacheItem.CacheStatus.STREAMING
					&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
					&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
					&& streamStatus != CacheItem.CacheStatus.PLAYING;

				if (directPlay)
				{
					menu.add(14, position, 0,
						R.string.audio_context_menu_stream);
				}

				// Detect whether the intended item is the one we're playing...
				boolean isPlaylistItem = audioService != null
					&& playlist.isSameAs(audioService.getPlaylist());
				// ...and set the status.
				boolean mightBePlaying = isPlaylistItem && playlist.isCurrentIndex(position);

				//
				// Pause option
				//
				if (mightBePlaying && audioService.isPlaying())
				{
					menu.add(16, position, 0,
						R.string.audio_context_menu_pause);
				}

				//
				// Stop option
				//
				if (mightBePlaying && (audioService.isPlaying() || audioService.isPaused()))
				{
					// Stop needs the live service to be playing or paused on this very row; rewind
					// needs a position above 0.
					menu.add(17, position, 0,
						R.string.audio_context_menu_stop);

					// Rewind option if the position is greater than zero
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, position, 0,
							R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					// For rows that are not current, rewind appears when the cache service has
					// stored progress above 0 for the URI.
					menu.add(18, position, 0,
						R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// Detect whether the intended item is the one we're playing...
				boolean isPlaylistItem = audioService != null
					&& playlist.isSameAs(audioService.getPlaylist());
				// ...and set the status.
				boolean mightBePlaying = isPlaylistItem && playlist.isCurrentIndex(position);
				// For cached or local items the pause, stop and play choices use the playlist's
				// stored play state rather than asking the service.
				AudioService.PlayState playState = playlist.playState;

				//
				// Play option
				//
				if (!mightBePlaying
					|| playState != AudioService.PlayState.Playing)
				{
					// Play is offered unless this row is current and the stored state is Playing.
					menu.add(15, position, 0,
						R.string.audio_context_menu_play);
				}

				if (mightBePlaying)
				{
					//
					// Pause option
					//
					if (playState == AudioService.PlayState.Playing
						|| playState == AudioService.PlayState.Preparing)
					{
						// Pause is also offered while Preparing.
						menu.add(16, position, 0,
							R.string.audio_context_menu_pause);
					}

					//
					// Stop option
					//
					if (playState != AudioService.PlayState.Stopped)
					{
						// Stop is offered for any state other than Stopped on the current row.
						menu.add(17, position, 0,
							R.string.audio_context_menu_stop);
					}

					// Rewind option if the position is greater than zero
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, position, 0,
							R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(18, position, 0,
						R.string.audio_context_menu_rewind);
				}

				//
				// Delete option
				//
				if (item != null && audioCacheService.hasFile(item.uri))
				{
					// Delete appears only in this branch, when the cache service reports a file
					// for the URI.
					menu.add(19, position, 0,
						R.string.audio_context_menu_delete);
				}
			}
		}

		//
		// Share option
		//
		if (shareEnabled)
		{
			// Share, info and the three sound entries are added whether or not a cache service is
			// bound.
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}

		// Group 6 always appears and leads to showDialog(3) through onContextItemSelected.
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);

		if (ringtoneEnabled)
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification);
		}

		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm);
		}
	}

	/**
	 * Gives the activity title from resources for analytics reporting.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27091_activity_title);
	}

	/**
	 * Fixed type label for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Returns false for the custom window color option.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns the parent activity class names from the resources.
	 * 
	 * @return An array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the parent activity class names from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reports this as a list screen, not a detail screen.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The parent is reachable only while the "material" theme is active.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isThemeActive(this, "material");
	}

	/**
	 * Enables the toolbar for this screen.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Resumes a sound request after the system write-settings screen returns. If writing is now
	 * allowed and both pending values are set, the request goes on to checkStoragePermission;
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The resultCode is not used; only a fresh canWriteSettings check decides, since the
		// settings screen returns no useful result.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					checkStoragePermission(pendingSoundType,
						pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Passed to the superclass whatever the request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Defers entirely to the default back handling.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop send intents to the connected service. Prev
	 * and next go to the service when it plays this list, and otherwise only move the playlist
	 * cursor and redraw. The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to
	 * OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		final int viewId = v.getId();

		// Play hands this playlist to the service first, so the intent's index refers to this
		// list.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());

				// Uses the playlist's current index, or 0 when there is no playlist.
				intent.putExtra(
					"com.mivorio.dev626263.app690063.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);

				intent.putExtra(
					"com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// The service moves the track itself, and the list updates when STATE_CHANGED arrives.
			if (isServicePlayingPlaylist())
			{
				Intent intent = new Intent(
					audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Without the service on this list, only the highlighted row moves; nothing is
				// played.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast
					.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isServicePlayingPlaylist())
			{
				Intent intent = new Intent(
					audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast
					.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String text = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String text = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// With no playlist, the mode counts as OFF, so the first tap sets ONE_TRACK on the
			// service and saves it.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));

					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));

					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));

					break;

				default:
					break;
			}
		}
	}

	/**
	 * Carries out a context menu choice. The item ID is the list position and the group ID is the
	 * action, as set by onCreateItemContextMenu. An ID of -1 or an unknown group goes to the
	 * superclass; all other groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int contextItemIndex = item.getItemId();

		if (contextItemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Holds an error to show after the switch; the share case shows and clears its own so the
		// shared toast below does not repeat it.
		String toastMessage = null;

		//
		// Group IDs tell which option was selected in the context menu.
		//
		switch (item.getGroupId())
		{
			// Download and play works only for remote, non-live items. A PendingIntent that plays
			// this index is given to the download, so playback starts once the file is cached.
			case 11:
				if (playlist != null)
				{
					AudioItem contextItem = playlist
						.getItem(contextItemIndex);

					if (contextItem != null && contextItem.isRemote() && !contextItem.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent distinct from others made
						// for other tracks.
						int requestCode = RequestCodes.nextRequestCode();
						PendingIntent pendingIntent = createPlayPendingIntent(
							this, playlist, contextItemIndex,
							contextItem.title, requestCode);

						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise an explicit
							// DOWNLOAD intent with AUTOPLAY set asks the service to start and
							// carry out the same request.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(
									contextItem.uri, false, true, pendingIntent);
							}
							else
							{
								// We'll let the download service do the
								// playing.
								Intent intent = new Intent(
									"com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

								intent
									.putExtra(
										"com.mivorio.dev626263.app690063.extra.FROM_URI",
										contextItem.uri);
								intent
									.putExtra(
										"com.mivorio.dev626263.app690063.extra.AUTOPLAY",
										true);
								intent
									.putExtra(
										"com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							toastMessage = getString(R.string.error_unable_to_start_audio_service);
						}
					}
				}

				break;

			// Same checks as group 11, but the download does not play afterwards, and AUTOPLAY is
			// sent as false when going through an intent.
			case 12:
				if (playlist != null)
				{
					AudioItem contextItem = playlist
						.getItem(contextItemIndex);

					if (contextItem != null && contextItem.isRemote() && !contextItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(
								contextItem.uri, false);
						}
						else
						{
							Intent intent = new Intent(
								"com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra(
								"com.mivorio.dev626263.app690063.extra.FROM_URI",
								contextItem.uri);
							intent.putExtra(
								"com.mivorio.dev626263.app690063.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;

			// Cancelling needs the bound cache service; without one this does nothing.
			case 13:
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						// Stop the download
						AudioItem contextItem = playlist
							.getItem(contextItemIndex);

						if (contextItem != null)
						{
							audioCacheService.cancelDownload(contextItem.uri);
						}
					}
				}

				break;

			// Delete uses the bound service when present, and otherwise a DELETE intent naming the
			// URI.
			case 19:
				if (playlist != null)
				{
					AudioItem contextItem = playlist
						.getItem(contextItemIndex);

					if (contextItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(contextItem.uri);
						}
						else
						{
							Intent intent = new Intent(
								"com.mivorio.dev626263.app690063.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra(
								"com.mivorio.dev626263.app690063.extra.FROM_URI",
								contextItem.uri);
							startService(intent);
						}
					}
				}

				break;

			// Stream and play share startPlayback; whether the file is played from cache or
			// streamed is left to the service.
			case 14:
			case 15:
				startPlayback(contextItemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service plays this list and the row is its current
			// track, matching how the menu offered them.
			case 16:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(contextItemIndex))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());

					startService(intent);
				}

				break;

			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(contextItemIndex))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

					startService(intent);
				}

				break;

			// Rewind on the current track seeks the player to 0 and clears stored progress. On any
			// other track it only clears stored progress, which requires the cache service. Rows
			// are redrawn only if something was reset.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;

					// Example: rewinding row 2 while the service plays row 5 of this list skips
					// the seek and only sets stored progress for row 2's URI to 0.
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(contextItemIndex))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
								playlist.getUri(contextItemIndex), 0);
						}

						rewound = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(
							playlist.getUri(contextItemIndex), 0);
						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView
							.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Group 1 sets a ringtone. The write-settings permission is checked before storage
			// permission; without it the settings screen is offered, and onActivityResult resumes
			// the request.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(1, contextItemIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, contextItemIndex);
					}
				}

				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(2, contextItemIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, contextItemIndex);
					}
				}

				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(3, contextItemIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, contextItemIndex);
					}
				}

				break;

			// Group 6 only records the item and shows progress dialog 3; the fetch itself starts
			// in onPrepareDialog(3).
			case 6:
				if (playlist != null)
				{
					AudioItem contextItem = playlist
						.getItem(contextItemIndex);

					if (contextItem != null)
					{
						pendingTrackItem = contextItem;
						// The track info is fetched when the progress dialog
						// is prepared.
						showDialog(3);
					}
				}

				break;

			// Share builds the listening text for the chosen row; an empty text falls back to the
			// activity name inside the same listening_to string.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem contextItem = playlist
							.getItem(contextItemIndex);

						if (contextItem != null)
						{
							String text = buildListeningText(contextItem);

							if (text.length() == 0)
							{
								String title = ActivityUtils
									.getActivityName(this, toolbarIconColor);

								text = getString(R.string.listening_to, title);
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						}
						else
						{
							toastMessage = getString(R.string.error_could_not_get_selected_item);
						}
					}
					else
					{
						toastMessage = getString(R.string.error_no_playlist);
					}

					if (toastMessage != null)
					{
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG)
							.show();
						// Cleared so the common toast after the switch does not show the same
						// message again.
						toastMessage = null;
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;

			// Unknown groups go to the superclass and skip the toast and true return below.
			default:
				return super.onContextItemSelected(item);
		}

		if (toastMessage != null)
		{
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG)
				.show();
		}

		return true;
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, reads the auto-play index from
	 * the intent, and obtains the playlist. It loads through the manager when the playlist is
	 * expandable and builds it from resources otherwise. It leaves the playlist alone when the
	 * manager is already loading, and then only restores the refresh spinner if an expansion is
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the four receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast27091_activity_title);

		//
		// Find and save references to views for efficiency.
		//
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		//
		// Use this setting to improve performance if you know that changes in
		// content do not change the layout size of the RecyclerView
		//
		recyclerView.setHasFixedSize(true);

		// Also used by saveListPosition and restoreListPosition to read and set the scroll
		// position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the field as not yet set.
		if (toolbarIconColor == -1)
		{
			toolbarIconColor = ActivityUtils.getActivityId(this);
		}

		boolean doGetInfo = false;

		if (savedInstanceState != null)
		{
			//
			// The system is restoring our instance
			//
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key text must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was in progress; doGetInfo then forces the
			// playlist load below with a maximum age of 0.
			doGetInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");

			// Skipped when no status text was saved.
			if (trackTitle != null)
			{
				setStatusText(trackTitle);
			}

			// These three flags decide the refresh menu and spinner state before
			// onCreateOptionsMenu runs.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// This may pass a value that's out of range. We'll wait until
			// the list is loaded before taking action.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// Reads the fromNotification extra, defaulting to false.
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayFirst starts false, so without an AutoPlayTrack extra nothing starts playing on
		// its own.
		autoPlayFirst = false;
		// Checked so a recreated activity does not start a second load while the manager is still
		// working; the PLAYLIST_LOADED broadcast delivers the result.
		boolean playlistIsLoading = Podcast27091_PlaylistManager.isLoading(this);

		//
		// Get a reference to our playlist
		//
		if (!playlistIsLoading)
		{
			// Decided from the track types and files arrays; true sends the list through the
			// manager and enables the refresh action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27091_track_types,
				R.array.Podcast27091_track_files);

			if (playlistExpandable)
			{
				// Set before the load, so the refresh item is kept when the menu is created.
				needRefreshAction = true;

				// Load the playlist from a file.
				loadPlaylist(doGetInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				// The same ID as in expandPlaylist, so isSameAs matches the service's list
				// whichever way the list was built.
				playlistBuilder.id = "Podcast27091/podcast_playlist_5";

				playlistBuilder = playlistBuilder.addTracks(this,
					R.array.Podcast27091_track_files,
					R.array.Podcast27091_track_titles, R.array.Podcast27091_track_descriptions,
					R.array.Podcast27091_track_types);

				playlistBuilder.kind = Playlist.PlaylistKind.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.detailActivityClass = "com.mivorio.dev626263.app690063.Podcast27091_Episode";

				// No service is bound yet, so refreshList below only fills the adapter and leaves
				// auto-play to onServiceConnected.
				playlist = playlistBuilder.build();

				refreshList();
			}
		}
		else
		{
			// With saved state, the flags were already restored above; otherwise they are computed
			// again from the arrays.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27091_track_types,
					R.array.Podcast27091_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the spinner; PLAYLIST_EXPANDED or ERROR_EXPANDING
			// stops it.
			if (Podcast27091_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the banner ad into contentAdLayout.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is stored in displayRotation.
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();

		if (defaultDisplay != null)
		{
			this.displayRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Creates managed dialog 2, the track info, and dialog 3, the progress shown while fetching.
	 * Both dialog 2 exit paths clear showingTrackInfo. Cancelling dialog 3 stops the loader and
	 * removes the dialog, so the next showDialog(3) prepares a fresh fetch.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
								int which)
							{
								// Cleared on OK as well as on cancel, so a recreated activity does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})

					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})

					.create();

			// Dialog 3 is indeterminate, since the loaders report no progress.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling while no task runs leaves the dialog cached; the fields are cleared
				// only when a task existed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							// removeDialog rather than dismiss, so onCreateDialog and
							// onPrepareDialog run again for the next request.
							removeDialog(3);
						}
					}
				});

				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the list menu. It pins share to the action bar with its icon or removes it. It
	 * keeps the refresh item only when needRefreshAction is set and replays any pending spinner
	 * request, which needs the menu item to exist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keeping refreshMenuItem null when the action is removed makes startRefreshProgress
		// record a pending request instead of expanding a missing view.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reloads the banner when a delayed ad load is signalled.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track info loader and drops the pending item before the activity goes
	 * away, so a late callback has no task reference left.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// Cleared here rather than in onServiceDisconnected, so the reference lives until the
		// activity ends.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items that are dealt with set handled, and anything else falls
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Opens the episode screen only when the service plays this list and has a current
			// index, the same test onPrepareOptionsMenu uses to show the item; otherwise a
			// no_current_track toast appears.
			case R.id.goto_current_track:
			{
				boolean matches = false;
				int index = -1;

				if (playlist != null && audioService != null)
				{
					matches = playlist.isSameAs(audioService.getPlaylist());
					index = playlist.getCurrentIndex();
				}

				if (matches && index != -1)
				{
					Intent intent = new Intent(this, Podcast27091_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);

					Podcast27091_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				}

				handled = true;
				break;
			}

			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);

				startActivity(intent);
				handled = true;

				break;
			}

			// The list position is saved first so restoreListPosition in refreshList returns to it
			// after the expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			// The repeat items pass a null message, so setRepeatMode shows no toast; without a
			// playlist they are left to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			// Share prefers the service's now-playing title plus the current item's URI. A
			// now-playing title equal to the no_track text is skipped. With an inactive service it
			// uses the playlist's current item, and if still empty the activity name.
			case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.isActive())
				{
					String itemTitle = audioService.getNowPlayingTitle();

					// A title equal to the no_track placeholder is not shared; the URI is still
					// appended when there is a current item.
					if (itemTitle != null && itemTitle.length() > 0
						&& !itemTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, itemTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when the playlist has a current index; buildListeningText returns
					// the listening_to string even for an item with no title or URI.
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					String title = ActivityUtils.getActivityName(this, toolbarIconColor);

					text = getString(R.string.listening_to, title);
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			default:
				break;
		}

		// Unhandled items, including those with playlist-dependent checks that failed, go to the
		// superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause and clears retainingInstance.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 shows each optional section only when its text is non-empty and restores the scroll
	 * position. Dialog 3 starts the right loader for pendingTrackItem: remote for live streams,
	 * asset-based for assets, local otherwise. With no pending item it removes itself.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Filled only while showingTrackInfo is set and the view exists.
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

					if (textView != null)
					{
						String title = trackInfoTitle;

						// A missing or empty title shows the track_has_no_title text instead.
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}

						textView.setText(title);
					}

					// Each section has a heading, a divider line and a text view, which are shown
					// or hidden with GONE together. The same pattern repeats for album, year, the
					// trackInfoShoutcast status block and the description.
					View view1 = trackInfoView.findViewById(R.id.artist_heading);
					View view2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// The trackInfoArtist text; when empty, its heading, line and text are hidden.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view1 != null)
						{
							view1.setVisibility(View.VISIBLE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view1 != null)
						{
							view1.setVisibility(View.GONE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view1 = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view1 != null)
						{
							view1.setVisibility(View.VISIBLE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view1 != null)
						{
							view1.setVisibility(View.GONE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view1 = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view1 != null)
						{
							view1.setVisibility(View.VISIBLE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view1 != null)
						{
							view1.setVisibility(View.GONE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// trackInfoShoutcast holds the listener and bitrate lines built by
					// showTrackInfo; it is empty for non-stream results, which hides this section.
					view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view1 != null)
						{
							view1.setVisibility(View.VISIBLE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view1 != null)
						{
							view1.setVisibility(View.GONE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Only the description section restores scrolling, and only when a description
					// is present.
					view1 = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view1 != null)
						{
							view1.setVisibility(View.VISIBLE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll the dialog to where it was before.
							final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll runs after layout; scrolling before the
								// text is measured would have no room to move.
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
					}
					else
					{
						if (view1 != null)
						{
							view1.setVisibility(View.GONE);
						}

						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;

			// Runs each time dialog 3 is shown, which is how group 6 and a restored pending item
			// start a fetch.
			case 3:
				if (pendingTrackItem != null)
				{
					// Keep a local copy, the field may change while the task
					// runs.
					final AudioItem localCopy = pendingTrackItem;

					// For live streams a remote fetch runs only when the URI is new by isNewHtml;
					// otherwise showTrackInfo runs at once with the empty marker, which shows just
					// the local title and description.
					if (localCopy.type.isLiveStream())
					{
						if (isNewHtml(localCopy.uri))
						{
							pendingTrackItem = localCopy;

							TrackInfoLoader.OnTrackInfoLoadedListener resultHandler = new TrackInfoLoader.OnTrackInfoLoadedListener()
							{
								@Override
								public void onTrackInfoLoaded(DownloadResult result)
								{
									showTrackInfo(localCopy, result);
								}
							};

							// The task is stored before execute so cancelling the dialog or
							// destroying the activity can stop it.
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(resultHandler);
							trackInfoTask = remoteTask;
							// Start downloading the track info
							remoteTask.execute(localCopy.uri);
							return;
						}

						// The empty result makes showTrackInfo take its local-only branch.
						showTrackInfo(localCopy, DownloadResult.empty());
						return;
					}

					pendingTrackItem = localCopy;

					TrackInfoLoader.OnTrackInfoLoadedListener resultHandler = new TrackInfoLoader.OnTrackInfoLoadedListener()
					{
						@Override
						public void onTrackInfoLoaded(DownloadResult result)
						{
							showTrackInfo(localCopy, result);
						}
					};

					// Asset items are opened as a file descriptor under the playlist folder when
					// one is set. Example: folder "pod" and uri "a.mp3" open "pod/a.mp3"; with a
					// null or "" folder only "a.mp3" is opened.
					if (localCopy.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(resultHandler);
						trackInfoTask = assetTask;

						try
						{
							String uri = localCopy.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

							// openFd throws IOException for a missing or compressed asset, which
							// the catch handles.
							assetTask.execute(getAssets().openFd(path));
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On failure the request is dropped and dialog 3 is removed through
							// the handler, so no track info dialog follows.
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}

							return;
						}
					}

					// Anything that is neither a live stream nor an asset is read as a local URI.
					LocalTrackInfoTask localTask = new LocalTrackInfoTask(resultHandler);
					trackInfoTask = localTask;
					localTask.execute(localCopy.uri);
					return;
				}

				// No pending track info
				if (handler != null)
				{
					// Without a pending item the progress dialog has nothing to wait for, so its
					// removal is posted to run after this prepare call returns.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Shows goto_current_track only when the service is playing this list and the list has a
	 * current index; supportInvalidateOptionsMenu calls make this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			boolean enabled = false;

			if (playlist != null && audioService != null)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (matches && index != -1)
				{
					enabled = true;
				}
			}

			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from checkStoragePermission and map to ringtone, notification
	 * and alarm. A grant calls setAsSound with the stored index, and a denial or an empty result
	 * array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// An empty grantResults array, as happens when the request is interrupted, counts as not
		// granted.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}

		// Both pending values are cleared after every result, including codes handled by the
		// superclass.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists it refreshes ads and then picks up manager work finished while
	 * stopped: an EXPANDED status triggers another expansion, and a SAVED status reloads the file
	 * with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Podcast27091_PlaylistManager
				.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Restoring is done in onCreate from the same bundle; this only calls the superclass.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch, the dialog 2 text and scroll position, the refresh flags and the
	 * status text. onCreate reads every key back by the same name.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only when set; onCreate reads a null back and then skips the
		// fetch.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view, so a rotation returns the description to
		// where the user left it.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Get the current scroll position
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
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

		// These three flags keep the refresh item and spinner consistent across recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	/**
	 * Refreshes the play mode, binds the audio service, starts and binds the cache service, and
	 * registers the four local receivers. Each step is guarded by a flag or a null receiver, so a
	 * repeated onStart does nothing twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Read again on every start, so a change made in PodcastPreferences applies when returning
		// here.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
		// sets the connected flag.
		if (!audioServiceConnected && !audioServiceBindPending)
		{
			audioServiceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev626263.app690063.audio.action.START", null, this,
				AudioService.class);

			intent.putExtra("com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 2);

			// Attach to an existing service, and create one if it doesn't
			// yet exist
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// startService comes before bindService so the cache service keeps running after onStop
		// unbinds; BIND_IMPORTANT raises its priority while bound.
		if (!cacheServiceBound && !cacheBindPending)
		{
			cacheBindPending = true;
			// Create an intent to start the service
			Intent cacheIntent = new Intent("com.mivorio.dev626263.app690063.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);

			startService(cacheIntent);

			// Attach to an existing service, and create one if it doesn't
			// yet exist
			bindService(cacheIntent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// Already bound from an earlier start: the cache files are selected and merged again
			// so item states are current.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast27091_cache.dat");
		}

		// Register for the cache service
		if (audioCacheReceiver == null)
		{
			// Cache broadcasts cover downloads, status changes, deletions, file loads, cancels and
			// errors; AudioCacheServiceReceiver turns them into row refreshes, syncs and toasts.
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED");
			filter.addAction(
				"com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction(
				"com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction(
				"com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED");
			filter.addAction(
				"com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED");
			filter.addAction(
				"com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED");
			filter.addAction(
				"com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR");
			// Each filter adds CATEGORY_DEFAULT, so only broadcasts whose categories are limited
			// to that one match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver,
					filter);
			}
		}

		// Register for the audio service
		if (audioServiceReceiver == null)
		{
			// Audio broadcasts are acted on only when the service plays this list, which the
			// receiver checks first.
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED");
			filter
				.addAction("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
				.addAction("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED");
			filter
				.addAction("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED");
			filter
				.addAction("com.mivorio.dev626263.app690063.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
					filter);
			}
		}

		// Register for the ringtone service
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.mivorio.dev626263.app690063.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
					filter);
			}
		}

		// Register for the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist, cancels the sync, unbinds both services, detaches the adapter's cache
	 * snapshot, unregisters every receiver and stops the spinner. The cache save request comes
	 * before unbinding so the service reference is still set.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// If a save is not in process, let's save here
		if (playlistExpandable && !Podcast27091_PlaylistManager.isSaving(this))
		{
			savePlaylistState();
		}

		// Cancelling asks the background loop to stop at its next isCancelled check, and
		// onPostExecute then skips its refresh.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Only a connected service is unbound; audioService itself keeps its reference until
		// onDestroy.
		if (audioServiceConnected)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBindPending = false;
		}

		// The adapter drops the cache service, so rows stop reading cache states while unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
			.getAdapter();

		if (adapter != null)
		{
			adapter.setCacheSnapshot(null);
		}

		// Called while audioCacheService is still set, since it is cleared just below.
		AudioCacheService.requestSave(this, audioCacheService);

		// All three fields are reset so the next onStart binds afresh.
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager
				.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager
				.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager
				.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager
				.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleText = null;
		seekBar = null;

		// Also clears refreshPending, so a stopped activity does not replay a spinner request.
		stopRefreshProgress();
	}

	/**
	 * Ignores a color of -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int primaryDarkColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies audio_main as the layout; onCreate then finds its views by ID.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that brings each playlist item's cache state in line with the files on disk
	 * and the track the service is on. It returns whether anything changed, so onPostExecute can
	 * redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			//
			// Brings the cache states of the playlist items in line with the
			// files on disk and the track the player is on.
			//
			boolean matchesPlaylist;
			// With a service on another list this holds AudioItem.empty(), so no row matches the
			// playing item.
			AudioItem currentItem;
			// Counts every state or flag write; any non-zero count makes onPostExecute redraw the
			// rows.
			int changes = 0;
			// Copied once so a disconnect during the loop does not swap the service midway.
			final AudioCacheService audioCacheService = Podcast27091.this.audioCacheService;

			if (playlist != null && audioCacheService != null)
			{
				// When saveQueueAsNone is false, cacheExists is not consulted and every cached
				// file counts as absent.
				boolean saveQueueAsNone = CachePreferences.isExternalStorageAvailable();
				boolean queueStreams = NetworkChecks.isAvailable();

				// The service branch also marks stale playing rows and flags the current one; the
				// branch without a service only reconciles files.
				if (audioService != null)
				{
					// See if the service plays the playlist on screen.
					matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Get the current playing item if everything matches up.
					currentItem = matchesPlaylist ? audioService.getCurrentItem()
						: AudioItem.empty();

					// The loop checks isCancelled on each pass, so onStop can stop it between
					// items.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						// isSameItem against the empty item is false for ordinary items, so
						// nothing is marked as playing.
						boolean doesItemMatchPlaying = item.isSameItem(currentItem);

						if (audioCacheService.isCached(uri))
						{
							CacheItem cacheItem = audioCacheService
								.getItem(uri);

							// An item flagged as present loses its flag when storage is
							// unavailable or the file is gone.
							if (cacheItem.filePresent)
							{
								if (!(saveQueueAsNone && cacheExists(cacheItem.fileName)))
								{
									audioCacheService.setFlag(uri, false);
									++changes;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								// An item marked DOWNLOADED without the flag regains the flag if
								// its file exists, and otherwise is reset to NONE.
								if (saveQueueAsNone && cacheExists(cacheItem.fileName))
								{
									audioCacheService.setFlag(uri, true);
								}
								else
								{
									audioCacheService
										.setState(uri, CacheItem.CacheStatus.NONE);
								}

								++changes;
							}

							// cacheItem.status is read again after the writes above.
							CacheItem.CacheStatus state = cacheItem.status;

							// With a network available, queued remote non-live items start
							// downloading; live streams stay queued.
							if (queueStreams && state == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									audioCacheService.startDownload(item.uri, false);
								}
							}
							else if ((state == CacheItem.CacheStatus.PLAYING
								|| state == CacheItem.CacheStatus.STREAMING)
								&& (!matchesPlaylist || !doesItemMatchPlaying))
							{
								// Example: a row left STREAMING after the service moved to another
								// track becomes STOPPED, so only the true current row shows as
								// playing.
								audioCacheService
									.setState(uri, CacheItem.CacheStatus.STOPPED);
								++changes;
							}
						}

						// The current row is set to STREAMING or PLAYING while playing, and to
						// PAUSED when paused; when the service is neither, the row is skipped and
						// not counted.
						if (matchesPlaylist && doesItemMatchPlaying)
						{
							// Flag the playing item as playing, streaming or
							// paused.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									audioCacheService.setState(uri,
										CacheItem.CacheStatus.STREAMING);
								}
								else
								{
									audioCacheService.setState(uri,
										CacheItem.CacheStatus.PLAYING);
								}
							}
							else
							{
								if (!audioService.isPaused())
								{
									continue;
								}

								audioCacheService
									.setState(uri, CacheItem.CacheStatus.PAUSED);
							}

							// Counted even when the state was already the same, so a sync with a
							// playing track always triggers a redraw.
							++changes;
						}
					}
				}
				else
				{
					// Without a service only the file flags and DOWNLOADED states are reconciled;
					// playback states are left as they are.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (audioCacheService.isCached(uri))
						{
							CacheItem cacheItem = audioCacheService
								.getItem(uri);

							if (cacheItem.filePresent)
							{
								// A present file on available storage needs no change and is
								// skipped without counting.
								if (saveQueueAsNone && cacheExists(cacheItem.fileName))
								{
									continue;
								}

								audioCacheService.setFlag(uri, false);
							}
							else
							{
								// Items without the flag matter here only when marked DOWNLOADED;
								// any other state is skipped.
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
								{
									continue;
								}

								if (saveQueueAsNone && cacheExists(cacheItem.fileName))
								{
									audioCacheService.setFlag(uri, true);
								}
								else
								{
									audioCacheService
										.setState(uri, CacheItem.CacheStatus.NONE);
								}
							}

							// One change is counted per item that reached a write.
							++changes;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			// True when any write happened, telling onPostExecute to redraw.
			return changes != 0;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Redraws only when the task was not cancelled, something changed, and the list view still
		 * exists.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Acts on cache service broadcasts. STATUS_CHANGE redraws the rows; DELETED shows a toast when
	 * the URI is in this playlist; LOADED for either of this screen's cache files starts a sync
	 * and redraws; ERROR shows a non-empty message as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Status changes redraw every row, since the broadcast is not tied to a single
			// position here.
			if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent
					.getStringExtra(
						"com.mivorio.dev626263.app690063.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED".equals(action))
			{
				// The toast appears only when the deleted URI belongs to this playlist; deletions
				// of other tracks pass silently.
				String uri = intent
					.getStringExtra(
						"com.mivorio.dev626263.app690063.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (playlist != null
						&& playlist.indexOfUri(uri) != -1)
					{
						Toast
							.makeText(
								Podcast27091.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED".equals(action))
			{
				// Once one of our cache files is loaded, bring the item
				// states up to date.
				String filename = intent
					.getStringExtra(
						"com.mivorio.dev626263.app690063.extra.FILENAME");

				// Only the two files loaded in onServiceConnected and onStart trigger a sync;
				// other cache files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat")
					|| filename.equals("Podcast27091_cache.dat")))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR".equals(action))
			{
				// Null or empty messages show no toast.
				String errorMessage = intent
					.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast27091.this, errorMessage,
						Toast.LENGTH_LONG)
						.show();
				}
			}
		}
	}

	/**
	 * Acts on audio service broadcasts only while the service plays this list. State changes
	 * redraw the rows, position changes move the seek bar and time text, and errors replace the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The playlist check comes first, so broadcasts for a list started elsewhere change
			// nothing on this screen.
			if (!isServicePlayingPlaylist())
			{
				return;
			}
			else if ("com.mivorio.dev626263.app690063.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra(
					"com.mivorio.dev626263.app690063.extra.STATE");
				intent.getIntExtra(
					"com.mivorio.dev626263.app690063.extra.PLAYER_TYPE", 0);

				// Redrawing lets each row pick up the new play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev626263.app690063.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0.
					int position = intent.getIntExtra(
						"com.mivorio.dev626263.app690063.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.mivorio.dev626263.app690063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev626263.app690063.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev626263.app690063.broadcast.ERROR".equals(action))
			{
				// A null message leaves the status text as it is.
				String errorMessage = intent
					.getStringExtra("com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}

	}

	/**
	 * Acts on playlist manager broadcasts. Loaded and expanded lists replace the playlist, are
	 * matched to the service and shown; a list that could not be loaded is expanded; an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist. The service is updated when it has no list or was on
				// that old list.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is handed over through the manager's static slot, not through
				// the broadcast; a null there leaves the screen unchanged.
				Playlist masterList = Podcast27091_PlaylistManager.getCurrentPlaylist();

				if (masterList != null)
				{
					playlist = masterList;
					// Repeat is reset to OFF and shuffle taken from getShuffleMode every time a
					// list arrives, whatever was saved with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList, so the loaded list's current index and play state
					// already match the service when rows are drawn.
					matchServicePlaylist(playlist);

					refreshList();
					// Written back right away, so the file reflects the reset modes and the
					// matched index.
					savePlaylistState();

					// A second handover after matchServicePlaylist, for the case where the service
					// had no list or the old one.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, without the save since the manager saves after
				// expanding; the spinner stops whether or not a list arrived.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist masterList = Podcast27091_PlaylistManager.getCurrentPlaylist();

				if (masterList != null)
				{
					playlist = masterList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					matchServicePlaylist(playlist);

					refreshList();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Stopped even when the manager's playlist is null, so the spinner does not run
				// on.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev626263.app690063.Podcast27091.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A null status leaves the spinner alone.
				String status = intent
					.getStringExtra(
						"com.mivorio.dev626263.app690063.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
					PlaylistStatus currentState = PlaylistStatus.valueOf(status);

					switch (currentState)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for as long as onStart has
	 * it registered.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev626263.app690063.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev626263.app690063.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
