/*
 * Shows a podcast's episodes in a RecyclerView and controls playback, downloads and ringtone
 * setting through two bound services and a playlist manager service. onCreate either builds a
 * fixed playlist from resource arrays or asks the playlist manager to load or expand one. The
 * result arrives as a local broadcast to PlaylistManagerReceiver, which installs it in the
 * playlist field and hands it to the audio service. onStart binds the audio and cache services and
 * registers four local receivers, and onStop undoes each step, so binding and registration last
 * from start to stop. The playlist, audioService and cacheService fields are shared by the context
 * menu, the transport buttons, the receivers and CacheRefreshTask, which reconciles cache entries
 * with files on disk and with the player's state off the main thread. Track info flows through
 * showDialog: the progress dialog starts a background fetch in onPrepareDialog, and its listeners
 * post the switch to the info dialog through the handler.
 */
package cloud.torviria.fahdelkandari;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, episode-click and episode-menu listener, which is why refreshList
 * passes this three times to the EpisodeListAdapter constructor.
 */
public class Podcast35213 extends AndromoActivity
	implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener {

	/**
	 * Context-menu group ids, one per action. Every menu item also carries the track index as its
	 * item id, which onContextItemSelected reads back. The ringtone, notification and alarm ids
	 * double as permission request codes in saveWithPermission and onRequestPermissionsResult, so
	 * they must stay distinct from other request codes used here.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACKINFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; the
	 * progress dialog is removed with removeDialog, so each showDialog call builds it again.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_SET_RINGTONE = 50;

	/**
	 * Static, so the value is shared by every instance of the activity; it gates the download and
	 * download-and-play entries of the episode context menu.
	 */
	private static boolean cacheDownloadEnabled;

	private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Last status message put in the track title view; it is saved in onSaveInstanceState and
	 * shown again in onCreate, so it survives recreation.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The requested flag is set just before bindService and the bound flag once the connection
	 * arrives. onStart checks both so a second bind is never issued while one is pending, and
	 * onStop unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Replaced each time a new refresh starts (service connections and the cache LOADED
	 * broadcast); onStop cancels only the task held here at that moment.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Inflated once in onCreateDialog and filled in onPrepareDialog. The track fields below are
	 * written by the info listeners and showTrackInfo, read by onPrepareDialog and saved and
	 * restored across recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose info is being fetched; it is non-null while the progress dialog is up. It is
	 * saved as a parcelable, and a restored non-null value makes onCreate treat track info as
	 * showing.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata failed to load. isChangedHtml compares against
	 * it, so the same stream is not queried again and gets an empty info dialog instead. Declared
	 * volatile so a write from a listener callback is visible on other threads.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the track arrays must be expanded by the playlist manager; it decides between
	 * loading and building the playlist in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and audio service are ready; refreshList and
	 * the audio connection clear it after acting, so it fires at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains the instance, cleared on every pause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the refresh item is in the options menu; startProgress expands its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a startProgress call made before the menu existed, so onCreateOptionsMenu can replay
	 * it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the menu; saved across recreation and set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its OK button and cancel both clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list; it is replaced by the playlist manager broadcasts, or by the
	 * service's own instance when the two match on connect.
	 */
	private Playlist playlist;

	private MetadataListener metadataListener;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private int toolbarColor;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo and the share text uses it to get
	 * the app name.
	 */
	int themeColor = -1;

	/**
	 * Menu group and track index of a ringtone, notification or alarm request waiting on a
	 * permission; -1 means none. Each path through the permission dialogs and results resets both
	 * to -1 when it finishes.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * One toast is reused by setRepeatMode so quick repeated taps replace its text rather than
	 * queueing several toasts.
	 */
	private Toast toast = null;

	private int lastPositionX = -536870913;
	private int lastPositionY = -536870913;

	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor during construction, so it posts to the main
	 * thread's looper; it moves dialog changes from the track info callbacks onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, either on service connect or in refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service, bound in onStart and in playTrack. On connect it reconciles
	 * the activity's playlist with the service's, starts a cache refresh and performs any pending
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference; the cast requires that the
			// bound service is an AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			// Nothing is reconciled until a playlist exists; a playlist that arrives later is
			// attached in PlaylistManagerReceiver.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// If the service already holds a matching non-empty playlist, the activity adopts
				// the service's instance so the current index and player state come from the
				// service. An empty or null service playlist is replaced by ours. A different
				// non-empty playlist is left alone in the service.
				if (playlist != null && playlist.size() != 0) {
					if (Podcast35213.this.playlist.isSameAs(playlist)) {
						Podcast35213.this.playlist = playlist;
						// Player type 2 is the same value sent as the PLAYER_TYPE extra in every
						// intent this activity sends to the audio service.
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(playlist);
					}
				} else {
					audioService.setPlaylist(Podcast35213.this.playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				// Starts reconciling cache statuses against the service's now-known playlist and
				// state.
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null) cacheRefreshTask.execute();
				// An explicit AutoPlayTrack wins over the generic pending autoplay of track 0;
				// both are cleared so the autoplay runs only on the first connect.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Rebuilds the options menu because the visibility of goto_current_track depends on
			// audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Connection to the cache service, bound in onStart after it is also started, so it keeps
	 * running after unbinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first and then this activity's own cache file is
			// merged into it; onStart repeats the same pair when the service is already bound.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast35213_cache.dat");

			// Re-enables caching on the audio service only when it is playing this activity's
			// playlist.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			// The adapter uses the cache service as its listener to show download state per row.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheListener(cacheService);

			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) cacheRefreshTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Also detaches the adapter so it stops querying a service that is gone.
			cacheBound = false;
			metadataListener = null;

			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheListener(null);
		}
	};

	/**
	 * Each run applies the current blinkVisible value to the elapsed-time view and then flips it,
	 * so successive runs alternate visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and elapsed time. A position of -1 is shown as
	 * 0:00. It reposts itself every 1000 ms only while the service reports playing, so one run
	 * after playback stops ends the cycle.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						// The elapsed-time view is looked up lazily, because onStop does not keep
						// a reference to the layout's view.
						if (timeCurrentView == null) {
							timeCurrentView = findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.format(position));
						}
					} else {
						seekBar.setProgress(position);

						if (timeCurrentView == null) {
							timeCurrentView = findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps createPlayIntent for PendingIntent.getService. Distinct request codes keep pending
	 * intents for different tracks from replacing one another, since intents that differ only in
	 * extras would otherwise match.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, track, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type, the playlist id
	 * when there is a playlist, the manager's package prefix and the title when non-empty.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title) {
		Intent intent = new Intent("cloud.torviria.fahdelkandari.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.TRACK_INDEX", track);
		intent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra(
			"cloud.torviria.fahdelkandari.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast35213_PlaylistManager.getPackagePrefix()
		);
		if (title != null && !title.isEmpty()) {
			intent.putExtra("cloud.torviria.fahdelkandari.extra.TITLE", title);
		}
		// A nested pending intent that starts the playlist manager's load of the saved playlist
		// file; it gets a fresh request code from RequestCodes.next().
		Intent loadIntent = Podcast35213_PlaylistManager.createLoadIntent(context, "Podcast35213_playlist.json");
		intent.putExtra(
			"cloud.torviria.fahdelkandari.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0)
		);
		return intent;
	}

	/**
	 * Lower-cases the activity type and adds a suffix, giving podcast_event.
	 */
	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored. The detail activity receives only the track index, so the
	 * playlist is first published as the manager's current playlist for it to read.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) return;

		Intent intent = new Intent(this, Podcast35213_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast35213_PlaylistManager.setCurrentPlaylist(playlist);

		// The activity start is wrapped in PendingActivityStart and handed to
		// AdManager.showInterstitial.
		AdManager.showInterstitial(this, new PendingActivityStart(this, intent));
	}

	/**
	 * Builds the episode context menu. Each entry uses its action as the group and the track index
	 * as the item id. An invalid index returns before anything is added, so the menu stays empty.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;

		boolean currentTrackIsPlaylist;
		boolean trackIsCurrentTrack;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Download, stream, playback and delete entries all depend on the bound cache service;
		// without it only track info and share are offered.
		if (cacheService != null) {
			// Remote items that are not local files and not yet cached take this branch; local or
			// cached items take the else branch, which reads the playlist's own player state.
			if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
				if (cacheDownloadEnabled) {
					String key = item.uri;
					CacheItem.CacheStatus status;
					// Downloading is allowed unless the item is queued, downloading, downloaded or
					// playing. For example a STREAMING item may be downloaded, but the check below
					// hides download-and-play for it.
					boolean canDownload = !(cacheService == null
						|| (status = cacheService.getStatus(key)) == CacheItem.CacheStatus.QUEUED
						|| status == CacheItem.CacheStatus.DOWNLOADING
						|| status == CacheItem.CacheStatus.DOWNLOADED
						|| status == CacheItem.CacheStatus.PLAYING);
					if (canDownload) {
						if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(
								MENU_GROUP_DOWNLOAD_AND_PLAY,
								position,
								0,
								R.string.audio_context_menu_download_and_play
							);
						}

						menu.add(
							MENU_GROUP_DOWNLOAD,
							position,
							0,
							R.string.audio_context_menu_download
						);
					}
				}

				// Cancel appears only while the item's status is DOWNLOADING.
				String key = item.uri;

				boolean isDownloading = cacheService != null
					&& cacheService.getStatus(key) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading) {
					menu.add(
						MENU_GROUP_CANCEL_DOWNLOAD,
						position,
						0,
						R.string.audio_context_menu_cancel_download
					);
				}

				key = item.uri;

				boolean canStream;
				CacheItem.CacheStatus status;
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				canStream = !(cacheService == null
					|| (status = cacheService.getStatus(key)) == CacheItem.CacheStatus.STREAMING
					|| status == CacheItem.CacheStatus.DOWNLOADING
					|| status == CacheItem.CacheStatus.DOWNLOADED
					|| status == CacheItem.CacheStatus.PLAYING);

				if (canStream) {
					menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// play&pause only if playlist
				currentTrackIsPlaylist = audioService != null
					&& playlist.isSameAs(audioService.getPlaylist());
				// Current-track status requires the service to hold this playlist and the
				// playlist's current index to equal this position, so audioService is non-null
				// whenever trackIsCurrentTrack is true.
				trackIsCurrentTrack = currentTrackIsPlaylist
					&& playlist.isCurrentIndex(position);

				// pause only if playing
				if (trackIsCurrentTrack && audioService.isPlaying()) {
					menu.add(
						MENU_GROUP_PAUSE,
						position,
						0,
						R.string.audio_context_menu_pause
					);
				}
				// stop only if playing or paused
				if (trackIsCurrentTrack
					&& (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

					// For the current track, rewind depends on the live player position.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(
							MENU_GROUP_REWIND,
							position,
							0,
							R.string.audio_context_menu_rewind
						);
					}
				} else {
					// For any other track, rewind depends on the progress the cache service stored
					// for its uri; only a positive value adds the entry.
					int progress = cacheService.getProgress(item.uri);
					if (progress > 0)
						menu.add(
							MENU_GROUP_REWIND,
							position,
							0,
							R.string.audio_context_menu_rewind
						);
				}
			} else {
				// Local or cached items decide on playlist.playerState rather than asking the
				// service.
				currentTrackIsPlaylist = audioService != null
					&& playlist.isSameAs(audioService.getPlaylist());
				trackIsCurrentTrack = currentTrackIsPlaylist
					&& playlist.isCurrentIndex(position);
				AudioService.PlayerState state = playlist.playerState;
				// Play is offered unless this exact track is the current one and playing. For
				// example, a current track in the paused state gets play, stop and rewind when its
				// position is above zero.
				if (!trackIsCurrentTrack || state != AudioService.PlayerState.Playing) {
					menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				// pause and stop only if playlist
				if (trackIsCurrentTrack) {
					// Preparing counts as playing for pause, so a track still loading can be
					// paused.
					if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
						menu.add(
							MENU_GROUP_PAUSE,
							position,
							0,
							R.string.audio_context_menu_pause
						);
					}
					// Any state other than Stopped, including paused or preparing, offers stop.
					if (state != AudioService.PlayerState.Stopped) {
						menu.add(
							MENU_GROUP_STOP,
							position,
							0,
							R.string.audio_context_menu_stop
						);
					}

					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(
							MENU_GROUP_REWIND,
							position,
							0,
							R.string.audio_context_menu_rewind
						);
					}
				} else {
					int progress = cacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(
							MENU_GROUP_REWIND,
							position,
							0,
							R.string.audio_context_menu_rewind
						);
					}
				}
				// Delete is offered only for items with a cached file.
				if (item != null && cacheService.isCached(item.uri)) {
					menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Track info is added for every valid position, and share is added when shareEnabled is
		// set, whether or not the cache service is bound.
		menu.add(MENU_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);

		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35213_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper shared by all instances, passing the style name it
		// expects.
		return sActivityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns from the system write-settings screen. If the permission is now granted and a
	 * request is pending, it continues to the storage permission step in saveWithPermission;
	 * otherwise it drops the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SET_RINGTONE) {
			if (canWriteSettings()) {
				// Both pending values must be set, because the group selects the sound type and
				// the track selects the item.
				if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1) {
					saveWithPermission(pendingPermissionGroup, pendingPermissionTrack);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionTrack = -1;
			}
		}

		// Every result, including this one, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int viewId = view.getId();

		// Play hands this activity's playlist to the service and starts it with the playlist's
		// current index, or 0 without a playlist; startService keeps playback going beyond the
		// binding.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);

				intent.putExtra(
					"cloud.torviria.fahdelkandari.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0
				);

				intent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYER_TYPE", 2);

				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// When the service is playing this playlist, the service moves to the previous track;
			// otherwise only the local current index moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.PlaylistTrigger.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
				Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
				return;
			}
			Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
			getString(R.string.audio_shuffle_is_off);
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap advances the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
			// with no playlist the mode is read as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches context menu choices built by onCreateEpisodeContextMenu, where the item id is
	 * the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int track = item.getItemId();

		// An item id of -1 means the item did not come from the episode menu, so it goes to the
		// superclass.
		if (track == -1) return super.onContextItemSelected(item);

		int group = item.getGroupId();
		Intent cacheIntent;
		AudioItem audioItem;
		boolean isCurrentTrack;
		switch (group) {
			// Only records the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog, which reads gettingTrackItem.
			case MENU_GROUP_TRACKINFO:
				if (playlist != null) {
					audioItem = playlist.getItem(track);
					if (audioItem != null) {
						gettingTrackItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Setting a sound needs two permissions in turn: write-settings first, requested
			// through the system screen when missing, then storage in saveWithPermission. The
			// group and track travel through the pending fields until one of them finishes.
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(MENU_GROUP_RINGTONE, track);
					} else {
						requestWriteSettings(MENU_GROUP_RINGTONE, track);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(MENU_GROUP_NOTIFICATION, track);
					} else {
						requestWriteSettings(MENU_GROUP_NOTIFICATION, track);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(MENU_GROUP_ALARM, track);
					} else {
						requestWriteSettings(MENU_GROUP_ALARM, track);
					}
				}
				break;
			// Shares the chosen item's listening text as plain text, falling back to the app name
			// when the item gives no text.
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(track);
						if (shareItem != null) {
							String altTitle = getListeningToText(shareItem);
							if (altTitle.length() == 0) {
								altTitle = getString(
									R.string.listening_to,
									AppInfo.getAppName(this, themeColor)
								);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, altTitle);
						} else {
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only remote items that are not live streams can be downloaded and then played.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code per download keeps each queued download's autoplay
						// intent separate, so an earlier one is not replaced.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = createPlayPendingIntent(
							this,
							playlist,
							track,
							audioItem.title,
							requestCode
						);
						if (playIntent != null) {
							// A bound cache service receives the pending intent directly;
							// otherwise an explicit DOWNLOAD intent with the uri, an autoplay flag
							// and the pending intent starts the service.
							if (cacheService != null) {
								cacheService.downloadWithOptions(
									audioItem.uri,
									false,
									true,
									playIntent
								);
							} else {
								cacheIntent = new Intent(
									"cloud.torviria.fahdelkandari.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								cacheIntent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY", true);
								cacheIntent.putExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY_INTENT", playIntent);

								startService(cacheIntent);
							}

							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			// Same path as download-and-play but with autoplay off and no play intent.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							cacheIntent = new Intent(
								"cloud.torviria.fahdelkandari.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							cacheIntent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY", false);

							startService(cacheIntent);
						} else {
							cacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the choice does nothing.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(track);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream and play share playTrack; the cache service decides between streaming and
			// playing the cached file.
			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY:
				playTrack(track);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen track is the one the service is on for this
			// playlist; otherwise the choice does nothing.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// For the current track the player seeks to 0 and the stored progress is reset. For
			// other tracks only the stored progress is reset, which needs the cache service. The
			// list is redrawn only if something changed.
			case MENU_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(track), 0);
						}
						updateList = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(track), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// A bound cache service deletes at once; otherwise a DELETE intent with the uri starts
			// the service to do it.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					audioItem = playlist.getItem(track);
					if (audioItem != null) {
						if (cacheService == null) {
							cacheIntent = new Intent(
								"cloud.torviria.fahdelkandari.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							cacheIntent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", audioItem.uri);

							startService(cacheIntent);
						} else {
							cacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list, restores saved state, then builds the playlist directly or asks the
	 * playlist manager for it. The order matters: the restored track-info flags decide the max age
	 * passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts are used for all receivers registered in onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast35213_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, since the field is -1 only before the first assignment.
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		// True when the info dialog was open or a fetch was in flight when the activity was
		// destroyed.
		boolean restoringShowingTrackInfo;
		if (savedInstanceState != null) {
			restoringShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringShowingTrackInfo;

			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				restoringShowingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status message is shown again in the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringShowingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay track comes from the launching intent and is consumed by the service
			// connection or refreshList.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 starts disabled on every creation; only an explicit AutoPlayTrack
		// triggers playback.
		autoPlayPending = false;

		// If the manager is not already loading, an expandable playlist is requested from it and a
		// fixed one is built at once from the four resource arrays.
		if (!Podcast35213_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Podcast35213_track_types,
				R.array.Podcast35213_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms, 24 hours, for a normal start and 0 when the track
				// info dialog is being restored.
				long maxAge = 0L;
				if (!showingTrackInfo && !restoringShowingTrackInfo) {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				// The fixed playlist uses the same id and settings as the one seeded in
				// expandPlaylist, and it is shown immediately through refreshList.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast35213/podcast_playlist_1";
				builder = builder.addTracks(
					this,
					R.array.Podcast35213_track_files,
					R.array.Podcast35213_track_titles,
					R.array.Podcast35213_track_descriptions,
					R.array.Podcast35213_track_types
				);
				builder.advanceMode = Playlist.AdvanceMode.MANUAL;
				builder.playOrder = getPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "cloud.torviria.fahdelkandari.Podcast35213_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, only a fresh start recomputes expandability; on
			// recreation the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast35213_track_types,
					R.array.Podcast35213_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh progress again if the manager is still expanding.
			if (Podcast35213_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		// The display rotation is captured once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Creates the two dialogs. The info dialog's view is kept in trackInfoView for onPrepareDialog
	 * to fill, and the progress dialog's cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case DIALOG_TRACK_INFO:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// Inflated without a parent because the dialog builder attaches it.
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

				builder.setTitle(R.string.track_info_dialog_title);

				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Clearing the flag stops onPrepareDialog from filling the dialog and
						// makes onSaveInstanceState skip the scroll position.
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				result = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;

				dialog.setMessage(getString(R.string.getting_track_info));

				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Only an active fetch is cancelled; the dialog is then removed so the
						// next showDialog builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							gettingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Builds the options menu. Share is forced into the toolbar when shareMenuVisible is set and
	 * removed otherwise. The refresh item is kept only when a refresh action is needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a startProgress call made before the menu existed.
			if (progressPending) startProgress();
		} else {
			// Clearing the field makes later startProgress calls record a pending request rather
			// than expand a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track info fetch and drops the service reference that onServiceDisconnected
	 * leaves in place.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu. Unhandled ids, and the shuffle items, fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// Opens the detail screen for the current track only when the service holds this
			// playlist and it has a current index; otherwise a toast explains there is no current
			// track.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isCurrentService && index != -1) {
						intent = new Intent(this, Podcast35213_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);

						// The detail activity reads the playlist from the manager, so it is
						// published before the start.
						Podcast35213_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
						return true;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// The scroll position is saved before expansion so refreshList can restore it when the
			// new playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				return true;
			// Each repeat item needs a playlist; without one it falls through to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			// Prefers the service's now-playing text, then this playlist's current item, then the
			// app name. For example, now-playing text Ep 1 with current uri u gives listening_to
			// for Ep 1, then a space, then u.
			case R.id.share:
				String altTitle = "";
				if (audioService != null && audioService.hasNowPlaying()) {
					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder text is not treated as a real track name.
					if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
						altTitle = getString(R.string.listening_to, trackName);
					}

					// The uri is appended even when there was no usable now-playing text.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (altTitle.length() > 0) altTitle = altTitle + " ";
						altTitle = altTitle + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// getCurrentIndex is checked first so getCurrentItem is only called when there
					// is a current track.
					altTitle = getListeningToText(playlist.getCurrentItem());
				}

				// Falls back to the app name whenever no track text was found.
				if (altTitle.length() == 0) {
					altTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, altTitle);
				startActivity(intent);
				return true;
			case R.id.shuffle_mode_off: {
				Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
				break;
			}
			// Stop is always consumed, even with no bound service.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and player state on every pause, so they survive the activity being
	 * killed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills the info dialog from the track fields, or, for the progress dialog, starts the fetch
	 * for gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Skips filling when the dialog is being prepared without an open info session or
			// before its view exists.
			if (!showingTrackInfo || trackInfoView == null) return;

			TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				// An empty or missing title shows the track_has_no_title text. Each of the other
				// fields shows its heading, divider and text only when non-empty and hides all
				// three otherwise.
				titleTextView.setText(
					(trackTitle != null && trackTitle.length() > 0) ? trackTitle
					: getString(R.string.track_has_no_title)
				);
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);

				if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);

				if (artistTextView != null) {
					artistTextView.setText(trackArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);

				if (artistLineView != null) artistLineView.setVisibility(View.GONE);

				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);

				if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);

				if (albumTextView != null) {
					albumTextView.setText(trackAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);

				if (albumLineView != null) albumLineView.setVisibility(View.GONE);

				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);

				if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);

				if (yearTextView != null) {
					yearTextView.setText(trackYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);

				if (yearLineView != null) yearLineView.setVisibility(View.GONE);

				if (yearTextView != null) yearTextView.setVisibility(View.GONE);
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);

				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);

				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);

				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);

				if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);

				if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);

				if (descriptionTextView != null) {
					descriptionTextView.setText(trackDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout has measured the new
					// description text; scrolling earlier would use the old content height.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);

				if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);

				if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is copied to a final local so the listeners below can use it after the
			// field is cleared.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams get stream metadata instead of file tags. A uri that failed last
				// time skips the fetch and shows the dialog with empty metadata.
				if (item.type.isLiveStream()) {
					if (isChangedHtml(item.uri)) {
						gettingTrackItem = item;

						MetadataResultListener listener = new MetadataResultListener() {
							@Override
							public final void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public final void onMetadataFailed() {
								// Recording the failed uri makes isChangedHtml return false for it
								// next time.
								lastBad7Html = item.uri;
								showTrackInfo(item, StreamMetadata.none());
							}
						};

						// The task is stored so cancelling the progress dialog or onDestroy can
						// cancel it.
						MetadataLoadTask task = new MetadataLoadTask(listener);

						trackInfoTask = task;

						task.execute(item.uri);
						return;
					}

					showTrackInfo(item, StreamMetadata.none());
					return;
				}

				// Non-live items load file tags; asset items open a descriptor and other items
				// pass their uri.
				gettingTrackItem = item;

				TrackInfoResultListener listener = new TrackInfoResultListener() {
					@Override
					public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
						// The task and item fields are cleared at once; all dialog and field
						// changes are posted to the handler so they run on the main thread.
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									trackTitle = trackInfo.title;
									trackAlbum = trackInfo.album;
									trackArtist = trackInfo.artist;
									trackYear = trackInfo.year;
									// File tracks have no stream statistics, so that section stays
									// hidden.
									trackShoutcast = "";
									trackDescription = trackInfo.description;

									trackInfoScrollY = 0;

									showingTrackInfo = true;

									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public final void onTrackInfoFailed() {
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									// On failure the dialog still opens with the item's title and
									// an unable_to_get_track_info description.
									trackTitle = item.title;
									trackAlbum = "";
									trackArtist = "";
									trackYear = "";
									trackShoutcast = "";
									trackDescription = getString(R.string.unable_to_get_track_info);

									trackInfoScrollY = 0;

									showingTrackInfo = true;

									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				// Asset paths are prefixed with the playlist's audio folder when it is non-empty;
				// for example folder audio and uri ep1.mp3 give audio/ep1.mp3.
				if (item.isAsset()) {
					AssetFdTrackInfoTask assetTask = new AssetFdTrackInfoTask(listener);

					trackInfoTask = assetTask;

					try {
						String mediaFile = item.uri;
						String mediaFolder = playlist.audioFolder;
						String filename = (mediaFolder != null && !"".equals(mediaFolder))
							? mediaFolder + "/" + mediaFile : mediaFile;

						assetTask.execute(getAssets().openFd(filename));
					} catch (IOException e) {
						// A missing asset makes openFd throw IOException, which leads to the same
						// fallback dialog as a failed fetch.
						e.printStackTrace();

						trackInfoTask = null;

						gettingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									trackTitle = item.title;
									trackAlbum = "";
									trackArtist = "";
									trackYear = "";
									trackShoutcast = "";
									trackDescription = getString(R.string.unable_to_get_track_info);

									trackInfoScrollY = 0;

									showingTrackInfo = true;

									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
					return;
				}

				// Any other item is read from its uri by MediaInfoTask with the same listener.
				MediaInfoTask task = new MediaInfoTask(listener);

				trackInfoTask = task;

				task.execute(item.uri);
				return;
			}

			// No item means nothing to fetch, such as after a restore without one, so the progress
			// dialog is just removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and the playlist has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				enabled = isCurrentService && index != -1;
			}

			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group set in saveWithPermission. A grant sets the pending track
	 * as that sound type; a denial only clears the pending values.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				// An empty grant array, which can come from an interrupted request, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared on every result, including requests handled by the
		// superclass.
		pendingPermissionGroup = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * When coming back to a stopped activity with an expandable playlist, a status of EXPANDED
	 * triggers a new expansion and a status of SAVED reloads the file with a 24-hour max age. Any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();

			PlaylistStatus status = Podcast35213_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept through a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state, the refresh flags and the status text that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in flight is saved so the restored activity treats the info dialog as open.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the dialog is open; otherwise the key is absent
		// and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers that onStop releases.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The play mode is reloaded on each start so preference changes made elsewhere take
		// effect.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			// The bind intent uses the START action with the same player type as the play intents.
			Intent intent = new Intent("cloud.torviria.fahdelkandari.audio.action.START", null, this, AudioService.class);
			intent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is also started, not just bound, so it keeps running after onStop
		// unbinds. BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent cacheIntent = new Intent(
				"cloud.torviria.fahdelkandari.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class
			);

			startService(cacheIntent);

			bindService(
				cacheIntent,
				cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
			);
		} else if (cacheBound && cacheService != null) {
			// An already bound cache service reloads the shared file and merges this activity's
			// file, the same steps as on connect.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast35213_cache.dat");
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so registrations pair with start and stop.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.fahdelkandari.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.ERROR");
			// The default category does not stop delivery of the cache broadcasts, which are
			// matched by action.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Playback state, position, track, text and error broadcasts update the list and seek bar.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.fahdelkandari.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.fahdelkandari.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.fahdelkandari.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.fahdelkandari.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.fahdelkandari.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.fahdelkandari.SetRingtoneService.RINGTONE_SET");
			filter.addAction("cloud.torviria.fahdelkandari.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager results arrive here, including the playlist requested by onCreate,
		// onRestart or the refresh item.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves and releases everything set up in onStart, in order: playlist, refresh task, audio
	 * binding, adapter listener, cache save and binding, receivers, cached views and progress.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is idle.
		if (playlistExpandable && !Podcast35213_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		// Cancelling lets the background loop stop at its next isCancelled check.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinding is needed even when only requested, because a bind issued before the
		// connection arrives is still registered.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);

			audioBound = false;
			audioBindRequested = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheListener(null);

		// The cache is asked to save before the service reference is dropped a few lines below.
		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);

			cacheBound = false;
			cacheBindRequested = false;

			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again lazily after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action view and clears any pending progress.
		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// -1 means no color was found, in which case the previous toolbar color is kept.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True when the bound service holds a playlist that isSameAs this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True for a non-null uri other than the last failed one; for example after a failure on uri
	 * a, a gives false and b gives true.
	 */
	private boolean isChangedHtml(String sourceUri) {
		return sourceUri != null && !sourceUri.equals(lastBad7Html);
	}

	/**
	 * The field is read once into a local, and the service resolves the cache key to a file path
	 * before the existence check.
	 */
	private boolean isCachedFilePresent(String path) {
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Also stores the text so onSaveInstanceState can keep it; the view is looked up lazily.
	 */
	private void showStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise records a pending request
	 * that onCreateOptionsMenu replays.
	 */
	private void startProgress() {
		boolean needSetPending;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needSetPending = false;
		} else {
			needSetPending = true;
		}

		progressPending = needSetPending;
	}

	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Gives the play order used for new playlists and for playlists installed from the manager.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Applies the repeat mode to both the service and the playlist, then stores its name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);

		if (playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences settings = getSharedPreferences(
			"cloud.torviria.fahdelkandari.SoundBoardActivity",
			Context.MODE_PRIVATE
		);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());

				// commit writes synchronously, so the stored mode is in place when this method
				// returns.
				editor.commit();
			}
		}

		// A null or empty message shows nothing; the options menu path passes null.
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);

				toast.show();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio. Only when all pass does it start SetRingtoneService; each
	 * failure shows its own toast.
	 */
	private void setTrackAsSound(int track, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)
							),
							Toast.LENGTH_LONG
						).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					} else {
						// The service receives the item, the playlist's audio folder and the sound
						// type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("cloud.torviria.fahdelkandari.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("cloud.torviria.fahdelkandari.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("cloud.torviria.fahdelkandari.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)
				),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Maps a RingtoneManager sound type to its label for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Write-settings permission exists only from API 23; earlier versions count as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as available; only a device reporting PHONE_TYPE_NONE
		// has no phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Makes the track current in the playlist, then starts it on the service, resuming from stored
	 * progress.
	 */
	private void playTrack(int track) {
		if (playlist != null) playlist.setCurrentIndex(track);

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			// The item comes from the adapter, so without an adapter nothing plays, although the
			// current index was already changed.
			item = (AudioItem) adapter.getItem(track);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);

			intent.putExtra("cloud.torviria.fahdelkandari.extra.TRACK_INDEX", track);

			// Stored progress of zero or more becomes a SEEK_TO extra so playback resumes where it
			// stopped; a negative value starts from the service's default.
			if (cacheService != null) {
				int progress = cacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("cloud.torviria.fahdelkandari.extra.SEEK_TO", progress);
				}
			}

			startService(intent);

			// Forces the title view to be looked up again next time it is needed.
			trackTitleView = null;

			// Binding with the play intent covers the case where the service was not bound yet.
			if (!audioBound) {
				audioBindRequested = true;

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Builds the share text. For example, title "Intro", artist "Host", album "Show", no date and
	 * uri "u" give "Intro (Host, Show) u" inside listening_to. Without a title only the uri is
	 * used, and with neither the text is empty, so callers fall back to the app name.
	 */
	private String getListeningToText(AudioItem item) {
		String message = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.date;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				// Parentheses are added only when at least one of artist, album or date exists,
				// with commas between the parts in that order.
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";

					if (hasArtist) {
						trackTitle = trackTitle + trackArtist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + trackAlbum;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and formatted by DateUtils
							// as an abbreviated date, the same in all three branches.
							Date date = DateParser.parse(trackYear);
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(
								this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
							);
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + trackAlbum;
						if (hasYear) {
							Date date = DateParser.parse(trackYear);
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(
								this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
							);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(trackYear);
						trackTitle = trackTitle + DateUtils.formatDateTime(
							this,
							date.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
						);
					}

					trackTitle = trackTitle + ")";
				}

				// trackTitle always holds the non-empty title here, so a single space always
				// separates it from the uri.
				if (trackTitle.length() > 0) trackTitle = trackTitle + " ";

				message = trackTitle + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}

		return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED, which excludes read-only mounts.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the pending request, then checks storage permission. With rationale it asks via a
	 * confirm dialog; without, it requests directly. Either way the result arrives in
	 * onRequestPermissionsResult. If already granted it sets the sound at once and clears the
	 * pending values.
	 */
	private void saveWithPermission(int menuGroup, int track) {
		pendingPermissionGroup = menuGroup;
		pendingPermissionTrack = track;

		final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this, writePermission);

		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending group is used as the request code so
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(
									Podcast35213.this,
									new String[] {writePermission},
									pendingPermissionGroup
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The negative button and any other choice drop the pending
								// request.
								pendingPermissionGroup = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(message, okListener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(
				this,
				new String[] {writePermission},
				menuGroup
			);
			return;
		}

		// Maps the menu group to a RingtoneManager type; any other group sets nothing.
		switch (menuGroup) {
			case MENU_GROUP_RINGTONE:
				setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION:
				setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM:
				setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionGroup = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the user to open the system write-settings screen for this app; the result comes back
	 * to onActivityResult with REQUEST_SET_RINGTONE.
	 */
	private void requestWriteSettings(int menuGroup, int track) {
		pendingPermissionGroup = menuGroup;
		pendingPermissionTrack = track;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package data points the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:cloud.torviria.fahdelkandari"));
						Podcast35213.this.startActivityForResult(intent, REQUEST_SET_RINGTONE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; back or
	 * outside-tap cancel goes to the cancel listener.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener
	) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Clears the fetch state at once, then posts a swap from the progress dialog to the info
	 * dialog built from the item and, when present, stream metadata.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;

		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// StreamMetadata.none() is compared by identity and means no metadata, so the
					// statistics section is left empty.
					if (metadata != null && metadata != StreamMetadata.none()) {
						String lineSeparator = System.getProperty("line.separator");

						// A non-empty stream title is shown under the item title after a blank
						// line.
						trackTitle = metadata.getStreamTitle().length() > 0
							? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
							: item.title;

						// The statistics text lists online status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						trackShoutcast = getString(
							metadata.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline
						)
							+ lineSeparator
							+ getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners
							)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = item.title;

						trackShoutcast = "";
					}

					// Stream items have no file tags, so artist, album and year stay hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isChangedHtml(item.uri);
				}
			});
		}
	}

	// Carries the service's current track and player state over to a newly loaded playlist.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without both a service and a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's playlist matches the old one, its index is not copied; only
				// the player state is carried over.
				if (!currentPlaylist.matches(playlist)) {
					// A service playing an unrelated playlist is left untouched and keeps its own
					// playlist.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// reports as current; otherwise the item is searched for in the new playlist,
					// first as an item and then by uri.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1
						|| !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index not found in the new playlist leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied whenever the service had a playlist, so the list shows the
				// right playing or paused marks.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// The service receives the new playlist even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Asks the playlist manager to expand the resource arrays into a playlist, save it to the
	 * playlist file and report back with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast35213_PlaylistManager.class
		);

		// The seeded playlist carries the id and modes the manager should use; it is published
		// before the service starts.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast35213/podcast_playlist_1";
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.playOrder = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "cloud.torviria.fahdelkandari.Podcast35213_Episode";

		Podcast35213_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
			"cloud.torviria.fahdelkandari.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast35213_track_files
		);

		intent.putExtra(
			"cloud.torviria.fahdelkandari.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast35213_track_titles
		);

		intent.putExtra(
			"cloud.torviria.fahdelkandari.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast35213_track_descriptions
		);

		intent.putExtra(
			"cloud.torviria.fahdelkandari.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast35213_track_types
		);

		intent.putExtra(
			"cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME",
			"Podcast35213_playlist.json"
		);

		// Asks the manager to save after expanding, so a later load finds the file.
		intent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The refresh progress stays on until PlaylistManagerReceiver stops it on EXPANDED or
		// ERROR_EXPANDING.
		startProgress();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist and listener, then
	 * restores the scroll position and runs any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		// The first adapter receives cacheService even if it is still null; the cache connection
		// sets it later.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new EpisodeListAdapter(
					this,
					this,
					this,
					playlist,
					cacheService,
					R.layout.podcast_list_row_podcast35213
				)
			);
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (cacheService != null) {
					adapter.setCacheListener(cacheService);
				}
			}
		}

		// Restores the list position saved by saveListPosition.
		restoreListPosition();

		// Autoplay waits until both the playlist and the service exist; the connection retries it.
		if (playlist == null || audioService == null) return;

		if (autoPlayTrack >= 0) {
			boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());

			// Autoplay runs only when the service is stopped, or paused on another playlist. For
			// example, a service paused on this playlist plays nothing, but autoPlayTrack is still
			// cleared.
			boolean canAutoplay = audioService.isStopped()
				|| audioService.isPaused() && !isCurrentService;

			if (canAutoplay) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else {
			// Without a pending request there is nothing to autoplay.
			if (!autoPlayPending) return;

			boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());
			boolean canAutoplay = audioService.isStopped()
				|| audioService.isPaused() && !isCurrentService;

			if (canAutoplay) {
				playTrack(0);
			}
		}

		// The pending flag is cleared whether or not playback started.
		autoPlayPending = false;
	}

	/**
	 * The list index is kept in this activity's own preferences; 0 is used when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, such as for an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences == null) return;

			SharedPreferences.Editor editor = preferences.edit();
			if (editor == null) return;

			editor.putInt("listIndex", listIndex);

			// The player state name and current index are stored beside the list index.
			if (playlist != null) {
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}

	/**
	 * Publishes the playlist to the manager and asks it to write the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.action.SAVE",
			null,
			this,
			Podcast35213_PlaylistManager.class
		);

		intent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", "Podcast35213_playlist.json");

		Podcast35213_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Asks the manager to load the playlist file; maxAge is passed in milliseconds and the reply
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast35213_PlaylistManager.class
		);

		intent.putExtra(
			"cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME",
			"Podcast35213_playlist.json"
		);

		intent.putExtra(
			"cloud.torviria.fahdelkandari.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge
		);

		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.fahdelkandari.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("cloud.torviria.fahdelkandari.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists produced by the playlist manager and handles its failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrentService;
			String action = intent.getAction();
			if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares with the old playlist;
				// a service without a playlist counts as current.
				isCurrentService = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				// Loaded playlists start with repeat OFF and the activity's play order, regardless
				// of what was stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder order = getPlayOrder();

				Playlist newPlaylist = Podcast35213_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = order;

					attachPlaylistToService(playlist);

					refreshList();
					// A freshly loaded playlist is saved again after attaching, so the file
					// reflects the merged state.
					savePlaylist();

					// When the service was on the old playlist, it receives the new one as well.
					if (isCurrentService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// A playlist that could not be loaded is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Same install steps as a load, without the save, since the manager already saves
				// after expanding; progress is stopped afterwards either way.
				isCurrentService = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder order = getPlayOrder();

				Playlist newPlaylist = Podcast35213_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = order;

					attachPlaylistToService(playlist);

					refreshList();

					if (isCurrentService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopProgress();
			} else if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			} else if ("cloud.torviria.fahdelkandari.Podcast35213.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the list in step with cache service events.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change redraws all rows, since any item's download state may have moved.
			if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "cloud.torviria.fahdelkandari.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String key = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
				if (key != null && key.length() > 0 && playlist != null) {
					playlist.indexOfUri(key);
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.DELETED".equals(action)) {
				String key = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");
				// The deletion toast appears only for uris in this playlist.
				if (key != null && key.length() > 0 && playlist != null && playlist.indexOfUri(key) != -1) {
					Toast.makeText(
						Podcast35213.this,
						R.string.downloaded_file_deleted,
						Toast.LENGTH_LONG
					).show();
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");
				// Only the two cache files this activity loads trigger a fresh refresh task and a
				// redraw.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast35213_cache.dat"))) {
					cacheRefreshTask = new CacheRefreshTask();
					if (cacheRefreshTask != null) cacheRefreshTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.ERROR".equals(action)) {
				// Error messages from the cache service are shown only when non-empty.
				String message = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast35213.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Updates the list and seek bar from playback broadcasts, but only when the service is playing
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast, errors included, is ignored while the service is on another
			// playlist.
			if (!isPlayingPlaylist()) return;
			if ("cloud.torviria.fahdelkandari.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("cloud.torviria.fahdelkandari.extra.STATE");
				intent.getIntExtra("cloud.torviria.fahdelkandari.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("cloud.torviria.fahdelkandari.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("cloud.torviria.fahdelkandari.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					if (timeCurrentView == null) {
						timeCurrentView = findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("cloud.torviria.fahdelkandari.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("cloud.torviria.fahdelkandari.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("cloud.torviria.fahdelkandari.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.ERROR_MESSAGE");
				// Playback errors replace the title view text and are saved as the status text.
				if (message != null) showStatusText(message);
			}
		}
	}

	/**
	 * Reconciles cache entries for each playlist item with files on disk and, when the service is
	 * bound, with the player's state. Returns true when any entry changed so onPostExecute redraws
	 * the list.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		public CacheRefreshTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean result = false;
			// Read once: onStop nulls the field on the main thread while this loop may still run.
			AudioCacheService cacheService = Podcast35213.this.cacheService;
			if (playlist != null && cacheService != null) {
				// Queued downloads are resumed only when the network is connected.
				boolean canDownload = NetworkState.isConnected();
				if (audioService != null) {
					boolean serviceIsMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// AudioItem.empty() stands for no current item when the service is on another
					// playlist, so the isSameAs check below does not pick a playlist item as
					// current.
					AudioItem currentItem =
						serviceIsMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int index = 0; index < count; ++index) {
						// Checking cancellation on each item lets onStop's cancel end the loop
						// promptly.
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.containsItem(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									// A downloaded entry keeps its flag while its cached file
									// still exists on disk. Otherwise the flag is cleared.
									boolean exists = isCachedFilePresent(cacheItem.fileKey);
									if (!exists) {
										cacheService.setDownloaded(key, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean exists = isCachedFilePresent(cacheItem.fileKey);
									if (exists)
										cacheService.setDownloaded(key, true);
									else
										cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									result = true;
								}
								// Uses the status read before the repairs above, so a status just
								// reset to NONE still counts as DOWNLOADED here.
								CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
								// Queued remote items that are not live streams are restarted
								// without autoplay.
								if (canDownload && cacheItemStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if ((cacheItemStatus == CacheItem.CacheStatus.PLAYING
										|| cacheItemStatus == CacheItem.CacheStatus.STREAMING)
									&& (!serviceIsMyPlaylist || !isCurrentItem)) {
									// A playing or streaming mark on any item other than the
									// service's current one is stale and becomes STOPPED.
									cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}
							// The current item's status follows the service: streaming, playing or
							// paused. A stopped service leaves it unchanged.
							if (serviceIsMyPlaylist && isCurrentItem) {
								CacheItem.CacheStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										newStatus = CacheItem.CacheStatus.STREAMING;
									else
										newStatus = CacheItem.CacheStatus.PLAYING;
								} else if (audioService.isPaused()) {
									newStatus = CacheItem.CacheStatus.PAUSED;
								} else {
									continue;
								}
								cacheService.setStatus(key, newStatus);
								result = true;
							}
						}
					}
				} else {
					// Without an audio service only the download flags are reconciled; playback
					// marks are not touched.
					int count = playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							if (cacheService.containsItem(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									boolean exists = isCachedFilePresent(cacheItem.fileKey);
									if (!exists) {
										cacheService.setDownloaded(key, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean exists = isCachedFilePresent(cacheItem.fileKey);
									if (exists)
										cacheService.setDownloaded(key, true);
									else
										cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only if the task was not cancelled, something changed and the
			// view still exists.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
