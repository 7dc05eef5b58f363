/*
 * A bound and started Service that owns one MediaPlayer and steps through a Playlist. Screens bind
 * it to call setPlaylist and read state, and send start intents with actions built by the
 * get...Action methods. playIndex creates and prepares a new player for each item, and
 * PlayerListener drives start, completion and error from there. state moves between Stopped,
 * Preparing, Playing and Paused only through setState, which mirrors it into the playlist and
 * broadcasts STATE_CHANGED. With the cache enabled, positions go to AudioCacheService, and cached
 * files replace remote urls.
 */
package cloud.torviria.fahdelkandari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist with a MediaPlayer. The screens bind it (action START) to hand
 * over their playlist and to read its state, and start it with the PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT actions. Every change is sent as a local broadcast. While playing it runs in the
 * foreground with a notification that opens the playlist's detail screen.
 */
public class AudioService extends Service {
	/**
	 * Stopped means no player; Preparing is between prepareAsync and onPrepared.
	 */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "cloud.torviria.fahdelkandari.audio.action.";
	private static final String BROADCAST_PREFIX = "cloud.torviria.fahdelkandari.broadcast.";
	private static final String EXTRA_PREFIX = "cloud.torviria.fahdelkandari.extra.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, so the playlist managers' static hooks can reach it from their worker
	 * thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Taken from each start intent's PLAYER_TYPE when present, and sent with every STATE_CHANGED
	 * so receivers can tell which player changed.
	 */
	public int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private String title;
	private boolean streaming;
	/**
	 * This is the seek requested for the item being prepared; onPrepared applies it only when it
	 * is above 0, and -1 means none.
	 */
	private int seekOnPrepared;
	/**
	 * A PLAY for a playlist this service does not hold. It is played when onPlaylistLoaded hands
	 * that playlist over.
	 */
	private Intent pendingPlay;
	private boolean cacheEnabled;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcaster;
	private final PlayerListener playerListener = new PlayerListener();

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder) {
				// Only a ServiceBinder is accepted; any other binder leaves cacheService null.
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * Called by a playlist manager on its worker thread once it has loaded a playlist. A pending
	 * PLAY for that playlist then runs on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The volatile field is read once into a local, so a concurrent onDestroy clearing it
		// cannot turn the check and the use into different services.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			// playLoaded runs on the main looper, the same thread as onStartCommand and the player
			// callbacks, so pendingPlay and playlist are not touched from the worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.playLoaded(loaded);
				}
			});
		}
	}

	/**
	 * Called by a playlist manager with the expanded playlist. Nothing to do here: the screen hands
	 * it over with setPlaylist when PLAYLIST_EXPANDED arrives.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * With the cache enabled, downloaded items play from their cached file, and the position of
	 * the current item is stored in AudioCacheService whenever it pauses, stops or changes.
	 */
	public void setCacheEnabled(boolean enabled) {
		// Binding happens only on the change from off to on, so repeated calls with the same value
		// neither bind nor unbind again.
		if (enabled && !cacheEnabled) {
			bindService(new Intent("cloud.torviria.fahdelkandari.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		} else if (!enabled && cacheEnabled) {
			unbindService(cacheConnection);
			// The reference is cleared here because an explicit unbind does not deliver
			// onServiceDisconnected.
			cacheService = null;
		}
		cacheEnabled = enabled;
	}

	/**
	 * The position in milliseconds, or -1 while nothing is playing or paused.
	 */
	public int getPosition() {
		// Preparing and Stopped give -1, which storeProgress ignores.
		return (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
				? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True while the current item plays from a remote url rather than a cached file or an asset.
	 */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public boolean hasNowPlaying() {
		return currentItem != null;
	}

	public String getNowPlayingText() {
		return (currentItem != null && title != null) ? title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.PlayOrder getPlayOrder() {
		return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public void seekTo(int position) {
		// While preparing, the seek is deferred to onPrepared instead of being sent to an
		// unprepared player.
		if (state == PlayerState.Preparing) {
			seekOnPrepared = position;
		} else if (player != null && state != PlayerState.Stopped) {
			player.seekTo(position);
			// Only a seek applied directly is broadcast; a deferred seek is broadcast when
			// onPrepared calls this method again.
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		// From Android O a channel is needed before startForeground can post the notification;
		// IMPORTANCE_LOW posts it without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a fresh binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null) {
			// An intent without PLAYER_TYPE keeps the previous value.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction())) {
				play(intent);
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
				// The service ends itself only on STOP; PAUSE keeps it alive.
				stopSelf();
			} else if (action.equals(getPreviousAction()) && playlist != null) {
				playlist.previous();
				// The item at the new current index always restarts from the beginning, because
				// seek -1 is passed.
				playIndex(playlist.getCurrentIndex(), -1, null);
			} else if (action.equals(getNextAction()) && playlist != null) {
				// When next returns false, the current item keeps playing.
				if (playlist.next(Playlist.PlaylistTrigger.MANUAL)) playIndex(playlist.getCurrentIndex(), -1, null);
			}
		}
		// START_NOT_STICKY: the service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// instance is cleared first, so a playlist finishing its load during teardown posts
		// nothing to this service.
		stop();
		setCacheEnabled(false);
		super.onDestroy();
	}

	/**
	 * TRACK_INDEX defaults to the playlist's current index. A PLAY naming another playlist
	 * (PLAYLIST_ID) fires its PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded. The item that
	 * is already playing or paused resumes rather than restarting.
	 */
	private void play(Intent intent) {
		String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// Example: playlist "a" is held and PLAY arrives for "b". The intent is kept and b's load
		// intent fired. When onPlaylistLoaded("b") later sets the playlist and calls play again,
		// the ids match and playback proceeds.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			pendingPlay = intent;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// The pending PLAY is cleared, so a later load of the same playlist does not replay an
		// intent already handled.
		pendingPlay = null;
		if (playlist == null) return;
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
		int seek = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
		AudioItem item = playlist.getItem(index);
		// Preparing counts as active too; then only the index and the deferred seek are updated.
		if (state != PlayerState.Stopped && item != null && item.isSameAs(currentItem)) {
			playlist.setCurrentIndex(index);
			if (seek >= 0) seekTo(seek);
			// A Playing item is left as is, and a Paused one resumes from where it was.
			if (state == PlayerState.Paused) start();
		} else {
			playIndex(index, seek, intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
		}
	}

	private void playLoaded(Playlist loaded) {
		Intent intent = pendingPlay;
		// Loads of other playlists, or loads with no PLAY waiting, are ignored.
		if (intent != null && loaded.id != null && loaded.id.equals(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
			playlist = loaded;
			play(intent);
		}
	}

	/**
	 * Prepares the item at index from its asset, local file, cached file or url; playback starts
	 * once it is prepared, at seek when that is above 0.
	 */
	private void playIndex(int index, int seek, String itemTitle) {
		AudioItem item = playlist.getItem(index);
		// The outgoing item's position is stored while its player still exists, because release()
		// discards it.
		storeProgress(getPosition());
		release();
		// An index the playlist has no item for stops playback entirely.
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		title = (itemTitle != null) ? itemTitle : item.title;
		// A seek of -1 or 0 means the new item starts at its beginning.
		seekOnPrepared = seek;
		streaming = false;
		// Screens hear about the new track before it is prepared, while state still shows the
		// previous value.
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(playerListener);
		player.setOnCompletionListener(playerListener);
		player.setOnErrorListener(playerListener);
		try {
			if (item.isAsset()) {
				String folder = playlist.audioFolder;
				// Example: audioFolder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; an
				// empty or null folder opens "a.mp3".
				AssetFileDescriptor fd = getAssets().openFd((folder != null && !"".equals(folder))
						? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				String path = getCachedPath(item);
				// streaming is true only when a remote item has no usable cached file.
				streaming = path == null && item.isRemote();
				player.setDataSource((path != null) ? path : item.uri);
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	private String getCachedPath(AudioItem item) {
		if (cacheEnabled && cacheService != null && cacheService.isCached(item.uri)) {
			String path = cacheService.getFilePath(item.uri);
			// A cache entry whose file is gone falls back to the original uri.
			if (path != null && new File(path).exists()) return path;
		}
		return null;
	}

	private void start() {
		player.start();
		setState(PlayerState.Playing);
		// Each start re-posts the notification, so its title follows the current item.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			storeProgress(getPosition());
			setState(PlayerState.Paused);
			// false keeps the notification visible while paused, though the service is no longer
			// in the foreground.
			stopForeground(false);
		}
	}

	private void stop() {
		storeProgress(getPosition());
		release();
		// NOW_PLAYING_TEXT_CHANGED is sent only when an item was actually cleared.
		boolean hadItem = currentItem != null;
		currentItem = null;
		// This guard avoids a duplicate STATE_CHANGED when already stopped.
		if (state != PlayerState.Stopped) setState(PlayerState.Stopped);
		if (hadItem) broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
		stopForeground(true);
	}

	private void fail() {
		// The message is built before stop() clears currentItem, which would turn the text into
		// no_track.
		String message = getString(R.string.unable_to_play_track, getNowPlayingText());
		stop();
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Keeps the current item's position in AudioCacheService, where the screens read SEEK_TO
	 * from. Live streams have no position to keep.
	 */
	private void storeProgress(int position) {
		// Only known, non-negative positions are stored, and only for items that are not live
		// streams.
		if (cacheEnabled && cacheService != null && currentItem != null && position >= 0
				&& !currentItem.type.isLiveStream()) {
			cacheService.setProgress(currentItem.uri, position);
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		// The state is mirrored into the playlist, so anyone holding the playlist sees it without
		// listening for broadcasts.
		if (playlist != null) playlist.playerState = newState;
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist != null && playlist.detailActivityClassName != null) {
			builder.setContentText(playlist.title);
			Intent intent = new Intent();
			intent.setClassName(this, playlist.detailActivityClassName);
			// These extras use plain keys without EXTRA_PREFIX, unlike the service's broadcasts.
			intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
			intent.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras with the latest track index.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	/**
	 * A completed item stores position 0, so it starts over when played again. The playlist's
	 * repeat and advance modes decide what plays next.
	 */
	private final class PlayerListener implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Callbacks from a player that was already released and replaced are ignored.
			if (mp != player) return;
			// The deferred seek is applied after start(), because seekTo acts on the player
			// directly only once state has left Preparing.
			int seek = seekOnPrepared;
			start();
			if (seek > 0) seekTo(seek);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) return;
			// Progress 0 is stored while currentItem still points at the finished item, before
			// playIndex moves on.
			storeProgress(0);
			release();
			if (playlist != null && playlist.next(Playlist.PlaylistTrigger.COMPLETION)) {
				playIndex(playlist.getCurrentIndex(), -1, null);
			} else {
				stop();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player) fail();
			// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
			// for it afterwards.
			return true;
		}
	}
}
