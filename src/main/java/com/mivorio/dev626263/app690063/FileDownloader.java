/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile works out the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING, and passes
 * an opened HttpURLConnection to HttpDownloader along with a ProgressReporter that broadcasts
 * PROGRESS. Cancel intents are handled in onStartCommand on the main thread, which sets the shared
 * cancelled flags. The worker sees those flags through onProgress and again after downloadFile
 * returns. Broadcasts carry the request intent's extras, when one is given, so receivers can match
 * them to their request.
 */
package com.mivorio.dev626263.app690063;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL =								"com.mivorio.dev626263.app690063.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI =								"com.mivorio.dev626263.app690063.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP =							"com.mivorio.dev626263.app690063.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH =								"com.mivorio.dev626263.app690063.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER =						"com.mivorio.dev626263.app690063.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =				"com.mivorio.dev626263.app690063.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE =							"com.mivorio.dev626263.app690063.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES =						"com.mivorio.dev626263.app690063.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES =							"com.mivorio.dev626263.app690063.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE =						"com.mivorio.dev626263.app690063.extra.ERROR_MESSAGE";
	
	public static final String BROADCAST_DOWNLOADING =		"com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =		"com.mivorio.dev626263.app690063.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR =			"com.mivorio.dev626263.app690063.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS =			"com.mivorio.dev626263.app690063.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED =		"com.mivorio.dev626263.app690063.FileDownloader.broadcast.CANCELLED";
	
	/**
	 * Set in onCreate, before any intent is handled, because every broadcast below goes through
	 * it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download; onStartCommand and onDestroy set its flag to stop the transfer
	 * in progress.
	 */
	ProgressReporter progressReporter;
	
	/**
	 * Written on the worker thread and read by onStartCommand on the main thread, hence volatile;
	 * currentUri and lastTimestamp identify the running request that a cancel must match.
	 */
	private volatile String currentUri;
	private volatile long lastTimestamp;
	private volatile boolean cancelled;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Download a remote file and save it to a specified location on the device
	 * @param fromUri The Uri of the remote file to locate
	 * @param toPath Absolute path where the downloaded file should be stored
	 * @param acceptHeader If specified then the HTTP Accept header will be set to this value
	 * @param unacceptableMimeTypes (Optional) The download fails if one of these mime-types is specified in the HTTP Content-Type header
	 * @param overwrite When false if a local file exists with the same name, it will not be downloaded again
	 * @param requestIntent (Optional) Intent used to make the request - will be included in broadcasts
	 * @return Object representing the requested resource
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		// onHandleIntent already checks both values, so this only returns null without any
		// broadcast.
		if (fromUri == null || toPath == null) return null;
		
		File file = new File(toPath);
		// When toPath is a directory, the name comes from the URL, e.g. a URI ending in
		// /docs/report.pdf saves to toPath/report.pdf.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		// With overwrite false, an existing file is returned without a network request, and
		// onHandleIntent still broadcasts DOWNLOADED for it.
		if (!overwrite && file.exists()) {
			return file;
		}
		
		// Keep Wi-Fi awake while the download runs
		WifiManager.WifiLock lock = null;
		try {
			Context context = getApplicationContext();
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (lock != null) {
				// Not reference-counted, so the single release in finally fully drops the lock.
				lock.setReferenceCounted(false);
				// A failed acquire is only logged, and the download continues without the lock.
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String path = file.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, path);
			broadcastManager.sendBroadcast(intent);
			
			// A fresh reporter per download starts with its cancelled flag false and no total left
			// over from an earlier request.
			progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
			
			if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			// A null connection skips the transfer but still returns the file, so DOWNLOADED is
			// broadcast.
			if (connection != null) {
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					// Thrown as an IOException subtype so the catch below turns it into an ERROR
					// broadcast with this message.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(connection, file, progressReporter);
			}
			return file;
		} catch(IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), requestIntent);
		} finally {
			// Runs on every exit path, including the early return of the file.
			if (lock != null && lock.isHeld()) lock.release();
		}
		return null;
	}
	
	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressReporter != null) progressReporter.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent requestIntent) {
		// Cancel intents also arrive here through super.onStartCommand; their work was already
		// done in onStartCommand.
		if (ACTION_CANCEL.equals(requestIntent.getAction())) return;
		currentUri = requestIntent.getStringExtra(EXTRA_FROM_URI);
		lastTimestamp = requestIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = requestIntent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = requestIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = requestIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so a request without this extra always downloads again.
		boolean overwrite = requestIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (currentUri != null && toPath != null) {
			File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, requestIntent);
			// Checked before the result, so a cancelled download reports CANCELLED instead of
			// DOWNLOADED even when downloadFile returned a file.
			if (cancelled) {
				broadcastCancelled(currentUri, requestIntent);
				return;
			}
			if (file != null) {
				String path = file.getAbsolutePath();
				Intent intent = new Intent();
				intent.setAction(BROADCAST_DOWNLOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, currentUri);
				intent.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(intent);
			}
		} else {
			// A missing URI or path ends in an ERROR broadcast with no download attempted.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), requestIntent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// The cancel counts unless both timestamps are set and the cancel's is older, e.g.
				// cancel 100 against request 200 is ignored, while 200 against 200, or 0 against
				// anything, matches.
				boolean validTimestamp = timestamp==0 || lastTimestamp==0 ? true : !(timestamp < lastTimestamp);
				// A cancel without a URI stops whatever is running; one with a URI must be
				// non-empty, equal currentUri and pass the timestamp check.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && validTimestamp)) {
					cancelled = true;
					if (progressReporter != null) progressReporter.cancelled = true;
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents are also passed to super, so the service stops once its queue is done;
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Listener that HttpDownloader calls during the transfer; onProgress returns the cancelled
	 * flag to it after each report.
	 */
	final class ProgressReporter implements HttpDownloader.ProgressListener {
		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;
		/**
		 * Set by onStartCommand and onDestroy from outside the download thread.
		 */
		boolean cancelled;
		
		ProgressReporter(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getBufferSize() {
			// 5% of the total size but never below 2 MiB, e.g. 100 MB gives 5 MB, 10 MB gives
			// 2097152 bytes, and an unset total of 0 gives 2 MiB.
			return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no further PROGRESS broadcasts are sent.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}
}
