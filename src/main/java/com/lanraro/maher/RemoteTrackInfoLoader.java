/*
 * Fetches a stream server's statistics page in the background and turns it into a TrackInfo for
 * the listener. doInBackground builds the page address from the stream uri, checks the status and
 * content type, reads the body as UTF-8 and hands it to parse. Any failure is kept in the error
 * field. onPostExecute runs on the main thread after the background work: it reports that error
 * first, then passes the result, or the shared empty instance, on through the base class.
 */
package com.lanraro.maher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the statistics page of the SHOUTcast (v1) server a live stream comes from. Such a server
 * serves it as "/7.html" at the root of the stream's host and port, whatever the stream's path.
 * Its body is one comma list:
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (the song title may hold commas itself, so it is the rest of the line).
 * <p>
 * Errors go to the listener's onError with the stream uri: -1 for a page that is not a statistics
 * page, -2 when the server could not be reached or read, -3 for any other answer that will not
 * give one (a status other than 200, or content that is not text). The listener then still gets
 * TrackInfo.empty().
 */
public final class RemoteTrackInfoLoader extends TrackInfoLoader<String> {
	public interface Listener extends ITrackInfoListener {
		void onError(String uri, int code);
	}

	private final Listener listener;
	/**
	 * Set by doInBackground and read by onPostExecute, which always runs after it.
	 */
	private String uri;
	/**
	 * 0 means no error, because the field is set only on a failure path.
	 */
	private int error;

	RemoteTrackInfoLoader(Listener listener) {
		super(listener);
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		uri = uris[0];
		TrackInfo trackInfo = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// A SHOUTcast v1 server answers a client that does not call itself Mozilla with the
			// stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				String type = connection.getContentType();
				// A missing content type, or any type outside text/, counts the same as a failed
				// status, so a body that is not text is never read.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/")) {
					error = -3;
				} else if ((trackInfo = parse(read(connection.getInputStream()))) == null) {
					error = -1;
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = -2;
		}
		// Every failure path leaves trackInfo null, so the listener never receives null.
		return trackInfo != null ? trackInfo : TrackInfo.empty();
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (error != 0) {
			listener.onError(uri, error);
		}
		super.onPostExecute(trackInfo);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Stops at the first read that returns 0 or -1 bytes. The whole body is held in memory
			// before it is decoded.
			for (int count; (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
			return out.toString(StandardCharsets.UTF_8.name());
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the comma list inside the page's body. Fields missing at its end stay 0 and "". A
	 * page without a body, or whose numeric fields are not numbers, is not a statistics page and
	 * gives null.
	 */
	static TrackInfo parse(String page) {
		String lowerCase = page.toLowerCase(Locale.ROOT);
		int start = lowerCase.indexOf("<body>");
		// Searching for the end tag from start stops an end tag that comes before the body from
		// matching. When start is -1 the search runs from 0, but the check below rejects the page
		// anyway.
		int end = lowerCase.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}

		// The limit of 7 keeps any commas after the sixth one inside the title. For example,
		// "3,1,9,50,4,128,A, B" gives six numbers and the title "A, B".
		String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
		int[] numbers = new int[6];
		try {
			// A body with fewer than six fields fills only the first numbers. An empty body gives
			// one empty field, which fails to parse, so parse returns null.
			for (int i = 0; i < fields.length && i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}

		TrackInfo trackInfo = new TrackInfo(fields.length == 7 ? fields[6].trim() : "");
		trackInfo.currentListeners = numbers[0];
		trackInfo.online = numbers[1];
		trackInfo.peakListeners = numbers[2];
		trackInfo.maxListeners = numbers[3];
		trackInfo.uniqueListeners = numbers[4];
		trackInfo.bitrate = numbers[5];
		return trackInfo;
	}
}
