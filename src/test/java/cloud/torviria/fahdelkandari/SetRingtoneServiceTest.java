/*
 * Tests SetRingtoneService by running one intent through it and recording the local broadcasts it
 * sends back. run() registers a receiver for the RINGTONE_SET and ERROR actions, puts the item,
 * folder and ringtone type into the intent under the P prefix, and calls handleIntent on the test
 * thread. It then idles the main looper so the replies reach answers before the test checks them.
 * The tests then look at RingtoneManager's stored defaults and at the MediaStore row behind the
 * chosen sound.
 */
package cloud.torviria.fahdelkandari;

import static org.junit.Assert.*;

import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.google.common.io.ByteStreams;
import java.io.InputStream;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "cloud.torviria.fahdelkandari.SetRingtoneService.";
    /**
     * Actions are kept in arrival order; each test expects exactly one.
     */
    private final List<String> answers = new ArrayList<>();

    private void run(AudioItem item, String folder, int type) {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent filter that lists the default category still matches broadcasts that carry no
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper, so without this idle the receiver
        // would not have run yet.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteEpisodeBecomesTheNotificationSound() throws Exception {
        // The remote item's URL must answer, so the local server is started first.
        TestServer.start();
        run(new AudioItem(TestServer.BASE + "episode1.mp3", "Episode 1", null, AudioItem.Type.REMOTE_FILE),
            null, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Collections.singletonList(P + "RINGTONE_SET"), answers);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = resolver.openInputStream(sound); Cursor row = resolver.query(sound,
                new String[] {MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            // The sound behind the new default must hold exactly the bytes the server sent for
            // episode1.mp3.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/podcast-server/episode1.mp3")), ByteStreams.toByteArray(in));
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            // Its media row is marked as a notification sound and not as a ringtone.
            assertEquals(0, row.getInt(1));
        }
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetAnswersError() {
        // No asset named missing.mp3 exists under the folder "audio", so the service answers ERROR
        // and leaves the ringtone default unset.
        run(new AudioItem("missing.mp3", "Missing", null, AudioItem.Type.ASSET), "audio", RingtoneManager.TYPE_RINGTONE);
        assertEquals(Collections.singletonList(P + "ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
