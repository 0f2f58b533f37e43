/*
 * Builds the about screen: it inflates the layout, shows the installed version and makes itself
 * the click listener for three buttons. Each tap first records an analytics interaction, then
 * opens the privacy policy in the in-app browser, shows the rate-app prompt or starts the
 * onboarding activity. The screen view itself is recorded by overriding the parent's
 * onScreenViewEvent hook.
 */
package com.evvorix.fcframework.about;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvorix.fcframework.OnboardingActivity;
import com.evvorix.fcframework.R;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;

public class AboutFragment extends com.evvorix.loyaltyapp.about.AboutFragment implements View.OnClickListener {
    private final static String TAG = AboutFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        // set version
        String versionName = "";
        // If the package lookup throws, versionName stays empty and the version text view shows an
        // empty string rather than a formatted label.
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // The raw version name is inserted into a localized format string, so the label
            // wording comes from resources and not from the package info.
            versionName = getString(R.string.la_about_version__, versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "version name not found");
        }

        TextView versionTextView = (TextView) view.findViewById(R.id.fc_about_version_number);
        versionTextView.setText(versionName);

        // add listeners
        ((Button)view.findViewById(R.id.fc_about_rate_button)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.fc_about_privacy_policy_button)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.fc_about_show_tutorial_button)).setOnClickListener(this);


        return view;
    }

    @Override
    protected void onScreenViewEvent() {
        HashMap<String,String> eventData = new HashMap<>();
        eventData.put("screenCategory1","Over deze app");
        // The screen-name resource comes from the parent module's R class, not this module's, so
        // the id must exist there.
        MeasureFactory.screenView(getContext(), com.evvorix.loyaltyapp.R.string.ga_customerservices_about, eventData);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; only the three buttons wired in onCreateView are
        // handled, and any other id does nothing.
        int id = v.getId();
        if(id == R.id.fc_about_privacy_policy_button) {
            HashMap<String,String> clickEventData = new HashMap<>();
            clickEventData.put("eventCategory", "Over deze app");
            clickEventData.put("eventAction", "Click");
            clickEventData.put("eventLabel", "Privacy policy");
            // Every branch sends the same category and action with a different label, so the three
            // buttons are told apart in analytics only by eventLabel.
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_ga_event, clickEventData);

            // The URL comes from Config and is opened together with the current account's auth
            // token, so the browser receives the signed-in session.
            AppBrowser.launchAppBrowser(Config.getInstance(getActivity()).PRIVACY_POLICY_URL(), getContext(), Account.getAuthToken(getContext()));
        } else if(id == R.id.fc_about_rate_button) {
            HashMap<String,String> clickEventData = new HashMap<>();
            clickEventData.put("eventCategory", "Over deze app");
            clickEventData.put("eventAction", "Click");
            clickEventData.put("eventLabel", "Waardeer");
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_ga_event, clickEventData);

            showRateApp();
        } else if(id == R.id.fc_about_show_tutorial_button) {
            HashMap<String,String> clickEventData = new HashMap<>();
            clickEventData.put("eventCategory", "Over deze app");
            clickEventData.put("eventAction", "Click");
            clickEventData.put("eventLabel", "How werkt");
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_ga_event, clickEventData);

            Intent intent = new Intent(getContext(), OnboardingActivity.class);
            // The onboarding intent goes through LinkingFactory.getIntent first, and whatever
            // intent that returns is the one started.
            startActivity(LinkingFactory.getIntent(getContext(),intent));
        }
    }
}
