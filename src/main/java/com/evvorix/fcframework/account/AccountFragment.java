/*
 * Extends the account overview with a newsletter status label and an edit button that opens
 * AccountEditNewsletterActivity. Each time the parent refreshes the person data, the label shows
 * on or off text from the same master opt-in flag that the edit activity reads from the person's
 * private data.
 */
package com.evvorix.fcframework.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvorix.fcframework.R;
import com.evvorix.lastdlib.Config;

import java.util.Map;

public class AccountFragment extends com.evvorix.loyaltyapp.account.AccountFragment {

    protected TextView mNewsletterStatusLabel;
    protected ImageButton mNewsletterButton;

    public AccountFragment() {
    }

    protected class OnEditNewsletterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), AccountEditNewsletterActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the layout, so that layout must contain the newsletter label and
        // button ids looked up below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mNewsletterStatusLabel = (TextView) view.findViewById(R.id.account_overview_header_newsletter_cell);
        mNewsletterButton = (ImageButton) view.findViewById(R.id.account_overview_newsletter_edit);

        mNewsletterButton.setOnClickListener(new OnEditNewsletterClickListener());

        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void updatePersonData() {
        // The parent refreshes its own data first; the label is updated only when mPerson is
        // non-null and otherwise keeps its previous text.
        super.updatePersonData();

        if (mPerson != null) {

            boolean optin = false;
            Map<String, Object> privateData = (Map<String, Object>) mPerson.getMisc().get("private");
            // A missing OPTIN key counts as off, so a person without the flag shows the off text.
            Object optinObject = privateData.get(Config.getInstance(getContext()).OPTIN());
            if (optinObject != null) {
                optin = (boolean) optinObject;
            }

            if (optin) {
                mNewsletterStatusLabel.setText(getResources().getString(R.string.account_overview_newsletter_on));
            } else {
                mNewsletterStatusLabel.setText(getResources().getString(R.string.account_overview_newsletter_off));
            }
        }
    }
}
