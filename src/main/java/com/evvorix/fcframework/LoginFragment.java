/*
 * Customises the shared login screen. It sets the header text using the app name, and after a
 * login continues it registers the device with Notificare under the loaded person's account id. On
 * a failed login it shows a dialog: for an invalid-credentials message it offers a new account,
 * and for any other error it shows the message with a single OK button.
 */
package com.evvorix.fcframework;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.LinkingFactory;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;

public class LoginFragment extends com.evvorix.loyaltyapp.LoginFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView header = view.findViewById(R.id.la_login_header);
        header.setText(getString(R.string.la_login_header, getString(R.string.std_app_name)));
    }

    @Override
    protected void continueLogin() {
        // After the base flow, a fresh PersonController reads the loaded person. The device is
        // registered with its current Notificare device id, and the account id is passed as both
        // the second and third arguments. The controller is stopped on every path: success, error,
        // or no person loaded.
        super.continueLogin();
        final PersonController personController = new PersonController(getContext(), new ErrorLocalization());
        PersonModel personModel = personController.getLoadedPerson();
        if (personModel != null) {
            Notificare.shared().registerDevice(Notificare.shared().getDeviceId(),
                    personModel.getAccountId(),
                    personModel.getAccountId(),
                    new NotificareCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            personController.stop();
                            // enableLocationUpdates is called only when isLocationUpdatesEnabled
                            // already returns true.
                            if (Notificare.shared().isLocationUpdatesEnabled()) {
                                Notificare.shared().enableLocationUpdates();
                            }
                        }

                        @Override
                        public void onError(NotificareError e) {
                            personController.stop();
                        }
                    });
        } else {
            personController.stop();
        }
    }

    @Override
    protected void userLoggedInFailed(String errMessage) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        // ErrorLocalization turns "Invalid Credentials" into la_error_invalid_credentials_message.
        if (errMessage.equals(getString(R.string.la_error_invalid_credentials_message))) {
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                    mParentActivity.setPage(RegisterActivity.SIGN_UP);
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });
            dialog.setTitle(getString(R.string.la_general_alert_title));
            dialog.setMessage(getResources().getString(R.string.la_error_invalid_credentials_login));
            // The OK button, labeled for a new account, moves to the sign-up page.
            dialog.setOkButton(getString(R.string.la_login_new_account_button));
            dialog.setCancelButton(getString(R.string.la_general_cancel));
        } else {
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });
            dialog.setMessage(errMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
        }
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        // User interaction is switched back on as soon as the dialog is shown, not when it is
        // closed.
        updateUserInteraction(true);
    }
}
