/*
 * Bundles a track's tag strings read through a MediaMetadataRetriever, and routes a lookup's
 * result to a listener as success or failure.
 */
package cloud.torviria.fahdelkandari;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file. A tag the file lacks stays null.
 */
public class TrackInfo {
    public String title;
    public String album;
    public String artist;
    public String year;
    /**
     * from never fills this one, so it stays null unless a caller sets it.
     */
    public String description;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Answers the listener with the tags, or with a failure when there are none (null).
     */
    static void deliver(TrackInfo info, TrackInfoResultListener listener) {
        // A TrackInfo whose fields are all null still counts as loaded; only a null object reports
        // failure.
        if (info != null) {
            listener.onTrackInfoLoaded(info);
        } else {
            listener.onTrackInfoFailed();
        }
    }
}
