package cloud.torviria.fahdelkandari;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ads. An interstitial is skipped, so the action that
 * was to follow it runs at once.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void showInterstitial(Activity activity, Runnable afterAd) {
        afterAd.run();
    }

    public static void onRestart() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
