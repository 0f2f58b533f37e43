package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose height follows its width by the aspect ratio (width / height) of the
 * std_aspect_ratio attribute; 1 (square) when not set. Grid cells of images keep their shape with
 * it whatever the column width.
 */
public class AspectFrameLayout extends FrameLayout {

    private final float mAspectRatio;

    public AspectFrameLayout(Context context) {
        this(context, null);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout);
        float ratio = a.getFloat(R.styleable.AspectFrameLayout_std_aspect_ratio, 1f);
        a.recycle();
        mAspectRatio = ratio > 0 ? ratio : 1f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
            int height = Math.round(width / mAspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
