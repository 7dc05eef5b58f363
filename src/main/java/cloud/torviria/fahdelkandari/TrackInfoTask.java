package cloud.torviria.fahdelkandari;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups, so a screen keeps any of them in one field and cancels it.
 * Each lookup runs in doInBackground and answers its listener in onPostExecute, on the main thread;
 * a cancelled lookup answers nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
