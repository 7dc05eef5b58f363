/*
 * Shows the preferences from R.xml.podcast_preferences and keeps list-preference summaries showing
 * their selected entry. The play-mode summary is set on resume. Later changes update the summary
 * of whichever list preference changed, through a listener registered only between onResume and
 * onPause.
 */
package cloud.torviria.fahdelkandari;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        this.playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Pairs with the registration in onResume, so no change callbacks arrive while the
        // fragment is paused.
        if (sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {
        final Preference pref = findPreference(key);

        // Only ListPreference summaries are updated. A key with no preference on this screen gives
        // null, which fails the instanceof check.
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

    }
}
