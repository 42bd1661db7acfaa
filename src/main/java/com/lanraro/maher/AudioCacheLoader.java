/*
 * IntentService that loads the saved audio cache on its worker thread and answers with a
 * broadcast. The reply always carries FILENAME, so receivers can tell which file it was about.
 */
package com.lanraro.maher;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from the file FILENAME in the app's files folder and reports LOADED with
 * the map in AUDIO_CACHE, or ERROR, each with FILENAME. A file that does not exist yet loads as an
 * empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.lanraro.maher.extra.FILENAME");
		final Intent response = new Intent("com.lanraro.maher.AudioCacheLoader.broadcast.LOADED");

		try (DataInputStream in = new DataInputStream(this.openFileInput(fileName))) {
			response.putExtra("com.lanraro.maher.extra.AUDIO_CACHE", AudioCacheMap.read(in));
		} catch (final FileNotFoundException e) {
			response.putExtra("com.lanraro.maher.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (final IOException e) {
			// The ERROR reply carries no AUDIO_CACHE extra, only FILENAME.
			response.setAction("com.lanraro.maher.AudioCacheLoader.broadcast.ERROR");
		}

		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.lanraro.maher.extra.FILENAME", fileName);
		this.sendBroadcast(response);
	}
}
