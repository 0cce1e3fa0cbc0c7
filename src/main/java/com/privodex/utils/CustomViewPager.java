package com.privodex.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page change animation can be slowed down or sped up: setScrollFactor(2.0)
 * makes every programmatic or fling page change take twice as long.
 */
public class CustomViewPager extends ViewPager {

    private FactorScroller scroller;

    public CustomViewPager(Context context) {
        super(context);
        installScroller();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * ViewPager keeps its Scroller and interpolator in private fields; the scroller is swapped for
     * one that scales the duration. If that fails the pager keeps its normal speed.
     */
    private void installScroller() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new FactorScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Multiplies the duration of page change animations; 1.0 is the normal speed. */
    public void setScrollFactor(double factor) {
        if (scroller != null) {
            scroller.factor = factor;
        }
    }

    private static class FactorScroller extends Scroller {

        double factor = 1.0;

        FactorScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
