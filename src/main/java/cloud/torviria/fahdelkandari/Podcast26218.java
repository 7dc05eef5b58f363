/*
 * Shows a podcast's episode list and drives playback through a bound audio service and a bound
 * download-cache service. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves state, unbinds and unregisters them, so the service fields are only
 * usable between those two calls. The playlist is either built at once from resource arrays or
 * loaded and expanded by the playlist manager service, whose broadcasts swap in the new playlist,
 * sync it into the audio service and refresh the adapter. Context-menu actions on a row play,
 * pause, download or delete that episode, open the track-info dialogs 3 and 2, or set a ringtone
 * after a chain of permission checks. A background task reconciles each episode's cache status
 * with the files on disk and the player's state.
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

public class Podcast26218 extends AndromoActivity
  implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener
{
  /**
   * Read when the context menu is built: while false, the download and download-and-play entries
   * are never added, whatever the cache status of the row.
   */
  private static boolean downloadAndPlayEnabled;
  /**
   * One helper shared by every instance of this screen; isParentReachable asks it whether the
   * parent screen can be reached for the "material" style.
   */
  private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

  /**
   * Taken from the binder when playerConnection connects and cleared in onDestroy; every use in
   * this class checks it for null first, because the first onStart only starts the bind and the
   * connection arrives later.
   */
  private AudioService audioService;
  /**
   * Last text put in the title view; it is kept even when the view is missing, so
   * onSaveInstanceState can store it and onCreate can show it again after recreation.
   */
  private String statusText;

  /**
   * playerBound and playerConnecting together decide whether onStart binds and onStop unbinds;
   * playerConnecting is set before bindService, so a second onStart before the connection arrives
   * does not bind twice.
   */
  private boolean playerBound = false;

  private boolean playerConnecting = false;

  /**
   * Same pair of flags as for the player, guarding the bind in onStart and the unbind in onStop of
   * the cache service.
   */
  private boolean cacheBound;

  private boolean cacheConnecting;

  /**
   * Set from the binder in cacheConnection and nulled in onStop after unbinding; code on other
   * threads copies it into a local before use, because onStop can null it at any moment.
   */
  private AudioCacheService audioCacheService;

  /**
   * Each receiver field is non-null exactly while its receiver is registered with the local
   * broadcast manager: onStart creates and registers it, onStop unregisters and nulls it.
   */
  private AudioServiceReceiver audioServiceReceiver;

  private AudioCacheServiceReceiver audioCacheReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * The most recent cache reconciliation task; onStop cancels this one so its loop stops at the
   * next item.
   */
  private CacheUpdateTask cacheUpdateTask;

  /**
   * Inflated once by onCreateDialog for dialog 2; onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's scroll view; it is reset to 0 for each new track and
   * restored by a posted scrollTo after the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the texts of dialog 2; a null or empty one makes onPrepareDialog
   * hide that section with its heading and divider line.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being loaded while dialog 3 shows; loader callbacks compare its uri
   * with their own, so a late result for another item is dropped. It is saved as
   * "GettingTrackInfo" so a load can restart after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Running track-info loader; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and nulled when its result is handled.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata could not be loaded; isNewHtml is false for it, so
   * onPrepareDialog shows the dialog without station info instead of fetching again. Volatile so a
   * write on one thread is seen at once on another.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist the manager must expand; only then is the
   * playlist kept in the JSON file, saved on onStop and reloaded on onRestart.
   */
  private boolean playlistExpandable;

  /**
   * When true, whichever of the player connection and refreshAdapter first has both a playlist and
   * a service starts track 0, then clears the flag.
   */
  private boolean autoPlayPending;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView episodeList;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action whose expanded action view serves as the busy indicator; null before the menu
   * is built or when the menu has no refresh action.
   */
  private MenuItem refreshMenuItem;

  /**
   * Set when the busy indicator was asked for before the menu existed; onCreateOptionsMenu starts
   * it once the item is found. Saved across recreation as "StartProgressWhenActionReady".
   */
  private boolean progressPending;

  /**
   * Whether the options menu keeps the refresh item; true only for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while dialog 2 is meant to be on screen; the OK button and cancel clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;

  /**
   * Current episode list; the manager's broadcasts replace it as a whole object rather than
   * editing it, and the player connection may swap in the service's own instance.
   */
  private Playlist playlist;

  private MetadataListener metadataListener;

  private SeekBar seekBar;

  /**
   * Looked up lazily by setCurrentTimeText and reused after that.
   */
  private TextView   currentTimeView;
  /**
   * Looked up lazily by setStatusText; playTrackAt and onStop null it so the next call finds the
   * view again.
   */
  private TextView   titleView;
  /**
   * -1 means the theme color has not been read yet; onCreate fills it on first creation.
   */
  int                themeColor           = -1;
  /**
   * The pending pair holds the ringtone request code (1 to 3) and track index across the settings
   * screen and the permission dialog; -1 in both means nothing is waiting.
   */
  private int        pendingPermissionRequest = -1;
  private int        pendingPermissionTrack   = -1;
  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayMode   playMode             = PlayMode.STREAM;
  /**
   * Created on the first repeat-mode message and reused after that.
   */
  private Toast      toast               = null;
  private int        lastShownHash       = -536870913;
  private int        lastShownColor      = -536870913;
  /**
   * Kept only when onToolbarSwatchReady reports a light color other than -1.
   */
  private int        toolbarColor;
  /**
   * ringtoneAllowed, notificationAllowed and alarmAllowed gate context actions 1, 2 and 3; while
   * one is false its action does nothing. All start false.
   */
  private boolean    ringtoneAllowed      = false;
  private boolean    notificationAllowed  = false;
  private boolean    alarmAllowed         = false;
  /**
   * shareEnabled adds the share entry to each row's context menu and gates action 4;
   * shareAvailable decides whether the toolbar share item is shown or removed.
   */
  private boolean    shareEnabled         = false;
  private boolean    shareAvailable       = false;
  /**
   * Flipped by each run of blinkTimer, which shows the time view on one run and hides it on the
   * next.
   */
  private boolean    blinkState          = false;
  /**
   * Created with the activity on the main thread, so loader callbacks post through it to touch
   * dialogs and fields on that thread.
   */
  private final Handler      handler       = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int        displayRotation       = -1;
  /**
   * Track index asked for by the launching intent's "AutoPlayTrack" extra, -1 for none; it is
   * consumed once, by the player connection or by refreshAdapter, whichever has both playlist and
   * service first.
   */
  private int        autoPlayTrack         = -1;

  /**
   * Connection to the audio service. It adopts or supplies a playlist, starts cache
   * reconciliation, runs any pending autoplay and rebuilds the options menu; a disconnect only
   * clears playerBound.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder holds the service through serviceReference, whose get() can return null; the
      // null check below covers that.
      ServiceBinder serviceBinder = (ServiceBinder)binder;

      audioService = (AudioService) serviceBinder.serviceReference.get();
      playerBound = true;

      // Without a playlist yet nothing is handed over or played here; the playlist manager's
      // broadcast later calls refreshAdapter, which performs the autoplay.
      if ((playlist != null) && (audioService != null))
      {
        Playlist audioServicePlaylist = audioService.getPlaylist();

        // An idle service with no tracks takes this screen's playlist as its own.
        if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
        }
        else if (playlist.isSameAs(audioServicePlaylist))
        {
          // When both describe the same playlist the service's instance is adopted, so the list
          // shows the service's current index and player state instead of a stale copy.
          playlist = audioServicePlaylist;
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);

          EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();

          if (adapter != null) {
            adapter.setPlaylist(audioServicePlaylist);
          }
        }

        // Reconciliation needs the player's state for the current track, so it reruns once the
        // service is known.
        startCacheUpdate();

        // An explicit autoplay track wins over autoPlayPending; both are cleared so a later
        // reconnect does not play again. Example: "AutoPlayTrack" 3 plays index 3, while
        // autoPlayPending alone plays index 0.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // goto_current_track depends on the service's playlist, so the menu is prepared again.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      playerBound = false;
    }
  };

  /**
   * Connection to the download-cache service. It loads the cache files, lets the audio service use
   * the cache when it already plays this playlist, gives the adapter the service for row status,
   * and starts reconciliation.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;

      audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
      cacheBound = true;

      // The shared file name is set before this podcast's file is merged; onStart uses the same
      // order when the service is already bound.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast26218_cache.dat");

      // The service uses the cache again only when it is already playing this playlist.
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
        audioService.setCacheEnabled(true);
      }
      EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();

      if (adapter != null) {
        adapter.setCacheListener(audioCacheService);
      }

      startCacheUpdate();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Rows stop reading cache status once the service is gone; the audioCacheService field
      // itself is only cleared by onStop.
      cacheBound = false;

      metadataListener = null;

      EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();

      if (adapter != null) {
        adapter.setCacheListener(null);
      }
    }
  };

  /**
   * Makes the elapsed-time text blink by flipping its visibility on each timer tick; it does
   * nothing until the time view has been found.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
   }
  });
  /**
   * Polls the player for its position and updates the seek bar and time text. It reschedules
   * itself one second later only while the service is playing, so the polling ends by itself on
   * pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run() {
      if (audioService != null)
      {
        if (seekBar == null) {
          return;
        }
        int position = audioService.getPosition();

        // -1 from getPosition means no position; the bar gets -1 and the text shows "0:00" instead
        // of a formatted time.
        if (position != -1)
        {
          seekBar.setProgress(position);

          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);

          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Wraps the play intent in a PendingIntent for the audio service. A PendingIntent that differs
   * only in its extras matches an existing one, so callers pass a fresh request code from
   * RequestCodes.next() to keep one intent per track.
   */
  static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String passedTrackText, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, passedTrackText), 0);
  }

  /**
   * Builds the PLAY intent for the audio service: track index, player type 2, the playlist id when
   * there is a playlist, the manager's action prefix, an optional title, and a nested
   * PendingIntent that asks the manager to load the playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String passedTrackText)
  {
    Intent playIntent = new Intent("cloud.torviria.fahdelkandari.audio.action.PLAY", null, context, AudioService.class);

    playIntent.putExtra("cloud.torviria.fahdelkandari.extra.TRACK_INDEX", trackIndex);
    playIntent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYER_TYPE", 2);

    if (playlist != null) {
      playIntent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYLIST_ID", playlist.id);
    }
    playIntent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYLIST_MANAGER_PREFIX", Podcast26218_PlaylistManager.getActionPrefix());

    // The title extra is left out for a null or empty title.
    if ((passedTrackText != null) && (!passedTrackText.isEmpty())) {
      playIntent.putExtra("cloud.torviria.fahdelkandari.extra.TITLE", passedTrackText);
    }
    Intent loadIntent = Podcast26218_PlaylistManager.createLoadIntent(context, "Podcast26218_playlist.json");

    // The nested load intent takes its own request code so it does not match other PendingIntents
    // to the manager.
    playIntent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

    return playIntent;
  }

  /**
   * Builds the share text. Example: title "Ep1", album "Talks", artist "X" and no date give "Ep1
   * (Talks, X) " followed by the uri. With no title, only the uri is used. With neither title nor
   * uri, the text is empty, so callers fall back to the app name.
   */
  private String describeItem(AudioItem item)
  {
    String passedTrackText = "";

    if (item != null)
    {
      String title = item.title;

      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String date = item.date;

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);

        // Parentheses are added only when at least one of album, artist or date is present, and ",
        // " only goes between parts that are present. Example: album "Talks" and a date give "Ep1
        // (Talks, <short date>)".
        if ((hasAlbum) || (hasArtist) || (hasDate))
        {
          title = title + " (";

          if (hasAlbum)
          {
            title = title + album;

            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasDate)
            {
              // The date string is parsed by DateParser and shown abbreviated with DateUtils,
              // formatted for this context's locale.
              Date parsed = DateParser.parse(date);

              title = title + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasArtist)
          {
            title = title + artist;

            if (hasDate)
            {
              Date parsed = DateParser.parse(date);

              title = title + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate)
          {
            Date parsed = DateParser.parse(date);

            title = title + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          title = title + ")";
        }

        // The title is non-empty on this branch, so a single space always separates it from the
        // uri.
        if (title.length() > 0) {
          title = title + " ";
        }

        passedTrackText = title + item.uri;
      }
      else
      {
        String uri = item.uri;

        if ((uri != null) && (uri.length() > 0)) {
          passedTrackText = item.uri;
        }
      }
    }

    // A non-empty result is wrapped in the listening_to template; an empty one stays empty so the
    // share action can substitute the app name.
    return (passedTrackText.length() > 0) ? getString(R.string.listening_to, passedTrackText) : "";
  }

  /**
   * Request codes 1, 2 and 3 map to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
   * TYPE_ALARM. The pending pair is stored first, so the dialog listener and
   * onRequestPermissionsResult can find the track.
   */
  private void ensureStoragePermission(final int requestCode, final int trackIdx)
  {
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIdx;

    // With storage permission already held the ringtone is set at once and the pending pair is
    // cleared, because no dialog or permission result will arrive to clear it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      switch (requestCode) {
      case 1:
        setRingtoneFromTrack(trackIdx, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneFromTrack(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneFromTrack(trackIdx, RingtoneManager.TYPE_ALARM);
      }

      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      String message = getString(R.string.file_save_permission_request);

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // The request code is read from the field at click time; it equals requestCode unless
            // another request replaced the pair while the dialog was open.
            ActivityCompat.requestPermissions(Podcast26218.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);

            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
            break;
          default:
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
        }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
      };

      showPermissionDialog(message, listener, cancelListener);
    } else {
      // No rationale needed: the system dialog is requested straight away and its answer reaches
      // onRequestPermissionsResult under the same request code.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
    }
  }

  /**
   * maxAgeMilliSecs is passed to the playlist manager unchanged. Callers here use 0 or the
   * manager's ONE_DAY_MILLISECS. The result comes back as a PlaylistManagerReceiver broadcast.
   */
  private void loadPlaylist(long maxAgeMilliSecs)
  {
    Intent loadIntent = new Intent("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.action.LOAD", null, this, Podcast26218_PlaylistManager.class);

    loadIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", "Podcast26218_playlist.json");
    loadIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(loadIntent);
  }

  /**
   * Called from the metadata listener, possibly off the main thread; the task and pending item are
   * cleared at once so no second result is accepted, and the dialog swap is posted to the main
   * thread: progress dialog 3 is removed, the fields are filled with the scroll reset, and dialog
   * 2 is shown.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);

          fillTrackInfo(item, info);

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the repeat mode to the service, the local playlist and the "REPEAT_MODE" preference,
   * in that order; commit writes synchronously. The options menu passes a null message and shows
   * no toast, while the repeat indicator passes one.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences settings = getSharedPreferences("cloud.torviria.fahdelkandari.SoundBoardActivity", MODE_PRIVATE);

    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      // One Toast is reused, so repeated taps replace its text instead of queueing toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * StreamMetadata.none() is compared by identity and treated like null, meaning no station info.
   * Artist, album and year are always cleared, so onPrepareDialog hides those rows for streams.
   */
  private void fillTrackInfo(AudioItem item, StreamMetadata info)
  {
    String shoutcastText;

    if ((info != null) && (info != StreamMetadata.none()))
    {
      String lineSeparator = System.getProperty("line.separator");

      // Example: item title "Radio" and stream title "Song" give "Radio", two line separators,
      // then "Song"; an empty stream title leaves just "Radio".
      trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;

      // Five lines of station status: online or offline, current and unique listeners, peak
      // listeners, maximum listeners, and bitrate.
      shoutcastText = new StringBuilder()
        .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which value; back or
   * touching outside the dialog goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private boolean isCachedFilePresent(String fileKey)
  {
    // The field is copied into a local because CacheUpdateTask calls this on a background thread
    // while onStop may null the field.
    AudioCacheService audioCacheService = this.audioCacheService;

    // A null or empty file key counts as no file; otherwise the cache service maps the key to a
    // path and the file must exist there.
    return (audioCacheService != null) && (fileKey != null) && (fileKey.length() > 0) && (new File(audioCacheService.getFilePath(fileKey)).exists());
  }

  /**
   * False for a null uri and for the last stream whose metadata failed, which stops
   * onPrepareDialog from retrying the same failing stream.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  /**
   * From Android M on, WRITE_SETTINGS cannot be granted by a runtime dialog, so OK opens the
   * system's manage-write-settings screen for this package. Its result reaches onActivityResult
   * under code 50, which resumes the chain with the stored pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIdx)
  {
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIdx;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

          intent.setData(Uri.parse("package:cloud.torviria.fahdelkandari"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
          break;
        default:
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  // Brings the given playlist in line with the one the audio service is playing, then hands it to the service.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist audioPlaylist = audioService.getPlaylist();

      if (audioPlaylist != null)
      {
        Playlist.isDebugEnabled();

        // If the service's playlist still matches the local one, its index is kept as is.
        // Otherwise the index is only carried over when the service's playlist is the same as the
        // new one; a different playlist returns without handing anything to the service.
        if (!audioPlaylist.matches(playlist))
        {
          if (!audioPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = audioPlaylist.getCurrentIndex();

          // The service's index is unusable when it is -1 or when its item differs from what the
          // service is actually playing; the current item is then searched in the new playlist by
          // item and then by uri. Example: a reordered list finds the item at its new index.
          if ((index == -1) || (!AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem audioCurrentItem = audioService.getCurrentItem();

            if (audioCurrentItem != null)
            {
              index = newPlaylist.indexOfItem(audioCurrentItem);

              if (index == -1) {
                index = newPlaylist.indexOfUri(audioCurrentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          // An index that is still -1 or out of range leaves the new playlist's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The player state is copied so rows and the context menu show the real state without
        // asking the service.
        newPlaylist.playerState = audioService.getPlayerState();
      }

      // Reached when the service had no playlist or one it can continue with; it then owns the new
      // playlist as player type 2.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  private void setStatusText(String text)
  {
    statusText = text;

    // The view is looked up only when missing, so after a layout change the next call finds it
    // again.
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Starts playback of one row: sets the playlist's current index, finds the item through the
   * adapter (so nothing plays before the adapter exists), gives the service the playlist and sends
   * it a play intent, resuming from stored progress.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();

    AudioItem item = null;

    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("cloud.torviria.fahdelkandari.extra.TRACK_INDEX", trackIndex);

      if (audioCacheService != null) {
        // Stored progress from the cache service becomes SEEK_TO, so an episode resumes where it
        // stopped; only a non-negative value is sent.
        int startPosition = audioCacheService.getProgress(item.uri);

        if (startPosition >= 0) {
          intent.putExtra("cloud.torviria.fahdelkandari.extra.SEEK_TO", startPosition);
        }
      }
      startService(intent);

      // Playing a track changes the title area, so the view is looked up again on the next status
      // update.
      titleView = null;

      // The play intent also serves as the bind intent when the service is not yet bound, so the
      // connection arrives after the service has started.
      if (!playerBound)
      {
        playerConnecting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * type must be RingtoneManager's ringtone, notification or alarm type, because ringtoneTypeLabel
   * throws on anything else. The checks run in this order: external storage, playlist, valid
   * index, not a live stream, and telephony for the ringtone type. The work is done by
   * SetRingtoneService.
   */
  private void setRingtoneFromTrack(int currentTrack, int type)
  {
    if (!isExternalStorageMounted())
    {
      String ringtone = ringtoneTypeLabel(type);

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtone), Toast.LENGTH_LONG).show();
    }
    else
    {
      AudioItem selectedItem = null;

      if (playlist != null)
      {
        if (playlist.isValidIndex(currentTrack)) {
          selectedItem = playlist.getItem(currentTrack);
        }
        if (selectedItem != null)
        {
          if (selectedItem.type.isLiveStream())
          {
            String ringtone = ringtoneTypeLabel(type);

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtone), Toast.LENGTH_LONG).show();
          }
          else if ((!isTelephonyAvailable()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The ringtone is set by SetRingtoneService from the item, the playlist's audio folder
            // and the type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("cloud.torviria.fahdelkandari.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("cloud.torviria.fahdelkandari.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("cloud.torviria.fahdelkandari.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
   */
  private String ringtoneTypeLabel(int type)
  {
    int resId = 0;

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
   * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
   */
  private static String analyticsEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Seeds the manager's static current playlist with this screen's id, modes and detail activity
   * before sending EXPAND, because the manager reads that slot. Track files, titles, descriptions
   * and types come from resource arrays, and the result is saved to the JSON file and answered
   * with a PLAYLIST_EXPANDED broadcast.
   */
  private void loadExpandedPlaylist()
  {
    Intent expandIntent = new Intent("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26218_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.id = "Podcast26218/podcast_playlist_0";

    builder.advanceMode = Playlist.AdvanceMode.MANUAL;
    builder.playOrder = currentPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "cloud.torviria.fahdelkandari.Podcast26218_Episode";

    Podcast26218_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26218_track_files);
    expandIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26218_track_titles);
    expandIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26218_track_descriptions);
    expandIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26218_track_types);
    expandIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", "Podcast26218_playlist.json");

    expandIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // The busy indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
    startRefreshAnimation();
  }

  /**
   * On the first call the adapter is created with this activity as both the click listener and the
   * context-menu listener. Later calls only swap in the playlist and the cache service.
   */
  private void refreshAdapter()
  {
    if (episodeList == null) {
      return;
    }
    if (episodeList.getAdapter() == null)
    {
      episodeList.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast26218));
    }
    else
    {
      EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);

        if (audioCacheService != null) {
          adapter.setCacheListener(audioCacheService);
        }
      }
    }
    // The saved scroll position is applied after the adapter has its data, so the position exists.
    restoreScrollPosition();

    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        Playlist audioServicePlaylist = audioService.getPlaylist();

        boolean playingThisPlaylist = playlist.isSameAs(audioServicePlaylist);

        // Autoplay starts only when the service is stopped or is paused on another playlist, so
        // a track already playing is not interrupted. autoPlayTrack is consumed either way.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThisPlaylist))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With neither an autoplay track nor autoPlayPending there is nothing to start.
        if (!autoPlayPending) {
          return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();

        boolean playingThisPlaylist = playlist.isSameAs(audioServicePlaylist);

        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThisPlaylist))) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private Playlist.PlayOrder currentPlayOrder()
  {
    Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.playOrder;
      else if (audioService != null)
        mode = audioService.getPlayOrder();
      else {
        mode = Playlist.PlayOrder.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Scrolls to the "listIndex" stored by savePlaylistState, or to the top when none was stored.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences settings = getPreferences(MODE_PRIVATE);

    if (settings == null) {
      return;
    }
    int index = settings.getInt("listIndex", 0);

    if (layoutManager != null) {
      layoutManager.scrollToPosition(index);
    }
  }

  private void setCurrentTimeText(String displayTime)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(displayTime);
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) becoming 0, plus the
   * playlist's player state and current index when there is a playlist. Uses this activity's own
   * preferences and a synchronous commit.
   */
  private void savePlaylistState()
  {
    if (layoutManager == null) {
      return;
    }
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();

    if (index == -1) {
      index = 0;
    }
    SharedPreferences settings = getPreferences(MODE_PRIVATE);

    if (settings == null) {
      return;
    }
    SharedPreferences.Editor editor = settings.edit();

    if (editor != null)
    {
      editor.putInt("listIndex", index);

      if (playlist != null)
      {
        editor.putString("playerState", playlist.playerState.name());
        editor.putInt("currentTrack", playlist.getCurrentIndex());
      }

      editor.commit();
    }
  }

  /**
   * True only when the service is bound, a playlist exists and the service's playlist is the same
   * one; prev, next and AudioServiceReceiver all use it.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before Android M the settings permission is granted at install time, so it counts as held.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Each call builds a new task because an AsyncTask runs only once; the field keeps the newest so
   * onStop can cancel it.
   */
  private void startCacheUpdate()
  {
    cacheUpdateTask = new CacheUpdateTask();

    if (cacheUpdateTask != null) {
      cacheUpdateTask.execute();
    }
  }

  /**
   * PHONE_TYPE_NONE means the device has no telephony. A missing TelephonyManager counts as
   * available.
   */
  private boolean isTelephonyAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted()
  {
    // Read-only media (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With the menu built, expanding the refresh item's action view shows the indicator at once.
   */
  private void startRefreshAnimation()
  {
    boolean pending;

    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      // The menu is not built yet; start once it is.
      pending = true;
    }
    progressPending = pending;
  }

  /**
   * Collapses the indicator and clears any pending request, so a later menu build does not start
   * it again.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * The playlist to save travels through the manager's static current-playlist slot, so it is set
   * just before SAVE is started; load and expand use the same slot.
   */
  private void savePlaylistFile()
  {
    Intent saveIntent = new Intent("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.action.SAVE", null, this, Podcast26218_PlaylistManager.class);

    saveIntent.putExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.FILENAME", "Podcast26218_playlist.json");

    Podcast26218_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  }

  /**
   * FLAG_ACTIVITY_CLEAR_TOP brings an existing episode activity forward instead of stacking a new
   * one. The playlist again travels through the manager's static setter.
   */
  @Override
  public final void onEpisodeClick(int position)
  {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast26218_Episode.class);

    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);

    Podcast26218_PlaylistManager.setCurrentPlaylist(playlist);

    // The ad manager may show an interstitial first; the episode screen is started through
    // PendingActivityStart rather than directly.
    AdManager.showInterstitial(this, new PendingActivityStart(this, intent));
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast26218_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sharedHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings screen started by requestWriteSettingsPermission; its result
    // code is not used because the permission is checked again here.
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        // With the permission now held and a request waiting, the chain continues to the storage
        // permission step with the stored code and track.
        if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
          ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      }
      else
      {
        // Without the permission the chain ends and the waiting request is dropped.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int viewId = view.getId();

    // Play hands this screen's playlist to the service and plays its current index, or 0 with no
    // playlist.
    if (viewId == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("cloud.torviria.fahdelkandari.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYER_TYPE", 2);
        startService(intent);

        analyticsEventName();

        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

        startService(intent);
      }
    }
    else if (viewId == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

        startService(intent);
      }
    }
    else if (viewId == R.id.prev)
    {
      // While the service plays this playlist, previous is sent to it; otherwise only the local
      // cursor moves and the rows redraw. The next button below follows the same rule.
      if (isPlayingThisPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = episodeList.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.PlaylistTrigger.MANUAL);

        RecyclerView.Adapter adapter = episodeList.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      Playlist.PlayOrder playOrder = currentPlayOrder();

      int messageId = R.string.audio_shuffle_is_off;

      if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
      {
        playOrder = Playlist.PlayOrder.SHUFFLE;
        messageId = R.string.audio_shuffle_is_on;
      }
      else
      {
        playOrder = Playlist.PlayOrder.SEQUENTIAL;
      }

      getString(messageId);
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it counts as
      // OFF, so the first tap turns on ONE_TRACK.
      Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * Context items carry the row position as the item id and the action as the group id, as set in
   * onCreateEpisodeContextMenu. Groups: 11 download and play, 12 download, 13 cancel download, 14/15
   * stream/play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track info, 1-3
   * ringtone/notification/alarm, 4 share.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();

    // An item id of -1 carries no row, so the superclass handles it.
    if (position != -1)
    {
      switch (item.getGroupId())
      {
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          // Only remote episodes that are not live streams can be downloaded.
          if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
          {
            // A fresh request code keeps this play intent from matching one made for another row.
            int requestCode = RequestCodes.next();
            PendingIntent playIntent = pendingPlayIntent(this, playlist, position, audioItem.title, requestCode);

            if (playIntent != null)
            {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent starts the
              // service with the uri, the autoplay flag and the play intent to fire when done.
              if (audioCacheService != null)
                audioCacheService.downloadWithOptions(audioItem.uri, false, true, playIntent);
              else {
                Intent downloadIntent = new Intent("cloud.torviria.fahdelkandari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY", true);

                downloadIntent.putExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY_INTENT", playIntent);

                startService(downloadIntent);
              }

              analyticsEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
          {
            // Same bound or unbound split as download-and-play, with autoplay off.
            if (audioCacheService == null)
            {
              Intent downloadIntent = new Intent("cloud.torviria.fahdelkandari.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("cloud.torviria.fahdelkandari.extra.AUTOPLAY", false);

              startService(downloadIntent);
            }
            else {
              audioCacheService.download(audioItem.uri, false);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it the action does nothing.
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      case 14:
      case 15:
        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        if ((audioService != null) && (playlist != null))
        {
          Playlist audioServicePlaylist = audioService.getPlaylist();

          boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);

          // Pause and stop act only when the row is the current item of the playlist the service
          // is playing.
          if ((isSamePlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

            startService(intent);
          }
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null))
        {
          Playlist audioServicePlaylist = audioService.getPlaylist();

          boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);

          if ((isSamePlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(intent);
          }
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          Playlist audioServicePlaylist = audioService.getPlaylist();

          boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);

          boolean callNotify = false;

          // Rewind on the current track seeks the player to 0 and clears stored progress; on any
          // other track it only clears stored progress, which needs the cache service. Rows redraw
          // only when something changed.
          if ((isSamePlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }

            callNotify = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(position), 0);

            callNotify = true;
          }

          if (callNotify)
          {
            RecyclerView.Adapter adapter = episodeList.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null)
          {
            // The same bound or unbound split as download: a DELETE intent when the service is not
            // bound, a direct call otherwise.
            if (audioCacheService == null)
            {
              Intent deleteIntent = new Intent("cloud.torviria.fahdelkandari.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("cloud.torviria.fahdelkandari.extra.FROM_URI", audioItem.uri);

              startService(deleteIntent);
            }
            else
            {
              audioCacheService.deleteFile(audioItem.uri);
            }
          }
        }
        break;
      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null)
          {
            // The item is stored before showDialog(3), because onPrepareDialog reads
            // pendingTrackItem to choose the loader.
            pendingTrackItem = audioItem;

            showDialog(3);
          }
        }
        break;
      case 1:
        // The write-settings permission is checked first and the storage permission after it; both
        // steps carry request code 1 and the row, and codes 2 and 3 below work the same way.
        if (ringtoneAllowed) {
          if (canWriteSettings())
            ensureStoragePermission(1, position);
          else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings())
            ensureStoragePermission(2, position);
          else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings())
            ensureStoragePermission(3, position);
          else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        if (shareEnabled)
        {
          Intent intent = null;

          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
              String message = describeItem(audioItem);

              // An empty description falls back to the listening_to text with the app name.
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
              }
              intent = new Intent(Intent.ACTION_SEND);

              intent.setType("text/plain");

              intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The superclass runs first; it sets the content view, so the recycler can be found below.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast26218_activity_title);

    episodeList = findViewById(R.id.recycler);
    episodeList.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    episodeList.setLayoutManager(layoutManager);

    // Read only when still -1, so an instance that already holds a theme color keeps it.
    if (themeColor == -1) {
      themeColor = AppInfo.getThemeColor(this);
    }
    boolean gettingTrackInfo = false;

    // Restores the track-info dialog state, the status text and the menu flags with the same keys
    // onSaveInstanceState writes.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

      gettingTrackInfo = pendingTrackItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setStatusText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      // The fromNotification extra is read, and its value is not kept.
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // If the manager is already loading or expanding, this screen waits for its broadcast instead
    // of starting a second request.
    if (!Podcast26218_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26218_track_types, R.array.Podcast26218_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;

        // A maximum age of 0 is passed while a track-info dialog is showing or loading; otherwise
        // the manager's one-day value is used.
        loadPlaylist((showingTrackInfo) || (gettingTrackInfo) ? 0L : Podcast26218_PlaylistManager.ONE_DAY_MILLISECS);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the resource arrays and shown at
        // once, with no manager round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast26218/podcast_playlist_0";

        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast26218_track_files, R.array.Podcast26218_track_titles, R.array.Podcast26218_track_descriptions, R.array.Podcast26218_track_types);

        trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
        trackBuilder.playOrder = currentPlayOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.detailActivityClassName = "cloud.torviria.fahdelkandari.Podcast26218_Episode";

        playlist = trackBuilder.build();

        refreshAdapter();
      }
    }
    else
    {
      // On first creation expandability is worked out here; on recreation the saved value from the
      // bundle is kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26218_track_types, R.array.Podcast26218_track_files);

        needRefreshAction = playlistExpandable;
      }

      // The busy indicator reappears while the manager is still expanding; the broadcast receiver
      // stops it when the work ends.
      if (Podcast26218_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

    // The current rotation is read from the default display once per creation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
      displayRotation = display.getRotation();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
    // Dialog 3 is an indeterminate progress dialog shown while track info loads. Cancelling it
    // stops the loader and removes the dialog, so the next showDialog(3) creates it fresh.
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);

      dialog = progressDialog;

      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);

      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // The null check keeps a second cancel, or a cancel after the result arrived, from doing
          // anything.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;

            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it
    // each time the dialog is shown.
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);

      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();

      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // With sharing available the share item is shown as an always-visible action with its own
    // icon; otherwise it is removed from the menu.
    if (shareAvailable)
    {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists; a busy indicator asked for before
    // the menu existed starts now that the item is known.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // A banner is loaded into the same content ad layout as in onCreate.
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // Cancelling the loader and nulling pendingTrackItem makes any late result fail the
    // pending-item check, so no dialog is shown on a finishing activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
    // Opens the episode screen for the track the service is playing, only when the service's
    // playlist is this one and it has a current index; otherwise a toast says there is no current
    // track.
    case R.id.goto_current_track:
      if ((playlist != null) && (audioService != null))
      {
        Playlist audioServicePlaylist = audioService.getPlaylist();

        boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);

        int index = playlist.getCurrentIndex();

        if ((isSamePlaylist) && (index != -1))
        {
          Intent intent = new Intent(this, Podcast26218_Episode.class);

          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", index);

          Podcast26218_PlaylistManager.setCurrentPlaylist(playlist);

          startActivity(intent);
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }

      handled = true;
      break;
    case R.id.shuffle_mode_off:
      {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        break;
      }
    case R.id.shuffle_mode_on:
      {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
        break;
      }
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);

        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

        handled = true;
      }
      break;
    case R.id.stop:
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

        startService(intent);
      }

      handled = true;
      break;
    // The scroll position and player state are saved first, because expanding replaces the
    // playlist and refreshAdapter restores the saved scroll.
    case R.id.refresh:
      savePlaylistState();

      loadExpandedPlaylist();

      handled = true;

      analyticsEventName();

      getActivityTitleForAnalytics();
      break;
    case R.id.share:
      {
        String message = "";

        // Share text prefers the service's now-playing text, skipped when it is the no_track
        // placeholder, followed by the current item's uri.
        if ((audioService != null) && (audioService.hasNowPlaying()))
        {
          String nowPlaying = audioService.getNowPlayingText();

          if ((nowPlaying != null) && (nowPlaying.length() > 0))
          {
            if (!nowPlaying.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, nowPlaying);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null)
          {
            if (message.length() > 0) {
              message = message + " ";
            }
            message = message + currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          message = describeItem(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(intent);

        handled = true;
        break;
      }
    case R.id.preferences:
      {
        Intent intent = new Intent(this, PodcastPreferences.class);

        startActivity(intent);
        handled = true;
        break;
      }
    }

    // Items not handled here, including both shuffle items, go to the superclass.
    return (handled) || (super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The list scroll and player state are saved whenever the screen leaves the foreground, so
    // onCreate can restore them.
    savePlaylistState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Each optional section (artist, album, year, shoutcast, description) is hidden with GONE
    // when empty, so it takes no space, and shown with VISIBLE otherwise.
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView textView = trackInfoView.findViewById(R.id.title_text);

        if (textView != null)
        {
          String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

          textView.setText(trackTitle);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll offset is applied in a posted runnable because the scroll view has no
            // content height until it is laid out.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts a loader chosen by item type: live streams fetch station metadata, asset
      // files read tags from an asset file descriptor, and other uris go through MediaInfoTask.
      // The result replaces dialog 3 with dialog 2.
      final AudioItem item = pendingTrackItem;

      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A stream whose metadata failed last time is not fetched again; the dialog opens
          // without station info.
          if (isNewHtml(item.uri))
          {
            pendingTrackItem = item;

            MetadataResultListener listener = new MetadataResultListener()
            {
              @Override
              public final void onMetadataLoaded(StreamMetadata info)
              {
                onShoutcastInfo(item.uri, info);
              }

              @Override
              public final void onMetadataFailed()
              {
                onShoutcastInfo(item.uri, null);
              }

              // A null result records the uri as failed; the info is shown only if this item is
              // still pending, with StreamMetadata.none() in place of a failed result.
              private void onShoutcastInfo(String uri, StreamMetadata info)
              {
                if (info == null) {
                  lastBadHtml = uri;
                }
                if ((pendingTrackItem != null) && (uri != null) && (uri.equals(pendingTrackItem.uri))) {
                  showTrackInfo(item, info != null ? info : StreamMetadata.none());
                }
              }
            };
            MetadataLoadTask remoteTask = new MetadataLoadTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(item.uri);
          }
          else {
            showTrackInfo(item, StreamMetadata.none());
          }
        } else {
          pendingTrackItem = item;

          TrackInfoResultListener listener = new TrackInfoResultListener()
          {
            @Override
            public final void onTrackInfoLoaded(TrackInfo info)
            {
              onTrackMetadata(item.uri, info);
            }

            @Override
            public final void onTrackInfoFailed()
            {
              onTrackMetadata(item.uri, null);
            }

            // Returns the value unless it is null or empty. Example: a missing artist gives "",
            // and a missing title gives the no-title text.
            private String field(String value, String defaultValue)
            {
              return (value != null) && (value.length() > 0) ? value : defaultValue;
            }

            private void onTrackMetadata(final String uri, final TrackInfo metadata)
            {
              // The pending item is checked before posting and again inside the runnable, because
              // it can change or be cleared in between; only the first matching result is used.
              if ((pendingTrackItem != null) && (uri != null) && (uri.equals(pendingTrackItem.uri)))
              {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    AudioItem current = pendingTrackItem;

                    trackInfoTask = null;

                    if ((current != null) && (current.uri.equals(uri)))
                    {
                      pendingTrackItem = null;

                      removeDialog(3);

                      // With no metadata the progress dialog is removed and no info dialog opens.
                      if (metadata != null)
                      {
                        trackInfoTitle = field(metadata.title, getString(R.string.track_has_no_title));

                        trackInfoArtist = field(metadata.artist, "");

                        trackInfoAlbum = field(metadata.album, "");

                        trackInfoYear = field(metadata.year, "");

                        trackInfoShoutcast = "";

                        // The description falls back to the item's own description, then to "".
                        trackInfoDescription = field(metadata.description, current.description != null ? current.description : "");

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(2);
                      }
                    }
                  }
                });
              }
            }
          };
          // Assets are opened through the asset manager; with a non-empty audio folder the path is
          // prefixed. Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
          if (item.isAsset())
          {
            AssetFdTrackInfoTask assetTask = new AssetFdTrackInfoTask(listener);

            trackInfoTask = assetTask;

            try
            {
              String uri = item.uri;

              if ((playlist.audioFolder != null) && (!"".equals(playlist.audioFolder))) {
                uri = playlist.audioFolder + "/" + uri;
              }
              assetTask.execute(getAssets().openFd(uri));
            }
            catch (IOException e) {
              // When the asset cannot be opened, the dialog still opens with the item's own title
              // and description and the other fields empty.
              e.printStackTrace();

              trackInfoTask = null;

              pendingTrackItem = null;

              if (handler != null)
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    removeDialog(3);

                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = (item.description != null ? item.description : "");

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
            }
          }
          else
          {
            MediaInfoTask streamTask = new MediaInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(item.uri);
          }
        }
      }
      else if (handler != null)
      {
        // With no pending item, for example after a recreation that saved none, the dialog opens
        // with the no-title text and every other section empty.
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);

            trackInfoTitle = getString(R.string.track_has_no_title);
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = "";

            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // goto_current_track is visible under the same test its action uses: the service plays this
    // playlist and it has a current index.
    MenuItem currentTrackMenu = menu.findItem(R.id.goto_current_track);

    if (currentTrackMenu != null)
    {
      boolean bCurrentTrack = false;

      if ((playlist != null) && (audioService != null))
      {
        Playlist audioServicePlaylist = audioService.getPlaylist();

        boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);

        int index = playlist.getCurrentIndex();

        if ((isSamePlaylist) && (index != -1)) {
          bCurrentTrack = true;
        }
      }

      currentTrackMenu.setVisible(bCurrentTrack);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Each entry uses the action as its group id and the row position as its item id, which
   * onContextItemSelected decodes. Uncached remote episodes get download, cancel and stream
   * choices; local or cached ones get play and delete; both get pause, stop and rewind for the
   * current track. Without a bound cache service only track info and share are added.
   */
  @Override
  public final void onCreateEpisodeContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (audioCacheService != null)
      {
        if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!audioCacheService.isCached(item.uri)))
        {
          if (downloadAndPlayEnabled)
          {
            String uri = item.uri;
            boolean offerDownload = false;

            if (audioCacheService != null)
            {
              CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

              // Download is offered unless the episode is queued, downloading, downloaded or
              // playing; download-and-play is also hidden while it streams.
              boolean disallow = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING) || (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING);

              offerDownload = disallow ? false : true;
            }

            if (offerDownload)
            {
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }

          String uri = item.uri;
          boolean isDownloading = false;

          if (audioCacheService != null)
          {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

            isDownloading = status == CacheItem.CacheStatus.DOWNLOADING;
          }

          if (isDownloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          String streamUri = item.uri;
          boolean offerStream = false;

          if (audioCacheService != null)
          {
            CacheItem.CacheStatus status = audioCacheService.getStatus(streamUri);

            // Stream is offered unless the episode is already streaming, downloading, downloaded
            // or playing.
            boolean disallow = (status == CacheItem.CacheStatus.STREAMING) || (status == CacheItem.CacheStatus.DOWNLOADING) || (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING);

            offerStream = disallow ? false : true;
          }

          if (offerStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          boolean isCurrent = false;

          if (audioService != null)
          {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            // A row is current only when the service plays this playlist and the row is its
            // current index.
            isCurrent = (playlist.isSameAs(audioServicePlaylist)) && (playlist.isCurrentIndex(position));
          }
          // isCurrent can only be true when audioService was non-null above, so these service
          // calls are reached only with a bound service.
          if ((isCurrent) && (audioService.isPlaying())) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if ((isCurrent) && ((audioService.isPlaying()) || (audioService.isPaused())))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);

            // Rewind is offered only when there is a position to rewind from: the player's
            // position for the current row, stored progress for others.
            int progress = audioService != null ? audioService.getPosition() : 0;

            if (progress > 0)
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else {
            int progress = audioCacheService.getProgress(item.uri);

            if (progress > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
        }
        else
        {
          boolean isCurrent = false;

          if (audioService != null)
          {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            isCurrent = (playlist.isSameAs(audioServicePlaylist)) && (playlist.isCurrentIndex(position));
          }

          // For local or cached items the menu reads the state copied into the playlist, not the
          // service directly.
          AudioService.PlayerState playerState = playlist.playerState;

          // Play is offered for any row except the current one while it plays.
          if ((!isCurrent) || (playerState != AudioService.PlayerState.Playing)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent)
          {
            if ((playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing)) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playerState != AudioService.PlayerState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            int progress = audioService != null ? audioService.getPosition() : 0;

            if (progress > 0)
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else {
            int progress = audioCacheService.getProgress(item.uri);

            if (progress > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          // Delete appears only when the episode has a cached file.
          if ((item != null) && (audioCacheService.isCached(item.uri)))
          {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      menu.add(6, position, 0, R.string.audio_context_menu_track_info);

      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * grantResults can be empty when the request is interrupted. The pending pair is cleared for
   * every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1:
      // Only a granted result sets the ringtone; a denial or an empty result just falls through to
      // clear the pending pair.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // On return to the screen an expandable playlist is refreshed according to the manager's
    // stored status: EXPANDED expands again, SAVED reloads the file with a one-day age, and any
    // other status does nothing.
    if (playlistExpandable)
    {
      AdManager.onRestart();

      PlaylistStatus playlistStatus = Podcast26218_PlaylistManager.getStoredStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        loadExpandedPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(Podcast26218_PlaylistManager.ONE_DAY_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // flag.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The keys here must match the ones onCreate reads; the pending item is stored only while a
    // load is running.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the info dialog is shown; otherwise
    // the last stored offset is not written.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressPending);

    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // The player service is bound with a START intent for player type 2; BIND_AUTO_CREATE creates
    // it if it is not running.
    if ((!playerBound) && (!playerConnecting))
    {
      playerConnecting = true;

      Intent startIntent = new Intent("cloud.torviria.fahdelkandari.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("cloud.torviria.fahdelkandari.extra.PLAYER_TYPE", 2);

      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if ((!cacheBound) && (!cacheConnecting))
    {
      // Starting the cache service before binding keeps it running after this screen unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      cacheConnecting = true;

      // The cache service is started and then bound.
      Intent startIntent = new Intent("cloud.torviria.fahdelkandari.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

      startService(startIntent);

      bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if ((cacheBound) && (audioCacheService != null)) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast26218_cache.dat");
    }
    // Each receiver is registered only if it is not already, so repeated onStart calls do not
    // register twice; all use CATEGORY_DEFAULT as well as their actions.
    if (audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("cloud.torviria.fahdelkandari.AudioCache.broadcast.DOWNLOADED");

      filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.DELETED");
      filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.LOADED");
      filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.CANCELLED");
      filter.addAction("cloud.torviria.fahdelkandari.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheReceiver = new AudioCacheServiceReceiver();

      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null)
    {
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

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("cloud.torviria.fahdelkandari.SetRingtoneService.RINGTONE_SET");

      filter.addAction("cloud.torviria.fahdelkandari.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // An expandable playlist is written to its JSON file unless the manager is already saving or
    // expanding.
    if ((playlistExpandable) && (!Podcast26218_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }
    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Unbinding also applies while only connecting, since bindService was already called.
    if ((playerBound) || (playerConnecting))
    {
      unbindService(playerConnection);

      playerBound = false;
      playerConnecting = false;
    }
    EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();

    if (adapter != null) {
      adapter.setCacheListener(null);
    }
    // The cache save is requested while audioCacheService still refers to the bound service,
    // before the unbind below nulls it.
    AudioCacheService.requestSave(this, audioCacheService);

    if ((cacheBound) || (cacheConnecting))
    {
      unbindService(cacheConnection);

      cacheBound = false;
      cacheConnecting = false;

      audioCacheService = null;
    }

    if (audioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);

      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);

      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

      playlistManagerReceiver = null;
    }

    // The views are dropped so they are looked up again after the next start.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int lightColor, int darkColor)
  {
    if (lightColor != -1) {
      toolbarColor = lightColor;
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // STATUS_CHANGE redraws every row; DELETED warns when the uri belongs to this playlist;
      // LOADED of either cache file reruns reconciliation; ERROR shows its message when one is
      // given.
      String action = intent.getAction();

      if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = episodeList.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        String uri;
        if (("cloud.torviria.fahdelkandari.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("cloud.torviria.fahdelkandari.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
        {
          uri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");

          if ((uri != null) && (uri.length() > 0) && (playlist != null))
          {
            playlist.indexOfUri(uri);
          }
        }
        else if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.DELETED".equals(action))
        {
          uri = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FROM_URI");

          if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1))
          {
            Toast.makeText(Podcast26218.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
        else if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.LOADED".equals(action))
        {
          String filename = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.FILENAME");

          // Only the shared cache file and this podcast's cache file trigger a new reconciliation
          // pass.
          if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast26218_cache.dat"))))
          {
            startCacheUpdate();

            RecyclerView.Adapter adapter = episodeList.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        else if (!"cloud.torviria.fahdelkandari.AudioCache.broadcast.CANCELLED".equals(action))
        {
          if ("cloud.torviria.fahdelkandari.AudioCache.broadcast.ERROR".equals(action))
          {
            String errorMessage = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.ERROR_MESSAGE");

            if ((errorMessage != null) && (errorMessage.length() > 0))
              Toast.makeText(Podcast26218.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing this screen's playlist, so another
      // screen's player does not change these rows.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("cloud.torviria.fahdelkandari.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("cloud.torviria.fahdelkandari.extra.STATE");
        intent.getIntExtra("cloud.torviria.fahdelkandari.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = episodeList.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("cloud.torviria.fahdelkandari.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position from the broadcast moves the seek bar and the time text, defaulting to 0
          // when the extra is missing.
          int seekPosition = intent.getIntExtra("cloud.torviria.fahdelkandari.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);

          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else
      {
        if ("cloud.torviria.fahdelkandari.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          return;
        }
        if ((!"cloud.torviria.fahdelkandari.broadcast.TRACK_CHANGED".equals(action)) && ("cloud.torviria.fahdelkandari.broadcast.ERROR".equals(action)))
        {
          // A player error message replaces the status text in the title area.
          String errorMessage = intent.getStringExtra("cloud.torviria.fahdelkandari.extra.ERROR_MESSAGE");

          if (errorMessage != null)
            setStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's state for every playlist item off the main thread and reports
   * whether any row needs redrawing.
   */
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheUpdateTask()
    {
    }

    /**
     * The loop checks isCancelled before each item, so onStop's cancel ends it between items.
     */
    @Override
    protected final Boolean doInBackground(Void[] params)
    {
      boolean notifyAdapterChange = false;
      // Read once: onStop nulls the field on the main thread while this loop may still run.
      AudioCacheService audioCacheService = Podcast26218.this.audioCacheService;

      if ((playlist != null) && (audioCacheService != null))
      {
        // Network state is read once for the whole pass.
        boolean isConnected = NetworkState.isConnected();

        if (audioService != null)
        {
          boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

          AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

          int count = playlist.size();

          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentItem);

              if (audioCacheService.containsItem(uri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                // A cached file counts as valid while it is present on disk. Downloaded
                // items are marked not downloaded when invalid; other DOWNLOADED items are
                // confirmed or reset to NONE.
                if (cacheItem.downloaded)
                {
                  boolean validCache = isCachedFilePresent(cacheItem.fileKey);

                  if (!validCache)
                  {
                    audioCacheService.setDownloaded(uri, false);
                    notifyAdapterChange = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  boolean validCache = isCachedFilePresent(cacheItem.fileKey);

                  if (validCache) {
                    audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  notifyAdapterChange = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;

                // While connected, queued remote non-live items are downloaded.
                if ((isConnected) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((item.isRemote()) && (!item.type.isLiveStream())) {
                    audioCacheService.download(item.uri, false);
                  }
                }
                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!isSamePlaylist) || (!isCurrentTrack)))
                {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  notifyAdapterChange = true;
                }
              }

              // The current track's status follows the player: STREAMING or PLAYING while it
              // plays, PAUSED while paused, and unchanged otherwise.
              if ((isSamePlaylist) && (isCurrentTrack))
              {
                if (audioService.isPlaying())
                {
                  CacheItem.CacheStatus status;
                  if (audioService.isStreaming())
                    status = CacheItem.CacheStatus.STREAMING;
                  else {
                    status = CacheItem.CacheStatus.PLAYING;
                  }
                  audioCacheService.setStatus(uri, status);
                  notifyAdapterChange = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);

                  notifyAdapterChange = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a bound player only the downloaded-file checks run; play statuses are left as
          // they are.
          int count = playlist.size();

          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;

              if (audioCacheService.containsItem(uri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                if (cacheItem.downloaded)
                {
                  boolean validCache = isCachedFilePresent(cacheItem.fileKey);

                  if (!validCache)
                  {
                    audioCacheService.setDownloaded(uri, false);
                    notifyAdapterChange = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  boolean validCache = isCachedFilePresent(cacheItem.fileKey);

                  if (validCache) {
                    audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  notifyAdapterChange = true;
                }
              }
            }
          }
        }
      }

      return notifyAdapterChange;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean notifyAdapterChange)
    {
      // Rows redraw on the main thread only for a pass that was not cancelled and changed
      // something.
      if ((!isCancelled()) && (notifyAdapterChange) &&
        (episodeList != null))
      {
        RecyclerView.Adapter adapter = episodeList.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // LOADED and EXPANDED swap in the manager's playlist and sync it into the service;
      // NOT_LOADED expands from the resource arrays; an ERROR with status ERROR_EXPANDING stops
      // the busy indicator.
      String action = intent.getAction();

      if ("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the swap: the new playlist goes to the service when the service has no
        // playlist or its playlist is the same as the old local one.
        boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder;

        playOrder = currentPlayOrder();

        Playlist upstreamPlaylist = Podcast26218_PlaylistManager.getCurrentPlaylist();

        if (upstreamPlaylist != null)
        {
          playlist = upstreamPlaylist;

          // Repeat is reset to OFF, and the play order comes from currentPlayOrder.
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;

          syncServicePlaylist(playlist);

          refreshAdapter();

          // After a load the playlist is saved back to the JSON file through the manager.
          savePlaylistFile();

          if (isSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if ("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        loadExpandedPlaylist();
      }
      else
      {
        if ("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          Playlist.PlayOrder playOrder;

          playOrder = currentPlayOrder();

          Playlist upstreamPlaylist = Podcast26218_PlaylistManager.getCurrentPlaylist();

          if (upstreamPlaylist != null)
          {
            playlist = upstreamPlaylist;

            playlist.repeatMode = repeatMode;
            playlist.playOrder = playOrder;

            syncServicePlaylist(playlist);

            refreshAdapter();

            if (isSamePlaylist)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }

            supportInvalidateOptionsMenu();
          }

          // The indicator stops after an expansion even when the manager has no playlist to hand
          // over.
          stopRefreshAnimation();
        }
        else if ((!"cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("cloud.torviria.fahdelkandari.Podcast26218.PlaylistManager.broadcast.ERROR".equals(action)))
        {
          String status = intent.getStringExtra("cloud.torviria.fahdelkandari.PlaylistManager.extra.STATUS");

          if (status != null)
          {
            // The status must be a PlaylistStatus constant name; Enum.valueOf throws
            // IllegalArgumentException for any other string.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

            switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"cloud.torviria.fahdelkandari.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "cloud.torviria.fahdelkandari.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
