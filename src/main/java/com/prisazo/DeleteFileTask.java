package com.prisazo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then hands the outcome to its callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
