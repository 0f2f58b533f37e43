/*
 * A Volley NetworkImageView that scales its image to the view's width and anchors it at the
 * top-left, so content that does not fit is cut off at the bottom.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

public class ImageViewTopCrop extends NetworkImageView {

    public ImageViewTopCrop(Context context) {
        super(context);
        init();
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return super.setFrame(l, t, r, b);
        }
        // Scaling about (0, 0) keeps the image's top-left corner fixed; e.g. a 540-pixel-wide
        // image in a 1080-pixel-wide frame gets factor 2.0 on both axes.
        Matrix matrix = getImageMatrix();
        float scaleFactor = (float) (r - l) / (float) drawable.getIntrinsicWidth();
        matrix.setScale(scaleFactor, scaleFactor, 0, 0);
        setImageMatrix(matrix);
        return super.setFrame(l, t, r, b);
    }

    private void init() {
        // MATRIX scale type makes the view draw with the image matrix set in setFrame.
        setScaleType(ImageView.ScaleType.MATRIX);
    }
}
