/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist from a file,
 * EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step is recorded through setStatus, which keeps a volatile
 * field and a SharedPreferences copy in step, so other components can poll it through the static
 * getStatus helpers. Results go out as local broadcasts. A loaded or expanded playlist replaces
 * the static currentPlaylist, which EXPAND and SAVE use as input, so a LOAD or setCurrentPlaylist
 * must come first. A CANCEL intent is handled in onStartCommand on the main thread and flags the
 * running loader or builder.
 */
package cloud.torviria.fahdelkandari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Holds a reference to the current Playlist, and loads, expands and saves it.
 * Should only be used through an Intent; results are sent as local broadcasts.
 */
public class Podcast35213_PlaylistManager extends IntentService {
    // Playlist status is maintained both in SharedPreferences, and in the private field status.
    // Intent receivers can query the SharedPreferences with getStatus().
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and builder of the job in progress. They are volatile because onStartCommand and
     * onDestroy read them on the main thread to cancel, while onHandleIntent assigns them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and is shared through
     * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any onHandleIntent; every broadcast helper depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Podcast35213_PlaylistManager() {
        super("Podcast35213_PlaylistManager");
    }

    /**
     * Builds a LOAD intent aimed at this service. The max age of 0 makes loadPlaylist accept the
     * file however old its save timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                "cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.action.LOAD",
                null,
                context,
                Podcast35213_PlaylistManager.class
        );
        intent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Always reload playlist

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, too old or the
     * load was cancelled. Whenever it is non-null, status is FRESH and AudioService has already
     * been told. Example with maxAgeMillis 86400000: a file saved 3600000 ms ago has age 3600000
     * and is accepted; one saved two days ago is STALE; one whose timestamp lies in the future
     * gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(final String inFilename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The clock is read before loading, so age is measured from when the request
                // started, not from when reading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, inFilename);

                // On a cancelled or cancelling load no status is set here. It stays LOADING, null
                // is returned, and onHandleIntent decides what to report.
                if (!loader.isCancelled() && !loader.isCanceling()) {
                    final long age = now - loader.saveTimestamp;
                    if (maxAgeMillis <= 0L || (age > -1L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status of the PlaylistManager as stored in SharedPreferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Reading SharedPreferences instead of the service field lets this work from any
        // component, even when the service is not running. The stored string is written by
        // putStatus via name(), and valueOf throws IllegalArgumentException if it names no
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix matches the start of this class's action and broadcast names. The extra keys
     * start differently and do not match it.
     */
    public static String getPackagePrefix() {
        return "cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports either SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error
     * broadcast. A null playlist, a null or empty filename, or an IOException all end in the error
     * tail. The success path returns early and never reaches it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // setStatus runs first so that broadcastError picks ERROR_SAVING up from the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit is synchronous, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the PlaylistManager's status in SharedPreferences.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }


    /**
     * The status extra is taken from the field, so callers must set the failure status first.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * isLoading also counts EXPANDING, and isBusy counts SAVING and EXPANDING. All three read the
     * stored status through getStatus.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load still in progress is marked cancelled and a running expansion is cancelled, but a
     * save is left to finish.
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null && (builder.isExpanding() || builder.isCancelling())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day
            final long maxAgeMillis = intent.getLongExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty filename fails at once; a null filename is then left out of the
            // error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist assigns loader, which the check below reads. Cancellation is checked
            // before the null result so a cancelled load is reported as CANCELLED_LOADING, not as
            // PLAYLIST_NOT_LOADED.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Loading may have been cancelled meanwhile
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Playlist could not be loaded
            if (playlist == null) {
                final Intent localIntent = new Intent();
                localIntent.setAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers why the load failed: NOT_FOUND, STALE or
                // ERROR_LOADING, or LOADING when the loader was cancelling but not yet cancelled.
                localIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(localIntent);

                // Playlist was successfully loaded
            } else {
                // Broadcast that playlist has been successfully loaded
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist already get the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", filename);
                    localIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }

        } else if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is stored first, so isLoading and isBusy report true for the whole
            // expansion.
            setStatus(PlaylistStatus.EXPANDING);

            // Exit immediately if there is no playlist, because that is our data source
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;

                // Each id defaults to 0 when its extra is absent. Resources.getStringArray throws
                // NotFoundException for an id that names no string-array, so all four extras must
                // be supplied.
                final int filesResId = intent.getIntExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check; if saving is requested, savePlaylist
                // then reports ERROR_SAVING after the expansion.
                final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Expansion was cancelled before it started
                Playlist expandedPlaylist = null;
                // A CANCEL received before this point skips the build. expandedPlaylist stays
                // null, and because cancelled is true the final failure branch stays silent, so
                // only one error broadcast goes out.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }

                // Exit if playlist is null
                else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {

                        // The builder starts from the current playlist's id and title. The lines
                        // below copy its other metadata so the expanded playlist keeps it. Tracks
                        // come from the four parallel resource arrays.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            builder.detailActivityClassName = playlist.detailActivityClassName;

                            // Expand playlist
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Playlist expansion was cancelled
                if (builder != null && builder.isCancelled()) {
                    // A builder cancelled during addTracks or build wins over any result and is
                    // reported as CANCELLED_EXPANDING.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    // Playlist expansion was successful
                } else if (expandedPlaylist != null) {
                    // AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is broadcast. The optional save runs last, on the expanded
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast that playlist has been successfully expanded
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }

                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                    // Playlist expansion failed
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so an EXPAND before a LOAD
                // or setCurrentPlaylist ends here.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.action.SAVE".equals(action)) {
            // With no current playlist, or a null or empty filename, savePlaylist turns this
            // SAVING into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. A
     * CANCEL therefore takes effect while a job is running instead of waiting behind it.
     * super.onStartCommand still queues the CANCEL intent, which onHandleIntent ignores because it
     * matches no action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel command
        if (intent != null) {
            String action = intent.getAction();
            if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
