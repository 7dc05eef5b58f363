package cloud.torviria.fahdelkandari;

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
    public final void a() {
        // Requires this.a to be set, which the message ties to super.onCreate having run.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.a.a(d_3, this.b());
            PreferenceManager preferenceManager = this.a;
            boolean changed = false;
            if (screen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = screen;
                changed = true;
            }

            if (changed && screen != null) {
                this.b = true;
                // Message 1 is posted only if none is already queued, so repeated calls do not
                // stack messages.
                if (this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
        }

        // onResume dereferences this preference, so the inflated screen must contain the
        // DEFAULT_PLAY_MODE key.
        this.playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {
        // The lookup returns null for keys not on this screen. The instanceof check then skips
        // them, along with any non-list preference.
        final Preference pref = a(key);

        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }

    }
}
