/*
 * Tests of the saver book overview, detail and info screens against the fake server. Before each
 * test the coupon first-run pager is marked seen, so the reward coupon a claim opens shows at
 * once. A claim is confirmed in the app's dialog, after which the coupon screen comes up and the
 * server's stamp count for that book drops to zero; removing an expired book sets removed on the
 * server.
 */
package com.evvorix.jobs.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.evvorix.fcframework.coupons.CouponFirstRunActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.saverbook.SaverBookActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookDetailActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Saver books: overview, detail, info, claim -> coupon, remove an expired book. */
@Config(qualifiers = "w411dp-h2000dp")
public class SaverBookTest extends JobTest {

    /**
     * The overview's RecyclerView; text lookups in the overview are limited to it.
     */
    private static final int LIST = R.id.la_saverbook_recycler_view;

    @Before
    public void couponPagesSeen() {
        Screen.firstRunSeen(app, CouponFirstRunActivity.NAME);
    }

    private void claimAndOpenTheCoupon(FragmentActivity a) {
        // dialog comes from JobTest; the test fails if none shows, and pressing OK confirms the
        // claim.
        CustomDialog d = dialog(a);
        assertNotNull(d);
        Screen.ok(d);
    }

    @Test
    public void overviewClaimsAFullBookAndRemovesAnExpiredOne() throws Exception {
        login(JAN, JAN_PASSWORD);
        FragmentActivity a = open(SaverBookActivity.class, new Intent(app, SaverBookActivity.class));
        assertTrue(Screen.shows(a, "Zomerkaart 2019"));
        View started = Screen.row(Screen.text(a, LIST, "Yoghurt Barn stempelkaart"));
        // A book still being filled has no visible claim button.
        assertFalse(started.findViewById(R.id.la_saverbook_item_claim).isShown());

        // The full Koffiekaart row does have a claim button.
        Screen.press(Screen.row(Screen.text(a, LIST, "Koffiekaart")).findViewById(R.id.la_saverbook_item_claim));
        claimAndOpenTheCoupon(a);
        Activity coupon = Device.waitForNext();
        assertNotNull(coupon);
        assertTrue(Screen.shows(coupon, "Gratis koffie (spaarkaart)"));
        // Claiming resets A1's rewarded stamps on sb2 to 0.
        assertEquals(0, server.data("saverbooks").getJSONObject("progress").getJSONObject("A1").getJSONObject("sb2").getInt("rewardedStamps"));

        Screen.press(Screen.row(Screen.text(a, LIST, "Zomerkaart 2019")).findViewById(R.id.la_saverbook_item_remove));
        assertTrue(Device.waitFor(() -> !Device.texts(a).contains("Zomerkaart 2019")));
        // Removing the expired book sets removed on A1's sb3 progress.
        assertTrue(server.data("saverbooks").getJSONObject("progress").getJSONObject("A1").getJSONObject("sb3").getBoolean("removed"));

        // A RoboMenuItem with the info id stands for the tap on the menu, without inflating the
        // menu.
        a.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_action_info));
        assertTrue(Device.next() instanceof SaverBookInfoActivity);
    }

    @Test
    public void claimOnTheDetailScreenOpensTheRewardCoupon() {
        login(JAN, JAN_PASSWORD);
        Intent intent = new Intent(app, SaverBookDetailActivity.class).putExtra(SaverBookDetailActivity.SAVER_BOOK_ID_TAG, "sb2");
        ActivityController<SaverBookDetailActivity> c = Robolectric.buildActivity(SaverBookDetailActivity.class, intent).setup();
        SaverBookDetailActivity a = c.get();
        // "6/6" is the full book as the detail screen shows it.
        assertTrue(Screen.shows(a, "6/6"));
        Screen.press(a.findViewById(R.id.la_saver_book_detail_claim));
        CustomDialog d = dialog(a);
        assertNotNull(d);
        // Clicked directly, with no wait afterwards, unlike Screen.ok.
        d.getView().findViewById(R.id.la_custom_dialog_positive_button).performClick();
        // Whether the screen has finished yet depends on timing, hence the check; a finished
        // screen is stopped by hand here.
        if (a.isFinishing()) c.pause().stop(); // as the system stops a finished screen
        Activity coupon = Device.waitForNext();
        assertNotNull("the reward coupon never opened", coupon);
        assertTrue(a.isFinishing());
        assertTrue(Screen.shows(coupon, "Gratis koffie (spaarkaart)"));
    }
}
