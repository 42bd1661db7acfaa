/*
 * Queues download requests and runs them one at a time on the IntentService worker thread,
 * announcing each step through report() as a broadcast whose action ends in the result name.
 * Cancelling crosses threads: onStartCommand stores a CANCEL's uri in cancelUri on the main
 * thread, and the read loop in onHandleIntent compares it with its own uri between reads.
 */
package com.lanraro.maher;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. An answer with one of the UNACCEPTABLE_MIME_TYPES is refused.
 * Unless OVERWRITE is set, a file already at TO_PATH is kept and reported as downloaded. A
 * cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
	/**
	 * Uri whose running download is to stop. Written by onStartCommand on the main thread, read
	 * by onHandleIntent on the worker thread.
	 */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * FROM_URI, TO_PATH and AUTOPLAY are copied from the request into every broadcast so a
	 * receiver can tell which download it concerns; ERROR_MESSAGE is added only when a message is
	 * given.
	 */
	private void report(final String result, final Intent request,
			final String message) {
		final Intent intent = new Intent("com.lanraro.maher.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanraro.maher.extra.FROM_URI",
				request.getStringExtra("com.lanraro.maher.extra.FROM_URI"));
		intent.putExtra("com.lanraro.maher.extra.TO_PATH",
				request.getStringExtra("com.lanraro.maher.extra.TO_PATH"));
		intent.putExtra("com.lanraro.maher.extra.AUTOPLAY",
				request.getBooleanExtra("com.lanraro.maher.extra.AUTOPLAY", false));
		if (message != null) {
			intent.putExtra("com.lanraro.maher.extra.ERROR_MESSAGE", message);
		}
		this.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if ("com.lanraro.maher.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Handled in onStartCommand
			return;
		}
		final String fromUri = intent.getStringExtra("com.lanraro.maher.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("com.lanraro.maher.extra.TO_PATH"));

		// Clears a cancel left over from an earlier download, so only a CANCEL received while this
		// request runs can stop it.
		this.cancelUri = null;
		this.report("DOWNLOADING", intent, null);
		if (file.exists() && !intent.getBooleanExtra("com.lanraro.maher.extra.OVERWRITE", false)) {
			this.report("DOWNLOADED", intent, null);
			return;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra("com.lanraro.maher.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Any code but 200, other 2xx codes included, ends the request before the file is
			// opened, so an existing file is left as it is.
			if (code != HttpURLConnection.HTTP_OK) {
				this.report("ERROR", intent, "Unable to download " + fromUri + ": HTTP " + code);
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> refused = intent
					.getStringArrayListExtra("com.lanraro.maher.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters after ';' are dropped and the rest is lowercased, so "Text/HTML;
			// charset=utf-8" is compared as "text/html"; the refused list must hold lowercase
			// types to match.
			if (type != null && refused != null
					&& refused.contains(type.replaceAll(";.*", "").trim().toLowerCase())) {
				this.report("ERROR", intent, "Unable to download " + fromUri + ": " + type);
				return;
			}

			boolean cancelled = false;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The check comes after a read and before its write, so the chunk just read is
					// dropped; a cancel is only noticed once another read returns.
					if (fromUri.equals(this.cancelUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			}
			// The streams are closed by this point, so the partial file can be deleted.
			if (cancelled) {
				file.delete();
				this.report("CANCELLED", intent, null);
			} else {
				this.report("DOWNLOADED", intent, null);
			}
		} catch (final IOException e) {
			file.delete();
			this.report("ERROR", intent, "Unable to download " + fromUri + ": " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
		// after the running download
		if (intent != null
				&& "com.lanraro.maher.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A later CANCEL overwrites this uri, so only the most recent cancel is remembered.
			this.cancelUri = intent.getStringExtra("com.lanraro.maher.extra.FROM_URI");
		}
		// super still queues the CANCEL intent, and onHandleIntent returns from it at once.
		return super.onStartCommand(intent, flags, startId);
	}
}
