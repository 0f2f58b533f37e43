/*
 * A text view that draws a diagonal strike line over its text, rising from the left edge to the
 * right edge across the vertical centre. The line's paint takes the current text colour once, at
 * construction. Later colour or width changes go through setLineColor and setStrokeWidth, which
 * redraw the view.
 */
package com.evvorix.fcframework.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

public class ObliqueStrikeTextView extends AppCompatTextView {

    private Paint mLinePaint;

    public ObliqueStrikeTextView(Context context) {
        super(context);
        init();
    }

    public ObliqueStrikeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObliqueStrikeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init(){
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(getCurrentTextColor());
        mLinePaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the line height uses integer division before scaling: a line height of 40 gives 20,
        // then 12. With a view height of 60, the line runs from y 42 at the left to y 18 at the
        // right.
        int verticalOffset = (int)((getLineHeight()/2)*0.6f);
        int center = getHeight()/2;
        canvas.drawLine(0, center+verticalOffset, getWidth(), center-verticalOffset, mLinePaint);

    }

    public void setLineColor(@ColorInt int color){
        mLinePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width){
        mLinePaint.setStrokeWidth(width);
        invalidate();
    }
}
