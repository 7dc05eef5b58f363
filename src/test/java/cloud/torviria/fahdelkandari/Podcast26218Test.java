/*
 * End-to-end tests of the Podcast26218 episode list screen, run through AppHost, which here
 * supplies the application, a log of started services, runUntil and the running service instances.
 * They cover a first launch that expands the feed and saves it, a second launch that loads the
 * saved playlist, playback driven from row context menus, transport buttons and the options menu,
 * and repeat mode kept in shared preferences. Others check a downloaded episode staying cached,
 * navigation to the episode and preferences screens, and the track info dialog with file metadata
 * and station figures.
 */
package cloud.torviria.fahdelkandari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Podcast26218Test {
    /**
     * A new host per test, closed in tearDown, so no service or playlist carries over.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private ActivityController<Podcast26218> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Podcast26218.class.getName());
        // The launcher intent must resolve to exactly this one activity, i.e. the manifest lists
        // the screen as a launcher entry.
        assertEquals(1, host.app.getPackageManager().queryIntentActivities(launcher, 0).size());
        return host.screen(Robolectric.buildActivity(Podcast26218.class, launcher).setup());
    }

    /**
     * Joins the title of each shown row followed by "|", e.g. "Episode 1: Welcome|Episode 2:
     * Questions|...".
     */
    static String rows(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i).findViewById(R.id.episode_row_title)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void expandsTheFeedThenLoadsTheSavedPlaylist() throws Exception {
        Podcast26218 activity = launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh action view stays expanded while the feed is expanded, collapsing only once
        // the list has its three rows and the stored status is SAVED.
        host.runUntil(refresh::isActionViewExpanded);
        host.runUntil(() -> list.getChildCount() == 3);
        assertEquals("Episode 1: Welcome|Episode 2: Questions|Episode 3: Goodbye|", rows(list));
        host.runUntil(() -> !refresh.isActionViewExpanded() && Podcast26218_PlaylistManager.getStoredStatus(activity) == PlaylistStatus.SAVED);

        // Clearing the log lets the next check see only the services started by the second launch.
        host.started.clear();
        Podcast26218 again = launch().get();
        RecyclerView againList = again.findViewById(R.id.recycler);
        host.runUntil(() -> againList.getChildCount() == 3);
        // The second launch finds the saved playlist and starts no EXPAND; only the refresh item
        // forces one.
        assertFalse(host.started.toString(), host.started.toString().contains("EXPAND"));

        shadowOf(again).clickMenuItem(R.id.refresh);
        host.runUntil(() -> host.started.toString().contains("action.EXPAND"));
    }

    private Podcast26218 listed() throws Exception {
        Podcast26218 activity = launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.runUntil(() -> list.getChildCount() == 3);
        return activity;
    }

    private static TextView row(Podcast26218 activity, int row, int id) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).findViewById(id);
    }

    /** Opens the row's context menu as a long press does and picks the entry with that title. */
    static void select(android.app.Activity activity, int row, String title) {
        // Filling the menu through the row's createContextMenu runs the same listener a long press
        // does; an unknown title fails the test with an AssertionError.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    @Test
    public void contextMenuTransportAndMenuDrivePlayback() throws Exception {
        Podcast26218 activity = listed();
        AudioService player = host.service(AudioService.class);
        select(activity, 1, "Stream");
        // Waits both for the player and for row 1's status text, which updates from the service's
        // broadcasts.
        host.runUntil(() -> player.isPlaying() && "Playing".equals(row(activity, 1, R.id.episode_row_status).getText().toString()));
        assertEquals("Episode 2: Questions", player.getCurrentItem().title);
        Intent target = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast26218_Episode.class.getName() + " 1", target.getComponent().getClassName() + " " + target.getIntExtra("TRACK_INDEX", -1));
        // Five virtual seconds of play give Rewind something to go back from, so the position must
        // fall below 5000.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        select(activity, 1, "Rewind");
        host.runUntil(() -> player.getPosition() < 5000);
        select(activity, 1, "Pause");
        host.runUntil(player::isPaused);
        select(activity, 1, "Stop");
        host.runUntil(player::isStopped);

        // Transport buttons in turn: play, next to episode 3, prev back to episode 2, pause, stop,
        // play again, then the menu's stop.
        activity.findViewById(R.id.play).performClick();
        host.runUntil(player::isPlaying);
        activity.findViewById(R.id.next).performClick();
        host.runUntil(() -> player.getCurrentItem().title.equals("Episode 3: Goodbye"));
        activity.findViewById(R.id.prev).performClick();
        host.runUntil(() -> player.getCurrentItem().title.equals("Episode 2: Questions"));
        activity.findViewById(R.id.pause).performClick();
        host.runUntil(player::isPaused);
        activity.findViewById(R.id.stop).performClick();
        host.runUntil(player::isStopped);
        activity.findViewById(R.id.play).performClick();
        host.runUntil(player::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runUntil(player::isStopped);

        // The choice is kept in the "SoundBoardActivity" preferences under REPEAT_MODE, not only
        // on the live playlist.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(AppHost.X + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick(); // the indicator cycles on from all tracks
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
    }

    @Test
    public void startKeepsADownloadedEpisodeOnMobileData() throws Exception {
        String uri = TestServer.BASE + "episode1.mp3";
        // An empty file is enough here, since only the cache status is checked, never playback.
        File file = new File(host.app.getFilesDir(), "episode1.mp3");
        assertTrue(file.createNewFile());
        AudioCacheMap saved = new AudioCacheMap(1024, null); // as a previous run left it
        saved.setPath(uri, file.getPath());
        saved.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        // Registered under the cache map's file name before launch, so the cache service starts
        // with the episode already DOWNLOADED.
        AudioCacheService.registerCacheMap("audio_cache.dat", saved);
        ActivityController<Podcast26218> screen = launch();
        host.runUntil(() -> ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildCount() == 3);
        screen.pause().stop().restart().start().resume(); // back to the list: a cache pass on mobile data, Robolectric's network
        // The cache pass on mobile data keeps the downloaded episode cached rather than dropping
        // it.
        host.runUntil(() -> host.service(AudioCacheService.class).isCached(uri));
    }

    @Test
    public void rowsAndMenuOpenTheEpisodeAndPreferencesScreens() throws Exception {
        Podcast26218 activity = listed();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has played yet, so the menu item only shows a toast and starts no activity.
        assertEquals("No track is playing from this list", ShadowToast.getTextOfLatestToast());

        ((View) row(activity, 2, R.id.episode_row_title).getParent()).performClick();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        Podcast26218_Episode shown = Robolectric.buildActivity(Podcast26218_Episode.class, episode).setup().get();
        assertEquals("Episode 3: Goodbye", ((TextView) shown.findViewById(R.id.episode_title)).getText().toString());

        select(activity, 0, "Stream");
        host.runUntil(host.service(AudioService.class)::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Once row 0 plays, the same menu item opens the episode screen at index 0.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsFileMetadataAndStationFiguresOrNoneWhenTheQueryFails() throws Exception {
        // Metadata keyed by the episode 2 source with empty headers, so the track info dialog for
        // row 1 reads title and artist from the file while its station line stays empty.
        DataSource source = DataSource.toDataSource(TestServer.BASE + "episode2.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Questions");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        Podcast26218 activity = listed();
        assertEquals("Questions|The Host||The second episode.", trackInfo(activity, 1));

        AudioItem stream = Podcast26218_PlaylistManager.getCurrentPlaylist().getItem(2);
        stream.type = AudioItem.Type.LIVE_STREAM; // the feed lists no live stream: its third episode stands in for one
        stream.uri = TestServer.BASE + "stream";
        assertEquals("Episode 3: Goodbye\n\nLive: Sample Show||Station is online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 7\nMaximum listeners: 100\nBitrate: 32 kbps|The third episode.", trackInfo(activity, 2));
        stream.uri = "http://127.0.0.1:1/stream"; // a station that does not answer
        assertEquals("Episode 3: Goodbye|||The third episode.", trackInfo(activity, 2));
        // The failed station query leaves its uri in lastBadHtml and an empty station line.
        assertEquals(stream.uri, activity.lastBadHtml);
    }

    /** Title, artist, station and description lines of the row's track info dialog, which is then closed. */
    private String trackInfo(Podcast26218 activity, int row) throws Exception {
        select(activity, row, "Track info");
        host.runUntil(() -> activity.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        activity.onPrepareDialog(2, dialog); // as Android does on every show; Robolectric only on the first
        StringBuilder text = new StringBuilder();
        // Only visible views add text; a hidden view adds an empty field, so there are always four
        // fields.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            text.append(id == R.id.title_text ? "" : "|").append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
        }
        // Closing the dialog here lets the next call wait for a fresh showingTrackInfo.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text.toString();
    }
}
