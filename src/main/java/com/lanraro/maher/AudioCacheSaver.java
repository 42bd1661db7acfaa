/*
 * IntentService that stores a parcelled audio cache to a private app file on its worker thread and
 * broadcasts the outcome.
 */
package com.lanraro.maher;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files folder and reports SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.lanraro.maher.extra.FILENAME");
		// The map is rebuilt from the Parcel through AudioCacheMap.CREATOR.
		final AudioCacheMap cache = intent
				.getParcelableExtra("com.lanraro.maher.extra.AUDIO_CACHE");
		String result = "SAVED";

		try (DataOutputStream out = new DataOutputStream(
				this.openFileOutput(fileName, MODE_PRIVATE))) {
			cache.write(out);
		} catch (final IOException e) {
			result = "ERROR";
		}

		// The action ends in SAVED or ERROR depending on result.
		final Intent response = new Intent("com.lanraro.maher.AudioCacheSaver.broadcast." + result);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.lanraro.maher.extra.FILENAME", fileName);
		this.sendBroadcast(response);
	}
}
