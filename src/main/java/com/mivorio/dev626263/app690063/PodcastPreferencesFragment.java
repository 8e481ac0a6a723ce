/*
 * Shows the podcast preferences from XML and keeps each list preference's summary equal to its
 * chosen entry. It listens to the default shared preferences only between onResume and onPause,
 * and on resume it refreshes the play-mode summary, since changes made while paused are not seen.
 */
package com.mivorio.dev626263.app690063;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePref;

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no callbacks arrive while the screen is
        // paused.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // playModePref is set at the end of onCreatePreferences(), which must have run before this
        // line, or it throws NullPointerException.
        playModePref.setSummary(playModePref.getEntry().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so such keys and non-list preferences are skipped.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast requires the XML to declare DEFAULT_PLAY_MODE as a ListPreference;
        // PodcastPreferences.getDefaultPlayMode reads the same key.
        playModePref = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }
}
