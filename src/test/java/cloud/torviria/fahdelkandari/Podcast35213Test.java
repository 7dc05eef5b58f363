/*
 * Tests drive Podcast35213 under Robolectric, with a fresh AppHost made before each test and
 * closed after it. launch() builds and sets up the activity from the launcher intent through
 * host.screen and waits for the three rows. The helpers work on the live list: select() picks a
 * context menu item by group, plays() waits for AudioService, trackInfo() reads and then closes
 * the info dialog, and status() reads a row's status line. The chain
 * screen.pause().stop().restart().start().resume() reruns the restart path within one test.
 */
package cloud.torviria.fahdelkandari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import cloud.torviria.fahdelkandari.CacheItem.CacheStatus;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Podcast35213 as the manifest's launcher intent starts it, with AppHost in the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Podcast35213Test {
    /**
     * Rows 0 and 1 are expected to play these two URLs, both under TestServer.BASE.
     */
    private static final String REMOTE = TestServer.BASE + "episode1.mp3", STREAM = TestServer.BASE + "stream";
    private AppHost host;
    private ActivityController<Podcast35213> screen;
    private Podcast35213 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Podcast35213.class.getName());
        // Exactly one activity must resolve the launcher intent before the activity is built from
        // it.
        assertEquals(1, host.app.getPackageManager().queryIntentActivities(launcher, 0).size());
        // The controller is kept in screen so a test can later step the activity through more
        // lifecycle calls.
        activity = (screen = host.screen(Robolectric.buildActivity(Podcast35213.class, launcher).setup())).get();
        list = activity.findViewById(R.id.recycler);
        // Rows appear asynchronously, so this waits until all three are bound before any test
        // indexes rows 0 to 2.
        host.runUntil(() -> list.getChildCount() == 3);
    }

    /** Opens the row's context menu and selects its item of the group. */
    private void select(int row, int group) {
        // The row's own context menu fills this builder, so the test sees the items a long press
        // would offer.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the group is used, and onContextItemSelected must report it
            // as handled.
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        // This is reached only when the row offers no item with that group id.
        fail("row " + row + " offers no group " + group);
    }

    private void plays(int row, int group, String uri, boolean streaming) throws Exception {
        select(row, group);
        AudioService audio = host.service(AudioService.class);
        // Both the playing flag and the current item's uri must match, so a track still playing
        // from an earlier call does not satisfy the wait.
        host.runUntil(() -> audio.isPlaying() && uri.equals(audio.getCurrentItem().uri));
        assertEquals(streaming, audio.isStreaming());
    }

    /** The title and station lines of the row's track info dialog, which is then closed with OK. */
    private String trackInfo(int row) throws Exception {
        select(row, 6);
        // The wait needs an AlertDialog that is showing, so the dialog closed by an earlier call
        // is not picked up.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        activity.onPrepareDialog(2, dialog); // as Android does on every show; Robolectric only on the first
        String text = text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text);
        // Pressing OK closes the dialog, which lets the next trackInfo call tell its own dialog
        // apart by isShowing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text;
    }

    private String status(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.episode_row_status)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE reads as empty, so "Untitled|" means the station line was
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listsItsThreeTracksWithoutRefresh() throws Exception {
        launch();
        assertEquals("Episode 1: Welcome|Live stream|Intro|", Podcast26218Test.rows(list));
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // This screen's toolbar carries no refresh item.
        assertNull(refresh);
    }

    @Test
    public void contextMenuPlaysTheAssetStreamsTheRemoteFileAndTheLiveStream() throws Exception {
        launch();
        plays(2, 15, "intro.wav", false);
        screen.pause().stop().restart().start().resume(); // switching apps: the cache pass records Intro's play state
        // The restart above must make the cache service mark the asset as PLAYING.
        host.runUntil(() -> host.service(AudioCacheService.class).getStatus("intro.wav") == CacheStatus.PLAYING);
        plays(0, 14, REMOTE, true);
        host.runUntil(() -> "Playing".equals(status(0)));
        // Once the remote file plays, only its row shows "Playing" and the asset's row shows
        // nothing.
        assertEquals("", status(2));
        plays(1, 14, STREAM, true);
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        // Two taps on the repeat indicator, from the mode it starts in, must leave the playlist at
        // ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsTheAssetAndTheStationFiguresOrNoneWhenTheQueryFails() throws Exception {
        launch();
        // The asset row shows "Untitled" and no station text; the stream row shows the figures
        // read from the station page.
        assertEquals("Untitled|", trackInfo(2));
        assertEquals("Live stream\n\nLive: Sample Show|Station is online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 7\nMaximum listeners: 100\nBitrate: 32 kbps", trackInfo(1));
        // A successful query leaves lastBad7Html null.
        assertNull(activity.lastBad7Html);

        // The adapter must hand back its own item, so changing uri here changes the address the
        // next query uses.
        AudioItem stream = (AudioItem) ((EpisodeListAdapter) list.getAdapter()).getItem(1);
        stream.uri = "http://127.0.0.1:1/stream"; // a station that does not answer
        assertEquals("Live stream|", trackInfo(1));
        // After the failed query lastBad7Html holds the uri that failed, and the dialog shows only
        // the title.
        assertEquals(stream.uri, activity.lastBad7Html);
    }

    @Test
    public void tappingARowOpensItsEpisode() throws Exception {
        launch();
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast35213_Episode.class.getName(), intent.getComponent().getClassName());
        // The extra defaults to -1 here, so a missing TRACK_INDEX fails the check instead of
        // passing as 0.
        assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));
        // Building the episode activity from the very intent that was started shows it opens on
        // row 0's title.
        Podcast35213_Episode episode = Robolectric.buildActivity(Podcast35213_Episode.class, intent).setup().get();
        assertEquals("Episode 1: Welcome", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
    }

    @Test
    public void startResetsADownloadedStatusWhoseFileIsGoneAndKeepsOneWhoseFileIsThereOffline() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(1024, null); // as a previous run left it
        saved.setPath(REMOTE, "/gone/episode1.mp3");
        saved.setStatus(REMOTE, CacheStatus.DOWNLOADED);
        // The map is registered before launch so the cache service finds it when it starts.
        AudioCacheService.registerCacheMap("audio_cache.dat", saved);
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The saved path points at no file, so the DOWNLOADED status is reset to NONE.
        host.runUntil(() -> cache.getStatus(REMOTE) == CacheStatus.NONE);
        assertFalse(cache.isCached(REMOTE));

        File file = new File(host.app.getFilesDir(), "episode1.mp3");
        assertTrue(file.createNewFile());
        // The same registered map object now points at a real, empty file and is marked DOWNLOADED
        // again.
        saved.setPath(REMOTE, file.getPath());
        saved.setStatus(REMOTE, CacheStatus.DOWNLOADED);
        // With no active network, the cached status must come from the file being present, not
        // from a new download.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.pause().stop().restart().start().resume();
        host.runUntil(() -> cache.isCached(REMOTE));
    }
}
