/*
 * Base class for the app's screens, providing a shared toolbar and up navigation. Subclasses fill
 * in the hooks: the layout, whether a toolbar is used, the parent class names, and what to do with
 * the theme colours. Every hook defaults to off or empty, so the base class alone shows no toolbar
 * and no up arrow. isParentReachable() gates both the up arrow in onCreate and the up navigation
 * in onOptionsItemSelected. A subclass that returns true must therefore also name at least one
 * parent in getParentClassNamesArray().
 */
package cloud.torviria.fahdelkandari;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content view through the setContentView() hook,
 * then sets R.id.toolbar as the action bar, shows the up arrow when a parent screen is named, and
 * hands the theme's primary colours to onToolbarSwatchReady (-1 when the theme has none).
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether an activity names a parent screen to go up to. The theme is not consulted.
	 */
	public static class ActivityHelper {
		public boolean isParentReachable(Activity activity, String theme) {
			if (!(activity instanceof AndromoActivity)) return false;
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			return parents != null && parents.length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before R.id.toolbar is looked up, because the toolbar lives
		// inside it; otherwise findViewById returns null.
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// When the layout has no toolbar, no action bar is installed here, and whatever the
			// window theme provides is used.
			if (toolbar != null) setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The indexes passed to getColor follow the order of this attribute array: 0 is
		// colorPrimary and 1 is colorPrimaryDark.
		TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorPrimaryDark});
		int primaryColor = colors.getColor(0, -1);
		int primaryDarkColor = colors.getColor(1, -1);
		// The TypedArray is recycled right after both colours are read, so it must not be touched
		// after this line.
		colors.recycle();
		onToolbarSwatchReady(primaryColor, primaryDarkColor);
	}

	/**
	 * Home goes up to the first class of getParentClassNamesArray() and closes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			startActivity(intent);
			// Finishing this screen keeps it from staying on the back stack under the parent that
			// was just started.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by the screens at the end of onCreateOptionsMenu, after they inflated their menu; the
	 * inflater and the flag are not used.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// Only the menu is passed on; the inflater and showMenu never reach the base class.
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int stringRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		} else {
			// Without an action bar, the title goes to the activity itself.
			setTitle(stringRes);
		}
	}

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected void setContentView() {
	}

	protected String getActivityTitleForAnalytics() {
		// String.valueOf turns a null title into the text "null" rather than failing.
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
	}

	public void onDelayedAdLoad() {
	}
}
