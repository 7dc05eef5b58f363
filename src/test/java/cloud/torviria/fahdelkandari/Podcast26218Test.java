package cloud.torviria.fahdelkandari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Podcast26218Test {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    private ActivityController<Podcast26218> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Podcast26218.class.getName());
        assertEquals(1, host.app.getPackageManager().queryIntentActivities(launcher, 0).size());
        return Robolectric.buildActivity(Podcast26218.class, launcher).setup();
    }

    static String rows(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i).findViewById(R.id.episode_row_title)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void expandsTheFeedThenLoadsTheSavedPlaylist() throws Exception {
        Podcast26218 activity = launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        host.runUntil(refresh::isActionViewExpanded);
        host.runUntil(() -> list.getChildCount() == 3);
        assertEquals("Episode 1: Welcome|Episode 2: Questions|Episode 3: Goodbye|", rows(list));
        host.runUntil(() -> !refresh.isActionViewExpanded() && Podcast26218_PlaylistManager.getStoredStatus(activity) == PlaylistStatus.SAVED);

        host.started.clear();
        Podcast26218 again = launch().get();
        RecyclerView againList = again.findViewById(R.id.recycler);
        host.runUntil(() -> againList.getChildCount() == 3);
        assertFalse(host.started.toString(), host.started.toString().contains("EXPAND"));

        shadowOf(again).clickMenuItem(R.id.refresh);
        host.runUntil(() -> host.started.toString().contains("action.EXPAND"));
    }
}
