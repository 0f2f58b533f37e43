/*
 * Tests of the coupon detail screen against the fake server. A barcode coupon opened through
 * LinkingFactory shows its first-run pager, then its barcode and code. A swipe coupon is swiped
 * open, a venue is picked on the screen the detail starts for a result, and the dialog that
 * follows is checked against the server's coupon and balance data. redeemAt does the shared
 * sequence, and the server's answer (accepted, rejected or insufficient funds) depends on the
 * user, the coupon and the venue.
 */
package com.evvorix.jobs.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.evvorix.fcframework.coupons.CouponFirstRunActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.coupons.CouponDetailActivity;
import com.evvorix.stdlib.LearnPager;
import com.evvorix.stdlib.LinkingFactory;

import org.json.JSONObject;
import org.junit.Test;

import server.Server;

/** A coupon's barcode and code, and its redemption at a venue. */
public class CouponDetailTest extends JobTest {

    /** Opens a coupon as a link to it does: the most derived detail screen, by id. */
    private FragmentActivity openCoupon(String id) {
        // LinkingFactory turns this intent into the one a link would produce, and Screen.bringUp
        // builds whatever activity class that intent names.
        Intent intent = new Intent(app, CouponDetailActivity.class).putExtra(CouponDetailActivity.COUPON_TAG_ID, id);
        return (FragmentActivity) Screen.bringUp(LinkingFactory.getIntent(app, intent));
    }

    private JSONObject coupon(String id) {
        // The server's coupon list is read afresh on each call, so a repeated call sees changes
        // the app has made since.
        for (JSONObject c : Server.list(server.data("coupons").optJSONArray("coupons"))) {
            if (c.optString("id").equals(id)) return c;
        }
        // An unknown id fails the test, with the id as the message.
        throw new AssertionError(id);
    }

    /**
     * Logs in, opens the swipe coupon, swipes it open, picks the venue and returns to the coupon
     * with it.
     */
    private FragmentActivity redeemAt(String user, String password, String couponId, String venue) {
        // Without this, the first-run pager would start on top of the detail screen.
        Screen.firstRunSeen(app, CouponFirstRunActivity.NAME);
        login(user, password);
        FragmentActivity detail = openCoupon(couponId);
        // Screen.shows waits, so this also waits for the coupon to load.
        assertTrue(Screen.shows(detail, "Gratis kleine yoghurt"));
        // Swiping the page-turn layout makes the detail screen start the venue list for a result.
        Screen.swipeLeft(detail.findViewById(R.id.la_coupon_detail_curl_page_turn_layout));
        Activity venues = Screen.startedForResult(detail);
        assertNotNull("no venue list", venues);
        Screen.press(Screen.text(venues, venue));
        // Picking a venue must finish the list, which is how its result gets set.
        assertTrue(venues.isFinishing());
        // Delivers the list's result code and intent to the detail screen, as the system would on
        // return.
        Screen.returnResult(detail, venues);
        return detail;
    }

    @Test
    public void barcodeCouponShowsItsBarcodeAndCodeAfterTheFirstRunPages() {
        login(JAN, JAN_PASSWORD);
        FragmentActivity a = openCoupon("c103");
        // The link resolves to the framework's subclass, not the class named in the intent.
        assertTrue(a instanceof com.evvorix.fcframework.coupons.CouponDetailActivity);
        Activity firstRun = Device.next();
        assertTrue(firstRun instanceof CouponFirstRunActivity);
        Screen.press(firstRun.findViewById(com.evvorix.stdlib.R.id.std_learn_skip_button));
        // After the skip, LearnPager records the pager as shown with state 1.
        assertTrue(LearnPager.isShown(app, CouponFirstRunActivity.NAME, 1));

        assertTrue(Screen.shows(a, "2900000101036"));
        assertNotNull(Screen.text(a, "Euro korting op kaas"));
        // A drawable on the barcode image shows that a barcode was rendered.
        assertNotNull(((ImageView) a.findViewById(R.id.la_coupon_detail_barcode_image)).getDrawable());
        // A barcode coupon has no swipe page.
        assertFalse(a.findViewById(R.id.la_coupon_detail_curl_layout).isShown());
    }

    @Test
    public void swipedCouponIsRedeemedAtTheChosenVenueOnceItAccepts() throws Exception {
        // With Utrecht Oudegracht as the venue, this redemption ends in the accepted answer.
        FragmentActivity a = redeemAt(JAN, JAN_PASSWORD, "c101", "Utrecht Oudegracht");
        // pending first, then accepted at the next poll (5 s later)
        CustomDialog d = dialog(a);
        assertNotNull(d);
        assertEquals(a.getString(com.evvorix.fcframework.R.string.coupon_accepted), message(d));
        // The server marks the coupon used by setting usedBy; waiting allows for the delay until
        // the poll.
        assertTrue(Device.waitFor(() -> coupon("c101").has("usedBy")));
        Screen.ok(d);
        // Confirming the accepted dialog closes the detail screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void rejectedRedemptionLeavesTheCouponUnused() throws Exception {
        FragmentActivity a = redeemAt(JAN, JAN_PASSWORD, "c101", "Amsterdam Haarlemmerstraat");
        CustomDialog d = dialog(a);
        assertNotNull(d);
        assertEquals(a.getString(com.evvorix.fcframework.R.string.coupon_rejected), message(d));
        // A rejection leaves no usedBy on the coupon.
        assertFalse(coupon("c101").has("usedBy"));
    }

    @Test
    public void tooLowBalanceGetsTheInsufficientFundsAnswer() throws Exception {
        FragmentActivity a = redeemAt(PETRA, PETRA_PASSWORD, "c106", "Utrecht Oudegracht");
        CustomDialog d = dialog(a);
        assertNotNull(d);
        assertEquals(a.getString(com.evvorix.fcframework.R.string.insufficient_funds), message(d));
        assertFalse(coupon("c106").has("usedBy"));
        // Account A2's balance stays at 4000 after the refusal.
        assertEquals(4000, server.balance(server.account("A2")));
    }
}
