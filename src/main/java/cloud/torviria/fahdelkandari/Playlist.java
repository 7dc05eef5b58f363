/*
 * Holds an ordered list of AudioItems with a current position that previous and next move under
 * the repeat, order and advance modes, plus the feed-level fields shown on screen. PlaylistBuilder
 * makes playlists; it may fetch RSS feeds over the network and can be cancelled from another
 * thread. PlaylistLoader persists them as one JSON object with the fields, modes, current index
 * and items. The player state lives only in memory: build does not set it and save does not write
 * it.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the current index, the play modes and the player state.
 * PlaylistBuilder makes playlists (expanding podcast feeds), PlaylistLoader saves and loads them as JSON.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. COMPLETION: the current track ended.
     */
    public enum PlaylistTrigger { MANUAL, COMPLETION }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String audioFolder;
    public String detailActivityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Starts at -1 and is not range-checked when set, so it can point past the list; getItem and
     * getUri then return null.
     */
    private int currentIndex = -1;

    public static boolean isDebugEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /**
     * True when a track type names a podcast feed, which PlaylistBuilder.addTracks(String[]...) expands.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayRes);
        final String[] files = resources.getStringArray(filesArrayRes);
        // Only the pairs present in both arrays are examined; a "feed" type with no matching file
        // entry is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("feed".equals(types[i])) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, not object identity; the first match wins.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /**
     * Steps back one track; before the first one it wraps to the last when repeating all tracks.
     */
    public void previous() {
        if (items.isEmpty()) return;
        int index = currentIndex - 1;
        // From -1 (nothing current) with three tracks, -2 becomes 2 under ALL_TRACKS and 0
        // otherwise; from 0 it likewise becomes 2 or stays 0.
        if (index < 0) index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = index;
    }

    /**
     * Moves to the track to play next; false when there is none. On COMPLETION, ONE_TRACK stays on the
     * track, and MANUAL advance stops unless all tracks repeat.
     */
    public boolean next(PlaylistTrigger trigger) {
        if (items.isEmpty()) return false;
        if (trigger == PlaylistTrigger.COMPLETION) {
            // Repeat-one replays: the index is kept, and the answer is true only when some track
            // is current. A MANUAL trigger skips this, so the user can still move on.
            if (repeatMode == RepeatMode.ONE_TRACK) return isValidIndex(currentIndex);
            if (advanceMode == AdvanceMode.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) return false;
        }
        int index;
        // With more than one track a different index always exists, so the loop ends. Each pick is
        // independent, so tracks can come round again. Shuffle never reports the end, whatever the
        // repeat mode. A single track falls through to the sequential branch.
        if (playOrder == PlayOrder.SHUFFLE && items.size() > 1) {
            do {
                index = RANDOM.nextInt(items.size());
            } while (index == currentIndex);
        } else {
            index = currentIndex + 1;
            if (index >= items.size()) {
                // Past the last track: with three tracks at index 2, 3 is out of range, so it
                // wraps to 0 under repeat-all; otherwise the call returns false and the index
                // stays at 2.
                if (repeatMode != RepeatMode.ALL_TRACKS) return false;
                index = 0;
            }
        }
        currentIndex = index;
        return true;
    }

    /**
     * The same playlist: both carry the same id.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The very same playlist object.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /**
     * Collects settings and items, possibly over the network, and build() copies them into a new
     * Playlist. One thread may expand while another calls cancel() and polls the state methods,
     * hence the volatile flags.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String audioFolder;
        public String detailActivityClassName;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean expanding;
        private volatile boolean cancelRequested;
        /**
         * Set by the first failed feed and never cleared; build() then returns null even though
         * earlier tracks were collected.
         */
        private boolean failed;

        /**
         * The context is not used.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the resource arrays without the network; feed entries are left out.
         */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            final Resources resources = context.getResources();
            final String[] fileArray = resources.getStringArray(files);
            for (int i = 0; i < fileArray.length; i++) {
                // titles, descriptions and types may be shorter than files; entry() turns their
                // missing entries into null.
                addTrack(fileArray, resources.getStringArray(titles), resources.getStringArray(descriptions),
                        resources.getStringArray(types), i);
            }
            return this;
        }

        /**
         * Adds the tracks, fetching each "feed" entry's RSS 2.0 feed for its episodes and channel data.
         * A failed fetch makes build() return null; cancel() stops between episodes and feeds.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Raised before the first entry and lowered in finally, so isExpanding is true only
            // while this call runs, even if it throws an unchecked exception.
            expanding = true;
            try {
                // cancel() is honoured between entries, and because cancelRequested is never
                // reset, every later call on this builder adds nothing.
                for (int i = 0; i < files.length && !cancelRequested; i++) {
                    if ("feed".equals(entry(types, i))) {
                        addFeed(files[i]);
                    } else {
                        addTrack(files, titles, descriptions, types, i);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                expanding = false;
            }
            return this;
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            final AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
            // An entry whose type name gives no AudioItem.Type is skipped.
            if (type != null) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
            }
        }

        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Fifteen seconds to connect and fifteen for each read, so a stalled server fails as
            // an IOException instead of blocking the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                boolean inImage = false;
                // cancel() is also checked on every parse event, so a long feed can stop part way;
                // episodes already closed stay in items and no failure is recorded.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelRequested;
                     event = parser.next()) {
                    final String name = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name) && item != null) {
                            // An episode is kept only if its enclosure supplied a url; items
                            // without audio are dropped.
                            if (item.uri != null) items.add(item);
                            item = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
                        // album gets the title known when the item opens: the channel title if the
                        // feed gave it earlier, otherwise the builder's own.
                        item.album = title;
                    } else if (item != null) {
                        // nextText reads the element's text and moves to its end tag, so that end
                        // tag never reaches the END_TAG branch.
                        if ("enclosure".equals(name)) item.uri = parser.getAttributeValue(null, "url");
                        else if ("title".equals(name)) item.title = parser.nextText();
                        else if ("description".equals(name)) item.description = parser.nextText();
                        else if ("pubDate".equals(name)) item.date = parser.nextText();
                        else if (isAuthor(name)) item.artist = parser.nextText();
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(name)) imageUrl = parser.nextText();
                    } else if ("title".equals(name)) {
                        // Channel fields overwrite what the builder was given; with several feeds,
                        // the last feed's values win.
                        title = parser.nextText();
                    } else if ("description".equals(name)) {
                        description = parser.nextText();
                    } else if ("link".equals(name)) {
                        link = parser.nextText();
                    } else if (isAuthor(name)) {
                        author = parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static boolean isAuthor(String name) {
            // Both the plain and the iTunes author tag are accepted, compared as raw tag names.
            return "author".equals(name) || "itunes:author".equals(name);
        }

        /**
         * Null when an expansion failed.
         */
        public Playlist build() {
            if (failed) return null;
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.audioFolder = audioFolder;
            playlist.detailActivityClassName = detailActivityClassName;
            playlist.advanceMode = advanceMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            // The items are copied into the new playlist's own list; currentIndex stays -1 and the
            // player state Stopped.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isCancelling() {
            // A cancel was requested while an expansion is still running.
            return expanding && cancelRequested;
        }

        public boolean isCancelled() {
            // True after a cancel once no expansion is running, including a cancel made before any
            // expansion started.
            return cancelRequested && !expanding;
        }

        public void cancel() {
            cancelRequested = true;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in app-private storage.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, CANCELLED }

        /**
         * No method here sets CANCELLED. Once another thread writes it to this public field, start
         * and finish leave it alone, so it stays for every later load and save on this loader.
         */
        public volatile State state = State.IDLE;
        /**
         * Time of the last save in milliseconds since the epoch; a complete load replaces it with
         * the stored value.
         */
        public long saveTimestamp;

        private Playlist playlist;
        /**
         * True from start to finish of a load or save, whatever the state.
         */
        private volatile boolean busy;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent. A cancelled load leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            start(State.LOADING);
            // Cleared first, so a failed or cancelled load leaves getPlaylist returning null.
            playlist = null;
            try {
                // A missing file raises FileNotFoundException, an IOException, which passes
                // through unwrapped; finish still runs.
                final JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                final Playlist loaded = new Playlist();
                // Null fields were left out of the file when saved, so the null fallback brings
                // them back as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.link = json.optString("link", null);
                loaded.audioFolder = json.optString("audioFolder", null);
                loaded.detailActivityClassName = json.optString("detailActivityClassName", null);
                // The modes and the index are required. A missing key throws JSONException and an
                // unknown enum name throws IllegalArgumentException; both are wrapped below as
                // IOException.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                loaded.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // Checked before each item; returning here still runs finish and leaves both
                    // playlist and saveTimestamp untouched.
                    if (state == State.CANCELLED) return;
                    final JSONObject object = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                            object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));
                    item.album = object.optString("album", null);
                    item.artist = object.optString("artist", null);
                    item.date = object.optString("date", null);
                    loaded.items.add(item);
                }
                // Read last, so only a complete load changes it.
                saveTimestamp = json.getLong("saveTimestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                finish();
            }
        }

        /**
         * The context is not used; this is null until a load succeeds, unless the constructor was
         * given a playlist.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            start(State.SAVING);
            try {
                final JSONArray array = new JSONArray();
                // Needs a playlist, either from the constructor or from an earlier load.
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key, so null fields are simply
                    // absent from the file.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("date", item.date));
                }
                // Stamped before the write, so it changes even if the write then fails.
                saveTimestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("link", playlist.link)
                        .put("audioFolder", playlist.audioFolder)
                        .put("detailActivityClassName", playlist.detailActivityClassName)
                        .put("repeatMode", playlist.repeatMode.name()).put("playOrder", playlist.playOrder.name())
                        .put("advanceMode", playlist.advanceMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", array).put("saveTimestamp", saveTimestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Encoded as UTF-8, the encoding read() decodes with.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                finish();
            }
        }

        private void start(State newState) {
            busy = true;
            // A cancelled state is never replaced, so after a cancel isLoading and isSaving stay
            // false.
            if (state != State.CANCELLED) state = newState;
        }

        private void finish() {
            busy = false;
            if (state != State.CANCELLED) state = State.DONE;
        }

        /**
         * Reads the stream to its end as UTF-8 text, and closes it.
         */
        static String read(InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Cancelled while a load or save is still running.
         */
        public boolean isCanceling() {
            return busy && state == State.CANCELLED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }
}
