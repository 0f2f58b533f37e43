/*
 * Runs checkout against the test server in two flows, each starting from a logged-in user with a
 * loaded balance and one cart line. The first orders the plank, pays, and follows the payment
 * page's redirect back into the app through the app's link scheme, expecting step 3 of the order
 * screen. The second first replaces the delivery address by postcode and house number. It then
 * checks the address stored on the new order and its reappearance in the address history.
 */
package com.evvorix.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.shop.AlternativeAddressActivity;
import com.evvorix.loyaltyapp.shop.CartActivity;
import com.evvorix.loyaltyapp.shop.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

/** Checkout from the cart, an alternative address, payment on the server's page, the return and step 3. */
public class OrderTest extends JobTest {

    @Test
    public void orderPayReturnDone() throws Exception {
        login(JAN, JAN_PASSWORD);
        Shop.loadBalance(app);
        Shop.addToCart(app, "p101");
        CartActivity cart = open(CartActivity.class, new Intent(app, CartActivity.class));
        ListView list = cart.findViewById(R.id.la_shop_cart_list_listview);
        assertTrue(Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.la_shop_cart_item_order_button).performClick();
        // The cart row's order button must lead to the order screen, which shows the home address
        // once the person has loaded.
        Activity order = Device.next();
        assertTrue(order instanceof OrderActivity);
        assertTrue(Shop.text(order), Device.waitFor(() -> Shop.text(order).contains("Dorpsstraat 12")));

        order.findViewById(R.id.la_shop_order_step_1_pay_button).performClick();
        Intent[] browser = new Intent[1];
        assertTrue(Device.waitFor(() -> (browser[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // Points leave the account when the pay step starts, before any payment: 125000 minus the
        // plank's 40000 leaves 85000.
        assertEquals(85000, server.balance(server.account("A1")));

        // The browser opens the payment page, which sends it back to the app.
        HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's payment link,
        // can be read directly.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertEquals("eurosparen://payment", page.getHeaderField("Location"));
        // The link as the launch screen hands it on (NavigationHelper.openUri).
        assertTrue(NavigationHelper.openUri(app, Uri.parse("eurosparen://payment")));
        // openUri returned true, meaning it handled the link by starting the order screen again
        // with continuePayment set; that flag takes the screen on to step 3.
        Activity back = Device.next();
        assertTrue(back instanceof OrderActivity);
        assertTrue(back.getIntent().getBooleanExtra("continuePayment", false));
        Activity done = back;
        assertTrue(Device.waitFor(() -> done.findViewById(R.id.la_shop_order_step_3_detail_layout).isShown()));
    }

    @Test
    public void orderToAlternativeAddress() throws Exception {
        login(JAN, JAN_PASSWORD);
        Shop.loadBalance(app);
        Shop.addToCart(app, "p101");
        CartActivity cart = open(CartActivity.class, new Intent(app, CartActivity.class));
        ListView list = cart.findViewById(R.id.la_shop_cart_list_listview);
        assertTrue(Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.la_shop_cart_item_order_button).performClick();
        Activity order = Device.next();
        assertTrue(Device.waitFor(() -> Shop.text(order).contains("Dorpsstraat 12")));

        // The address button opens the alternative address screen, where only postcode and house
        // number are typed.
        order.findViewById(R.id.la_shop_order_step_1_address_button).performClick();
        Activity other = Device.next();
        assertTrue(other instanceof AlternativeAddressActivity);
        ((EditText) other.findViewById(R.id.la_shop_alternative_address_zip_code_edit_text)).setText("3512JE");
        ((EditText) other.findViewById(R.id.la_shop_alternative_address_address_house_number_edit_text)).setText("7");
        other.findViewById(R.id.action_done).performClick();
        // Done looks the street and city up on the server and hands the address back.
        assertTrue(Device.waitFor(other::isFinishing));
        ShadowActivity result = Shadows.shadowOf(other);
        // Robolectric does not pass a finished activity's result back to its caller, so the test
        // delivers it to the order screen by hand.
        Shadows.shadowOf(order).receiveResult(other.getIntent(), result.getResultCode(), result.getResultIntent());
        // Kerkweg 7 is the street from the server's lookup of 3512JE, joined with the typed house
        // number.
        assertTrue(Shop.text(order), Shop.text(order).contains("Kerkweg 7"));

        order.findViewById(R.id.la_shop_order_step_1_pay_button).performClick();
        assertTrue(Device.waitFor(() -> Shadows.shadowOf(app).getNextStartedActivity() != null));
        // The pay click creates the order. The last entry of the orders array is the new one; it
        // carries the chosen address, with the last name taken from the logged-in person.
        JSONArray orders = server.data("shop").getJSONArray("orders");
        JSONObject address = orders.getJSONObject(orders.length() - 1).getJSONObject("deliveryAddress");
        assertEquals("Kerkweg", address.getString("street"));
        assertEquals(7, address.getInt("houseNumber"));
        assertEquals("3512JE", address.getString("postalCode"));
        assertEquals("Utrecht", address.getString("city"));
        assertEquals("Jansen", address.getString("lastName"));
        // The next time the screen offers it from the delivery address history.
        Spinner history = open(AlternativeAddressActivity.class, new Intent(app, AlternativeAddressActivity.class))
                .findViewById(R.id.la_shop_alternative_address_address_spinner);
        // The history holds two entries, and entry 1 is the new address written as street, number
        // and city.
        assertTrue(Device.waitFor(() -> history.getCount() == 2 && "Kerkweg 7, Utrecht".equals(history.getItemAtPosition(1))));
    }
}
