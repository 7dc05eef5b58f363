/*
 * Parses a station page body of comma-separated figures. The sixth field, 32, becomes the bitrate,
 * and everything after it, "A, B", is kept whole as the title. A page without that form gives
 * null.
 */
package cloud.torviria.fahdelkandari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackInfoRulesTest {

    @Test
    public void stationPageKeepsCommasInTheSongTitleAndRefusesOtherPages() {
        StreamMetadata metadata = MetadataLoadTask.parse("<body>3,1,7,100,2,32,A, B</body>");
        assertEquals("A, B", metadata.getStreamTitle());
        assertEquals(32, metadata.bitrate);
        assertNull(MetadataLoadTask.parse("<html><body>Server is down</body></html>"));
    }
}
