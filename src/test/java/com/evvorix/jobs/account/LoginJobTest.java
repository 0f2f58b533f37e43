/*
 * Drives the login tab of RegisterActivity through its widgets and checks what follows. A correct
 * JAN_PASSWORD login finishes the activity and leaves SXAuth reporting a login. A wrong password
 * raises an error dialog whose OK button turns the pager to the SIGN_UP page. Recreating the
 * activity while that dialog is open leaves no CustomDialog fragment behind. Screens are opened
 * with JobTest's open(), or directly through Robolectric when the test needs the controller.
 */
package com.evvorix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.six.SXAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Login from the first tab of the register screen. */
public class LoginJobTest extends JobTest {

    @Test
    public void loginWithPasswordClosesTheScreen() {
        RegisterActivity a = open(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        // The tab's own header is plain text (fcframework's formatted one is not used here).
        assertEquals(a.getString(R.string.la_register_login_page_title),
                ((TextView) a.findViewById(R.id.la_login_header)).getText().toString());
        Ui.type(a, R.id.la_login_user_name_edit_text, JAN);
        Ui.type(a, R.id.la_login_password_edit_text, JAN_PASSWORD);
        Ui.press(a, R.id.la_login_button);
        // The login answer comes back later, so the finish is polled for with Device.waitFor
        // instead of being asserted at once.
        assertTrue(Device.waitFor(a::isFinishing));
        assertTrue(SXAuth.isLoggedIn(app));
    }

    @Test
    public void wrongPasswordOffersTheSignUpTab() {
        RegisterActivity a = open(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        Ui.type(a, R.id.la_login_user_name_edit_text, JAN);
        // Any password other than JAN_PASSWORD makes the login fail and brings up the error
        // dialog.
        Ui.type(a, R.id.la_login_password_edit_text, "Verkeerd99");
        Ui.press(a, R.id.la_login_button);
        CustomDialog d = dialog(a);
        assertEquals(a.getString(R.string.la_error_invalid_credentials_login), message(d));
        Ui.ok(d);
        // After OK the pager's current index must equal RegisterActivity.SIGN_UP, not merely
        // differ from the login page.
        assertEquals(RegisterActivity.SIGN_UP, ((ViewPager) a.findViewById(R.id.la_register_view_pager)).getCurrentItem());
    }

    @Test
    public void anErrorDialogDoesNotStayEmptyAfterRotation() {
        // Built by hand rather than with open() so the test keeps the ActivityController and can
        // call recreate() on it.
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup();
        Ui.type(c.get(), R.id.la_login_user_name_edit_text, JAN);
        Ui.type(c.get(), R.id.la_login_password_edit_text, "Verkeerd99");
        Ui.press(c.get(), R.id.la_login_button);
        // Called only so the error dialog is in place before the recreate; its return value is not
        // needed.
        dialog(c.get());
        c.recreate();
        // The recreated dialog has lost its message and buttons' listeners, so it closes.
        assertTrue(Device.waitFor(() -> c.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CustomDialog)));
    }
}
