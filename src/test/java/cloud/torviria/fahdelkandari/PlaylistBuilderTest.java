/*
 * Checks Playlist.PlaylistBuilder both for entries of type "feed", which are fetched from
 * TestServer and replaced by the feed's episodes, and for plain resource arrays built with no
 * network. It covers the episode and channel fields copied onto items and playlist, a feed that
 * cannot be fetched making build() return null, and a builder cancelled before building that
 * yields an empty playlist.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;

import cloud.torviria.fahdelkandari.Playlist.PlaylistBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {
    /**
     * One-element placeholder for titles and descriptions of a single feed entry.
     */
    private static final String[] ONE = {"t"};

    @Test
    public void expandsFeedEntries() throws Exception {
        // The feed entry in the Podcast26218 arrays points at TestServer, so it must be running
        // before expansion.
        TestServer.start();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Podcast26218_track_types, R.array.Podcast26218_track_files));
        String feed = context.getResources().getStringArray(R.array.Podcast26218_track_files)[0];

        PlaylistBuilder builder = new PlaylistBuilder("id", "old");
        Playlist p = builder.addTracks(new String[] {feed, "intro.wav"}, new String[] {"feed", "Intro"},
                new String[] {"d", "i"}, new String[] {"feed", "asset"}).build();
        assertFalse(builder.isExpanding() || builder.isCancelled());
        // The feed entry becomes its three episodes in its own place, and the asset follows at
        // index 3, so 3 + 1 = 4 items.
        assertEquals(4, p.size());
        AudioItem first = p.getItem(0);
        assertEquals("Episode 1: Welcome|http://127.0.0.1:8089/episode1.mp3|The first episode.|"
                        + "Mon, 01 Jan 2024 08:00:00 +0000|Sample Host|REMOTE_FILE",
                first.title + "|" + first.uri + "|" + first.description + "|" + first.date + "|" + first.artist + "|" + first.type);
        assertEquals("Guest Speaker", p.getItem(1).artist);
        assertTrue(p.getItem(3).isAsset() && "Intro".equals(p.getItem(3).title));
        // The playlist keeps the given id but takes title, description, image, author and link
        // from the feed channel, so "old" is replaced.
        assertEquals("id|Podcast 26218|Three short sample episodes.|http://127.0.0.1:8089/cover.png|Sample Host|http://127.0.0.1:8089/",
                p.id + "|" + p.title + "|" + p.description + "|" + p.imageUrl + "|" + p.author + "|" + p.link);

        // a feed that cannot be fetched fails the expansion
        assertNull(new PlaylistBuilder("id", "t").addTracks(new String[] {feed + ".missing"}, ONE, ONE,
                new String[] {"feed"}).build());

        // Cancelling before addTracks makes the feed entry add nothing, leaving a playlist of size
        // 0 rather than null.
        builder = new PlaylistBuilder("id", "t");
        builder.cancel();
        p = builder.addTracks(new String[] {feed}, ONE, ONE, new String[] {"feed"}).build();
        assertTrue(builder.isCancelled());
        assertEquals(0, p.size());
    }

    @Test
    public void buildsFromArraysWithoutNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // These arrays hold no feed entry, so the builder can take them straight from resources.
        assertFalse(Playlist.isExpandable(context, R.array.Podcast35213_track_types, R.array.Podcast35213_track_files));
        Playlist p = new PlaylistBuilder(context).addTracks(context, R.array.Podcast35213_track_files,
                R.array.Podcast35213_track_titles, R.array.Podcast35213_track_descriptions,
                R.array.Podcast35213_track_types).build();
        // Three entries of remote, stream and asset type map onto REMOTE_FILE, a live-stream type
        // and an asset.
        assertEquals(3, p.size());
        assertEquals(AudioItem.Type.REMOTE_FILE, p.getItem(0).type);
        assertTrue(p.getItem(1).type.isLiveStream() && p.getItem(2).isAsset());
        assertEquals("Intro", p.getItem(2).title);

        // feed entries are not fetched here
        assertEquals(0, new PlaylistBuilder(context).addTracks(context, R.array.Podcast26218_track_files,
                R.array.Podcast26218_track_titles, R.array.Podcast26218_track_descriptions,
                R.array.Podcast26218_track_types).build().size());
    }
}
