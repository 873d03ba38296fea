package net.zaltanix.cartoonmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback, on the main thread, whether
 * all of them were deleted.
 */
public class CacheFileTask extends AsyncTask<String, Void, Boolean> {
	final DeleteCallback callback;

	public CacheFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= keeps going after a failure, so every path is still tried. delete() is false for
			// a file that is already gone.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
