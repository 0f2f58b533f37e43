package com.evvorix.jobs.info;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.R;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

/** What the earn and information tests share: the drawer, the dialogs and the texts they show. */
public final class Screens {

    private Screens() {
    }

    /** Picks a drawer item as a user does and returns the fragment it puts on screen. */
    public static Fragment drawer(FragmentActivity home, int itemId) {
        NavigationView menu = home.findViewById(R.id.std_navigation_view);
        menu.getMenu().performIdentifierAction(itemId, 0);
        Fragment[] f = new Fragment[1];
        Device.waitFor(() -> (f[0] = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(itemId))) != null
                && f[0].isResumed());
        Device.settle(300);
        return f[0];
    }

    /** The dialog shown under the tag, once it is on screen; null if none comes. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment[] d = new DialogFragment[1];
        Device.waitFor(() -> (d[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && d[0].getDialog() != null && d[0].getDialog().isShowing());
        return d[0] != null && d[0].getDialog() != null && d[0].getDialog().isShowing() ? d[0] : null;
    }

    /** Presses a button of a dialog or screen. */
    public static void press(View root, int id) {
        root.findViewById(id).performClick();
        Device.settle(200);
    }

    /** The visible texts under a view, joined by new lines. */
    public static String texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return String.join("\n", out);
    }

    public static String texts(Activity activity) {
        return String.join("\n", Device.texts(activity));
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
