/*
 * Exercises both generated playlist managers by calling onHandleIntent directly with LOAD, EXPAND
 * and CANCEL intents and logging each local broadcast they send. run() performs a fixed sequence
 * on one manager: LOAD of a file not yet saved, EXPAND from the screen's resource arrays with
 * saving, LOAD within the default max age, then LOAD with a 1 ms max age after sleeping past it.
 * cancelExpanding then checks the first six logged broadcasts and the error a cancelled expansion
 * reports. The managers share no common type for their static accessors, so shared calls go
 * through reflection.
 */
package cloud.torviria.fahdelkandari;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Both playlist managers, driven through the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names use this one prefix for both managers, while action and broadcast names use each
     * manager's own prefix.
     */
    private static final String E = "cloud.torviria.fahdelkandari.PlaylistManager.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();
    /**
     * Kept from run() so cancelExpanding repeats the very same EXPAND intent.
     */
    private Intent expand;

    /** LOAD of a missing file, EXPAND with save, LOAD within and past max age. */
    private IntentService run(Class<? extends IntentService> type, final String prefix, String name) throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(E + "STATUS");
                // Cuts the prefix and the ten characters of "broadcast.", so an entry reads e.g.
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                sent.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Starts from an empty playlist named after the screen, so the final size of 3 can only
        // come from the expansion or the loaded file.
        ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist",
                ClassParameter.from(Playlist.class, new Playlist.PlaylistBuilder(name, name).build()));
        expand = new Intent(prefix + "action.EXPAND").putExtra(E + "FILENAME", name + ".json").putExtra(E + "SAVE_AFTER_EXPANDING", true);
        for (String extra : "FILES TITLES DESCRIPTIONS TRACK_TYPES".split(" ")) {
            // Builds the array resource name, e.g. FILES gives "Podcast26218_track_files" and
            // TRACK_TYPES gives "Podcast26218_track_types"; getIdentifier looks it up by name
            // because the prefix varies per manager.
            String array = name + "_track_" + (extra.startsWith("TRACK") ? "types" : extra.toLowerCase());
            expand.putExtra(E + extra + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        Intent load = new Intent(prefix + "action.LOAD").putExtra(E + "FILENAME", name + ".json"); // max age: one day
        IntentService manager = Robolectric.buildService(type).create().get();
        handle(manager, load);
        handle(manager, expand);
        handle(manager, load);
        // The saved file is now older than the 1 ms max age of the next LOAD, which therefore
        // reports STALE.
        Thread.sleep(20);
        handle(manager, new Intent(load).putExtra(E + "MAX_AGE_MILLISECS", 1L));
        assertEquals(3, ((Playlist) ReflectionHelpers.callStaticMethod(type, "getCurrentPlaylist")).size());
        return manager;
    }

    private void cancelExpanding(Class<? extends IntentService> type, String prefix) {
        IntentService manager = Robolectric.buildService(type).create().get();
        // CANCEL arrives through onStartCommand before the EXPAND is handled, so that expansion
        // ends with CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(manager, expand);
        // The first five entries come from run(): missing file, expanded, saved, loaded within one
        // day, stale past 1 ms.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, "
                + "PLAYLIST_NOT_LOADED STALE, ERROR CANCELLED_EXPANDING]", sent.subList(0, 6).toString());
    }

    private static void handle(IntentService manager, Intent intent) {
        // onHandleIntent is protected, so reflection calls it on the test thread; idling the main
        // looper then delivers the broadcasts it queued.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bothManagersLoadExpandSaveAndCancel() throws Exception {
        TestServer.start();
        // The two managers name their prefix getter differently: getActionPrefix here,
        // getPackagePrefix below.
        String prefix = Podcast26218_PlaylistManager.getActionPrefix();
        IntentService m = run(Podcast26218_PlaylistManager.class, prefix, "Podcast26218");
        assertEquals(PlaylistStatus.STALE, Podcast26218_PlaylistManager.getStoredStatus(m));
        assertFalse(Podcast26218_PlaylistManager.isLoadingOrExpanding(m));
        cancelExpanding(Podcast26218_PlaylistManager.class, prefix);

        sent.clear();
        prefix = Podcast35213_PlaylistManager.getPackagePrefix();
        m = run(Podcast35213_PlaylistManager.class, prefix, "Podcast35213");
        assertEquals(PlaylistStatus.STALE, Podcast35213_PlaylistManager.getStatus(m));
        assertFalse(Podcast35213_PlaylistManager.isLoading(m));
        cancelExpanding(Podcast35213_PlaylistManager.class, prefix);
    }
}
