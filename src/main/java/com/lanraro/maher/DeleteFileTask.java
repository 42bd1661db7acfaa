/*
 * An AsyncTask whose background step deletes the file and whose main-thread step hands the result
 * of File.delete() to the callback given at construction.
 */
package com.lanraro.maher;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports on the main thread whether it
 * was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used; a missing file gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		this.callback.onComplete(deleted);
	}
}
