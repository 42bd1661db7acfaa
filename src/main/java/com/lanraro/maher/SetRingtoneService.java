/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the ringtone type from the extras. copyTrack writes the copy into
 * the folder that publicDirectory picks, and the copy's row is inserted into MediaStore before its
 * uri becomes the system default. Any IOException or SecurityException along the way ends in the
 * error broadcast, which carries the exception's text. A file already copied stays on disk in that
 * case.
 */
package com.lanraro.maher;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (asset, file or URL) into the public Ringtones, Notifications or Alarms folder,
 * registers the copy with MediaStore as that kind of sound and makes it the default for the
 * RingtoneManager type. The outcome goes out as RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem audioItem = intent.getParcelableExtra("com.lanraro.maher.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.lanraro.maher.SetRingtoneService.AUDIO_FOLDER");
		// When the type extra is missing, the phone ringtone type is used.
		int ringtoneType = intent.getIntExtra("com.lanraro.maher.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		try {
			File file = copyTrack(audioItem, folder, publicDirectory(ringtoneType));
			// A null or empty title falls back to the file name, for example tone.mp3.
			String title = audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : file.getName();
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Exactly one of the three flags is true for the three known types. Any other type
			// sets none of them, although the copy still went into Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null uri means the row was not added. Throwing an IOException sends it down the
			// same error broadcast as a failed copy.
			if (uri == null) {
				throw new IOException("MediaStore did not accept " + file);
			}

			// Writing the system default can be refused with a SecurityException, which the catch
			// below turns into the error broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
			broadcast("com.lanraro.maher.SetRingtoneService.RINGTONE_SET", null);
		} catch (IOException | SecurityException e) {
			broadcast("com.lanraro.maher.SetRingtoneService.ERROR", e.toString());
		}
	}

	private File publicDirectory(int ringtoneType) {
		String directory;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;

			// Every type other than notification or alarm, the ringtone type included, uses the
			// Ringtones folder.
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		return Environment.getExternalStoragePublicDirectory(directory);
	}

	/**
	 * The source is opened before the copy is created, so a missing track leaves no file behind;
	 * a copy that fails part way is deleted.
	 */
	private File copyTrack(AudioItem audioItem, String folder, File directory) throws IOException {
		InputStream in;
		String name;
		if (audioItem.type == AudioItem.Type.ASSET) {
			in = getAssets().open(folder + "/" + audioItem.uri);
			name = new File(audioItem.uri).getName();
		} else if (audioItem.type == AudioItem.Type.FILE) {
			in = new FileInputStream(audioItem.uri);
			name = new File(audioItem.uri).getName();
		} else {
			in = new URL(audioItem.uri).openStream();
			// For a URL the name is the last path segment, so any query text is dropped. A file of
			// the same name already in the folder is overwritten.
			name = Uri.parse(audioItem.uri).getLastPathSegment();
		}

		// The result of mkdirs is not checked. A folder that cannot be made shows up as the
		// FileOutputStream exception below.
		directory.mkdirs();
		File file = new File(directory, name);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Only an IOException from opening or writing the copy removes the partial file. The
			// source stream is closed in every case.
			file.delete();
			throw e;
		} finally {
			in.close();
		}
		return file;
	}

	private void broadcast(String action, String message) {
		Intent intent = new Intent(action);
		// Carrying the default category means only receivers whose intent filters declare that
		// category get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (message != null) {
			intent.putExtra("com.lanraro.maher.SetRingtoneService.ERROR_MESSAGE", message);
		}
		sendBroadcast(intent);
	}
}
