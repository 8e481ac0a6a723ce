/*
 * Runs one request at a time on the IntentService's worker thread. onHandleIntent reads the item,
 * the asset folder and the sound type, and refuses live streams. For any other track, save copies
 * the audio into shared storage and registers it with MediaStore, and the returned content uri is
 * then made the system default. Both paths end with the same broadcast and a toast posted to the
 * main thread.
 */
package com.mivorio.dev626263.app690063;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * folder of that sound type, adds it to MediaStore and sets it as the system default. The podcast
 * lists start it with the item, the playlist's asset folder and the RingtoneManager type. It answers
 * with the local broadcast RINGTONE_SET or ERROR and tells the user the outcome.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra names and the broadcast actions, so callers and receivers must build
     * them the same way.
     */
    private static final String PREFIX = "com.mivorio.dev626263.app690063.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone. Any type other than alarm or notification is labelled,
        // and later filed, as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        boolean set = false;
        String message;
        // The intent must carry the item; a missing one makes this line throw.
        if (item.type.isLiveStream()) {
            // A live stream has no file to copy.
            message = getString(R.string.unable_to_set_live_stream, typeName);
        } else {
            try {
                // save runs first, so a failed copy leaves the old default in place. Writing the
                // system setting throws SecurityException when the app may not change it.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
                set = true;
                message = getString(R.string.ringtone_set, item.title, typeName);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                message = getString(R.string.unable_to_set_ringtone, typeName);
            }
        }
        // Sent on every path, so a waiting screen always learns the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
        final String text = message;
        // The worker thread has no Looper, so the toast is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Saves the track in Ringtones, Notifications or Alarms of the shared storage and adds it to
     * MediaStore as that kind of sound. Assets sit under the playlist folder when one is set; a
     * remote episode is fetched.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The uri's last path segment names the file and gives the guessed MIME type; for example,
        // sounds/tone.mp3 gives tone.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Asset uris are relative to the asset folder: folder sounds with tone.mp3 opens
        // sounds/tone.mp3, and a null or empty folder opens the uri alone. Remote items are
        // fetched by URL, and anything else is read as a file path.
        InputStream in = item.isAsset() ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        // From Android Q on, MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH, and
        // the bytes go through the content uri. On earlier versions the app makes the folder
        // itself and records the file's absolute path in DATA.
        boolean placedByMediaStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (placedByMediaStore) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        } else {
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // Closes the source on every exit, including a failed insert.
        try (InputStream source = in) {
            // The row is inserted before copying, so the Q path has a uri to write to.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            try (OutputStream out = placedByMediaStore ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // no empty sound is left in the system's lists
                getContentResolver().delete(uri, null, null);
                // Rethrown so onHandleIntent reports the failure.
                throw e;
            }
            return uri;
        }
    }
}
