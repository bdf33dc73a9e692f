/*
 * Preference screen for the podcast settings that keeps each list preference's summary showing its
 * chosen entry. onCreatePreferences inflates the XML into the fragment's preference manager and
 * keeps a reference to the play mode list. onResume fills in that summary and registers for
 * preference changes, and onPause undoes the registration, so updates arrive only while the
 * fragment is resumed.
 */
package com.zentetix.maro2107;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences() {
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflates into the existing screen, so the result may be the same screen object; only a
        // different one replaces it, after the old one is detached.
        PreferenceScreen screen = this.preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, this.preferenceManager.preferenceScreen);
        PreferenceManager manager = this.preferenceManager;
        boolean changed = false;
        if (screen != manager.preferenceScreen) {
            if (manager.preferenceScreen != null) {
                manager.preferenceScreen.onDetached();
            }
            manager.preferenceScreen = screen;
            changed = true;
        }
        if (changed && screen != null) {
            havePreferences = true;
            // Posts message 1 only after initialisation and only if one is not already queued, so
            // repeated inflation queues it at most once.
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

        this.playModePreference = (ListPreference) this.preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here because the change listener is not yet registered when the screen is first
        // shown.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);

        // Only list preferences have their summary updated; other keys, and keys with no
        // preference on this screen, are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
