package com.evvorix.jobs.coupons;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** What the coupon, venue and saver book tests do on a screen: find, press, swipe, answer dialogs. */
final class Screen {

    private Screen() {
    }

    /** Waits until the screen shows a text containing the given one. */
    static boolean shows(Activity a, String text) {
        return Device.waitFor(() -> find(a.getWindow().getDecorView(), text) != null);
    }

    /** The shown text view containing the text, after waiting for it; null when it never shows. */
    static TextView text(Activity a, String text) {
        shows(a, text);
        return find(a.getWindow().getDecorView(), text);
    }

    /** The same, looked for inside the view with the given id (a list, say). */
    static TextView text(Activity a, int within, String text) {
        Device.waitFor(() -> find(a.findViewById(within), text) != null);
        return find(a.findViewById(within), text);
    }

    private static TextView find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The row (direct child of a list) holding the given view. */
    static View row(View v) {
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static void press(View v) {
        if (!v.isShown()) throw new AssertionError("not shown: " + v);
        v.performClick();
        Device.settle(50);
    }

    /** Swipes a page-turning view from its right edge to its left. */
    static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        float w = v.getWidth();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 2, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 2 - i * w / 10f, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 2, y, 0));
        Device.settle(800);
    }

    /** The app's dialog once it shows (null if none shows). */
    static void ok(CustomDialog d) {
        press(d.getView().findViewById(R.id.la_custom_dialog_positive_button));
    }

    /** Brings up the screen the activity started for a result. */
    static Activity startedForResult(Activity from) {
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        Device.waitFor(() -> (r[0] = Shadows.shadowOf(from).peekNextStartedActivityForResult()) != null);
        if (r[0] == null) return null;
        return bringUp(r[0].intent);
    }

    @SuppressWarnings("unchecked")
    static Activity bringUp(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the result the finished screen set back to the one that started it. */
    static void returnResult(Activity from, Activity finished) {
        ShadowActivity.IntentForResult r = Shadows.shadowOf(from).getNextStartedActivityForResult();
        Shadows.shadowOf(from).receiveResult(r.intent, Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        Device.settle(100);
    }

    /** Marks a first-run pager as seen, so the screen under test shows without it. */
    static void firstRunSeen(android.content.Context c, String name) {
        c.getSharedPreferences("LEARN_" + name, 0).edit().putInt("state", 2).commit();
    }
}
