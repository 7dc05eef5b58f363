/*
 * Checks that each of the three scrim layouts paints its insetForeground colour over the system
 * window insets and nowhere else. Native graphics mode is used so that drawing sets real pixels.
 */
package cloud.torviria.fahdelkandari;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    @Test
    public void scrimCoversOnlyTheSystemWindowInsets() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 20, 10, 0)).build());
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Pixel (50,5) lies in the top 20 rows.
            assertEquals(Color.GREEN, bitmap.getPixel(50, 5));
            // Pixel (95,50) lies in columns 90 to 99, the right band.
            assertEquals(Color.GREEN, bitmap.getPixel(95, 50));
            // The centre lies in neither band and the layout draws no background there, so it
            // stays transparent.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }
}
