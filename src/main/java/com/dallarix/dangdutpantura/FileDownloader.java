package com.dallarix.dangdutpantura;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through TO_PATH + ".part", renamed when
 * complete (redirects are followed within http or https). Every broadcast carries the request's extras. A CANCEL (FROM_URI, TIMESTAMP) stops the
 * running download of that uri and skips queued ones requested at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.dallarix.dangdutpantura.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.dallarix.dangdutpantura.FileDownloader.broadcast.";
	private static final String EXTRA = "com.dallarix.dangdutpantura.extra.";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final long PROGRESS_INTERVAL = 500; // ms between PROGRESS broadcasts

	/** Cancel time by uri, set on the main thread and read by the worker thread. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Volatile because onStartCommand runs on the main thread while the download loop runs on the
	 * worker.
	 */
	private volatile String runningUri;
	private volatile long runningTimestamp;
	private volatile boolean cancelRunning;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a running
	 * download at once; the CANCEL intent itself is still queued and only clears its mark there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
			// Kept until the CANCEL itself is handled, so queued requests stamped earlier still
			// see it.
			cancelTimes.put(fromUri, timestamp);
			// A newer request for the same uri, stamped after the cancel, keeps running.
			if (fromUri.equals(runningUri) && runningTimestamp <= timestamp) {
				cancelRunning = true;
			}
		}
		// The CANCEL is queued too, behind the requests sent before it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// every request queued before this CANCEL has been handled, so its mark is done
			long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
			Long marked = cancelTimes.get(fromUri);
			// A later CANCEL for the same uri may have raised the mark; only a mark no newer than
			// this one is removed.
			if (marked != null && marked <= timestamp) {
				cancelTimes.remove(fromUri);
			}
			return;
		}
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		// marked running before the check, so a CANCEL arriving in between is seen by one of them
		runningTimestamp = timestamp;
		cancelRunning = false;
		// Written last, after the timestamp and flag, so onStartCommand never pairs this uri with
		// an old timestamp.
		runningUri = fromUri;
		try {
			// Checked before any network use; a skipped request gets only a CANCELLED broadcast.
			if (isCancelled(fromUri, timestamp)) {
				broadcast(intent, "CANCELLED");
				return;
			}
			download(intent, fromUri);
		} finally {
			// Cleared so a CANCEL arriving after this request ends cannot stop the next one.
			runningUri = null;
			cancelRunning = false;
		}
	}

	/**
	 * A cancel covers requests stamped at or before it: a cancel at 100 skips requests at 90 and
	 * 100, not 110.
	 */
	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && timestamp <= cancelTime;
	}

	private void download(Intent request, String fromUri) {
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(toPath);
		if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.isFile() && target.length() > 0) {
			// a complete earlier download is there already (partial ones stay in ".part")
			broadcast(request, "DOWNLOADED");
			return;
		}
		broadcast(request, "DOWNLOADING");
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = connect(fromUri, request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int status = connection.getResponseCode();
			// Any status outside 200..299 is an error, for example 304 or 404.
			if (status < 200 || status >= 300) {
				broadcastError(request, getString(R.string.download_error_http, status, fromUri));
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && refused != null) {
				for (String type : refused) {
					// Case-insensitive prefix match, so "text/html" also refuses "text/html;
					// charset=UTF-8".
					if (contentType.toLowerCase().startsWith(type.toLowerCase())) {
						broadcastError(request, getString(R.string.download_error_mime_type, contentType, fromUri));
						return;
					}
				}
			}
			// -1 when the server sends no Content-Length.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read, so the chunk just read is dropped and a cancel
					// takes effect within one read.
					if (cancelRunning) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// nanoTime is unaffected by wall-clock changes.
					long now = System.nanoTime() / 1000000L;
					// done == count only on the first chunk, so progress goes out at once, then at
					// most every PROGRESS_INTERVAL.
					if (done == count || now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						broadcastProgress(request, done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelRunning) {
				partFile.delete();
				broadcast(request, "CANCELLED");
				return;
			}
			// With a known length, an early end such as 700 of 1000 bytes is an error and the part
			// file is deleted.
			if (total >= 0 && done < total) {
				throw new IOException("incomplete: " + done + " of " + total + " bytes");
			}
			// With no known length the final progress reports done as the total, so receivers
			// reach 100%.
			broadcastProgress(request, done, total >= 0 ? total : done);
			// The old file is removed first, so with OVERWRITE the rename replaces it.
			target.delete();
			if (!partFile.renameTo(target)) {
				throw new IOException("unable to write " + toPath);
			}
			broadcast(request, "DOWNLOADED");
		} catch (IOException e) {
			// Also covers a bad uri, an incomplete body and a failed rename; the message carries
			// the uri.
			broadcastError(request, getString(R.string.download_error, fromUri + ": " + e.getMessage()));
		} finally {
			partFile.delete(); // nothing is left behind but a complete file
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private HttpURLConnection connect(String fromUri, String accept) throws IOException {
		// A malformed uri throws MalformedURLException, an IOException, and so ends as an ERROR
		// broadcast.
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestProperty("Accept-Encoding", "identity"); // keeps Content-Length for progress
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		return connection;
	}

	private void broadcastProgress(Intent request, long done, long total) {
		Intent intent = newBroadcast(request, "PROGRESS");
		intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = newBroadcast(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcast(Intent request, String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
	}

	/** The request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...) under BROADCAST + name. */
	private static Intent newBroadcast(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request.getExtras());
		return intent;
	}
}
