/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, the asset
 * folder and the sound type from prefixed extras, opens the audio and copies it into shared
 * storage. From Android 10 the media store creates the entry and hands back a stream; before that
 * the file is written directly and its path is then registered. The new media URI becomes the
 * default for the type. A local broadcast reports RINGTONE_SET, or ERROR after any I/O or runtime
 * failure.
 */
package cloud.torviria.fahdelkandari;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets an episode as the ringtone, notification or alarm sound: copies its audio (an asset under
 * AUDIO_FOLDER, a local file or a remote file) into the public folder for that sound type, adds it
 * to the media store and makes it the default of the type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and answer actions are all PREFIX plus a suffix, so callers must use the same full
     * names.
     */
    private static final String PREFIX = "cloud.torviria.fahdelkandari.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes the first dereference throw a NullPointerException, which the catch
        // turns into ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; the folder choice below also falls back to ringtones for
        // any value that is not notification or alarm.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default is set, so every early exit reports
        // failure.
        String result = PREFIX + "ERROR";
        try {
            String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
            // The name is the last path segment of the item URI, for example song.mp3 from
            // a/b/song.mp3. It names the copy, and it is the title when the item has none.
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // For the three known types exactly one of these flags is true; for any other type
            // none is.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // Opened before the branch so the finally closes the source on both paths, even when
            // the copy throws.
            InputStream in = open(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the media store owns the public folders: it creates the file.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(folderName);
                    // An existing folder is fine here; a folder that cannot be made shows up as an
                    // IOException from the FileOutputStream.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    // The row is inserted only after the copy, so a failed copy leaves no media
                    // store row.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            } finally {
                in.close();
            }
            // A null insert result leaves the answer at ERROR and the current default untouched.
            if (uri != null) {
                // May throw SecurityException, a RuntimeException, which ends in ERROR like the
                // other failures.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(result);
        // Every category of the intent must appear in a receiver's filter, so listeners have to
        // list the default category to hear this answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Picks the source by the item's kind: an asset path joined to the folder, a local file from
     * the URI's path, or else an HTTP request.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and uri "a.mp3" the asset opened is audio/a.mp3; a null or empty
            // folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any status but 200 becomes an IOException carrying the code, which the caller answers
        // with ERROR.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies in 8 KB chunks until read answers -1 and always closes the output; closing the input
     * is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
