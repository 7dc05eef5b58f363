package cloud.torviria.fahdelkandari;

import static org.junit.Assert.*;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest {
    private StreamMetadata loaded;
    private boolean failed;

    private void load(String uri) throws Exception {
        MetadataLoadTask task = new MetadataLoadTask(new MetadataResultListener() {
            @Override
            public void onMetadataLoaded(StreamMetadata metadata) {
                loaded = metadata;
            }

            @Override
            public void onMetadataFailed() {
                failed = true;
            }
        });
        task.execute(uri).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stationPageTimesAndDates() throws Exception {
        TestServer.start();
        load(TestServer.BASE + "stream");
        assertFalse(failed);
        assertEquals("Live: Sample Show", loaded.getStreamTitle());
        assertEquals(3, loaded.currentListeners);
        assertEquals(1, loaded.online);
        assertEquals(7, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(2, loaded.uniqueListeners);
        assertEquals(32, loaded.bitrate);
        assertEquals("A, B", MetadataLoadTask.parse("<body>0,0,0,0,0,0,A, B</body>").getStreamTitle());
        assertNull(MetadataLoadTask.parse("<html><body>Server is down</body></html>"));
        loaded = null;
        load("http://127.0.0.1:1/stream");
        assertTrue(failed);
        assertNull(loaded);

        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:23", TimeFormatter.format(83999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));

        assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(1055217600000L, DateParser.parse("10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(0L, DateParser.parse("yesterday").getTime());
    }
}
