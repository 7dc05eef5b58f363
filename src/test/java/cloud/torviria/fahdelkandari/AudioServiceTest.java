/*
 * Drives AudioService under Robolectric with the same start-command intents the screens send, then
 * checks its getters and the local broadcasts it emits. setUp gives both episode sources a fake
 * 60-second length, logs every service broadcast as a short string in sent, and creates the
 * service. Each command starts the service with an intent and then drains the main looper, so the
 * player's queued callbacks have run before any assertion. Playback time passes by idling the main
 * looper for virtual seconds, and tearDown destroys the services so their receivers cannot hear
 * the next test.
 */
package cloud.torviria.fahdelkandari;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name; the receiver cuts it off together
     * with the ten characters of "broadcast.", so the action X + "broadcast.STATE_CHANGED" is
     * logged as "STATE_CHANGED".
     */
    private static final String X = "cloud.torviria.fahdelkandari.";
    private static final String URL1 = "http://127.0.0.1:8089/episode1.mp3";
    private static final String URL2 = "http://127.0.0.1:8089/episode2.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, each as its short action followed by the state and error extras
     * when present, e.g. "STATE_CHANGED Playing".
     */
    private final List<String> sent = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Only the cache test sets this, so it stays null elsewhere and tearDown checks for that.
     */
    private ServiceController<AudioCacheService> cacheController;

    @Before
    public void setUp() {
        // Duration 60000 ms with no preparation delay; the playlist's ".gone" source is never
        // registered, so preparing that track fails.
        media(URL1);
        media(URL2);
        IntentFilter filter = new IntentFilter();
        for (String a : "STATE_CHANGED POSITION_CHANGED TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED ERROR".split(" ")) {
            filter.addAction(X + "broadcast." + a);
        }
        // A broadcast that carries categories matches only if the filter has all of them, so the
        // default category is added here; a broadcast with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(X + "extra.STATE");
                String error = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
                sent.add(intent.getAction().substring(X.length() + 10) + (state != null ? " " + state : "") + (error != null ? " " + error : ""));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // the system ends them too; left running, they would answer the next test's broadcasts
        controller.destroy();
        if (cacheController != null) cacheController.destroy();
    }

    private static void media(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Two episodes and one that is not there (its source is unknown to the media player). */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p35", "Episodes");
        builder.detailActivityClassName = X + "Podcast35213_Episode";
        return builder.addTracks(new String[] {URL1, URL2, URL1 + ".gone"}, new String[] {"One", "Two", "Gone"}, null,
                new String[] {"remote", "remote", "remote"}).build();
    }

    private static Intent intent(String action, int track) {
        Intent intent = new Intent(X + "audio.action." + action);
        return track < 0 ? intent : intent.putExtra(X + "extra.TRACK_INDEX", track);
    }

    private void command(String action, int track) {
        command(intent(action, track));
    }

    private void command(Intent intent) {
        // Every command reuses start id 1; run(0) then runs what the service posted without moving
        // the clock.
        controller.withIntent(intent).startCommand(0, 1);
        run(0);
    }

    private void run(long seconds) {
        // Advances the virtual clock by the given seconds and runs every task that falls due; zero
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsSeeksPausesSkipsStopsAdvancesAndReportsErrors() {
        service.setPlaylist(playlist());
        // One PLAY with a seek gives five broadcasts in order, the seek to 5000 showing up as a
        // single POSITION_CHANGED.
        command(intent("PLAY", 1).putExtra(X + "extra.SEEK_TO", 5000));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Two|" + URL2 + "|5000", service.getNowPlayingText() + "|" + service.getCurrentItem().uri + "|" + service.getPosition());
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing, POSITION_CHANGED]",
                sent.toString());
        // The notification's tap intent opens the detail activity set on the builder, carrying the
        // track index 1 and the fromNotification flag.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(X + "Podcast35213_Episode", open.getComponent().getClassName());
        assertTrue(open.getIntExtra("TRACK_INDEX", -1) == 1 && open.getBooleanExtra("fromNotification", false));

        command("PAUSE", -1);
        assertTrue(service.isPaused() && service.getPlaylist().playerState == AudioService.PlayerState.Paused);
        // From index 1 while paused, PREVIOUS moves to index 0 and plays again.
        command("PREVIOUS", -1);
        assertTrue(service.isPlaying() && URL1.equals(service.getCurrentItem().uri));
        command("NEXT", -1);
        assertTrue(URL2.equals(service.getCurrentItem().uri) && service.getPosition() == 0);
        command("STOP", -1);
        assertTrue(service.isStopped() && !service.hasNowPlaying() && service.getPosition() == -1);
        assertEquals("No track", service.getNowPlayingText());

        // at the end of a track the playlist advances (AUTOMATIC) to one that cannot be played
        service.getPlaylist().advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        command("PLAY", 1);
        // Sixty-one seconds pass the 60-second length, so completion advances to index 2, whose
        // unknown source fails; the service ends stopped and the last broadcast names the track's
        // title.
        run(61);
        assertTrue(service.isStopped() && service.getPlaylist().getCurrentIndex() == 2);
        assertEquals("ERROR Unable to play Gone", sent.get(sent.size() - 1));
    }

    @Test
    public void playsCachedFileAndStoresPositions() throws Exception {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = cacheController.get();
        // Makes bindService for AudioCacheService hand back this instance's binder, so
        // AudioService talks to the same cache the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        cache.download(URL1, false);
        cache.setDownloaded(URL1, true);
        File file = new File(cache.getFilePath(URL1));
        // The non-short-circuit | makes createNewFile run even when mkdirs returns false because
        // the folder already exists.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        media(file.getPath());

        service.setPlaylist(playlist());
        service.setCacheEnabled(true);
        // Lets whatever setCacheEnabled posted to the main looper run before the first PLAY.
        run(0);
        command("PLAY", 0);
        assertTrue(service.isPlaying() && !service.isStreaming());
        run(3);
        command("PAUSE", -1);
        // Three virtual seconds of play are stored as progress 3000 when paused.
        assertEquals(3000, cache.getProgress(URL1));
        command("PLAY", 0);
        run(2);
        command("NEXT", -1);
        // Resumed at 3000 and played two more seconds, the track is stored at 5000 when NEXT
        // leaves it; URL2 has no cached file, so it streams.
        assertTrue(cache.getProgress(URL1) == 5000 && service.isStreaming());
        run(4);
        command("STOP", -1);
        assertEquals(4000, cache.getProgress(URL2));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        Intent load = new Intent(X + "Podcast35213.PlaylistManager.action.LOAD", null, app, Podcast35213_PlaylistManager.class);
        // The service does not hold a playlist with this id, so it fires the given load intent at
        // the playlist manager and stays stopped.
        command(intent("PLAY", 1).putExtra(X + "extra.PLAYLIST_ID", "p35")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The callback arrives from another thread, as a manager's worker would call it; run(0)
        // afterwards runs what it posted, and the requested track 1 then plays from the loaded
        // playlist.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist()));
        manager.start();
        manager.join();
        run(0);
        assertTrue(service.isPlaying() && "p35".equals(service.getPlaylist().id) && URL2.equals(service.getCurrentItem().uri));
    }
}
