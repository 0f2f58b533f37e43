/*
 * Contact screen with three buttons: two open support web pages in the in-app browser with the
 * account token, and the third opens the phone dialer on the service-desk number. Each tap first
 * logs an analytics event with category, action and label dimensions, and the dialer path logs a
 * second button interaction inside callServiceDesk. Showing the screen logs a screen view under
 * the "Contact" category. The phone number and URLs come from the shared Config instance.
 */
package com.evvorix.fcframework;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;
import java.util.Map;

public class ContactFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This fragment is the single click listener for all three buttons, and onClick tells them
        // apart by view id.
        View v = inflater.inflate(R.layout.contact_fragment, container, false);
        v.findViewById(R.id.fc_contact_question_eurosparen).setOnClickListener(this);
        v.findViewById(R.id.fc_contact_question_assortment).setOnClickListener(this);
        v.findViewById(R.id.fc_contact_call).setOnClickListener(this);
        return v;
    }

    @Override
    protected void onScreenViewEvent() {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("screenCategory1", "Contact");
        MeasureFactory.screenView(getContext(), R.string.ga_customerservices_contact, dimensions);
    }

    /**
     * ACTION_DIAL only pre-fills the number in a dialer, so no call permission is needed; the user
     * still places the call.
     */
    public void callServiceDesk() {
        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_contact_button_call);
        try {
            String phone = Config.getInstance(getActivity()).CONTACT_PHONE();
            // Uri.fromParts encodes the number, so characters such as spaces or "+" survive as
            // part of the tel URI.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        }
        catch(ActivityNotFoundException e) {
            // Devices without a dialer app throw here; the snackbar is anchored to the contact
            // frame in the activity's layout.
            Snackbar.make(getActivity().findViewById(R.id.fc_contact_frame), R.string.fc_contact_call_no_phone, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // An unknown id matches no branch and does nothing.
        int id = v.getId();
        if (id == R.id.fc_contact_question_eurosparen) {
            Map<String, String> dimensions = new HashMap<>();
            dimensions.put("eventCategory", "Contact");
            dimensions.put("eventAction", "Click");
            dimensions.put("eventLabel", "Een vraag over Eurosparen");
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_ga_event, dimensions);
            AppBrowser.launchAppBrowser(Config.getInstance(getActivity()).CONTACT_URL_EUROSPAREN(), getContext(), Account.getAuthToken(getContext()));

        } else if (id == R.id.fc_contact_question_assortment) {
            Map<String, String> dimensions = new HashMap<>();
            dimensions.put("eventCategory", "Contact");
            dimensions.put("eventAction", "Click");
            dimensions.put("eventLabel", "Een vraag over een product");
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_ga_event, dimensions);
            AppBrowser.launchAppBrowser(Config.getInstance(getActivity()).CONTACT_URL_ASSORTMENT(), getContext(), Account.getAuthToken(getContext()));

        } else if (id == R.id.fc_contact_call) {
            Map<String, String> dimensions = new HashMap<>();
            dimensions.put("eventCategory", "Contact");
            dimensions.put("eventAction", "Click");
            dimensions.put("eventLabel", "Bel ons met je vraag");
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_ga_event, dimensions);
            callServiceDesk();
        }
    }
}
