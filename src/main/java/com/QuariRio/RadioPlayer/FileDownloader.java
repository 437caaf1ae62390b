/*
 * Downloads one file per queued intent on the IntentService worker thread, fetching over HTTP into
 * a destination path and reporting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED through
 * local broadcasts that carry the caller's extras. onHandleIntent reads the request extras,
 * records the URI and timestamp in volatile fields, and calls downloadFile, which holds a WiFi
 * lock while HttpHelper saves the response through a ProgressReporter. CANCEL intents are acted on
 * in onStartCommand on the main thread, so they can set the shared cancelled flags while a
 * download runs; onDestroy sets them too. onCreate must run first because every broadcast goes
 * through broadcastManager.
 */
package com.QuariRio.RadioPlayer;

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

/**
 * An {@link IntentService} subclass for handling asynchronous file downloads.
 */
public class FileDownloader extends IntentService {
	/**
	 * Set by a cancel or by onDestroy and not reset here; onHandleIntent reads it after
	 * downloadFile returns to choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Together with fromUri, identifies the current download so onStartCommand can match a cancel;
	 * written on the worker thread and read on the main thread, hence volatile.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	/**
	 * Replaced for each download; onStartCommand and onDestroy set its own cancelled flag so its
	 * progress callback stops broadcasting.
	 */
	ProgressReporter downloadTask;
	LocalBroadcastManager broadcastManager;


