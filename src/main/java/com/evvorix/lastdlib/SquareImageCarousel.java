/*
 * Makes an ImageCarousel square by using its width for both dimensions. Its init stretches the
 * inner carousel to full height and spreads the page indicator across the full width, centered.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SquareImageCarousel extends ImageCarousel  {
    public SquareImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //square             
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width spec of 600 px yields a 600×600 view, whatever height the parent
        // offered.
        setMeasuredDimension(width, width);
    }      
    @Override
    protected void init() {
        super.init();
        // This relies on super.init() having already created mCarousel and mCirclePageIndicator
        // with layout params. The indicator's params must be LinearLayout.LayoutParams, or the
        // cast fails.
        mCarousel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mCirclePageIndicator.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        
    }
}
