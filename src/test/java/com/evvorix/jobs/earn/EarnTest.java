/*
 * Checks earning points with a code on the earn screen opened from the home drawer. A code is
 * entered, the submit button pressed, and the dialog that answers is read for its texts while the
 * server's balance for account A1 is checked. The earn dialogs are shared instances, so every test
 * that opened the screen dismisses them afterwards. The last test runs logged out and follows the
 * screen's links to sign up, info and home.
 */
package com.evvorix.jobs.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.jobs.JobTest;
import com.evvorix.jobs.info.Screens;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.EarnActivity;
import com.evvorix.loyaltyapp.EarnFeedbackDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.stdlib.AppBrowser;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

/** Earning points with a code, and the balance it raises. */
public class EarnTest extends JobTest {

    /**
     * Set only by openEarn; earn stays null in tests that never open the drawer screen.
     */
    private HomeActivity home;
    private Fragment earn;

    /** Logged in, the earn screen from the drawer, its one-time Yoghurt Barn notice confirmed. */
    private void openEarn() {
        // Earning needs a logged-in account; login comes before home opens so home loads its data.
        login(JAN, JAN_PASSWORD);
        home = open(HomeActivity.class, null);
        earn = drawer(home, R.id.nav_earn_fragment);
        // The notice is found by its "earn_dialog" tag and confirmed, so that a later lookup of
        // "dialog" finds only the answer to a code.
        DialogFragment notice = Screens.dialog(home, "earn_dialog");
        assertNotNull(notice);
        Screens.press(notice.getView(), R.id.la_custom_dialog_positive_button);
    }

    /** The shared dialog instances outlive a test's screens; close them as leaving the screen does. */
    @After
    public void closeDialogs() {
        // Runs only when openEarn ran, since only then were the shared dialogs created.
        if (earn != null) {
            EarnFeedbackDialog.dismissInstance();
            CustomDialog.dismissInstance();
        }
    }

    /** Enters a code and presses the button; returns the dialog that answers. */
    private DialogFragment submit(String code) {
        ((TextInputLayout) earn.getView().findViewById(R.id.la_earn_code_text_input_layout)).getEditText().setText(code);
        Screens.press(earn.getView(), R.id.la_earn_submit_button);
        // Returns null if no dialog with tag "dialog" showed after submitting.
        return Screens.dialog(home, "dialog");
    }

    @Test
    public void codeRaisesTheBalanceAndTheDialogSaysSo() {
        openEarn();
        // The code is entered in lowercase and still earns points.
        DialogFragment feedback = submit("spaar2024");
        assertNotNull(feedback);
        String shown = Screens.texts(feedback.getView());
        assertTrue(shown, shown.contains("Je hebt 25 punten gespaard."));
        assertTrue(shown, shown.contains("Je nieuwe saldo is 1.275,00 spaarpunten."));
        // The server keeps the balance in hundredths: 1.250,00 + 25 points is 1.275,00 shown and
        // 127500 stored.
        assertEquals(127500, server.balance(server.account("A1")));

        Screens.press(feedback.getView(), R.id.la_earn_feedback_dialog_ok_button);
        // Closing the feedback with OK empties the code field for the next code.
        assertEquals("", ((TextInputLayout) earn.getView().findViewById(R.id.la_earn_code_text_input_layout)).getEditText().getText().toString());
    }

    @Test
    public void unknownAndUsedCodesShowTheirErrorUnderThePlainOkButton() {
        openEarn();
        DialogFragment error = submit("ONBEKEND1");
        String shown = Screens.texts(error.getView());
        // Errors come in the shared custom dialog, not in the earn feedback dialog.
        assertTrue(shown, shown.contains("Deze code is onbekend."));
        // The one-time notice's "Begrepen" belongs to the notice only.
        assertEquals(home.getString(R.string.la_general_ok),
                ((Button) error.getView().findViewById(R.id.la_custom_dialog_positive_button)).getText().toString());
        // Closes the first error so the second submit shows a fresh dialog.
        Screens.press(error.getView(), R.id.la_custom_dialog_positive_button);

        error = submit("OUDECODE1");
        shown = Screens.texts(error.getView());
        assertTrue(shown, shown.contains("Deze code is al gebruikt."));
        // After an unknown and a used code the balance still sits at its start of 125000.
        assertEquals(125000, server.balance(server.account("A1")));
    }

    @Test
    public void feedbackShowsOnlyTheExtrasOfItsOwnCode() {
        openEarn();
        DialogFragment feedback = submit("BONUS100");
        String shown = Screens.texts(feedback.getView());
        // BONUS100 carries extras that point to the shop.
        assertTrue(shown, shown.contains("Bekijk ook de acties in de shop.") && shown.contains("Naar de shop"));
        Screens.press(feedback.getView(), R.id.la_earn_feedback_dialog_ok_button);

        // A second code in the same screen must not inherit the previous feedback's extras.
        feedback = submit("KAAS25");
        shown = Screens.texts(feedback.getView());
        // BONUS100 added 100 and KAAS25 adds 25: 1.250,00 + 100 + 25 = 1.375,00.
        assertTrue(shown, shown.contains("Je nieuwe saldo is 1.375,00 spaarpunten."));
        assertFalse(shown, shown.contains("Naar de shop") || shown.contains("Bekijk ook"));
        // KAAS25 has no image, so the image view is gone rather than keeping the last one.
        assertEquals(View.GONE, feedback.getView().findViewById(R.id.la_earn_feedback_dialog_image).getVisibility());
    }

    @Test
    public void loggedOutEarnScreenLeadsToSignUpWhereInfoAndHome() {
        // No login here: the earn screen is opened straight, without home or drawer.
        EarnActivity screen = open(EarnActivity.class, new Intent());
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.la_earn_fragment);
        ((TextInputLayout) fragment.getView().findViewById(R.id.la_earn_code_text_input_layout)).getEditText().setText("SPAAR2024");
        Screens.press(fragment.getView(), R.id.la_earn_submit_button);
        // Logged out, submitting a code leads to sign-up instead of sending the code.
        assertEquals(RegisterActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        Screens.press(fragment.getView(), R.id.la_earn_where_info);
        Intent browser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(AppBrowser.class.getName(), browser.getComponent().getClassName());
        // The info link opens the in-app browser with a URI that contains "earn-where".
        assertTrue(browser.toUri(0).contains("earn-where"));

        // Up goes home (the platform's navigateUpTo leaves no started intent under Robolectric).
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // The parent read from the manifest must be home, which is what Up relies on.
        assertEquals(HomeActivity.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
        // Nothing in the logged-out flow changed the balance.
        assertEquals(125000, server.balance(server.account("A1")));
    }
}
