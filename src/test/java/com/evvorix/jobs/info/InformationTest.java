/*
 * Checks the about, privacy-policy and contact screens by pressing their buttons and reading the
 * intents the home activity starts. The started-activity queue is cleared once a screen is open,
 * so each getNextStartedActivity call returns the intent of the press just made, in order. The
 * privacy test opens its screen twice, the second time after the server's privacy text is removed,
 * to see both the loaded text and the failure message.
 */
package com.evvorix.jobs.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.OnboardingActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.about.PrivacyPolicyActivity;
import com.evvorix.stdlib.AppBrowser;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** About with the privacy policy, and contact (did-you-know is in loyaltyapp.dyk.DykTest). */
public class InformationTest extends JobTest {

    @Test
    public void aboutShowsVersionAndOpensPrivacyRateAndTutorial() {
        HomeActivity home = open(HomeActivity.class, null);
        Fragment about = drawer(home, R.id.nav_about_fragment);
        // The about screen's texts are joined into one string, so contains matches the version
        // line as a substring.
        assertTrue(Screens.texts(about.getView()).contains("Versie 2.23.6"));
        ShadowActivity started = Shadows.shadowOf(home);
        // Clearing here drops the intents started while the home activity and the drawer entry
        // were opened.
        started.clearNextStartedActivities();

        // Screens.press clicks and then settles for 200 ms, so the intent is already queued when
        // it is read.
        Screens.press(about.getView(), R.id.fc_about_privacy_policy_button);
        Intent privacy = started.getNextStartedActivity();
        assertEquals(AppBrowser.class.getName(), privacy.getComponent().getClassName());
        assertEquals(server.base() + "/pages/privacy", privacy.getStringExtra(AppBrowser.EXTRA_URL));

        Screens.press(about.getView(), R.id.fc_about_rate_button);
        // The rate button starts an intent whose data must equal this market details URI, compared
        // as a parsed Uri.
        assertEquals(Uri.parse("market://details?id=nl.eurosparen"), started.getNextStartedActivity().getData());

        Screens.press(about.getView(), R.id.fc_about_show_tutorial_button);
        assertEquals(OnboardingActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyPolicyScreenShowsTheServedTextOrSaysItFailed() {
        PrivacyPolicyActivity screen = open(PrivacyPolicyActivity.class, new Intent(app, PrivacyPolicyActivity.class));
        TextView text = screen.findViewById(R.id.about_privacy_policy_text);
        assertTrue(Device.waitFor(() -> text.getVisibility() == View.VISIBLE));
        assertTrue(text.getText().toString().startsWith("We gebruiken je gegevens alleen voor het spaarprogramma."));

        // With the policy removed from the server data, a newly opened screen must show its
        // feedback view with the failure string from resources.
        server.data("content").remove("privacyPolicy");
        PrivacyPolicyActivity failed = open(PrivacyPolicyActivity.class, new Intent(app, PrivacyPolicyActivity.class));
        TextView feedback = failed.findViewById(R.id.about_privacy_policy_feedback);
        assertTrue(Device.waitFor(() -> feedback.getVisibility() == View.VISIBLE));
        assertEquals(failed.getString(R.string.la_privacy_policy_failed), feedback.getText().toString());
    }

    @Test
    public void contactOpensBothFormsAndTheDialler() {
        HomeActivity home = open(HomeActivity.class, null);
        Fragment contact = drawer(home, R.id.nav_contact_fragment);
        ShadowActivity started = Shadows.shadowOf(home);
        started.clearNextStartedActivities();

        Screens.press(contact.getView(), R.id.fc_contact_question_eurosparen);
        assertEquals(server.base() + "/pages/contact", started.getNextStartedActivity().getStringExtra(AppBrowser.EXTRA_URL));
        Screens.press(contact.getView(), R.id.fc_contact_question_assortment);
        assertEquals(server.base() + "/pages/contact-assortment", started.getNextStartedActivity().getStringExtra(AppBrowser.EXTRA_URL));
        // The call button starts a dial intent rather than a call, so the number is only put into
        // the dialler.
        Screens.press(contact.getView(), R.id.fc_contact_call);
        Intent dial = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0201234567", dial.getData().toString());
    }
}
