/*
 * A horizontal scroller whose touch scrolling can be switched on or off, either from the
 * scrollingEnabled styled attribute (true when the attribute is absent) or later through
 * isScrollingEnabled(boolean), which also reapplies the click and focus flags.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    private boolean isScrollingEnabled = false;

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.std_horizontal_scrollview, defStyle, 0);

        isScrollingEnabled = a.getBoolean(R.styleable.std_horizontal_scrollview_scrollingEnabled, true);
        a.recycle();
        init();
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Clickable and focusable states follow the flag, so a disabled scroller takes neither focus
     * nor clicks.
     */
    private void init() {
        setClickable(isScrollingEnabled);
        setFocusable(isScrollingEnabled);
        setFocusableInTouchMode(isScrollingEnabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed, so the view never scrolls by touch while
        // disabled.
        if (isScrollingEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    public void isScrollingEnabled(boolean isScrollingEnabled) {
        this.isScrollingEnabled = isScrollingEnabled;
        init();
    }

    /**
     * Posts to the view's message queue and, 100 ms later, scrolls smoothly to x = position pixels
     * while keeping y at 0.
     */
    public void animateToPosition(final int position) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(position, 0);
            }
        }, 100);

    }
}
