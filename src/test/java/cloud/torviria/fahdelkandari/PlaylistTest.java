/*
 * Unit-tests Playlist navigation, identity, lookups, parceling and JSON persistence on a
 * three-track playlist of remote file, live stream and asset. One playlist is walked through
 * repeat, advance and play-order settings, with next() returning whether it moved to a track; a
 * COMPLETION trigger under MANUAL advance and repeat OFF never moves. The JSON test saves through
 * one PlaylistLoader and reads back through another, comparing timestamp, index, modes and items.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.os.Parcel;

import cloud.torviria.fahdelkandari.Playlist.PlaylistLoader;
import cloud.torviria.fahdelkandari.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

import static cloud.torviria.fahdelkandari.Playlist.PlaylistTrigger.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, "t").addTracks(new String[] {"http://h/1.mp3", "http://h/live", "intro.wav"},
                new String[] {"a", "b", "c"}, new String[] {"x", "y", "z"}, new String[] {"remote", "stream", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        // A new playlist sits before the first track at -1; a manual next moves it to 0.
        Playlist p = playlist("p"); // repeat OFF, advance MANUAL
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.next(COMPLETION));
        p.setCurrentIndex(2);
        // At the last index with repeat off, even a manual next fails and the index stays at 2.
        assertFalse(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        p.setCurrentIndex(1);
        // With AUTOMATIC advance, completion moves 1 to 2 but stops at the end.
        assertTrue(p.next(COMPLETION));
        assertEquals("intro.wav", p.getCurrentItem().uri);
        assertFalse(p.next(COMPLETION));

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK makes completion replay index 2, and a previous followed by a manual next also
        // ends back on index 2.
        assertTrue(p.next(COMPLETION));
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertTrue(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p = playlist("p");
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: completion takes 2 to 0, previous takes 0 back to 2.
        assertTrue(p.next(COMPLETION));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Under SHUFFLE each of twenty manual steps lands on a valid index other than the one it
        // left.
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.next(MANUAL));
            assertTrue(p.isValidIndex(p.getCurrentIndex()) && before != p.getCurrentIndex());
        }
    }

    @Test
    public void identityAndLookups() {
        Playlist p = playlist("p");
        Playlist twin = playlist("p");
        // isSameAs holds for a separately built playlist with the same id and tracks, while
        // matches holds only for the object itself.
        assertTrue(p.isSameAs(twin) && p.matches(p));
        assertFalse(p.matches(twin) || p.isSameAs(playlist("q")));
        assertFalse(p.isValidIndex(3) || p.isValidIndex(-1));
        assertNull(p.getItem(3));

        AudioItem stream = twin.getItem(1);
        assertTrue(stream.isRemote() && stream.type.isLiveStream());
        assertEquals(1, p.indexOfItem(stream));
        // Same uri but another type: indexOfItem finds no match, whereas indexOfUri compares the
        // uri alone.
        AudioItem other = new AudioItem(stream.uri, null, null, AudioItem.Type.REMOTE_FILE);
        assertEquals(-1, p.indexOfItem(other));
        assertEquals(1, p.indexOfUri(stream.uri));
        assertEquals(-1, p.indexOfUri("none"));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(stream.isSameAs(other) || stream.isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(stream, null) || AudioItem.areSame(null, stream));

        // Set after construction, so the round trip shows the parcel carries the date field too.
        stream.date = "Mon, 01 Jan 2024 08:00:00 +0000";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stream, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(stream));
        assertEquals("b" + stream.date, copy.title + copy.date);
    }

    @Test
    public void savesAndLoadsJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist("p");
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.setCurrentIndex(2);
        PlaylistLoader saver = new PlaylistLoader(p);
        saver.save(context, "test_playlist.json");
        // save records when it wrote, and load reads that same timestamp back from the file.
        assertTrue(saver.saveTimestamp > 0);

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertEquals(saver.saveTimestamp, loader.saveTimestamp);
        assertFalse(loader.isCancelled() || loader.isLoading());
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSameAs(p));
        assertEquals(3, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(p.repeatMode + " " + p.playOrder + " " + p.advanceMode,
                loaded.repeatMode + " " + loaded.playOrder + " " + loaded.advanceMode);
        for (int i = 0; i < 3; i++) {
            assertTrue(loaded.getItem(i).isSameAs(p.getItem(i)));
            assertEquals(p.getItem(i).title, loaded.getItem(i).title);
        }
        // A file never saved makes load throw FileNotFoundException instead of returning an empty
        // playlist.
        try {
            new PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
