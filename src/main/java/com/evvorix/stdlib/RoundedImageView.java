/*
 * The image is drawn through a rounded-rectangle clip of the whole view, and then the border is
 * stroked on top of it. The border is inset by half its stroke width, so the full stroke stays
 * inside the view. mRect and mClipPath are reused on every draw rather than allocated in onDraw.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView whose image is cut to rounded corners and framed by a border of the given
 * colour. Radius, border colour and width come from the std_corner_radius, std_border_color and
 * std_border_width attributes or the setters; a radius of 0 gives square corners and a
 * transparent colour no border.
 */
public class RoundedImageView extends NetworkImageView {

    private float mCornerRadius;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        mCornerRadius = a.getDimension(R.styleable.RoundedImageView_std_corner_radius, 0);
        mBorderPaint.setColor(a.getColor(R.styleable.RoundedImageView_std_border_color, Color.TRANSPARENT));
        // When the attribute is absent, the width defaults to 2 dp, for example 2 × 3 = 6 px at
        // density 3.
        mBorderPaint.setStrokeWidth(a.getDimension(R.styleable.RoundedImageView_std_border_width,
                2 * context.getResources().getDisplayMetrics().density));
        a.recycle();
        // The STROKE style makes drawRoundRect outline the rectangle instead of filling over the
        // image.
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mRect is reset to the full view on each draw, so the inset applied below never
        // accumulates.
        mRect.set(0, 0, getWidth(), getHeight());
        if (mCornerRadius > 0) {
            mClipPath.reset();
            mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
            // save and restore limit the clip to the image, so the border drawn afterwards is not
            // clipped.
            canvas.save();
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
        // A colour with alpha 0, including the transparent default, skips the border entirely.
        if (Color.alpha(mBorderPaint.getColor()) != 0) {
            float inset = mBorderPaint.getStrokeWidth() / 2;
            // With a 6 px stroke the inset is 3 px, so the stroke's outer edge lies on the view
            // edge; the border reuses the clip's corner radius on this smaller rectangle.
            mRect.inset(inset, inset);
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mBorderPaint);
        }
    }
}
