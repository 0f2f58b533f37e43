/*
 * Lets a user type a savings code and redeem it through SavingsAccountController. The submit
 * button is enabled only while the code has at least six characters. Submitting disables the field
 * and button and shows a spinner until UseCodeListener reports back. The listener records
 * analytics events, then opens a success or error dialog, and closing that dialog re-enables the
 * field through onCodeChecked. The lifecycle methods share mControllerStopped: onStop sets it and
 * onResume reads it to decide whether a spinner left over from a pending request should be
 * cleared.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.controller.SavingsAccountController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class EarnFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used in three places: the text watcher, the keyboard action and onResume. Changing it moves
     * the submit threshold everywhere at once.
     */
    protected static final int MINIMAL_CODE_LENGTH = 6;
    protected SavingsAccountController mSavingsAccountController;
    protected TextInputLayout mCodeTextInputLayout;
    protected Button mSubmitButton;
    protected ProgressBar mProgressBar;
    /**
     * Set in onStop and cleared in onResume. It is true only in the span between a stop and the
     * next resume.
     */
    private boolean mControllerStopped;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup root, Bundle savedState) {
        View view = layoutInflater.inflate(R.layout.earn_fragment, root, false);
        mCodeTextInputLayout = view.findViewById(R.id.la_earn_code_text_input_layout);
        mSubmitButton = view.findViewById(R.id.la_earn_submit_button);
        mProgressBar = view.findViewById(R.id.la_earn_progress_bar);
        // Starts hidden. onResume relies on its visibility to tell whether a request was in
        // flight.
        mProgressBar.setVisibility(View.GONE);
        // A new controller is made with each view. onStop stops it and onResume does not recreate
        // it.
        mSavingsAccountController = new SavingsAccountController(getContext());

        // setup field and listeners
        final EditText codeEditText = mCodeTextInputLayout.getEditText();
        // The TextInputLayout may have no EditText. In that case no filters or listeners are
        // attached and getCodeText returns an empty string.
        if (codeEditText != null) {
            // Typed letters are turned to upper case and input is cut off at 32 characters. For
            // example, "abc123" becomes "ABC123".
            codeEditText.setFilters(new InputFilter[]{ new InputFilter.AllCaps(), new InputFilter.LengthFilter(32) });
            codeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* not used */ }

                @Override
                public void onTextChanged(CharSequence charSquence, int i, int i1, int i2) {
                    // Re-evaluated on every edit, so the button follows the length live.
                    checkCodeLength(charSquence);
                }

                @Override
                public void afterTextChanged(Editable editable) { /* not used */ }
            });
            codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                    // Matches either a hardware Enter key event or the IME "done" action. Some
                    // keyboards send only one of the two.
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionID == EditorInfo.IME_ACTION_DONE) {
                        // A short code is ignored here instead of being sent, with the same
                        // six-character rule the button uses.
                        if (codeEditText.getText().length() >= MINIMAL_CODE_LENGTH) {
                            submitCode();
                        }
                        // The action is consumed even when the code is too short, so the keyboard
                        // does not run its default handling.
                        return true;
                    }
                    return false;
                }
            });
        }
        mSubmitButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Open dialogs are closed on pause, so none is left showing over a fragment that is no
        // longer in front.
        EarnFeedbackDialog.dismissInstance();
        CustomDialog.dismissInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is null only before onCreateView has run, so the flag is set only when
        // there is a controller to stop.
        if (mSavingsAccountController != null) {
            mSavingsAccountController.stop();
            mControllerStopped = true;
        }
    }

    @Override
    protected void onScreenViewEvent() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("screenCategory1", "Eurosparen");
        properties.put("screenCategory2", "Sparen");
        properties.put("contentValue1", "Sparen");
        MeasureFactory.screenView(getContext(), R.string.ga_earn, properties);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This hides a spinner that is still showing after the controller was stopped. A request
        // still pending after a pause keeps the spinner and the disabled button.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            if (!mControllerStopped) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
        }
        mControllerStopped = false;
        // The button state is rebuilt from the current text, e.g. after the code was edited or
        // restored while the screen was away.
        checkCodeLength(getCodeText());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.la_earn_submit_button) {
            submitCode();
        }
    }

    protected void checkCodeLength(CharSequence charSequence) {
        // For example, "ABC12" (5 characters) disables the button and "ABC123" (6) enables it.
        if (charSequence.length() < MINIMAL_CODE_LENGTH) {
            mSubmitButton.setEnabled(false);
        } else {
            mSubmitButton.setEnabled(true);
        }
    }

    protected void submitCode() {
        Utils.hideKeyboard(getActivity(), getView());
        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_earn_check_code_button);

        // A user who is not logged in is sent to registration instead. No spinner is shown and the
        // field stays enabled.
        if (!Account.isLoggedIn(getContext())) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
            return;
        }

        // The field and button are disabled before the request starts, so the same code cannot be
        // sent a second time while the first is pending. They come back only through onCodeChecked
        // or onResume.
        mProgressBar.setVisibility(View.VISIBLE);
        mCodeTextInputLayout.setEnabled(false);
        mSubmitButton.setEnabled(false);
        mSavingsAccountController.useCode(getCodeText(), new UseCodeListener());
    }

    protected String getCodeText() {
        // An empty string here makes checkCodeLength disable the button.
        return mCodeTextInputLayout.getEditText() != null ? mCodeTextInputLayout.getEditText().getText().toString() : "";
    }

    protected void showErrorDialog(String message) {
        // No dialog is shown while detached or while the activity is finishing.
        if (isAdded() && !getActivity().isFinishing()) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), CustomDialog.getInstance());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    // Pressing OK is the only way this dialog re-enables the input field.
                    onCodeChecked();
                }
            });
            dialog.setMessage(message);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Receives the controller's result for a single submit. Every callback hides the spinner
     * before any dialog is shown.
     */
    protected class UseCodeListener implements SavingsAccountController.UseCodeListener {
        @Override
        public void onModuleNotActive(String message) {
            mProgressBar.setVisibility(View.GONE);
            Log.e(EarnFragment.class.getSimpleName(), message);
            // The same error dialog is used for an inactive module and a failed request.
            showErrorDialog(message);
        }

        @Override
        public void onFailed(String message) {
            {
                HashMap<String, String> custom_parameters = new HashMap<>();
                custom_parameters.put("eventCategory", "Sparen");
                custom_parameters.put("eventAction", "Submit");
                custom_parameters.put("eventLabel", "Failure");
                MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, custom_parameters);
            }

            mProgressBar.setVisibility(View.GONE);
            showErrorDialog(message);
        }

        @Override
        public void onCompleted(boolean isSuccess, int points, String message, JSONObject attachment, String transactionId) {
            // The success event includes the submitted code as its value. It is read from the
            // field, which stays disabled and unchanged while the request runs.
            if (isSuccess) {
                {
                    HashMap<String, String> custom_parameters = new HashMap<>();
                    custom_parameters.put("eventCategory", "Sparen");
                    custom_parameters.put("eventAction", "Submit");
                    custom_parameters.put("eventLabel", "Success");
                    custom_parameters.put("eventValue", getCodeText());
                    MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, custom_parameters);
                }
            } else {
                HashMap<String, String> custom_parameters = new HashMap<>();
                custom_parameters.put("eventCategory", "Sparen");
                custom_parameters.put("eventAction", "Submit");
                custom_parameters.put("eventLabel", "Failure");
                MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, custom_parameters);
            }

            {
                HashMap<String, String> custom_parameters = new HashMap<>();
                // The points are logged as a decimal amount. For example, 1250 gives "12.5" in a
                // locale that uses a dot as the decimal separator.
                custom_parameters.put("rewardsCredit", String.valueOf(formatAppTaggingPrice(points)));
                MeasureFactory.properties(getContext(), custom_parameters);
            }

            mProgressBar.setVisibility(View.GONE);
            // The analytics above still run when the fragment is detached, but no dialog is opened
            // then.
            if (isAdded()) {
                if (isSuccess) {
                    onCodeCheckedPositive(points, message, attachment);
                } else {
                    onCodeCheckedNegative(message);
                }
            }
        }
    }

    protected void updatePointsAmountOfMenu(int points, Context context) {
        // The count is stored before the "updateMenu" broadcast is sent, so the new value is
        // already in place when the broadcast goes out.
        if ((isAdded()) && (context != null)) {
            MenuCountItemHelper.putCount(context, MenuCountItemHelper.POINTS, points);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
        }
    }

    protected void onCodeCheckedPositive(int points, String message, JSONObject attachment) {
        // This guards again even though the caller checked isAdded, because the activity may be
        // finishing.
        if ((getActivity() == null) || (getActivity().isFinishing()) || (!isAdded())) {
            return;
        }

        updatePointsAmountOfMenu(points, getContext());

        final EarnFeedbackDialog dialog = (EarnFeedbackDialog) LinkingFactory.getDialog(getContext(), EarnFeedbackDialog.getInstance());
        dialog.setOnDismissListener(new EarnFeedbackDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the text fires the text watcher and disables the button. onCodeChecked
                // then re-enables only the field.
                MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_earn_feedback_cta_button);
                if (mCodeTextInputLayout.getEditText() != null) {
                    mCodeTextInputLayout.getEditText().setText("");
                }
                onCodeChecked();
                dialog.dismiss();
            }
        });

        // The points are divided by 100 before formatting. For example, 1250 becomes 12.5f.
        final float pointsFloat = points / 100f;
        // The result is the server message, a blank line, then the new-balance line.
        String popupMessage = String.format("%s \n\n%s", message, getString(R.string.la_earn_feedback_dialog_new_balance,
                Utils.getPointsFormatter().format(pointsFloat)));
        dialog.setMessage(popupMessage);

        if (attachment != null) {
            // An absent key yields null or an empty string; both are skipped, so the dialog shows
            // only the extras of this result.
            final String extraMessage = attachment.optString("message", null);
            if (!TextUtils.isEmpty(extraMessage)) {
                dialog.setExtraMessage(extraMessage);
            }
            final String imageUrl = attachment.optString("imageURL", null);
            if (!TextUtils.isEmpty(imageUrl)) {
                dialog.setImageUrl(imageUrl);
            }
            // Without a fallback argument, optString returns an empty string for a missing key, so
            // the isEmpty check also skips absent keys.
            final String internalLinkType = attachment.optString("internalLinkType");
            if (!TextUtils.isEmpty(internalLinkType)) {
                dialog.setInternalLinkType(internalLinkType);
            }
            final String internalLink = attachment.optString("internalLink");
            if (!TextUtils.isEmpty(internalLink)) {
                dialog.setInternalLink(internalLink);
            }
            final String callToAction = attachment.optString("callToAction");
            if (!TextUtils.isEmpty(callToAction)) {
                dialog.setCallToAction(callToAction);
            }
        }

        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    protected void onCodeCheckedNegative(String message) {
        // A null or empty server message falls back to the generic unknown-error text.
        String errorMessage = TextUtils.isEmpty(message) ?
                getResources().getString(R.string.la_error_an_unknown_error_occured) :
                message;

        // This dialog is not guarded by isAdded or by the activity finishing. The only caller
        // checks isAdded first.
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), CustomDialog.getInstance());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                onCodeChecked();
            }
        });

        dialog.setMessage(errorMessage);
        dialog.setTitle(getString(R.string.la_cashback_uppc_fatal_error_title));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    protected void onCodeChecked() {
        // The field is re-enabled but the button stays off. The user must edit the code so the
        // text watcher sees six or more characters again.
        mCodeTextInputLayout.setEnabled(true);
        mSubmitButton.setEnabled(false);
    }

    private String formatAppTaggingPrice(int price) {
        // "#.##" keeps at most two decimals and drops trailing zeros. For example, 1200 gives "12"
        // and 1234 gives "12.34".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return decimalFormat.format(0.01f * price);
    }

}
