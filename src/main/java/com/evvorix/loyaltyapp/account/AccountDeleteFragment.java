/*
 * Lets the user pick a reason and delete their account. onCreateView wires the views and
 * listeners, asks SXAuth for the server's delete reasons and keeps a local "Different reason"
 * entry with id 0. When the reasons arrive, or fail to, setDeleteReasons turns the list into radio
 * buttons whose view IDs are the reason ids. Choosing id 0 reveals a free-text field, whose text
 * replaces that entry's description when Delete is pressed. The delete request runs with the
 * screen locked: success logs out and restarts the app at the home screen, while failure unlocks
 * the screen and shows the message.
 */
package com.evvorix.loyaltyapp.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.six.DeleteAccountReason;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountDeleteFragment extends BaseFragment {
    /**
     * One SXAuth per created view, made in onCreateView and used for both the reasons request and
     * the delete request.
     */
    protected SXAuth mSXAuth;
    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;
    protected LinearLayout mDeleteReasonView;
    protected RadioGroup mDeleteReasonRadioGroup;
    protected EditText mDeleteReasonCustomEditText;
    protected Button mDeleteButton;
    protected Button mCancelButton;
    /**
     * Reasons in display order. The local id 0 entry goes in first and server reasons are later
     * inserted ahead of it, so it ends up last.
     */
    protected ArrayList<DeleteAccountReason> mDeleteReasonList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_delete_fragment, container, false);

        // Progress bar
        mProgressBar = view.findViewById(R.id.la_account_delete_progressbar);
        // Content view
        mContentView = view.findViewById(R.id.la_account_delete_contentview);
        // Delete reason view
        mDeleteReasonView = view.findViewById(R.id.la_account_delete_reason_view);
        // Delete reason radio group
        mDeleteReasonRadioGroup = view.findViewById(R.id.la_account_delete_reason_radiogroup);
        // Delete reason custom edit text
        mDeleteReasonCustomEditText = view.findViewById(R.id.la_account_delete_reason_custom);
        // Delete button
        mDeleteButton = view.findViewById(R.id.la_account_delete_delete_button);
        // Cancel button
        mCancelButton = view.findViewById(R.id.la_account_delete_cancel_button);

        // Listener to delete reason radio button check changed
        mDeleteReasonRadioGroup.setOnCheckedChangeListener(new OnDeleteReasonCheckChangedListener());

        // Listener to delete button click
        mDeleteButton.setOnClickListener(new OnDeleteClickListener());

        // Listener to cancel button click
        mCancelButton.setOnClickListener(new OnCancelClickListener());

        // The screen starts unlocked with no spinner, even while the reasons are still loading;
        // the radio group simply stays empty until they arrive.
        mProgressBar.setVisibility(View.GONE);

        // Load delete reason list
        mSXAuth = new SXAuth(getContext(), new ErrorLocalization());
        mSXAuth.getDeleteReasons(new DeleteReasonListener());

        // Add "Different reason" to the list of delete reason
        mDeleteReasonList = new ArrayList<>();
        DeleteAccountReason deleteAccountReason = new DeleteAccountReason();
        // Id 0 marks the free-text reason. It becomes the radio button's view ID, and both the
        // check listener and the delete click test for 0 to handle this entry specially.
        deleteAccountReason.id = 0;
        deleteAccountReason.description = getResources().getString(R.string.la_account_delete_reason_different_reason);
        mDeleteReasonList.add(deleteAccountReason);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A delete stopped in onStop gets no response, so the screen is made usable again.
        if (mContentView != null) {
            // Reached only after onCreateView has set the views; before that, mContentView is null
            // and the reset is skipped.
            mProgressBar.setVisibility(View.GONE);
            Utils.disableUserInteraction(mContentView, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSXAuth != null) {
            mSXAuth.stop();
        }
    }

    @Override
    protected void onScreenViewEvent() {
        HashMap<String, String> ga_params = new HashMap<>();
        ga_params.put("screenCategory1", "Mijn Account");
        ga_params.put("screenCategory2", "Mijn Gegevens");
        ga_params.put("screenCategory3", "Verwijder account");
        MeasureFactory.screenView(getContext(), R.string.ga_account_delete, ga_params);
    }

    protected void setDeleteReasons() {
        // Appends one radio button per list entry. It is called once per reasons response, success
        // or failure, so the group is built from whatever the list holds at that moment.
        for (DeleteAccountReason reason : mDeleteReasonList) {
            // Delete reason view item
            RadioButton itemView = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.account_delete_reason_item, mDeleteReasonView, false);
            itemView.setText(reason.description);
            // The reason id becomes the view ID, which is how onClick and onCheckedChanged map a
            // checked button back to its reason. Server ids therefore need to be distinct from
            // each other and from 0.
            itemView.setId(reason.id);

            // Add delete reason view item to the radio group
            mDeleteReasonRadioGroup.addView(itemView);
        }
    }

    protected class OnDeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The spinner is shown and the content locked until DeleteResponseListener answers;
            // onStart unlocks them again if no answer comes because the fragment was stopped.
            mProgressBar.setVisibility(View.VISIBLE);
            Utils.disableUserInteraction(mContentView, true);

            // Set Google Analytics UiInteraction
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_delete_confirm_button);

            // Get selected delete reason
            int checkedRadioButtonId = mDeleteReasonRadioGroup.getCheckedRadioButtonId();
            // With nothing checked, RadioGroup returns -1, so no reason matches and
            // deleteAccountReason stays null; it is then logged without an eventLabel and passed
            // to deleteAccount as null.
            DeleteAccountReason deleteAccountReason = null;
            for (DeleteAccountReason reason : mDeleteReasonList) {
                if (reason.id == checkedRadioButtonId) {
                    deleteAccountReason = reason;
                    break;
                }
            }

            // Replace description with custom description if the selected reason is "Different reason"
            if (deleteAccountReason != null && deleteAccountReason.id == 0) {
                // Suppose "Different reason" is checked and "Too many mails" is typed: that text
                // becomes the description, and an empty field sets it to "". The change is made on
                // the list entry itself, so it carries over to a later Delete press.
                if (mDeleteReasonCustomEditText.getText().toString().length() > 0) {
                    deleteAccountReason.description = mDeleteReasonCustomEditText.getText().toString();
                } else {
                    deleteAccountReason.description = "";
                }
            }

            // Register for tag management
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("eventCategory", "Account");
            eventParams.put("eventAction", "Delete");
            if (deleteAccountReason != null) {
                eventParams.put("eventLabel", deleteAccountReason.description);
            }
            // The chosen description is sent as the label, so for the free-text reason the user's
            // own words are recorded.
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, eventParams);

            // Delete account
            mSXAuth.deleteAccount(new DeleteResponseListener(), deleteAccountReason);
        }
    }

    protected class OnDeleteReasonCheckChangedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only the free-text reason (id 0) shows the input field and opens the keyboard for
            // it. Any other choice hides the field and the keyboard, though the typed text stays
            // in the field.
            if (id == 0) {
                mDeleteReasonCustomEditText.setVisibility(View.VISIBLE);
                mDeleteReasonCustomEditText.requestFocus();
                imm.showSoftInput(mDeleteReasonCustomEditText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                mDeleteReasonCustomEditText.setVisibility(View.GONE);
                mDeleteReasonCustomEditText.clearFocus();
                imm.hideSoftInputFromWindow(mDeleteReasonCustomEditText.getWindowToken(), 0);
            }
        }
    }

    protected class OnCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Set Google Analytics UiInteraction
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_delete_cancel_button);

            // Cancelling only closes the screen; no request is made.
            getActivity().finish();
        }
    }

    protected class DeleteReasonListener implements SXAuth.SXAuthDeleteReasonsResponse {
        @Override
        public void onFailed(String reason) {
            // Unlocks the screen; INVISIBLE keeps the spinner's space in the layout, unlike the
            // GONE used in onCreateView and onStart.
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);

            Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
            // The list still holds the local "Different reason" entry, so after a failed load the
            // user can still pick it and delete.
            setDeleteReasons();
        }

        /**
         * If the server returns reasons A with id 3 and B with id 5, the list becomes A, B, then
         * "Different reason" with id 0.
         */
        @Override
        public void onCompleted(ArrayList<DeleteAccountReason> deleteAccountReasons) {
            // Insert loaded delete reasons before the "Different reason" item
            mDeleteReasonList.addAll(0, deleteAccountReasons);

            // Creates radio button for each delete reason item and add them to delete reason view
            setDeleteReasons();
        }
    }

    protected class DeleteResponseListener implements SXAuth.SXAuthDeleteAccountResponse {
        @Override
        public void onFailed(String reason) {
            // Unlocks the screen so the user can retry; the server's reason text becomes the
            // dialog message.
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);

            // Display dialog with 1 button (OK). On button click, dismiss dialog
            // Show error message and reset progress bar if failed
            CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(
                    new CustomDialog.OnOkClickListener() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();
                        }
                    }
            );
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.setMessage(reason);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
            Utils.disableUserInteraction(mContentView, false);

            // The local logout happens before the dialog appears, so the session is already
            // cleared even if the user never taps OK.
            Account.logout(getActivity());

            // Display dialog with 1 button (OK). On button click, dismiss dialog, finish all activities stack and back to home activity
            // Show completed message if succeeded
            CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(
                    new CustomDialog.OnOkClickListener() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();

                            // Back to home activity
                            Intent intent = LinkingFactory.getIntent(getActivity(), new Intent(getActivity(), HomeActivity.class));
                            intent.putExtra("fragmentId", "menu_item_start");

                            // TaskStackBuilder starts the home intent as the root of a new task
                            // and clears the existing back stack, so Back can no longer reach an
                            // account screen after deletion.
                            TaskStackBuilder.create(getActivity()).addNextIntent(intent).startActivities();

                            // Finish activity
                            getActivity().finish();
                        }
                    }
            );
            dialog.setTitle(getResources().getString(R.string.la_account_delete_confirm_title));
            dialog.setMessage(getResources().getString(R.string.la_account_delete_confirm_message));
            dialog.setOkButton(getResources().getString(R.string.la_account_delete_confirm_ok_button));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }
}
