/*
 * Static helpers: dp to pixel conversion, thread-safe view id generation, Dutch-locale number
 * formats, recursive enabling, soft keyboard control, mapping Volley errors to short strings,
 * grouping IBAN text into space-separated blocks, and writing and reading nullable ISO date-times
 * in a Parcel. Most methods stand alone. The three IBAN formatters differ only in the pattern they
 * pass to formatIbanNlResult, and a date written with writeIsoDateTime must be read back with one
 * of the two readers at the same point in the parcel. parseVolleyError may also log out or open
 * the maintenance screen as a side effect.
 */
package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	public static int dpToPixels(Context ctx, float dp) {
		if (ctx != null) {
			final float scale = ctx.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncation rounds positive values to the nearest pixel: 3 dp at
			// density 1.5 is 4.5 + 0.5, giving 5.
			return (int) (dp * scale + 0.5f);
		} else {
			return 0;
		}
	}

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generate a value suitable for use in {@link android.view.View#setId(int)}.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// If another thread changes the counter between get and compareAndSet, the loop retries;
		// the value before the increment is returned, so the first call gives 1 and 0x00FFFFFF is
		// followed by 1.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public static NumberFormat getEuroFormatter() {
		return NumberFormat.getCurrencyInstance(new Locale("nl", "NL"));
	}

	public static NumberFormat getPointsFormatter() {
		// Always two decimals in Dutch style, e.g. 3.5 prints as "3,50".
		NumberFormat formatter = NumberFormat.getInstance(new Locale("nl", "NL"));
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		return formatter;
	}

	public static void disableUserInteraction(ViewGroup vg, boolean disable) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			// Recurses into every nested group, but the group passed in keeps its own enabled
			// state.
			child.setEnabled(!disable);
			if (child instanceof ViewGroup) {
				disableUserInteraction((ViewGroup)child, disable);
			}
		}
	}

	public static void showKeyboard(Activity act, View target) {
		if (target != null) {
			InputMethodManager imm = (InputMethodManager)act.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard state, so hiding first makes the toggle open it.
			imm.hideSoftInputFromWindow(target.getApplicationWindowToken(), 0);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			target.requestFocus();
		}
	}

	public static void hideKeyboard(Activity act, View target) {
		InputMethodManager imm = (InputMethodManager)act.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// target is dereferenced here, so it must not be null.
		imm.hideSoftInputFromWindow(target.getApplicationWindowToken(), 0);
		View view = act.getCurrentFocus();
		if (view != null) {
			view.clearFocus();
		}
	}

	public static void showMaintenance(Context ctx) {
		Intent intent = new Intent(ctx, MaintenanceActivity.class);
		// NEW_TASK with CLEAR_TASK replaces the existing task with the maintenance screen;
		// whatever LinkingFactory.getIntent returns is started.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent = LinkingFactory.getIntent(ctx, intent);
		ctx.startActivity(intent);
	}

	public static String parseVolleyError(Context ctx, VolleyError error) {
		if (error instanceof NoConnectionError || error instanceof NetworkError) {
			String message = error.getMessage();
			// A connection error with this exact IOException text is treated as an expired
			// session; any other connection error gives "Connection Error".
			if (message != null && message.equalsIgnoreCase("java.io.IOException: No authentication challenges found")) {
				((BaseApplication) ctx.getApplicationContext()).logout();
				return "SessionExpired";
			} else {
				return "Connection Error";
			}
		} else {
			if ((error.networkResponse != null) && (error.networkResponse.statusCode == 401)) {
				((BaseApplication) ctx.getApplicationContext()).logout();
				return "SessionExpired";
			}

			// A 503 opens the maintenance screen but still falls through to read the body message.
			if ((error.networkResponse != null) && (error.networkResponse.statusCode == 503)) {
				Utils.showMaintenance(ctx);
			}

			try {
				if (error.networkResponse != null && error.networkResponse.data != null) {
					// The body is parsed as UTF-8 JSON and its "message" field returned; a bad
					// encoding, a parse error or a missing field falls through to "Unknown Error".
					JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "utf-8"));
					return jsonObject.getString("message");
				}
			} catch (UnsupportedEncodingException | JSONException e) {
			}

			return "Unknown Error";
		}
	}

	public static String formatIban(String iban) {
		// Groups of 2, 2 and the rest: "nl00abcd0123456789" becomes "NL 00 ABCD0123456789".
		Pattern pattern = Pattern.compile(String.format("^(\\S{%1$d})(\\S{%2$d})(\\S{%3$d})$", 2, 2, iban.substring(4).length()));
		return formatIbanNlResult(iban, pattern);
	}

	public static String formatIbanNl(String iban) {
		// Only an 18-character match is grouped, e.g. "NL 00 ABCD 0123456789"; any other length
		// gives an empty string.
		Pattern pattern = Pattern.compile("^(\\S{2})(\\S{2})(\\S{4})(\\S{10})$");
		return formatIbanNlResult(iban, pattern);
	}

	public static String formatMaskedIbanNl(String iban) {
		// Asterisks become bullet characters before the 2/2/4/6/4 split, so the masked part stays
		// in its own group.
		iban = iban.replace('*', '\u2022');
		Pattern pattern = Pattern.compile("^(\\S{2})(\\S{2})(\\S{4})(\\S{6})(\\S{4})$");
		return formatIbanNlResult(iban, pattern);
	}

	protected static String formatIbanNlResult(String iban, Pattern pattern) {
		String result = "";
		Matcher matcher = pattern.matcher(iban.toUpperCase(Locale.ENGLISH));
		if (matcher.find()) {
			// Group 0, the whole match, is skipped, and the remaining groups are joined with
			// single spaces; no match returns the empty string.
			for (int i = 0; i <= matcher.groupCount(); i++) {
				if (i != 0) {
					if (i != 1) {
						result += " ";
					}
					result += matcher.group(i);
				}
			}
		}
		return result;
	}

	public static void writeIsoDateTime(Parcel dest, DateTime date) {
		if (date == null) {
			// A presence byte, 0 or 1, comes before the text; the format drops milliseconds, so
			// they do not survive the round trip.
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();
			dest.writeString(formatter.print(date));
		}
	}

	public static DateTime optReadIsoDateTime(Parcel in) {
		// Reads the presence byte, then the string, in the same order writeIsoDateTime wrote them.
		byte b = in.readByte();
		if (b == 0) {
			return null;
		} else {
			return DateTime.parse(in.readString(), ISODateTimeFormat.dateTimeNoMillis());
		}
	}

	public static DateTime getReadIsoDateTime(Parcel in) {
		byte b = in.readByte();
		if (b == 0) {
			// Throws when the date was written as null; by then only the presence byte has been
			// consumed.
			throw new RuntimeException("Failed to read ISO date-time");
		} else {
			return DateTime.parse(in.readString(), ISODateTimeFormat.dateTimeNoMillis());
		}
	}
}
