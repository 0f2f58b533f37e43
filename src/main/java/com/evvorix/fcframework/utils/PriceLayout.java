/*
 * A compound view that shows up to three prices: a struck-through former price, the actual price
 * and a points price. The constructor inflates price_layout and styles the three child views from
 * the PriceLayout XML attributes and the font_roboto_regular typeface. It then hides all three
 * through init. Each setter formats an amount given in hundredths, sets the text and makes only
 * its own view visible, so a price that is never set stays hidden. The two euro prices show their
 * last two characters as a raised, half-size superscript through the inner span class.
 */
package com.evvorix.fcframework.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.evvorix.fcframework.R;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.typeface.TypeFaceLoaderFactory;

import java.text.NumberFormat;

public class PriceLayout extends FrameLayout {

    protected ObliqueStrikeTextView mFromPrice;
    protected TextView mActualPrice;
    protected TextView mPointsPrice;


    public PriceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.price_layout, this, true);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PriceLayout, 0, 0);
        int strokeColor = typedArray.getColor(R.styleable.PriceLayout_fromColor,
                        ContextCompat.getColor(getContext(), R.color.debug_green));
        // Fallback sizes are raw pixel counts, not dp or sp, since getDimensionPixelSize returns
        // its default unchanged; setTextSize below uses pixel units to match.
        int strokeTextSize = typedArray.getDimensionPixelSize(R.styleable.PriceLayout_fromTextSize, 14);
        float strokeAlpha = typedArray.getFloat(R.styleable.PriceLayout_fromAlpha, 0.5f);

        int actualColor = typedArray.getColor(R.styleable.PriceLayout_actualColor,
                ContextCompat.getColor(getContext(), R.color.debug_green));
        int actualTextSize = typedArray.getDimensionPixelSize(R.styleable.PriceLayout_actualTextSize, 18);

        int pointsColor = typedArray.getColor(R.styleable.PriceLayout_pointsColor,
                ContextCompat.getColor(getContext(), R.color.debug_green));
        int pointsTextSize = typedArray.getDimensionPixelSize(R.styleable.PriceLayout_pointsTextSize, 18);
        typedArray.recycle();

        Typeface typeface = TypeFaceLoaderFactory
                .getInstance(context)
                .loadFont(getContext().getString(R.string.font_roboto_regular));
        // The inflated layout must hold these ids, with the from-price as an
        // ObliqueStrikeTextView, or the casts fail.
        mFromPrice = (ObliqueStrikeTextView) findViewById(R.id.fc_price_layout_from_price);
        mFromPrice.setTextColor(strokeColor);
        mFromPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, strokeTextSize);
        // The line colour is set separately because the strike paint took the text colour at
        // construction, before setTextColor ran here; the width is 1 dp converted to pixels.
        mFromPrice.setLineColor(strokeColor);
        mFromPrice.setStrokeWidth(Utils.dpToPixels(getContext(), 1));
        mFromPrice.setAlpha(strokeAlpha);
        mFromPrice.setTypeface(typeface);

        mActualPrice = (TextView) findViewById(R.id.fc_price_layout_actual_price);
        mActualPrice.setTextColor(actualColor);
        mActualPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, actualTextSize);
        mActualPrice.setTypeface(typeface);

        mPointsPrice = (TextView) findViewById(R.id.fc_price_layout_points_price);
        mPointsPrice.setTextColor(pointsColor);
        mPointsPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointsTextSize);
        mPointsPrice.setTypeface(typeface);
        init();
    }


    public void init() {
        mFromPrice.setVisibility(GONE);
        mActualPrice.setVisibility(GONE);
        mPointsPrice.setVisibility(GONE);
    }

    /**
     * Cents are divided by 100 before formatting, e.g. 1299 is passed as 12.99. The span then
     * raises the last two characters of whatever string the formatter returns.
     */
    public void setFromPrice(int cents){
        NumberFormat priceFormat = Utils.getEuroFormatter();
        String priceStringCents = priceFormat.format(((double) cents)/100);
        SpannableStringBuilder builder = new SpannableStringBuilder(priceStringCents);
        builder.setSpan(
                new TopAlignSuperscriptSpan(0.25f),
                priceStringCents.length() -2,
                priceStringCents.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mFromPrice.setText(builder,TextView.BufferType.SPANNABLE);
        mFromPrice.setVisibility(VISIBLE);
    }

    public void setActualPrice(int cents){
        setActualPrice(cents, false);
    }

    /**
     * With isFrom, the formatted amount is first wrapped in fc_price_layout_from, so the
     * superscript covers the last two characters of the wrapped text rather than of the amount.
     */
    public void setActualPrice(int cents, boolean isFrom){
        NumberFormat priceFormat = Utils.getEuroFormatter();
        String priceStringCents = priceFormat.format(((double) cents) / 100);
        if(isFrom){
            priceStringCents = getContext().getString(R.string.fc_price_layout_from, priceStringCents);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(priceStringCents);
        builder.setSpan(
                new TopAlignSuperscriptSpan(0.25f),
                priceStringCents.length() -2,
                priceStringCents.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mActualPrice.setText(builder, TextView.BufferType.SPANNABLE);
        mActualPrice.setVisibility(VISIBLE);
    }

    /**
     * Also divides by 100, but uses the points formatter, wraps the result in
     * fc_price_layout_points and adds no superscript.
     */
    public void setPointsPrice(int cents){
        NumberFormat priceFormat = Utils.getPointsFormatter();
        String priceStringCents = priceFormat.format(((double) cents)/100);

        mPointsPrice.setText(getContext().getString(R.string.fc_price_layout_points, priceStringCents));
        mPointsPrice.setVisibility(VISIBLE);
    }

    public void setActualTextColor(@ColorInt int color){
        mActualPrice.setTextColor(color);
    }

    /**
     * Text and strike line are recoloured together because the line's paint does not follow
     * setTextColor.
     */
    public void setFromTextColor(@ColorInt int color){
        mFromPrice.setTextColor(color);
        mFromPrice.setLineColor(color);
    }


    /**
     * Halves its characters and raises them so their top sits near the top of the full-size text.
     */
    protected class TopAlignSuperscriptSpan extends SuperscriptSpan{
        protected float shiftPercentage = 0f;
        protected int fontScale = 2;

        /**
         * Only values strictly between 0 and 1 are kept; any other value leaves shiftPercentage at
         * 0.
         */
        public TopAlignSuperscriptSpan (float shiftPercentage){
            if(shiftPercentage > 0 && shiftPercentage < 1){
                this.shiftPercentage = shiftPercentage;
            }
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // The full-size ascent must be read before the size is halved. The shift is (1 - s)
            // times the difference of the two ascents: with an ascent of -20, a halved ascent of
            // -10 and s of 0.25, it is 0.75 × -10 = -7.5, truncated to -7. A negative shift moves
            // the text up.
            float ascent = textPaint.ascent();
            textPaint.setTextSize(textPaint.getTextSize() / fontScale);
            float ascent2 = textPaint.getFontMetrics().ascent;
            textPaint.baselineShift = (int) (textPaint.baselineShift + (ascent - shiftPercentage * ascent - (ascent2 - shiftPercentage * ascent2)));
        }

        /**
         * Measuring at the same halved size keeps the measured width in step with what is drawn.
         */
        @Override
        public void updateMeasureState(TextPaint textPaint) {
            updateDrawState(textPaint);
        }
    }
}
