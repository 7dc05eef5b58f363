/*
 * An AsyncTask that deletes files off the main thread and sends one true-or-false answer back on
 * it.
 */
package cloud.torviria.fahdelkandari;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the listener on the main thread whether
 * every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onComplete(boolean success);
	}
	private final Listener listener;

	public FileDeleteTask(Listener listener)
	{
		this.listener = listener;
	}
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A file that was already missing counts as deleted. Only a file that still exists
			// after delete() fails the run, and the loop goes on with the remaining paths.
			if (!file.delete() && file.exists()) success = false;
		}
		return success;
	}
	@Override
	protected void onPostExecute(Boolean success)
	{
		if (listener != null) listener.onComplete(success);
	}
}