	/**
	 * Initializes an instance.
	 */
	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}


	/**
	 * Turns HttpHelper's progress callbacks into PROGRESS broadcasts and hands its cancelled flag
	 * back to HttpHelper after each call.
	 */
	private final class ProgressReporter implements HttpHelper.ProgressListener {
		private long totalBytes;
		volatile boolean cancelled;
		private String fromUri;
		private Intent originalIntent;


		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.originalIntent = intent;
		}


		@Override
		public final int getUpdateThreshold() {
			// The threshold is 5% of the total or 2,097,152 bytes, whichever is larger:
			// 100,000,000 bytes gives 5,000,000, while 10,000,000 gives 500,000 and falls back to
			// 2,097,152. Before setTotalBytes runs, totalBytes is 0 and the floor applies.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}


		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}


		@Override
		public final boolean reportProgress(long downloadedBytes) {
			// Once cancelled, no further progress broadcasts are sent.
			if (!cancelled) {
				broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}


	/**
	 * Downloads a file from HTTP to the device
	 * @param fromUri The absolute URI of the file to download.
	 * @param toPath The absolute destination path of the downloaded file.
	 * @param acceptHeader Accept header values. May be null.
	 * @param unacceptableContentTypes A collection of content MIME types that cause the download to fail. May be null.
	 * @param overwrite Specifies whether it's okay to overwrite the destination file if it already exists.
	 * @param originalIntent The original intent used to trigger the file download. Used to populate returned broadcast
	 * intents.
	 * @return The {@link File}, or null on error.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent originalIntent) {
		// Either argument null returns null without any broadcast; a directory destination gets a
		// file name guessed from the URI.
		if (fromUri != null && toPath != null) {
			File local = new File(toPath);
			if (local.isDirectory()) {
				String guessedName = URLUtil.guessFileName(fromUri, null, null);
				if (guessedName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				local = new File(local, guessedName);
			}
			// With overwrite false and an existing file, the file is returned without network
			// access, and onHandleIntent still broadcasts DOWNLOADED.
			if (overwrite || !local.exists()) {
				// Acquire a WiFi lock so that WiFi is not turned off while we're downloading.
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock wfLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try {
					if (wfLock != null) {
						// Not reference counted, so the single release in finally undoes the
						// acquire.
						wfLock.setReferenceCounted(false);
						try {
							// An acquire failure is only logged; the download continues without
							// the lock.
							wfLock.acquire();
						} catch (UnsupportedOperationException ex) {
							// Ignore.
							ex.printStackTrace();
						}
					}
					String toFile = local.getAbsolutePath();
					broadcastState(ACTION_DOWNLOADING, fromUri, toFile, originalIntent);
					// Progress broadcasts get a copy of the request intent so they carry the
					// caller's extras.
					downloadTask = new ProgressReporter(fromUri, new Intent(originalIntent));
					if (fromUri == null) {
						throw new IllegalArgumentException("spec cannot be null");
					}
					HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
					// A null connection skips saving, but local is still returned.
					if (connection != null) {
						if (unacceptableContentTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableContentTypes)) {
							connection.disconnect();
							// Throwing FileNotFoundException sends a rejected content type into
							// the IOException handler below, which broadcasts ERROR with this
							// message.
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpHelper.saveToFile(connection, local, downloadTask);
					}
					return local;
				}
				catch (IOException e) {
					e.printStackTrace();
					// After an IOException the method falls through to return null, so no
					// DOWNLOADED broadcast follows; CANCELLED can still follow if the flag was
					// set.
					broadcastError(fromUri, e.getMessage(), originalIntent);
				} finally {
					// Runs on every exit from the try, including exceptions, so the lock is not
					// left held.
					if (wfLock != null && wfLock.isHeld()) {
						wfLock.release();
					}
				}
			}
			else {
				return local;
			}
		}
		return null;
	}


	/**
	 * Action names for the outgoing local broadcasts; receivers filter on these.
	 */
	private static final String ACTION_DOWNLOADING = "com.QuariRio.RadioPlayer.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOADED = "com.QuariRio.RadioPlayer.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_CANCELLED = "com.QuariRio.RadioPlayer.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.QuariRio.RadioPlayer.FileDownloader.broadcast.ERROR";
	private static final String ACTION_PROGRESS = "com.QuariRio.RadioPlayer.FileDownloader.broadcast.PROGRESS";


	private static final String EXTRA_FROM_URI = "com.QuariRio.RadioPlayer.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.QuariRio.RadioPlayer.extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = "com.QuariRio.RadioPlayer.extra.TIMESTAMP";


	/**
	 * Broadcasts a download state.
	 */
	private void broadcastState(final String action, final String fromUri, final String toPath, final Intent originalIntent) {
		// Every broadcast starts from the caller's extras so receivers can match it to their
		// request, then sets the URI and path keys on top.
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastError(String fromUri, String logMessage, final Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, logMessage);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, downloadedBytes);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Request extras read by onHandleIntent and onStartCommand, plus output extras for progress
	 * and error broadcasts.
	 */
	private static final String EXTRA_ACCEPT_HEADER = "com.QuariRio.RadioPlayer.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_CONTENT_TYPES = "com.QuariRio.RadioPlayer.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.QuariRio.RadioPlayer.extra.OVERWRITE";
	private static final String ACTION_CANCEL = "com.QuariRio.RadioPlayer.FileDownloader.action.CANCEL";
	private static final String EXTRA_PROGRESS_BYTES = "com.QuariRio.RadioPlayer.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.QuariRio.RadioPlayer.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.QuariRio.RadioPlayer.extra.ERROR_MESSAGE";


	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any intent is handled, since every broadcast method dereferences it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL requests are handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel intents are also queued through super.onStartCommand and are discarded here
			// when their turn comes.
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_CONTENT_TYPES);
		// When the extras are absent, overwrite defaults to true and the timestamp to 0.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// A missing URI or path reports ERROR with a string resource message instead of attempting
		// the download.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File destFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);
			// The cancelled flag takes priority over a returned file, so a download cancelled
			// partway reports CANCELLED rather than DOWNLOADED.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (destFile != null) {
				broadcastState(ACTION_DOWNLOADED, fromUri, destFile.getAbsolutePath(), intent);
			}
		}
	}


	@Override
	public void onDestroy() {
		// Marks any running download cancelled so its progress reporter returns true on its next
		// call.
		cancelled = true;
		if (downloadTask != null) {
			downloadTask.cancelled = true;
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// True when either timestamp is 0 or the cancel is stamped no earlier than the
				// current download: a cancel stamped 1000 stops a download stamped 900 but not one
				// stamped 1200.
				boolean stopMe = ((cancelTimestamp == 0 || timestamp == 0) || (cancelTimestamp >= timestamp));
				// A null URI cancels whatever is downloading; otherwise the URI and timestamp must match.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && stopMe)) {
					cancelled = true;
					if (downloadTask != null) {
						downloadTask.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancels included, is passed on and queued for onHandleIntent, which
		// ignores cancels.
		return super.onStartCommand(intent, flags, startId);
	}
}
