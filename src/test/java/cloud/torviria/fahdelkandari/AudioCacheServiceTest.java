/*
 * Runs AudioCacheService under Robolectric against a local HTTP server. Each helper service it
 * starts is taken from the started-service queue and built by hand. A receiver collects the local
 * broadcasts of the cache and its helpers, and await idles the main looper until a named one
 * arrives, so a test can step a download, save or load through its broadcasts. Every test starts
 * on cache file a.dat, and tearDown clears the registry for the three file names used.
 */
package cloud.torviria.fahdelkandari;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import cloud.torviria.fahdelkandari.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives AudioCacheService as the screens do; the services it starts are run from the started-service queue. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extras are X + "extra." + key; broadcasts are X + sender + ".broadcast." + name, with ACS
     * and FD the cache's and the downloader's prefixes.
     */
    private static final String X = "cloud.torviria.fahdelkandari.", E = X + "extra.", ACS = "AudioCache.broadcast.", FD = "FileDownloader.broadcast.";
    private static String base;
    /**
     * Volatile because server threads read it while setUp replaces it for each test.
     */
    private static volatile CountDownLatch release;
    private Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Filled on the main thread when the looper is idled, which is also where await reads it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };

    /** Own bytes on 127.0.0.1: 30000 bytes, text/html for *.html; /slow* holds back its last 100 until release. */
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Slow responses announce 30100 bytes but send 30000 first, so a download sits short
            // of complete until release or five seconds pass.
            exchange.sendResponseHeaders(200, slow ? 30100 : 30000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[30000]);
            out.flush();
            try {
                if (slow && release.await(5, TimeUnit.SECONDS)) out.write(new byte[100]);
            } catch (InterruptedException e) {
            }
            out.close();
        });
        // A cached pool keeps a held-back slow response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Before
    public void setUp() {
        release = new CountDownLatch(1);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers all five senders with all ten outcomes, for example X +
        // "FileDownloader.broadcast.PROGRESS".
        for (String b : "AudioCache FileDownloader AudioCacheSaver AudioCacheLoader AudioCacheUpdater".split(" "))
            for (String n : "DOWNLOADING DOWNLOADED PROGRESS CANCELLED ERROR ALREADY_IN_CACHE DELETED SAVED LOADED FILE_NOT_FOUND".split(" "))
                filter.addAction(X + b + ".broadcast." + n);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service.setCurrentFile("a.dat");
    }

    @After
    public void tearDown() {
        // Frees any slow handler still waiting before the service is destroyed.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Clearing these registry entries keeps one test's cache maps out of the next.
        for (String name : "a.dat b.dat c.dat".split(" ")) AudioCacheService.registerCacheMap(name, null);
    }

    /** The next started intent for type, dropping others. */
    private Intent next(Class<?> type) {
        Intent intent;
        // Consumes the queue up to and including the match, so skipped intents are gone for later
        // calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    private <T extends Service> T run(Class<T> type) {
        return Robolectric.buildService(type, next(type)).create().startCommand(0, 1).get(); // onHandleIntent runs on its thread
    }

    /** Runs the main looper, while the services' threads run, until the broadcast arrives. */
    private Intent await(String action) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(X + action)) {
                    // Removed so a second await for the same action waits for a second broadcast;
                    // returning at once means the list is never changed mid-iteration.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private String download(String uri) throws InterruptedException {
        assertTrue(service.download(uri, false));
        run(FileDownloader.class);
        return await(ACS + "DOWNLOADED").getStringExtra(E + "TO_PATH");
    }

    @Test
    public void downloadShowsProgressCachesTheFileAndRefusesHtml() throws Exception {
        String uri = base + "one.mp3";
        String path = download(uri);
        assertEquals(30000, new File(service.getFilePath(uri)).length());
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.download(uri, false));
        // A cached URI is answered at once with the same path, and no downloader start is queued.
        assertEquals(path, await(ACS + "ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        assertNull(next(FileDownloader.class));

        String page = base + "page.html";
        assertTrue(service.download(page, false));
        run(FileDownloader.class);
        // The server labels .html paths text/html, and the downloader rejects that type by name.
        assertTrue(await(ACS + "ERROR").getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getStatus(page));

        // With no active network, download refuses and answers false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "two.mp3", false));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsRunningAndQueuedDownloads() throws Exception {
        String running = base + "slow1.mp3", queued = base + "slow2.mp3";
        // Both use slow paths, so the first stays unfinished while the notification is checked and
        // both are cancelled.
        service.download(running, false);
        service.download(queued, false);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // One downloader instance takes both starts, as the system reuses a running service.
        downloader.onStartCommand(next(FileDownloader.class), 0, 1);
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        await(FD + "PROGRESS");
        Bundle shown = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification().extras;
        // The maximum is the announced length, 30100, not the 30000 bytes already sent.
        assertEquals(30100, shown.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.getInt(Notification.EXTRA_PROGRESS) > 0);
        service.cancelDownload(running);
        service.cancelDownload(queued);
        // Cancelling queues further downloader starts, which go to the same instance.
        downloader.onStartCommand(next(FileDownloader.class), 0, 3);
        downloader.onStartCommand(next(FileDownloader.class), 0, 4);
        // Releasing the held bytes lets the running download move on, so both cancellations come
        // well within await's limit.
        release.countDown();
        await(FD + "CANCELLED");
        await(FD + "CANCELLED");
        assertEquals(CacheStatus.CANCELLED, service.getStatus(running));
        assertEquals(CacheStatus.CANCELLED, service.getStatus(queued));
        // A cancelled download leaves no partial file.
        assertFalse(new File(service.getFilePath(running)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "one.mp3";
        String path = download(uri);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's storage is there
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // deleting needs no network
        service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(E + "FROM_URI", uri), 0, 1);
        assertEquals(uri, await(ACS + "DELETED").getStringExtra(E + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedFileLoadsBackAndIsMergedIntoTheCurrentOnce() throws Exception {
        // A second instance shows that a status set before any file is named survives naming
        // c.dat.
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        fresh.get().setStatus("early", CacheStatus.PAUSED); // before any file is named
        fresh.get().setCurrentFile("c.dat");
        assertEquals(CacheStatus.PAUSED, fresh.get().getStatus("early"));
        // Drops the loader start that naming c.dat queued.
        next(AudioCacheLoader.class);
        fresh.destroy();

        String uri = base + "one.mp3";
        // Progress 1234 is checked again after the save and reload.
        service.setProgressWithStatus("paused", 1234, CacheStatus.PAUSED);
        String path = download(uri); // the last download's end saves the changed cache
        run(AudioCacheSaver.class);
        assertEquals("a.dat", await(ACS + "SAVED").getStringExtra(E + "FILENAME"));

        service.setCurrentFile("b.dat");
        // b.dat was never written, so its loader reports FILE_NOT_FOUND and the new map lacks the
        // download.
        run(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertFalse(service.containsItem(uri));
        // Set after the switch; the merge below must leave it untouched.
        service.setStatus("current", CacheStatus.STOPPED);
        AudioCacheService.registerCacheMap("a.dat", null); // as after a restart: only the file is left
        service.loadAndMerge("a.dat");
        run(AudioCacheLoader.class);
        await(ACS + "LOADED");
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(1234, service.getProgress("paused"));
        assertEquals(CacheStatus.PAUSED, service.getStatus("paused"));
        assertEquals(CacheStatus.STOPPED, service.getStatus("current"));
        // Polls for up to about five seconds until a.dat is gone from app storage.
        for (int i = 0; i < 500 && app.getFileStreamPath("a.dat").exists(); i++) Thread.sleep(10);
        assertFalse(app.getFileStreamPath("a.dat").exists());
        service.loadAndMerge("a.dat"); // marked not found
        assertNull(next(AudioCacheLoader.class));
    }

    @Test
    public void downloadOwnedByAnotherCacheFileIsRecordedInIt() throws Exception {
        String uri = base + "one.mp3";
        assertTrue(service.download(uri, false));
        // The request is taken while a.dat is current, then c.dat is named before it runs.
        Intent request = next(FileDownloader.class);
        service.setCurrentFile("c.dat");
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        await(FD + "DOWNLOADED");
        // The updater records the result into the owning file and calls startForeground while
        // doing so.
        assertNotNull(shadowOf(run(AudioCacheUpdater.class)).getLastForegroundNotification());
        String path = await(ACS + "DOWNLOADED").getStringExtra(E + "TO_PATH");
        // Read back from a.dat itself, not from the current c.dat.
        AudioCacheMap saved = AudioCacheMap.load(app, "a.dat");
        assertEquals(CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertEquals(path, saved.getPath(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void onlyIfChangedSavesAfterAChangeAndAFullCacheEvictsTheOldestWithItsFile() throws Exception {
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        // Nothing has changed since the service started, so no saver is queued.
        assertNull(next(AudioCacheSaver.class));
        service.setStatus("x", CacheStatus.PAUSED);
        service.onStartCommand(save, 0, 2);
        Intent saving = next(AudioCacheSaver.class);
        assertEquals("a.dat", saving.getStringExtra(E + "FILENAME"));
        Thread.sleep(2);
        service.setStatus("y", CacheStatus.PAUSED); // while the save is in flight
        Robolectric.buildService(AudioCacheSaver.class, saving).create().startCommand(0, 1);
        await(ACS + "SAVED");
        // The change made during the save still counts, so this request saves again.
        service.onStartCommand(save, 0, 3);
        assertEquals("a.dat", next(AudioCacheSaver.class).getStringExtra(E + "FILENAME"));

        String first = base + "one.mp3";
        String path = download(first);
        int added = 0;
        while (service.containsItem("x")) service.setStatus("n" + added++, CacheStatus.READY);
        while (service.containsItem(first)) service.setStatus("n" + added++, CacheStatus.READY);
        // The loops add fillers until x and then first drop out; 1024 fillers in all are needed
        // before first is evicted.
        assertEquals(1024, added);
        // Evicting a downloaded entry deletes its file and reports DELETED with that path.
        assertEquals(path, await(ACS + "DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
    }
}
