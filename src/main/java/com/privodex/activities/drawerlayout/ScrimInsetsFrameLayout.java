package com.privodex.activities.drawerlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The drawer's root frame. It takes the system window insets (status and navigation bar areas the
 * window draws under), pads nothing itself, paints a dark scrim over those areas and reports the
 * insets to its listener.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /** Translucent black drawn over the inset areas. */
    private static final int SCRIM_COLOR = 0x44000000;

    private Drawable insetForeground;
    private Rect insets;
    private final Rect tempRect = new Rect();
    private InsetsListener insetsListener;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        init();
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        insetForeground = new ColorDrawable(SCRIM_COLOR);
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        ViewCompat.postInvalidateOnAnimation(this);
        if (insetsListener != null) {
            insetsListener.onInsetsChanged(insets);
        }
        // The insets are consumed here; the children draw under the scrim.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }

    public void setInsetsListener(InsetsListener listener) {
        insetsListener = listener;
    }

    /** Told each time the window's system insets reach the layout. */
    public interface InsetsListener {
        void onInsetsChanged(Rect insets);
    }
}
