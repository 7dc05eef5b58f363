/*
 * Reads the app label and the theme's primary colour from a Context.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.content.res.TypedArray;

public class AppInfo {

    /**
     * The app's label. The colour is not used by this plain-text name.
     */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The colorPrimary of the context's theme.
     */
    public static int getThemeColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        // A theme without colorPrimary yields 0, which is fully transparent.
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}
