/*
 * Checks PodcastPreferences: its action bar title and up arrow, and the DEFAULT_PLAY_MODE list,
 * which offers Stream and Download first, shows the chosen entry as its summary and is what
 * getDefaultPlayMode() reads back.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void listsThePlayModesAndStoresTheChosenOne() {
        // setup() takes the activity through create, start and resume, so the preference fragment
        // is attached and its preferences exist.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertArrayEquals(new CharSequence[]{"Stream", "Download first"}, playMode.getEntries());
        // With nothing stored, both the summary and getDefaultPlayMode() give Stream.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // ListPreference.setValue persists the value to shared preferences, where
        // getDefaultPlayMode() then finds it.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
