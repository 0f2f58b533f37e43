/*
 * A text view that renders an HTML string with list support from HtmlTagHandler and installs
 * LocalLinkMovementMethod.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends AppCompatTextView {
    public static final String TAG = HtmlTextView.class.getSimpleName();

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context) {
        super(context);
    }

    public void setHtmlFromString(String text) {
        // A new handler per call means its list stacks start empty for each string.
        setText(Html.fromHtml(text, new HtmlTagHandler()));
        setMovementMethod(LocalLinkMovementMethod.getInstance());
    }
}
