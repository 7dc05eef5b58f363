/*
 * Fetches a live station's status page on a background thread and parses it into a StreamMetadata.
 * It reports on the main thread through the MetadataResultListener. Any HTTP, read or format
 * problem becomes a single onMetadataFailed call.
 */
package cloud.torviria.fahdelkandari;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast station page 7.html at the root of a live stream's server. Its body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle" inside
 * html tags; the song title may itself hold commas.
 */
public class MetadataLoadTask extends TrackInfoTask<String, StreamMetadata> {

    private final MetadataResultListener listener;

    public MetadataLoadTask(MetadataResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the stream's protocol, host and port but drops its path and query; a port of
            // -1, for a url without one, means the protocol's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 gives null, which ends in onMetadataFailed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page's figures, or null when the body is not in the 7.html format.
     */
    static StreamMetadata parse(String page) {
        // Tags are stripped first, then split with a limit of 7 so commas after the sixth stay in
        // the title: "<body>3,1,10,32,5,128,Song, Live</body>" gives bitrate 128 and title "Song,
        // Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the text is not in the expected format.
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Exactly one callback is made per run.
        if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            listener.onMetadataFailed();
        }
    }
}
