/*
 * Checks the customer card screen and the barcode generator it draws with. A card is anonymous
 * until login: its barcode is stored on the device, then bound on the server to the account that
 * logs in, and shown again with the account's name and balance. The second test calls the
 * generator directly for each barcode type the app uses, and for inputs it must refuse.
 */
package com.evvorix.jobs.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.evvorix.barcode.ZXing;
import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.jobs.info.Screens;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.customercard.CustomerCardActivity;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;

import org.junit.Test;
import org.robolectric.Shadows;

/** The customer card with its barcode; anonymous at first, bound to the account at login. */
public class CustomerCardTest extends JobTest {

    /**
     * Opens the card screen and blocks until its content view turns visible, because the card is
     * loaded after the screen is created; assertions made sooner would read empty views.
     */
    private CustomerCardActivity card() {
        CustomerCardActivity screen = open(CustomerCardActivity.class, new Intent(app, CustomerCardActivity.class));
        Device.waitFor(() -> screen.findViewById(R.id.la_customercard_contentview).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Reads the number printed under the barcode image, which must equal the stored card number.
     */
    private static String barcode(CustomerCardActivity screen) {
        return ((TextView) screen.findViewById(R.id.la_customercard_barcode_text)).getText().toString();
    }

    @Test
    public void anonymousCardShowsItsBarcodeAndIsBoundAtLogin() {
        CustomerCardActivity screen = card();
        String anonymous = barcode(screen);
        assertEquals(anonymous, CustomerCardController.getCustomerCard(app));
        // An anonymous number is 13 digits that start with 2.
        assertTrue(anonymous.matches("2\\d{12}"));
        assertTrue(screen.findViewById(R.id.la_customercard_barcode_image).getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.la_customercard_no_account_view).getVisibility());
        Screens.press(screen.findViewById(android.R.id.content), R.id.la_customercard_login_button);
        // Robolectric only records a started activity and does not launch it, so the test opens
        // the login screen itself next.
        assertEquals(RegisterActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        RegisterActivity login = open(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        ((TextView) login.findViewById(R.id.la_login_user_name_edit_text)).setText(JAN);
        ((TextView) login.findViewById(R.id.la_login_password_edit_text)).setText(JAN_PASSWORD);
        Screens.press(login.findViewById(android.R.id.content), R.id.la_login_button);
        // Binding happens on the server after login; the wait ends once account A1 holds the same
        // barcode, which shows the anonymous number is kept rather than replaced by a new one.
        assertTrue(Device.waitFor(() -> anonymous.equals(server.account("A1").optJSONObject("customerCard").optString("barcode"))));

        // The user comes back through home, which loads the balance the card shows.
        open(HomeActivity.class, null);
        // The card is reopened after home has run, so it shows the balance home loaded.
        screen = card();
        assertEquals(anonymous, barcode(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.la_customercard_account_view).getVisibility());
        assertEquals("Jan", ((TextView) screen.findViewById(R.id.la_customercard_name)).getText().toString());
        // Points are shown in Dutch format, with a dot for thousands and a comma for decimals.
        assertEquals("1.250,00", ((TextView) screen.findViewById(R.id.la_customercard_points)).getText().toString());
    }

    @Test
    public void barcodeTypesTheCardsAndCouponsUse() {
        ZXing zxing = new ZXing();
        // 2000000000015 is a valid EAN-13: the first twelve digits weighted 1,3,1,3… sum to 2 +
        // 1×3 = 5, so the check digit is (10 − 5) mod 10 = 5.
        Bitmap ean = ((BitmapDrawable) zxing.generateBarcode(app, "2000000000015", "barcode13", 400, 200)).getBitmap();
        assertEquals(400, ean.getWidth());
        assertEquals(200, ean.getHeight());
        // Quiet zone white, bars black.
        assertEquals(Color.WHITE, ean.getPixel(0, 100));
        boolean bars = false;
        // Scans the whole middle row for at least one black bar pixel.
        for (int x = 0; x < 400; x++) bars |= ean.getPixel(x, 100) == Color.BLACK;
        assertTrue(bars);

        assertNotNull(zxing.generateBarcode(app, "YB-2024-0001", "barcode128", 600, 200));
        assertNotNull(zxing.generateBarcode(app, "YB2024", "barcode39", 600, 200));
        // A wrong check digit, text a type can't hold, and a type that is no barcode draw nothing.
        assertNull(zxing.generateBarcode(app, "2000000000016", "barcode13", 400, 200));
        // Letters can't be encoded in the 13-digit type.
        assertNull(zxing.generateBarcode(app, "abc", "barcode13", 400, 200));
        // "code" is not one of the barcode type names, so nothing is drawn.
        assertNull(zxing.generateBarcode(app, "SPAAR", "code", 400, 200));
    }
}
