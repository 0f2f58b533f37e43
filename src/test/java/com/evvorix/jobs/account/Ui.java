package com.evvorix.jobs.account;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;

/** What the account tests do on a screen: type, press, and read the app's dialog. */
final class Ui {

    private Ui() {
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    static void press(View root, int id) {
        View v = root.findViewById(id);
        if (!v.isEnabled()) throw new AssertionError("disabled: " + v.getResources().getResourceEntryName(id));
        v.performClick();
        Device.settle(50);
    }

    static void press(Activity a, int id) {
        press(a.getWindow().getDecorView(), id);
    }

    /** The app's dialog once it shows, or null. */
    static CustomDialog dialog(FragmentActivity a) {
        CustomDialog[] d = new CustomDialog[1];
        Device.waitFor(() -> (d[0] = find(a)) != null);
        return d[0];
    }

    private static CustomDialog find(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog && f.getView() != null && f.getDialog() != null && f.getDialog().isShowing()) {
                return (CustomDialog) f;
            }
        }
        return null;
    }

    static String message(CustomDialog d) {
        return ((TextView) d.getView().findViewById(R.id.la_custom_dialog_message)).getText().toString();
    }

    /** Presses the dialog's OK (positive) or cancel (negative) button. */
    static void ok(CustomDialog d) {
        press(d.getView(), R.id.la_custom_dialog_positive_button);
    }

    static void cancel(CustomDialog d) {
        press(d.getView(), R.id.la_custom_dialog_negative_button);
    }
}
