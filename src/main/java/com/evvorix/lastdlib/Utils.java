/*
 * Static helpers: Dutch-locale currency and two-decimal number formatters, a check for Samsung
 * devices on API 21–22, and a banner height derived from width.
 */
package com.evvorix.lastdlib;

import android.os.Build;

import java.text.NumberFormat;
import java.util.Locale;

public class Utils {
	
	public static NumberFormat getEuroFormatter() {		
		return NumberFormat.getCurrencyInstance(new Locale("nl", "NL"));
	}
	
	public static NumberFormat getPointsFormatter() {
		NumberFormat formatter = NumberFormat.getInstance(new Locale("nl", "NL"));
		// Exactly two decimals, for example 1234.5 formats as "1.234,50" under nl-NL.
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		return formatter;		
	}
	
	public static boolean isBrokenSamsungDevice() {
		return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
				&& isBetweenAndroidVersions(
						Build.VERSION_CODES.LOLLIPOP,
						Build.VERSION_CODES.LOLLIPOP_MR1));
	}

	private static boolean isBetweenAndroidVersions(int min, int max) {
		// Both ends are inclusive, so LOLLIPOP (21) and LOLLIPOP_MR1 (22) both match.
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}
	
    public static float getBannerHeight(float width) {
        // Fixed 1.8:1 ratio, for example a width of 900 gives 500.
        return width / 1.8f;
    }
}
