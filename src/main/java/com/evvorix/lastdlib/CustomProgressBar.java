/*
 * Draws an endless striped progress bar: a RelativeLayout that hosts one inner ProgressView and
 * scrolls it sideways. init reads the colours and stripe count from XML attributes and adds the
 * view; onLayout restarts the slide animation whenever the layout changes. ProgressView paints a
 * primary-colour fill with diagonal secondary-colour stripes.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.evvorix.loyaltyapp.R;

public class CustomProgressBar extends RelativeLayout {
    /**
     * Tag used to find the previously added ProgressView when init runs again.
     */
    private static final String PROGRESS_VIEW_TAG = "progressViewTag";

    private ProgressView mProgressView;
    private TranslateAnimation mProgressAnimation;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    /**
     * Reads the styled attributes and replaces any existing ProgressView with a new one that fills
     * this layout; the TypedArray is recycled once its values are read.
     */
    protected void init(AttributeSet attributeSet) {
        final Context context = getContext();

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.CustomProgressBar, 0, 0);

        // Colours default to 0 (transparent) and nrLines defaults to 0 when the attribute is
        // unset. ProgressView draws no stripes when nrLines is 0.
        int priColor = a.getColor(R.styleable.CustomProgressBar_priColor, 0);
        int secColor = a.getColor(R.styleable.CustomProgressBar_secColor, 0);
        int nrLines = a.getInt(R.styleable.CustomProgressBar_nrLines, 0);

        a.recycle();

        // Guards a repeated init call so two stripe views are never stacked.
        if (null != mProgressView) {
            removeView(findViewWithTag(PROGRESS_VIEW_TAG));
        }

        mProgressView = new ProgressView(context, priColor, secColor, nrLines);
        mProgressView.setTag(PROGRESS_VIEW_TAG);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mProgressView.setLayoutParams(params);
        // Index 0 puts the stripes behind any children declared in XML.
        addView(mProgressView, 0);
    }

    /**
     * Shifts the view left by one layout width with a negative margin, then slides it right by
     * that width over 5 seconds, linearly and without end, so the stripes appear to move.
     */
    private void initAnimation(int maxWidth) {
        LayoutParams params = (LayoutParams) mProgressView.getLayoutParams();
        params.setMargins(-maxWidth, 0, 0, 0);
        mProgressView.setLayoutParams(params);
        mProgressAnimation = new TranslateAnimation(0, maxWidth, 0, 0);

        mProgressAnimation.setInterpolator(new LinearInterpolator());
        mProgressAnimation.setDuration(5000L);
        mProgressAnimation.setRepeatCount(Animation.INFINITE);

        mProgressView.clearAnimation();
        mProgressView.startAnimation(mProgressAnimation);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        final int width = (r - l);

        // Only a change in size or position restarts the animation, so an ordinary relayout does
        // not reset it.
        if (changed) {
            initAnimation(width);
        }
    }

    /**
     * Paints the bar content; mNrLines is the number of stripe slots, twice the requested line
     * count, and 0 means a plain fill.
     */
    protected class ProgressView extends View {
        private Paint mPriPaint;
        private Paint mSecPaint;

        private int mNrLines;

        public ProgressView(Context context, int priColor, int secColor, int nrLines) {
            super(context);

            init(priColor, secColor, nrLines);
        }

        public void init(int priColor, int secColor, int nrLines) {
            mPriPaint = new Paint();
            mPriPaint.setColor(priColor);

            mSecPaint = new Paint();
            mSecPaint.setColor(secColor);

            // Each requested line gets one stripe slot and one gap slot, so nrLines 4 gives 8.
            mNrLines = nrLines*2;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            final int wParent = canvas.getWidth();
            final int hParent = canvas.getHeight();

            if (mNrLines == 0) {
                canvas.drawRect(0, 0, wParent, hParent, mPriPaint);
                return;
            }

            // Example: width 400, nrLines 4 gives mNrLines 8, lineW 50, rH 25 and thickness
            // (int)sqrt(1250) = 35, i.e. lineW/sqrt 2, half the perpendicular gap between
            // neighbouring 45-degree lines drawn 100 px apart.
            final int lineW =  wParent/mNrLines;
            final float rH = lineW*0.5f;
            final int lineThickness = (int)Math.sqrt(rH*rH + rH*rH);

            canvas.drawRect(0, 0, wParent, hParent, mPriPaint);
            mSecPaint.setStrokeWidth(lineThickness);

            // Starting one height to the left and stepping lineW*2 per line, mNrLines+1 lines are
            // drawn so the stripes cover the whole width.
            int x0 = -hParent + (int)rH;
            for (int i=0; i<=mNrLines; i++) {
                x0 += lineW*2;
                // Each line runs from (x0-h, -h) to (x0+2h, 2h), a 45-degree diagonal that reaches
                // past the top and bottom edges so the thick stroke leaves no uncovered corners.
                canvas.drawLine(x0 - hParent, -hParent, x0 + hParent + hParent, hParent + hParent, mSecPaint);
            }
        }
    }
}
