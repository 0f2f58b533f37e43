package com.evvorix.jobs.info;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evvorix.host.Device;


/** What the earn and information tests share: the drawer, the dialogs and the texts they show. */
public final class Screens {

    private Screens() {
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
        return String.join("\n", Device.texts(root));
    }

    public static String texts(Activity activity) {
        return String.join("\n", Device.texts(activity));
    }

}
