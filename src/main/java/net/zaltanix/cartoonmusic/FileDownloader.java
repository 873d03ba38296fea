/*
 * An intent carries FROM_URI, TO_PATH, an Accept header, a list of unacceptable MIME types and an
 * AUTOPLAY flag. The worker sends DOWNLOADING once the body starts. It then sends DOWNLOADED or
 * ERROR with the same URI, path and flag, or nothing if the download was cancelled. The running
 * map is shared between two threads. The main thread removes entries on CANCEL, and the worker
 * adds and removes its own entry and checks it before every read. So a CANCEL must reach the same
 * service instance whose map lists the download.
 */
package net.zaltanix.cartoonmusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP straight into TO_PATH, one download at a time on a worker thread.
 * A CANCEL request is handled at once on the main thread: the part file is removed, CANCELLED is
 * sent, and the worker stops at its next read.
 */
public class FileDownloader extends Service {
	/**
	 * A single thread, so queued downloads run one after another in arrival order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** The part file of each download that has started and not been cancelled, by source URI. */
	private final Map<String, String> running = new ConcurrentHashMap<String, String>();

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String fromUri = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.FROM_URI");
		if ("net.zaltanix.cartoonmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Only downloads the worker has begun are listed, so a CANCEL for one still queued, or
			// already finished, finds nothing and sends nothing.
			String toPath = running.remove(fromUri);
			if (toPath != null) {
				new File(toPath).delete();
				Intent cancelled = new Intent("net.zaltanix.cartoonmusic.FileDownloader.broadcast.CANCELLED");
				cancelled.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
				sendBroadcast(cancelled);
			}
			return START_NOT_STICKY;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				download(intent, fromUri);
				// stopSelf with this start id stops the service only if no later start command has
				// arrived.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	private void download(Intent intent, String fromUri) {
		String toPath = intent.getStringExtra("net.zaltanix.cartoonmusic.extra.TO_PATH");
		String error = null;
		HttpURLConnection connection = null;
		// The entry is listed before connecting, so a CANCEL during the connection is seen at the
		// loop check or by the final remove.
		running.put(fromUri, toPath);
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("net.zaltanix.cartoonmusic.extra.ACCEPT_HEADER"));
			int status = connection.getResponseCode();
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.zaltanix.cartoonmusic.extra.UNACCEPTABLE_MIME_TYPES");
			// Outside 2xx, such as 404, no body is read and no output file is opened.
			if (status < 200 || status > 299) {
				error = "HTTP " + status + " for " + fromUri;
			}
			else if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim())) {
				error = "Unacceptable content type " + mimeType + " for " + fromUri;
			}
			else {
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
					Intent downloading = new Intent("net.zaltanix.cartoonmusic.FileDownloader.broadcast.DOWNLOADING");
					downloading.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
					downloading.putExtra("net.zaltanix.cartoonmusic.extra.TO_PATH", toPath);
					// DOWNLOADING goes out only after both the response stream and the output file
					// are open.
					sendBroadcast(downloading);
					byte[] buffer = new byte[8192];
					// Running is checked before each read, so after a CANCEL the loop stops before
					// its next read; a read already blocked finishes first.
					for (int count; running.containsKey(fromUri) && (count = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, count);
					}
				}
			}
		}
		catch (IOException | RuntimeException e) {
			error = e.toString();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// A download that is no longer listed as running was cancelled, and CANCELLED is sent already.
		boolean cancelled = running.remove(fromUri) == null;
		// Any error removes the part written so far, so a file is left at TO_PATH only when the
		// stream was read to its end.
		if (cancelled || error != null) {
			new File(toPath).delete();
		}
		if (cancelled) {
			return;
		}
		// The suffix is ERROR or DOWNLOADED; ERROR_MESSAGE stays null on success.
		Intent result = new Intent("net.zaltanix.cartoonmusic.FileDownloader.broadcast." + (error != null ? "ERROR" : "DOWNLOADED"));
		result.putExtra("net.zaltanix.cartoonmusic.extra.FROM_URI", fromUri);
		result.putExtra("net.zaltanix.cartoonmusic.extra.TO_PATH", toPath);
		result.putExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", intent.getBooleanExtra("net.zaltanix.cartoonmusic.extra.AUTOPLAY", false));
		result.putExtra("net.zaltanix.cartoonmusic.extra.ERROR_MESSAGE", error);
		sendBroadcast(result);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
