/*
 * Keeps an in-memory map of audio URIs to cached-file state for one active cache file. It starts
 * downloads through FileDownloader and saves or loads the map through the AudioCacheSaver and
 * AudioCacheLoader services. Their results come back as local broadcasts, and the four inner
 * receivers turn them into state changes on the active map, re-broadcasts to the app, and updates
 * to the pendingDownloads and activeDownloads bookkeeping. When the count of counted downloads
 * drops to zero, the service saves and leaves the foreground. The static cacheMaps lets a map
 * loaded earlier be reused when files are switched. onCreate must run first, since it sets
 * broadcastManager and registers every receiver.
 */
package com.mivorio.dev626263.app690063;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusProvider {
	/**
	 * Actions that onStartCommand compares with equals, so a caller's intent action must match one
	 * of these strings exactly.
	 */
	protected static final String MIVORIO_AUDIO_CACHE_START = "com.mivorio.dev626263.app690063.AudioCache.action.START";
	protected static final String MIVORIO_AUDIO_CACHE_SAVE = "com.mivorio.dev626263.app690063.AudioCache.action.SAVE_CACHE";
	protected static final String MIVORIO_AUDIO_CACHE_LOAD = "com.mivorio.dev626263.app690063.AudioCache.action.LOAD_CACHE";
	protected static final String MIVORIO_AUDIO_CACHE_SET_ITEM = "com.mivorio.dev626263.app690063.AudioCache.action.SET_ITEM";
	protected static final String MIVORIO_AUDIO_CACHE_DELETE = "com.mivorio.dev626263.app690063.AudioCache.action.DELETE";
	protected static final String MIVORIO_AUDIO_CACHE_DOWNLOAD = "com.mivorio.dev626263.app690063.AudioCache.action.DOWNLOAD";
	/**
	 * Extra keys shared by the intents sent to and the broadcasts received from the downloader,
	 * loader, saver and updater services, so both sides read and write the same names.
	 */
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI = "com.mivorio.dev626263.app690063.extra.FROM_URI";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH = "com.mivorio.dev626263.app690063.extra.TO_PATH";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_FILE = "com.mivorio.dev626263.app690063.extra.FILE";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_FILENAME = "com.mivorio.dev626263.app690063.extra.FILENAME";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev626263.app690063.extra.AUDIO_CACHE_FILENAME";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev626263.app690063.extra.ONLY_IF_CHANGED";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_OVERWRITE = "com.mivorio.dev626263.app690063.extra.OVERWRITE";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_STATUS = "com.mivorio.dev626263.app690063.extra.STATUS";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_ERROR_MESSAGE = "com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY = "com.mivorio.dev626263.app690063.extra.AUTOPLAY";
	public static final String MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev626263.app690063.extra.AUTOPLAY_INTENT";
	/**
	 * Actions of the local broadcasts this service sends through broadcastManager to report cache
	 * events to the rest of the app.
	 */
	protected static final String MIVORIO_AUDIO_CACHE_CANCELLED = "com.mivorio.dev626263.app690063.AudioCache.broadcast.CANCELLED";
	protected static final String MIVORIO_AUDIO_CACHE_DELETED = "com.mivorio.dev626263.app690063.AudioCache.broadcast.DELETED";
	protected static final String MIVORIO_AUDIO_CACHE_DOWNLOAD_DOWNLOADING = "com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADING";
	protected static final String MIVORIO_AUDIO_CACHE_DOWNLOAD_DOWNLOADED = "com.mivorio.dev626263.app690063.AudioCache.broadcast.DOWNLOADED";
	protected static final String MIVORIO_AUDIO_CACHE_ERROR = "com.mivorio.dev626263.app690063.AudioCache.broadcast.ERROR";
	protected static final String MIVORIO_AUDIO_CACHE_LOADED = "com.mivorio.dev626263.app690063.AudioCache.broadcast.LOADED";
	protected static final String MIVORIO_AUDIO_CACHE_SAVED = "com.mivorio.dev626263.app690063.AudioCache.broadcast.SAVED";
	protected static final String MIVORIO_AUDIO_CACHE_STATUS_CHANGE = "com.mivorio.dev626263.app690063.AudioCache.broadcast.STATUS_CHANGE";
	protected static final String MIVORIO_AUDIO_CACHE_ALREADY_IN_CACHE = "com.mivorio.dev626263.app690063.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * SharedPreferences file that holds the "notfound_" plus filename flags, which markNotFound
	 * writes and loadAndMerge reads.
	 */
	private static final String PREFERENCES_NAME = "AudioCacheService";

	/**
	 * Static, so it outlives a single service instance in the process. putCacheMap creates it
	 * lazily as a ConcurrentHashMap, and getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Set in onCreate; every broadcast helper dereferences it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or "" when there is none. startSaver won't start a second save
	 * for the same name, and the saver receiver ignores results for any other name, so a save
	 * started for another file makes the first save's result be ignored.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Incremented once per download that startDownload hands to FileDownloader. Each finish,
	 * cancel or error for our file or a pending URI decrements it, and it is clamped so it never
	 * goes below zero.
	 */
	private int activeDownloads;
	/**
	 * Stamped on every status change and on merges and loads; hasChangesSinceSave compares it,
	 * together with the map's own change time, against lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Receives saveStartTime, not the finish time, once a save is confirmed. Example: a save
	 * starts at 1000, a change comes at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000,
	 * and 1500 > 1000 still reports unsaved changes.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * When set, it gets every status change after the local STATUS_CHANGE broadcast has gone out.
	 */
	private StatusChangeListener externalStatusListener;
	/**
	 * URIs whose downloads this instance tracks. The set is null rather than empty when nothing is
	 * pending, which is why each removal path resets it to null and isPending checks for null
	 * first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the normal load in flight, or "". startLoader won't restart that name, and loader
	 * cancel and error results are acted on only for it.
	 */
	private String loadingFilename;

	/**
	 * Name of the active cache file, "" until one is selected. startDownload and cancelDownload
	 * stamp it on their intents so results can be matched back to this file.
	 */
	private String currentFilename = "";
	// Just one queued operation
	private String queuedFilename = "";

	/**
	 * Attached to every map this service makes active, so deletions the map carries out come back
	 * as DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteComplete(String originalUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(originalUri, path);
			} else {
				broadcastError(originalUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The cache
	private AudioCacheMap cache = new AudioCacheMap(cacheCapacity(), deleteListener);

	/**
	 * Stamps lastChangeTime first, so that hasChangesSinceSave sees the change, then broadcasts
	 * the new status name together with the URI.
	 */
	private StatusChangeListener statusChangeListener = new StatusChangeListener() {
		@Override
		public void onChange(String from, CacheItem.CacheStatus to) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction(MIVORIO_AUDIO_CACHE_STATUS_CHANGE);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_STATUS, to.name());
			i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILE, from);
			broadcastManager.sendBroadcast(i);

			// Pass along the event
			if (externalStatusListener != null) {
				externalStatusListener.onChange(from, to);
			}
		}
	};

	/**
	 * Maps FileDownloader broadcasts onto the active map. A download counts as ours when its cache
	 * filename equals currentFilename; otherwise it is handled only if its URI is already in the
	 * active map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Check whether the download belongs to the active cache file
			boolean ourFile = false;
			// This extra is the currentFilename that startDownload stamped when the download
			// began, so a mismatch means the active file has been switched since.
			String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME);
			if (filename != null && filename.equals(currentFilename)) {
				ourFile = true;
			}

			// Marking the URI pending here lets the finish, cancel and error paths below treat it
			// as one of ours. This branch doesn't return, but the later branches test other
			// actions, so none of them run for it.
			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (ourFile || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH);
					cache.setState(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (ourFile || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH);
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						// The autoplay PendingIntent given to startDownload comes back through
						// FileDownloader's broadcast; if it has been cancelled, the exception is
						// swallowed and nothing plays.
						boolean autoplay = intent.getBooleanExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent p = intent.getParcelableExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
							if (p != null) {
								try {
									p.send();
								} catch (PendingIntent.CanceledException e) { }
							}
						}

						// Whether this download counts towards the foreground notification
						boolean mineFile = ourFile || isPending(fromUri);

						// This removal comes after mineFile is computed, because isPending would
						// already be false once the URI is gone.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Only when the last counted download ends is the count clamped to zero,
						// the cache saved if changed, and the notification removed. Example: two
						// downloads start (count 2); the first finish leaves 1 and does nothing
						// more, and the second leaves 0, saves and calls stopForeground.
						if (mineFile) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file;
					// have AudioCacheUpdater record it in that file.
					if (!ourFile) {
						// Hands the result to AudioCacheUpdater with all original extras plus KEY
						// and PATH, so it can record the download in the file the download was
						// started for. This runs even when the URI is also in the active map and
						// was handled above. Its result returns through AudioCacheUpdaterReceiver.
						String targetPath = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& targetPath != null && targetPath.length() > 0) {
							Intent i = new Intent("com.mivorio.dev626263.app690063.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, filename);
							i.putExtra("com.mivorio.dev626263.app690063.extra.KEY", fromUri);
							i.putExtra("com.mivorio.dev626263.app690063.extra.PATH", targetPath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
				// Returns so that the progress, cancel and error checks below are skipped for
				// DOWNLOADED.
				return;
			}

			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (ourFile || cache.contains(fromUri))) {
					// Both counts default to 0 when the downloader leaves them out.
					long bytesRead = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev626263.app690063.extra.TOTAL_BYTES", 0L);
					String name = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH);
					if (name != null) {
						// Keeps only the text after the last '/' or, failing that, the last '\\'.
						// Example: "/data/files/cache/a.mp3" becomes "a.mp3", and a name with
						// neither separator stays whole.
						int idx = name.lastIndexOf('/');
						if (idx < 0) {
							idx = name.lastIndexOf('\\');
						}

						if (idx >= 0) {
							name = name.substring(idx + 1);
						}
					} else {
						name = "";
					}

					// Posts with the same id that startForeground used, so the ongoing
					// notification is updated in place instead of a second one appearing. Byte
					// counts are cast to int for the progress bar.
					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) totalBytes, (int) bytesRead, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (ourFile || cache.contains(fromUri))) {
					// Sets the state for any matching URI, but touches the counters only for ours
					// or pending ones, as DOWNLOADED does.
					cache.setState(fromUri, CacheItem.CacheStatus.CANCELLED);

					if (ourFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (ourFile || cache.contains(fromUri))) {
					cache.setState(fromUri, CacheItem.CacheStatus.ERROR);

					// A non-empty downloader message is forwarded as is; otherwise the generic
					// error broadcast with an empty FILE extra goes out.
					String error = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_ERROR_MESSAGE);
					if (error != null && error.length() > 0) {
						Intent i = new Intent();
						i.setAction(MIVORIO_AUDIO_CACHE_ERROR);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_ERROR_MESSAGE, error);
						broadcastManager.sendBroadcast(i);
					} else {
						broadcastError();
					}

					if (ourFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

    /** Receives AudioCacheUpdater results for downloads made for a cache file that isn't active */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Registered in onCreate for the updater's SAVED, CANCELLED and ERROR actions.
		 */
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// SAVED always fires the autoplay intent and broadcasts DOWNLOADED for the key, but
			// the pending set and the counter change only when the key was pending here.
			if ("com.mivorio.dev626263.app690063.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent p = intent.getParcelableExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.KEY");
                // Cancellations and errors from the updater send no broadcast; they matter only
                // for keys that were pending, which are removed and counted down.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev626263.app690063.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app690063.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
		}
	}

	/**
	 * Handles AudioCacheSaver results; only a result whose filename equals savingFilename is acted
	 * on, and each such result lets a queued load run.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev626263.app690063.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// Records when the save started rather than now, so changes made while it ran
					// still count as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);

					// savingFilename is cleared before saveCache so that startSaver's same-name
					// check can't block a follow-up save. saveCache starts one only if changes
					// arrived after saveStartTime.
					savingFilename = "";
					saveCache();
					// A queued load is started only once the save in flight has finished, been
					// cancelled or failed.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED is either a normal load of the active file or a load that loadAndMerge started with
	 * MERGE_AND_DELETE set.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// If this is a merge of a downloaded file,
					// we'll update the current cache with any downloads from this and delete this file.
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev626263.app690063.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// We're only interested in merging a cache for a different filename
						boolean changed = false;
						// The loaded map is looked up in cacheMaps by its filename; if none is
						// there, nothing changes and no broadcast is sent. merge is called on the
						// loaded map with the active map as its argument, the result becomes the
						// active map, and it is stored under currentFilename.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap newCache = getCacheMap(filename);
							if (newCache != null) {
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusChangeListener;
								if (newCache != cache && cache != null) {
									newCache.merge(cache);
								}
								cache = newCache;
								putCacheMap(currentFilename, cache);

								// Now delete this file.
								final String path = getFileStreamPath(filename).getAbsolutePath();
								File f = new File(path);
								if (f.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onComplete(boolean deleteSuccessful) {
										}
									}).execute(path);
								}

								// Flagged missing so that later loadAndMerge calls skip this name.
								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									// Drops the map's entry under its old name, since it is now
									// stored under currentFilename.
									cacheMaps.remove(filename);
								}
								changed = true;
							}
						}

						if (changed) {
							lastChangeTime = System.currentTimeMillis();
							// The broadcast carries the merged filename, not currentFilename.
							broadcastLoaded(filename);
						}
					} else {
						// This is a regular load of the active cache
						if (filename.equals(currentFilename)) {
							// loadingFilename is still this name during the call and is cleared
							// only after it. If setCurrentFile finds no map and calls startLoader,
							// the matching in-flight name stops a second load from starting.
							setCurrentFile(filename, true);

							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
				// A cancellation is reported only for the normal load in flight.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
				// For a merge operation, remember that the file is missing
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev626263.app690063.extra.MERGE_AND_DELETE", false);
				// A missing merge file is flagged so it isn't requested again; for the normal load
				// in flight, the miss is reported as a generic error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);
				// Errors of a merge operation are ignored
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev626263.app690063.extra.MERGE_AND_DELETE", false);
				// Errors are reported only for the normal load in flight; errors from merge loads
				// are dropped.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int cacheCapacity() {
		return 1024;
	}

	/**
	 * The only place activeDownloads is incremented; startDownload calls it before starting the
	 * downloader, and the receivers decrement once per finished, cancelled or failed download.
	 */
	private void startForegroundNotification(Notification notification) {
		int id = R.id.audio_download_notification;
		activeDownloads++;
		startForeground(id, notification);
	}

	/**
	 * Uses the bound instance directly when there is one. Otherwise it starts the service with
	 * SAVE and ONLY_IF_CHANGED but no filename, so onStartCommand falls back to currentFilename;
	 * if that is still "" on a fresh instance, startSaver ignores the empty name.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveCache();
		} else {
			Intent intent = new Intent(MIVORIO_AUDIO_CACHE_SAVE, null,
					context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	/**
	 * A null or empty key is ignored, and a null map removes the entry for the key.
	 */
	public static void putCacheMap(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(key, cacheMap);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Writes true under "notfound_" plus the filename; apply() writes the value asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					boolean newValue = true;
					String key = "notfound_" + String.valueOf(filename);
					editor.putBoolean(key, newValue);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The intent carries only the filename, so the map is put into the shared cacheMaps under that
	 * name first. saveStartTime is noted here so a confirmed save can set lastSaveTime from it.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, cacheMap);
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME, filename);
				saveStartTime = System.currentTimeMillis();
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Example: switching to "b" with no map for "b" in memory and autoLoad false gives an empty
	 * map registered as "b" and starts a load. With autoLoad true, the current map is kept and
	 * registered as "b" instead. If a map for "b" exists and autoLoad is true, the current map is
	 * merged into it.
	 */
	private void setCurrentFile(String filename, boolean autoLoad) {
		// If we previously loaded this cache in memory, we'll reuse that
		AudioCacheMap cache = getCacheMap(filename);
		// With no map in memory, an empty map (or, with autoLoad, the in-memory map) is made active
		// right away and the saved contents are loaded asynchronously.
		if (cache == null) {
			// It's a new cache--create and start load
			if (!autoLoad || this.cache == null) {
				this.cache = new AudioCacheMap(cacheCapacity(), deleteListener);
			}
			this.cache.statusListener = statusChangeListener;
			putCacheMap(filename, this.cache);
			startLoader(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusChangeListener;

			// It's from a previous loaded session
			if (autoLoad) {
				// Skips the merge when both references are the same map, since merging a map with
				// itself has nothing to add.
				if (this.cache != null && cache != this.cache) {
					cache.merge(this.cache);
				}
				this.cache = cache;
			} else {
				this.cache = cache;
			}
		}
		// The name changes only after the map swap, so currentFilename and cache are updated
		// together at the end.
		currentFilename = filename;
	}

	/**
	 * Returns null for a null or empty key, or before any putCacheMap has run.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key != null && key.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(key);
		}
		return null;
	}

	/**
	 * Always saves the active map under currentFilename; while that is "", startSaver does
	 * nothing.
	 */
	private void saveCache() {
		if (hasChangesSinceSave()) {
			startSaver(currentFilename, this.cache);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_ALREADY_IN_CACHE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Example: lastChangeTime 500, map change time 800 and lastSaveTime 700 give max 800 > 700, so
	 * a save is due. cache is dereferenced here, so it must not be null.
	 */
	private boolean hasChangesSinceSave() {
		return Math.max(lastChangeTime, cache.lastChangeTime) > lastSaveTime;
	}

	/**
	 * Built once and reused, so text and progress set for one notification stay until the next
	 * call overwrites them; startDownload resets the text to "". The "audio_cache" id matches the
	 * channel onCreate creates.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
					"audio_cache")
					.setContentTitle(AudioCacheService.this.getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves whatever map is active under the given name; selectFile calls it for the previous file
	 * before switching.
	 */
	private void startSave(String filename) {
		startSaver(filename, this.cache);
	}

	/**
	 * The set is created on first use, and adding a URI that is already there has no effect.
	 */
	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/*
	 * CacheStatusProvider implementation
	 */
	@Override
	public final int getProgress(String fromUri) {
		// Returns -1 when there is no active map.
		if (cache != null) {
			return cache.getProgress(fromUri);
		} else {
			return -1;
		}
	}

    public final void setProgress(String cacheKey, int progress) {
        if (cache != null) {
            cache.setProgress(cacheKey, progress);
        }
    }

    public final void setProgress(String cacheKey, int progress, CacheItem.CacheStatus state) {
        if (cache != null) {
            cache.setProgress(cacheKey, progress, state);
        }
    }

	public final void setState(String cacheKey, CacheItem.CacheStatus state) {
		if (cache != null) {
			cache.setState(cacheKey, state);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_DOWNLOAD_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Starts a download without overwrite and without an autoplay intent.
	 */
	public final boolean startDownload(String fromUri, boolean autoplay) {
		return startDownload(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending, when a cached file is reused, or once
	 * FileDownloader is started. It returns false for a null map, an empty URI, or when no network
	 * is available.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		boolean actionStarted = false;
		String path;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// The reuse path runs only without overwrite and while the file is still on disk; it
			// marks the item READY and changes neither the counter nor the foreground state.
			if (!overwrite && cache.hasFile(fromUri)) {
				// Reuse the cached file if it's still on disk
				path = cache.getFilePath(fromUri);
				File f = new File(path);
				if (f.exists()) {
					cache.setState(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}


			// Foreground, QUEUED state and path setup happen only when NetworkChecks.isAvailable()
			// returns true.
			if (NetworkChecks.isAvailable()) {
				startForegroundNotification(notification);
				cache.setState(fromUri, CacheItem.CacheStatus.QUEUED);
				File cacheFolder = new File(cache.getDirectory());
				cacheFolder.mkdirs();
				// The path is stored in the map before the download starts, and the value sent as
				// TO_PATH is read back from the map.
				path = cache.createFilePath(fromUri);
				cache.setFilePath(fromUri, path);

				// Ask for audio and reject HTML responses
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
				String toPath = cache.getFilePath(fromUri);
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH, toPath);
				intent.putExtra("com.mivorio.dev626263.app690063.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY, autoplay);
				// Stamps the active filename so that FileDownloaderReceiver can tell whether the
				// result still belongs to the active file.
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra("com.mivorio.dev626263.app690063.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				// The downloader always gets OVERWRITE false; the overwrite argument only decides
				// whether the reuse shortcut above is skipped.
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev626263.app690063.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				this.startService(intent);
				actionStarted = true;
				addPending(fromUri);
			}
		}
		return actionStarted;
	}

	@Override
	public final CacheItem.CacheStatus getState(String fromUri) {
		// Returns NONE when there is no active map.
		if (cache != null) {
			return cache.getState(fromUri);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	public final String getCacheDirectory() {
		// Returns "" when there is no active map.
		return cache != null ? cache.getDirectory() : "";
	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_DOWNLOAD_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(i);
	}

	public final void setFlag(String cacheKey, boolean substitute) {
		// Sets only the map's downloaded flag for the key; the state is left as it was.
		if (cache != null) {
			cache.setDownloaded(cacheKey, substitute);
		}
	}

	/** Sends an error broadcast without details */
	final void broadcastError() {
		// Sends ERROR with an empty FILE extra and no message.
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILE, "");
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Skips a null or empty name or the name already loading, and clears queuedFilename when it
	 * matches so the saver receiver won't start the same load again.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}

	final void broadcastError(String file, String message) {
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_ERROR_MESSAGE, message);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILE, file);
		broadcastManager.sendBroadcast(i);
	}

	public final void loadAndMerge(String filename) {
		// filename must not be null, since length() is called on it. These loads don't set
		// loadingFilename, so their results are told apart only by the MERGE_AND_DELETE extra.
		if (filename.length() > 0) {
			// Also if this file has previously been missing, we'll skip it
			boolean isMissing = false;
			if (filename.length() > 0) {
				SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (p != null) {
					String key = "notfound_" + String.valueOf(filename);
					isMissing = p.getBoolean(key, false);
				}
			}

			if (!isMissing) {
				// The active file is never loaded for merging.
				if (!filename.equals(currentFilename)) {
					// Load this file so it can be merged into the active cache
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME, filename);

					// Merge these cache updates with the active cache and delete the file afterwards
					intent.putExtra("com.mivorio.dev626263.app690063.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/** Call this to select the filename to use for audio caching */
	public final void selectFile(String filename) {
		// filename must not be null. Selecting the name that is already active returns early.
		if (filename.length() > 0) {
			AudioCacheMap cache = this.cache;
			if (cache != null) {
				// Nothing to do here
				if (filename.equals(currentFilename)) {
					return;
				}

				// With no file active yet, the map already in memory is adopted for the new name
				// rather than replaced.
				if (currentFilename == null || currentFilename.length() <= 0) {
					// No file was active yet, keep what's in memory
					setCurrentFile(filename, true);
					return;
				}

				// Save the cache of the previous file
				putCacheMap(currentFilename, cache);
				// The previous file's map is registered and saved before the switch; if there is
				// no active map, the code skips straight to setCurrentFile.
				startSave(currentFilename);
			}

			// Switch to the new file's cache, loading it if it isn't in memory
			setCurrentFile(filename, false);
		}
	}

	final boolean isPending(String fromUri) {
		// False for a null URI or while no download is pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items get a cancel request; the state and counter updates
		// come later, when FileDownloader broadcasts CANCELLED.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheStatus state = cache.getState(fromUri);
			if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev626263.app690063.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.mivorio.dev626263.app690063.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(intent);
			}
		}
	}

	/** If the operation could be run, returns true, otherwise, false */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
					// Returns true whenever the entry has a file, even if the path is empty and
					// nothing is done. The deletion outcome comes later as a DELETED or ERROR
					// broadcast; if the file is already gone, the entry is reset right away
					// without a broadcast.
					if (cache.hasFile(fromUri)) {
						final String path = cache.getFilePath(fromUri);
						if (path != null && path.length() > 0) {
							File f = new File(path);
							if (f.exists()) {
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public void onComplete(boolean deleteSuccessful) {
										if (deleteSuccessful) {
											cache.setDownloaded(fromUri, false);
											cache.setState(fromUri, CacheItem.CacheStatus.READY);

											broadcastDeleted(fromUri, path);
										} else {
											broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
										}
									}
								}).execute(path);
							} else {
								cache.setDownloaded(fromUri, false);
								cache.setState(fromUri, CacheItem.CacheStatus.READY);
							}
						}
						return true;
					}
			}
		}
		return false;
	}

	public final CacheItem getItem(String fromUri) {
		if (cache != null) {
			// Returns CacheItem.empty() when there is no active map.
			return cache.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean isCached(String fromUri) {
		// The next three lookups return false or "" when there is no active map.
		return cache != null ? cache.contains(fromUri) : false;
	}

	public final boolean hasFile(String fromUri) {
		return cache != null ? cache.hasFile(fromUri) : false;
	}

	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	public final String getKey(String path) {
		// Looks up the key for a file path in the active map, or returns "" when there is none.
		return cache != null ? cache.getKey(path) : "";
	}

	/** Sends broadcast message */
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(MIVORIO_AUDIO_CACHE_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before the receivers are registered below and before any broadcast helper
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; this one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= 26) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId,
					this.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY map with a fresh one, and attaches the status
		// listener so changes are broadcast.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(cacheCapacity(), deleteListener);
		}
		cache.statusListener = statusChangeListener;

		// Listen for download events to keep the cache up to date
		if (downloaderReceiver == null) {
			// The null checks on the receiver fields keep a receiver from being registered twice.
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Listen for the results of saving the cache
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight, so the first matching SAVED result isn't mistaken
				// for an earlier one.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts with no load in flight.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app690063.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app690063.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so results from the final save below never reach this
		// instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

		// Make sure the current cache is saved
		saveCache();

		// Release the map
		if (cache != null) {
			// The listeners are detached because the map may stay in the static cacheMaps after
			// this instance is gone.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent and its action are dereferenced directly. START and SET_ITEM match but run
		// nothing, and an action matching none of the branches is ignored.
		String action = intent.getAction();
		if (action.equals(MIVORIO_AUDIO_CACHE_START)) {
		} else if (action.equals(MIVORIO_AUDIO_CACHE_SAVE)) {
			String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);

			// If we're using default, we pull it from the current filename if we have one
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra(MIVORIO_AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, false);
			// Without ONLY_IF_CHANGED the save runs even when nothing changed since the last one.
			if (!onlyIfChanged || hasChangesSinceSave()) {
				startSave(filename);
			}
		} else if (action.equals(MIVORIO_AUDIO_CACHE_LOAD)) {
			String filename = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FILENAME);

			// If we're using default, we pull it from the current filename if we have one
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			startLoader(filename);
		} else if (action.equals(MIVORIO_AUDIO_CACHE_SET_ITEM)) {
		} else if (action.equals(MIVORIO_AUDIO_CACHE_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(MIVORIO_AUDIO_CACHE_EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY, false);
			PendingIntent p = intent.getParcelableExtra(MIVORIO_AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
			// The boolean result is dropped; callers learn the outcome from the broadcasts.
			startDownload(fromUri, overwrite, autoplay, p);
		} else if (action.equals(MIVORIO_AUDIO_CACHE_DELETE)) {
			String fromUri = intent.getStringExtra(MIVORIO_AUDIO_CACHE_EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}
		// START_NOT_STICKY means the system doesn't restart the service on its own after killing
		// it.
		return Service.START_NOT_STICKY;
	}
}
