/*
 * An AsyncTask-style task that reads the metadata of a track packed in the assets. doInBackground
 * hands TrackInfo.from a retriever pointed at the descriptor's byte range. onPostExecute passes
 * the result, or null on failure, to TrackInfo.deliver with the listener given at construction.
 */
package cloud.torviria.fahdelkandari;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given its opened descriptor (closed here when done).
 */
public class AssetFdTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoResultListener listener;

    public AssetFdTrackInfoTask(TrackInfoResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; any further arguments are ignored.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length restrict reading to this asset's slice of the shared
            // descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be read yields null, which onPostExecute still delivers to the
            // listener.
            return null;
        } finally {
            try {
                // The retriever is released and the descriptor closed on every path, including
                // failure.
                retriever.release();
                fd.close();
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
