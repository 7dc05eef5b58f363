/*
 * Finds the launcher activities through the package manager and builds each one from the launcher
 * intent. AppHost then runs until the recycler shows rows. Each row's title and status go to
 * standard output, and the decor view is drawn into a bitmap saved as a PNG.
 */
package cloud.torviria.fahdelkandari;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches each launcher activity of the manifest as the launcher does, lets it list its
 * episodes, prints them and saves a screenshot as target/NAME.png. Run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // A copy of the launcher intent naming the class gives the activity the same action
            // and category the launcher would send.
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Rows appear only once the host has run the looper and the started services far
            // enough.
            host.runUntil(() -> list.getChildCount() > 0);
            System.out.println(activity.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.episode_row_title)).getText()
                        + "  " + ((TextView) row.findViewById(R.id.episode_row_status)).getText());
            }
            View screen = activity.getWindow().getDecorView();
            // Sized to the laid-out window; the NATIVE graphics mode above lets draw produce real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A class such as cloud.torviria.fahdelkandari.Podcast26218_Episode would give
            // target/Podcast26218_Episode.png, relative to the working directory.
            String name = "target/" + info.activityInfo.name.substring(AppHost.X.length()) + ".png";
            try (OutputStream out = new FileOutputStream(name)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + name);
        }
    }
}
