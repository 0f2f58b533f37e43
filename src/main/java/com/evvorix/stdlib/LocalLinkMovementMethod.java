/*
 * Handles taps on links in a TextView: the touch is mapped to a character offset, web links go to
 * BaseApplication.HtmlTextViewLinkClicked, other clickable spans run their own onClick, and
 * touches off a link go to the framework's Touch scrolling. One shared instance is handed out by
 * getInstance.
 */
package com.evvorix.stdlib;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LocalLinkMovementMethod extends LinkMovementMethod {
	static LocalLinkMovementMethod sInstance;

	public static LocalLinkMovementMethod getInstance() {
		if (sInstance == null) sInstance = new LocalLinkMovementMethod();

		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) return Touch.onTouchEvent(widget, buffer, event);

		// Moves the touch point into layout coordinates by removing padding and adding scroll, so
		// the line and offset found below match the text under the finger.
		int x = (int) event.getX();
		int y = (int) event.getY();

		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);

		ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

		if (link.length != 0) {
			if (action == MotionEvent.ACTION_UP) {
				for (int i = 0; i < link.length; i++) {
					if (link[i] instanceof URLSpan) {
						URLSpan urlSpan = null;
						urlSpan = (URLSpan) link[i];
						String url = urlSpan.getURL();
						if (Uri.parse(url).getScheme() == null) {
							url = "http://" + url;
							URLSpan newSpan = new URLSpan(url);
							((BaseApplication) widget.getContext()
									.getApplicationContext()).HtmlTextViewLinkClicked(widget
									.getContext(), newSpan);
						}
						else
							((BaseApplication) widget.getContext()
									.getApplicationContext()).HtmlTextViewLinkClicked(widget
									.getContext(), urlSpan);
					}
					else
						link[i].onClick(widget);
				}
			}
			else if (action == MotionEvent.ACTION_DOWN) {
				// Pressing down only highlights the first span under the finger; the click fires
				// on release.
				Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
			}
			// The event counts as consumed whenever a link is under the touch.
			return true;
		}
		else {
			Selection.removeSelection(buffer);
			Touch.onTouchEvent(widget, buffer, event);
			return false;
		}
	}
}
