package com.evvorix.stdlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose background (set with setBackgroundResource) moves slower than the pages: it
 * is wider than the pager and slides by a part of each page's width, so the last page shows its
 * right edge.
 */
public class ParallaxViewPager extends ViewPager {

    /** Part of a page's width the background moves per page. */
    private static final float PARALLAX_FACTOR = 0.3f;

    private Drawable mParallaxBackground;

    public ParallaxViewPager(Context context) {
        super(context);
    }

    public ParallaxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundResource(int resid) {
        mParallaxBackground = resid == 0 ? null : ContextCompat.getDrawable(getContext(), resid);
        setWillNotDraw(mParallaxBackground == null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mParallaxBackground != null && getWidth() > 0) {
            int pages = getAdapter() == null ? 1 : Math.max(1, getAdapter().getCount());
            int width = getWidth();
            int bgWidth = (int) (width + (pages - 1) * width * PARALLAX_FACTOR);
            // the canvas follows the pages; draw the background a part of the scroll behind them
            int left = (int) (getScrollX() * (1 - PARALLAX_FACTOR));
            mParallaxBackground.setBounds(left, 0, left + bgWidth, getHeight());
            mParallaxBackground.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
