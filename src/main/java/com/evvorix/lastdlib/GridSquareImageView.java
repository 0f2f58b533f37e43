/*
 * Makes a grid cell's network image square by giving it a height equal to its width.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image as high as it is wide, for the cells of a grid.
 */
public class GridSquareImageView extends NetworkImageView {

    public GridSquareImageView(Context context) {
        super(context);
    }

    public GridSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both sides, and the measured width is set as the height
        // too. A cell 120 wide is therefore 120 high, whatever height the grid offers.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
