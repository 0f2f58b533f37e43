/*
 * Covers pending orders and product reviews against the test server. A pending order is seeded and
 * its points taken from the balance. The pending screen must then either restart its payment in
 * the order screen, or cancel the order and give the points back. A second test clicks pay while
 * no order is loaded, and a third lists a product's reviews, writes one and checks what the server
 * stored.
 */
package com.evvorix.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.shop.OrderActivity;
import com.evvorix.loyaltyapp.shop.PendingOrderActivity;
import com.evvorix.loyaltyapp.shop.ReviewActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Pending orders (pay or cancel) and reviews (list and writing one). */
public class PendingOrderTest extends JobTest {

    @Test
    public void pendingOrderPayOrCancel() throws Exception {
        login(JAN, JAN_PASSWORD);
        Shop.loadBalance(app);
        // Pending order o9 is for 40000 points and an amount of 1294, matching the plank's 12,94
        // cart total with shipping.
        server.data("shop").getJSONArray("orders").put(new JSONObject("{\"id\":\"o9\",\"account\":\"A1\",\"cart\":\"c\",\"partner\":\"pt1\","
                + "\"state\":\"pending\",\"points\":40000,\"amount\":1294,\"date\":1,\"deliveryAddress\":{},\"paymentKey\":\"k\","
                + "\"lines\":[{\"id\":\"l1\",\"product\":\"p101\",\"quantity\":1}]}"));
        // Placing an order takes its points, so the seeded order's 40000 come off here; cancelling
        // must bring the balance back to 125000.
        server.addBalance(server.account("A1"), -40000);
        PendingOrderActivity pending = open(PendingOrderActivity.class, new Intent(app, PendingOrderActivity.class));
        assertTrue(Shop.text(pending), Device.waitFor(() -> Shop.text(pending).contains("Snijplank bamboe")));

        pending.findViewById(R.id.la_shop_order_pending_header_pay_button).performClick();
        Activity pay = Device.next();
        assertTrue(pay instanceof OrderActivity);
        // Pay reuses the order screen, started with the restartPayment flag.
        assertTrue(pay.getIntent().getBooleanExtra("restartPayment", false));

        PendingOrderActivity again = open(PendingOrderActivity.class, new Intent(app, PendingOrderActivity.class));
        assertTrue(Device.waitFor(() -> Shop.text(again).contains("Snijplank bamboe")));
        again.findViewById(R.id.la_shop_order_pending_header_cancel_button).performClick();
        assertTrue(Device.waitFor(() -> again.isFinishing()));
        // o9 is entry 0, so the seed holds no orders. Cancelling sets its state and returns the
        // 40000 points.
        assertEquals("cancelled", server.data("shop").getJSONArray("orders").getJSONObject(0).getString("state"));
        assertEquals(125000, server.balance(server.account("A1")));
    }

    @Test
    public void payWithoutALoadedOrderDoesNothing() throws Exception {
        login(JAN, JAN_PASSWORD);
        // Maintenance mode keeps the pending order from loading, so the screen ends up with no
        // order.
        server.set("maintenance", true);
        PendingOrderActivity pending = open(PendingOrderActivity.class, new Intent(app, PendingOrderActivity.class));
        // The hidden progress bar marks the end of the load; clicking before that would not test
        // the empty case.
        assertTrue(Device.waitFor(() -> !pending.findViewById(R.id.la_shop_order_pending_progressbar).isShown()));
        pending.findViewById(R.id.la_shop_order_pending_header_pay_button).performClick();
        // With no order loaded, pay must leave this screen open.
        assertFalse(pending.isFinishing());
    }

    @Test
    public void reviewsListAndWrite() throws Exception {
        login(JAN, JAN_PASSWORD);
        // The review screen reads the product's id and name from these extras.
        Intent intent = new Intent(app, ReviewActivity.class).putExtra("productId", "p102").putExtra("productName", "Koksmes 20 cm");
        ReviewActivity reviews = open(ReviewActivity.class, intent);
        assertTrue(Shop.text(reviews), Device.waitFor(() -> Shop.text(reviews).contains("Scherp mes") && Shop.text(reviews).contains("Bedankt voor je review!")));
        reviews.findViewById(R.id.la_review_item_write_button).performClick();
        Activity write = Device.next();
        ((android.widget.RatingBar) write.findViewById(R.id.la_create_review_rating)).setRating(4);
        ((android.widget.TextView) write.findViewById(R.id.la_create_review_title)).setText("Goed mes");
        ((android.widget.TextView) write.findViewById(R.id.la_create_review_content)).setText("Ligt fijn in de hand.");
        // Places the review the way the toolbar's place action does.
        write.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.la_shop_review_place));
        assertTrue(Device.waitFor(write::isFinishing));
        // The 4-star rating is stored as percentage 4 in the first ratings entry, and the new
        // review lands at index 2 of reviews.
        assertEquals(4, server.data("shop").getJSONArray("ratings").getJSONObject(0).getInt("percentage"));
        assertEquals("Goed mes", server.data("shop").getJSONArray("reviews").getJSONObject(2).getString("title"));
    }
}
