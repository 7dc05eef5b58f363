/*
 * A RelativeLayout that draws a drawable, read from insetForeground, over the system-window inset
 * strips at its edges on top of its children. fitSystemWindows stores a copy of the insets and
 * enables drawing only if a scrim was set. draw then paints the top and bottom strips across the
 * full width, and the left and right strips between them, offset by the scroll position.
 */
package cloud.torviria.fahdelkandari;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * One Rect reused for all four strips, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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
        // Drawing is off until fitSystemWindows receives insets and a scrim is present. A null
        // TypedArray returns before this, leaving the scrim null.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Background and children are drawn first; the scrim goes over them at the inset edges.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null) {
            if (scrim != null) {
                // Example for a 1440 by 2560 view with insets top 84, bottom 168 and right 0: top
                // (0,0,1440,84), bottom (0,2392,1440,2560), and side strips from y 84 to 2392. The
                // sides stop at the top and bottom strips, so corners are painted only once.
                int saveCount = canvas.save();
                // Offsetting by the scroll position keeps the strips at the visible edges while
                // content scrolls; restoreToCount drops the offset.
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
        // Drawing is enabled only when a scrim exists. Returning true without calling super
        // consumes the insets, so no padding is applied from them.
        setWillNotDraw(scrim == null);
        // Requests a redraw on the next animation frame so the new insets appear.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animated or stateful scrim invalidate this view. On detach the callback is
            // cleared so the drawable does not keep the view.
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
