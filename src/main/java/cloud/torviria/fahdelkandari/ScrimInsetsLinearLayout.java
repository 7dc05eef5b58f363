/*
 * A LinearLayout that paints a drawable, read from insetForeground, over the system-window inset
 * strips along its edges after its children draw. fitSystemWindows keeps a copy of the insets and
 * enables drawing only when a scrim is present. draw then fills the top, bottom, left and right
 * strips, shifted by the scroll offset.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * Shared by all four strips in draw to avoid allocating a Rect on each frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the ScrimInsetsFrameLayout styleable and reads only insetForeground.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows gets insets and a scrim exists. A null
        // TypedArray leaves the scrim null and this flag untouched.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Background and children are drawn first so the scrim lies on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null) {
            if (scrim != null) {
                // Example for a 720 by 1280 view with insets top 48, bottom 96, left and right 0:
                // top (0,0,720,48), bottom (0,1184,720,1280), and zero-width side strips from y 48
                // to 1184. Side strips run only between top and bottom, so corners are not painted
                // twice.
                int saveCount = canvas.save();
                // The scroll translation keeps the strips pinned to the visible edges;
                // restoreToCount removes it afterwards.
                canvas.translate(getScrollX(), getScrollY());
                // Top
                scrimBounds.set(0, 0, width, insets.top);
                scrim.setBounds(scrimBounds);
                scrim.draw(canvas);
                // Bottom
                scrimBounds.set(0, height - insets.bottom, width, height);
                scrim.setBounds(scrimBounds);
                scrim.draw(canvas);
                // Left
                scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
                scrim.setBounds(scrimBounds);
                scrim.draw(canvas);
                // Right
                scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
                scrim.setBounds(scrimBounds);
                scrim.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        // Drawing is turned on only when there is a scrim to paint. Returning true without calling
        // super consumes the insets, so no padding is applied from them.
        setWillNotDraw(scrim == null);
        // Schedules a redraw on the next animation frame to show the new insets.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animated or stateful scrim invalidate this view. The callback is removed on
            // detach so the drawable stops holding the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    @SuppressWarnings("unused")
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    @SuppressWarnings("unused")
    public interface InsetsCallback {

    }
}
