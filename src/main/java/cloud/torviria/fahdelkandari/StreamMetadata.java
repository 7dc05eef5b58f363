/*
 * Holds a station's counts as plain mutable fields beside a fixed song title.
 */
package cloud.torviria.fahdelkandari;

/**
 * The figures of a Shoutcast station page (7.html). none() stands for "no figures" and is compared
 * by identity.
 */
public class StreamMetadata {

    /**
     * Compared by identity, so a parsed page whose title is also empty is still not none(), and
     * its counts stay readable.
     */
    private static final StreamMetadata NONE = new StreamMetadata("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String streamTitle;

    StreamMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public static StreamMetadata none() {
        return NONE;
    }

    /**
     * The song now playing; never null.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
