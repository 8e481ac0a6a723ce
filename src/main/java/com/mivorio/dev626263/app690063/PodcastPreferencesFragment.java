package com.mivorio.dev626263.app690063;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePref;

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Pairs with the registration in onResume so that a paused fragment gets no callbacks.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // playModePref is set at the end of a(), which must have run before this line, or it
        // throws NullPointerException.
        playModePref.a((CharSequence) playModePref.f().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.a(listPref.f());
        }
    }

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen ps = this.a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        boolean result = false;
        // Only a different screen replaces the current one and sets the flag below.
        if (ps != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = ps;
            result = true;
        }
        if (result && ps != null) {
            b = true;
            // The hasMessages check keeps at most one message with what 1 in the queue.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePref = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }
}
