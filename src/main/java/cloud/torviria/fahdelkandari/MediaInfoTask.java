/*
 * Fills a TrackInfo from MediaMetadataRetriever on the background thread. On the main thread it
 * hands the result, possibly null, to TrackInfo.deliver together with the listener.
 */
package cloud.torviria.fahdelkandari;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https url) or local (file path) track.
 */
public class MediaInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoResultListener listener;

    public MediaInfoTask(TrackInfoResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only these two prefixes use the network overload, with an empty header map; anything
            // else is passed on as a file path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, including the failure path.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        TrackInfo.deliver(trackInfo, listener);
    }
}
