/*
 * Drives SetRingtoneService directly with the extras a podcast list sends, then checks three
 * outcomes: the toast text, the local broadcast actions the service answers with, and the system
 * default sound for the type. A receiver registered before each test collects the answers. set()
 * runs one request synchronously and flushes the main looper. read() pulls an exact byte count so
 * a bundled asset can be compared with what the content resolver stored. The first test sets one
 * asset as ringtone, notification and alarm in turn; the second checks that refusals leave the
 * default untouched.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Common prefix of the service's action and extra names; the receiver strips it so answers
     * hold only the suffix.
     */
    private static final String PREFIX = "com.mivorio.dev626263.app690063.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Suffixes of the received actions in arrival order, such as "RINGTONE_SET" or "ERROR"; JUnit
     * builds a new instance per test, so each test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Sends the service the intent a podcast list sends; returns the toast the user sees. */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Podcast27088")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the service's work is done when it returns;
        // idling the main looper then runs what the service posted there, such as its toast,
        // before the toast text is read.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private byte[] read(InputStream in, int length) throws Exception {
        try (InputStream source = in) {
            byte[] bytes = new byte[length];
            // read may return fewer bytes than asked, so the loop keeps reading into the rest of
            // the array until length bytes are filled.
            for (int n = 0; n < length; n += source.read(bytes, n, length - n)) {
            }
            return bytes;
        }
    }

    @Test
    public void aBundledTrackBecomesTheDefaultOfEachType() throws Exception {
        byte[] track = read(app.getAssets().open("Podcast27088/chime.wav"), 3244);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[][] expected = {{"ringtone", "Ringtones", "is_ringtone"},
                {"notification sound", "Notifications", "is_notification"}, {"alarm sound", "Alarms", "is_alarm"}};
        for (int i = 0; i < types.length; i++) {
            assertEquals("Chime is now the " + expected[i][0] + ".", set(new AudioItem("chime.wav", "Chime", null, "asset"), types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                c.moveToFirst();
                // RELATIVE_PATH may carry slashes, for example "Ringtones/", so they are removed
                // before comparing with the bare folder name.
                assertEquals(expected[i][1], c.getString(c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).replace("/", ""));
                assertEquals(1, c.getInt(c.getColumnIndex(expected[i][2])));
            }
            // The stored sound must match the bundled asset byte for byte over the track.length
            // bytes read above.
            assertArrayEquals(track, read(app.getContentResolver().openInputStream(uri), track.length));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void aLiveStreamOrAMissingFileIsRefusedAndTheDefaultStays() {
        assertEquals("A live stream can't be set as alarm sound",
                set(new AudioItem("http://127.0.0.1:8089/", "Radio", null, "stream"), RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the ringtone.",
                set(new AudioItem("/sdcard/none.mp3", "None", null, "file"), RingtoneManager.TYPE_RINGTONE));
        assertEquals(Arrays.asList("ERROR", "ERROR"), answers);
        // Both refusals leave the ringtone default unset, still null as it was before the test.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
