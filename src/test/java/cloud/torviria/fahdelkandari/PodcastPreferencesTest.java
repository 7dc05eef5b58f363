/*
 * Checks the PodcastPreferences activity: an action bar titled "Preferences" whose up arrow
 * finishes it, and the DEFAULT_PLAY_MODE list preference, which
 * PodcastPreferences.getDefaultPlayMode turns into a PlayMode.
 */
package cloud.torviria.fahdelkandari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsTitledBarWithUpArrowThatFinishes() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle().toString());
        // The DISPLAY_HOME_AS_UP bit must be set among the display options for the up arrow to
        // show.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playModeListShowsEntryFollowsChangesAndIsReadBack() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // With nothing stored, the play mode falls back to STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference list = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        for (CharSequence value : list.getEntryValues()) {
            // valueOf throws IllegalArgumentException for any entry value that is not a PlayMode
            // name, which fails the test.
            PlayMode.valueOf(value.toString());
        }
        // The summary shows the label of the current entry, not its stored value.
        assertEquals("Stream", list.getSummary().toString());

        // Setting the value both updates the summary and is read back as DOWNLOAD_AND_PLAY by the
        // static getter.
        list.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());
        assertEquals("Download and play", list.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        controller.pause();
        // After the default preferences are cleared the getter gives STREAM again, so each call
        // reads what is stored.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
