/*
 * Wraps TextView link handling so that an exception thrown while a touch is handled, such as
 * opening a link, is logged rather than thrown. One shared instance is handed out by getInstance.
 */
package com.evvorix.lastdlib;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

public class MovementCheck extends LinkMovementMethod {
	private static String TAG = "MovementCheck";
	
	private static MovementCheck sInstance;

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		try {
			return super.onTouchEvent(widget, buffer, event);
		} catch(Exception e) {
			// Swallow the failing touch event instead of crashing
			Log.e(TAG, "Failed to open link with exception " + e.toString());
		}
		// Reached only after a caught failure; true reports the touch as consumed.
		return true;
	};
	
	public static MovementCheck getInstance() {
		if (sInstance == null) {
			sInstance = new MovementCheck();
		}
		return sInstance;
	}
	
}
