/*
 * Settings screen. It hosts PodcastPreferencesFragment in the layout's content container, under a
 * toolbar used as the action bar with an up button. A static helper lets other code read the
 * stored default play mode without opening the screen.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Looks up the default play mode from the settings.
     *
     * @param context the context to use
     * @return the default play mode
     */
    public static PlayMode getDefaultPlayMode(final Context context) {
        // STREAM is used when the key is absent. valueOf throws IllegalArgumentException if the
        // stored string names no PlayMode constant.
        PlayMode playMode = PlayMode.STREAM;

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPrefs != null) {
            playMode = PlayMode.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return playMode;
    }

    // Defines the Toolbar
    protected Toolbar toolbar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace instead of add leaves exactly one preferences fragment in the container, even
        // after the activity is recreated.
        getSupportFragmentManager().
                beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Retrieve the Toolbar
        toolbar = findViewById(R.id.toolbar);

        // If the layout has no toolbar, getSupportActionBar may return null and the setup below is
        // skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        // The up arrow closes this screen and returns to the activity below it; the item is still
        // passed on to super.
        if (itemId == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // AdManager is notified every time this screen stops.
        AdManager.onActivityStop(this);
    }
}
