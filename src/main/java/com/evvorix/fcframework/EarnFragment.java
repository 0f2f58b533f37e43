/*
 * Earn screen that, when the YOGHURTBARN boolean resource is true, tries on each resume to show a
 * notice dialog. A flag in the private "Earn" preferences records the first attempt, so the dialog
 * is shown at most once until the app's data is cleared.
 */
package com.evvorix.fcframework;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.stdlib.LinkingFactory;

public class EarnFragment extends com.evvorix.loyaltyapp.EarnFragment {
    protected static String PREF_DIALOG_SHOWN = "Yoghurtbarn_EarnDialogShown";
    private static final String PREFS_NAME = "Earn";

    @Override
    public void onResume() {
        super.onResume();

        if (getResources().getBoolean(R.bool.YOGHURTBARN)) {
            showYoghurtbarnWarning();
        }
    }

    protected void showYoghurtbarnWarning() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean dialogShown = settings.getBoolean(PREF_DIALOG_SHOWN, false);
        if (dialogShown) {
            return;
        }
        // The flag is saved before the dialog is built, so an early return below still counts as
        // shown and the notice is not tried again.
        settings.edit().putBoolean(PREF_DIALOG_SHOWN, true).apply();

        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                // OK only closes the dialog and has no other effect.
                dialog.dismiss();
            }
        });
        dialog.setTitle(getResources().getString(R.string.earn_alert_dialog_title));
        dialog.setMessage(getResources().getString(R.string.earn_alert_dialog_message));
        dialog.setOkButton(getResources().getString(R.string.earn_alert_dialog_ok_button));

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        dialog.show(fragmentManager, "earn_dialog");
    }
}
