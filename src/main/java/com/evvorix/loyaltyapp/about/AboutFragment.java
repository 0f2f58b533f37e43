/*
 * Builds the about screen: it inflates the layout, reads the installed app's version name from the
 * package manager and shows it under the about message, then wires two buttons. The rate button
 * records a UI interaction and tries to open the store listing through a market URI, falling back
 * to a web URL. The privacy policy button records an interaction and opens the configured policy
 * URL in the app browser. Screen-view events report one fixed analytics screen.
 */
package com.evvorix.loyaltyapp.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.MeasureFactory;

public class AboutFragment extends BaseFragment {

  private static final String TAG = "AboutFragment";

  protected View mAboutView;
  protected TextView mAboutTextView;
  protected Button mRateButton;
  protected Button mPrivacyPolicyButton;

  protected String mVersionNumber; // the app version number

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.about_fragment, container, false);

    // Stays empty until the lookup succeeds; a failed lookup rethrows, so the empty value never
    // reaches the text view.
    String versionNumber = "";
    try {
      // Looks up this app's own package with no extra flags; getActivity() is dereferenced
      // directly, so this needs an attached activity.
      PackageInfo pInfo =
          getActivity()
              .getPackageManager()
              .getPackageInfo(getActivity().getPackageName(), 0);
      mVersionNumber = pInfo.versionName;
      // The raw version name stays in mVersionNumber, while the displayed value is formatted into
      // a localized string.
      versionNumber = getString(R.string.la_about_version__, mVersionNumber);
    } catch (PackageManager.NameNotFoundException e) {
      Log.wtf(TAG, "error", e);
      // Wraps the checked exception in an unchecked one, so onCreateView aborts instead of showing
      // a screen without a version.
      throw new RuntimeException(e);
    }

    mAboutView = view.findViewById(R.id.la_about_view);
    mAboutTextView = view.findViewById(R.id.la_about_about);
    // The two line breaks leave a blank line between the message and the version line.
    mAboutTextView.setText(getString(R.string.la_about_message) + "\n\n" + versionNumber);

    mRateButton = view.findViewById(R.id.la_about_rate_button);
    mRateButton.setOnClickListener(new RateButtonHandler());

    mPrivacyPolicyButton = view.findViewById(R.id.la_about_privacy_policy_button);
    mPrivacyPolicyButton.setOnClickListener(new PrivacyPolicyButtonHandler());

    return view;
  }

  @Override
  protected void onScreenViewEvent() {
    MeasureFactory.screenView(getContext(), R.string.ga_customerservices_about);
  }

  protected void showRateApp() {
    Context context = getContext();
    // The package name needs a context, so a detached fragment returns silently without launching
    // anything.
    if (context == null) {
      return;
    }

    // A store app handles the market scheme; if none is installed, ActivityNotFoundException
    // triggers the web fallback below.
    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    try {
      startActivity(goToMarket);
    } catch (ActivityNotFoundException e) {
      try {
        // failed to open market, try to open browser
        startActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + context.getPackageName())));
      } catch (ActivityNotFoundException e1) {
        Log.e(TAG, "Failed to open market url");
      } catch (Exception e1) {
        Log.e(TAG, "Failed to open market url");
      }
    } catch (Exception e2) {
      // Any other failure of the first launch is only logged; the web fallback runs only for
      // ActivityNotFoundException.
      Log.e(TAG, "Failed to open market url");
    }
  }

  protected class RateButtonHandler implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // The interaction is recorded before the launch, so it is logged even when no store or
      // browser opens.
      MeasureFactory.uiInteraction(
          getContext(),
          MeasureFactory.UI_INTERACTION_TYPE_BUTTON,
          R.string.ga_customerservices_about_rate_app_button);
      showRateApp();
    }
  }

  protected class PrivacyPolicyButtonHandler implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      MeasureFactory.uiInteraction(
          getContext(),
          MeasureFactory.UI_INTERACTION_TYPE_BUTTON,
          R.string.ga_customerservices_about_privacypolicy_button);
      // The URL is read from Config on each click rather than cached.
      String privacyPolicyUrl = Config.getInstance(getActivity()).PRIVACY_POLICY_URL();
      // Pass the user's auth token along to the browser
      AppBrowser.launchAppBrowser(
          privacyPolicyUrl,
          getContext(),
          Account.getAuthToken(getContext()));
    }
  }
}
