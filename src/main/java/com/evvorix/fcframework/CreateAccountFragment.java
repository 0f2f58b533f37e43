/*
 * Account sign-up screen that adds a newsletter opt-in checkbox. The opt-in wording is requested
 * in onCreate, retried on failure and set as the checkbox text, and the request is stopped in
 * onStop. When the user is created, the checkbox state and the platform agreement are written into
 * the person's private misc data.
 */
package com.evvorix.fcframework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evvorix.stdlib.MeasureFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreateAccountFragment extends com.evvorix.loyaltyapp.CreateAccountFragment {

    protected CheckBox mOptinCheckBox;
    protected OptinController mOptinController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOptinController = new OptinController(getActivity());
        mOptinController.getOptin(new OptinListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mOptinCheckBox = (CheckBox) (view != null ? view.findViewById(R.id.fc_create_account_optin) : null);
        mOptinCheckBox.setOnCheckedChangeListener(new OnOptinCheckedListnener());

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mOptinController != null) {
            mOptinController.stop();
        }
    }


    @Override
    protected void createUser() {
        super.createUser();
        Map<String,Object> privateProps = new HashMap<>();
        privateProps.put("agreePlatform", true);
        // The agreement date is today's date in the device's time zone, written as year-month-day
        // digits.
        privateProps.put("agreePlatformDate", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        // The property key itself comes from Config, and the value records the box state, whether
        // checked or not.
        privateProps.put(Config.getInstance(getActivity()).OPTIN(), mOptinCheckBox.isChecked());
        privateProps.put("subscriptionOrigin", Config.getInstance(getActivity()).SUBSCRIPTION_ORIGIN());
        if(mOptinCheckBox.isChecked()) {
            // The newsletter key is written only when the box is checked; when it is unchecked,
            // the key is absent rather than false.
            privateProps.put(Config.getInstance(getActivity()).FC_NEWSLETTER_PLAFORM(), true);
        }

        Map<String, Map<String,Object>> misc = new HashMap<>();
        misc.put("public", new HashMap<String,Object>());
        misc.put("private", privateProps);

        mPerson.setMisc(misc);
    }

    protected class OnOptinCheckedListnener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_CHECKBOX, R.string.ga_create_account_optin_button);
        }
    }

    protected class OptinListener implements OptinController.OptinControllerListener {
        protected int mRetryCount = 0;

        @Override
        public void onLoadingFailed(String message) {
            // A first failure sees count 0 and retries, and failures at counts 1 and 2 retry too;
            // the fourth failure stops, so at most four requests are made.
            if (mRetryCount < 3) {
                mOptinController.getOptin(this);
            }
            mRetryCount++;
        }

        @Override
        public void onLoadingCompleted(String optinText) {
            mOptinCheckBox.setText(optinText);
        }
    }
}
