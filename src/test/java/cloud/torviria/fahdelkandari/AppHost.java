/*
 * Keeps one Service per class name in a single map used for both binding and starting. The
 * constructor builds the two bound services and registers their binders. runUntil builds any other
 * service the first time the app starts it, then reuses it. Tests register activity controllers
 * through screen so close can end them, and read started for the order of starts.
 */
package cloud.torviria.fahdelkandari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part for the app under Robolectric: the podcast server's stand-in is up, every
 * medium plays for a minute, bindService hands over the app's bound services, and each service the app
 * starts runs, one instance per class, as the system would run it. close() ends the screens and services, as
 * the system does, so none of them answers the next test's broadcasts.
 */
final class AppHost {
    static final String X = "cloud.torviria.fahdelkandari.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> started = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Grows with every start, so each onStartCommand gets a new id, as the system gives.
     */
    private int startId;

    AppHost() throws Exception {
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // a new process: the registry outlives a test
        TestServer.start();
        // Every source reports 60000 ms of length and no preparation delay, so players prepare at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bound(AudioService.class, X + "audio.action.START", X + "audio.action.PLAY");
        bound(AudioCacheService.class, X + "AudioCache.action.START");
    }

    private void bound(Class<? extends Service> type, String... actions) {
        // Built before any bind so the same instance answers bindService and any later start of
        // its class.
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(name), name, service.onBind(null));
        }
    }

    <T extends Activity> ActivityController<T> screen(ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    void close() {
        // Pause, stop and destroy follow the order the lifecycle requires.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        for (Service service : services.values()) service.onDestroy();
        // Messages posted during teardown run now instead of inside the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /** Runs the main looper and the started services until done answers true; fails after ten seconds. */
    void runUntil(BooleanSupplier done) throws Exception {
        // 1000 rounds with 10 ms sleeps give the ten-second limit; idling time adds to it.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Drains every start queued so far, including starts made by services run in this same
            // loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String type = intent.getComponent().getClassName();
                started.add(type.substring(X.length()) + " " + intent.getAction());
                Service service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(type).asSubclass(Service.class)).create().get();
                    services.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
                // Idles after each start, so that start's posts and broadcasts are handled before
                // the next start.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked only once the queue is empty, so done sees the effects of every start.
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the app did not get there; services started: " + started);
    }
}
