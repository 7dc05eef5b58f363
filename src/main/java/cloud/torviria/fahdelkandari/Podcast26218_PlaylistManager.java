/*
 * Loads, expands and saves a podcast playlist on the IntentService worker thread. Results go out
 * as local broadcasts, and each status change is stored in shared preferences. onHandleIntent
 * dispatches on the action: LOAD reads a file and checks its age, EXPAND rebuilds the current
 * playlist with tracks from resource arrays, and SAVE writes the current playlist. The static
 * currentPlaylist links the actions: LOAD and EXPAND set it, EXPAND and SAVE read it, so these
 * fail with an error until a load succeeds or setCurrentPlaylist is called. CANCEL is acted on in
 * onStartCommand, on the calling thread, by setting flags that the worker checks after loading or
 * expanding.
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

public class Podcast26218_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, but extras use the different EXTRAS_PREFIX, so
	 * senders and receivers must use these constants rather than rebuilding the strings.
	 */
	private static final String ACTIONS_PREFIX = "cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.";
	private static final String EXTRAS_PREFIX = "cloud.torviria.fahdelkandari.PlaylistManager.";
	private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String SHARED_PREFS_NAME = "cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	/**
	 * 86,400,000 ms, which fits in an int. It is the max age used when a LOAD intent has no
	 * max-age extra.
	 */
	static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Static, so a loaded playlist outlives this service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader, builder, cancelled and status fields are volatile because onStartCommand and
	 * onDestroy write them on the main thread while onHandleIntent reads them on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast26218_PlaylistManager() {
		super("Podcast26218_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, so any readable file loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String fname) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast26218_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fname);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, cancelled or unreadable. The
	 * reason is left in status.
	 */
	private Playlist loadPlaylist(String fname, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fname);
				// A cancel without an exception leaves status unchanged, still LOADING
				// when called from onHandleIntent.
				if (!loader.isCancelled() && !loader.isCanceling()) {
					// loaded
					long age = now - loader.saveTimestamp;
					// A nonpositive maxAge skips the check. With a one-day maxAge, a file saved 25
					// hours ago has age 90,000,000 > 86,400,000 and is STALE; a save timestamp
					// later than now gives a negative age and is also STALE.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads what setStatus persisted, so other components can query the status without binding to
	 * the service; with no stored key the answer is UNKNOWN.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			String sStatus = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	
	/**
	 * Lets another component supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist cur) {
		currentPlaylist = cur;
	}
	
	private void savePlaylist(Playlist playlist, String fname) {
		// A missing or empty name fails at once, before any file work, and the error broadcast
		// carries no filename.
		if (playlist == null || fname == null || "".equals(fname)) {
			// error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel now targets the save; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fname);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fname);
			} catch (IOException e) {
				e.printStackTrace();
				// error
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fname, null);
			}
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so the static is* helpers see the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStoredStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Podcast26218_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStoredStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * The reason sent is the status field, so callers must call setStatus first; every caller here
	 * does.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(Podcast26218_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is delivered, so all broadcast
		// helpers can rely on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running load or save is otherwise marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (builder != null && (builder.isExpanding() || builder.isCancelling())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole load, including
				// the empty-filename failure path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to intents not built by createLoadIntent, which
				// always puts 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Podcast26218_PlaylistManager.ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and overrides any result, whether it
					// came from the flag, the loader or a builder left by an earlier EXPAND.
					if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(Podcast26218_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before reading id for the broadcast.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						// not loaded
						Intent localIntent = new Intent();
						localIntent.setAction(Podcast26218_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers get the reason here: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING after a silent cancel.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist already in currentPlaylist, which supplies the id and
				// metadata for the rebuilt playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					Playlist expanded = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one passes this test, so
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel can reach it. Only the tracks come
							// from the four resource arrays; description, image, author, link and
							// detail class are copied from the current playlist.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (builder != null) {
								String[] tracks = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;
								builder.link = playlist.link;
								builder.detailActivityClassName = playlist.detailActivityClassName;
								expanded = builder.addTracks(tracks, titles, descriptions, types).build();
							}
						}
					}
					// Checked after build, so a cancel during addTracks wins over a finished
					// result.
					if (builder != null && builder.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced, so the
						// broadcast id is that of the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(Podcast26218_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						// When saving follows, status goes EXPANDED, then SAVING, then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else if (!cancelled) {
						// error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist, which stores SAVING again or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect while the worker is still busy.
		// cancelled is never cleared, so later LOAD and EXPAND intents in this instance report
		// cancellation.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the other is* helpers, this reads the persisted status and not a live service field.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
