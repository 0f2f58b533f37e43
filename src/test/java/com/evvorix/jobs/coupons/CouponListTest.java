/*
 * Tests of the coupon list, its saver book rows and CouponController paging against the fake
 * server, on a screen 411 by 2000 dp so more rows lay out without scrolling. Each test edits the
 * server's JSON data before logging in to set up its case: a removed end date, a coupon moved to
 * another owner, a full saver book, or a broken saverbooks field. openList starts CouponActivity
 * through JobTest.open, and coupon reads the server's current record for an id.
 */
package com.evvorix.jobs.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.coupons.CouponActivity;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.coupons.model.CouponModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import server.Server;

/** The coupon list. */
@Config(qualifiers = "w411dp-h2000dp")
public class CouponListTest extends JobTest {

    private Activity openList() {
        return open(CouponActivity.class, new Intent(app, CouponActivity.class));
    }

    /**
     * getJSONArray and getString throw JSONException on a missing key, hence the throws clause.
     */
    private static JSONObject coupon(Server s, String id) throws Exception {
        for (JSONObject c : Server.list(s.data("coupons").getJSONArray("coupons"))) {
            if (c.getString("id").equals(id)) return c;
        }
        throw new AssertionError(id);
    }

    @Test
    public void listShowsCouponsAndTheFullSaverBookAndRemovesAnExpiredCoupon() throws Exception {
        login(JAN, JAN_PASSWORD);
        Activity a = openList();
        assertTrue(Screen.shows(a, "Euro korting op kaas"));
        // The curly quote is part of the book's text; the lookup matches on containment.
        assertNotNull(Screen.text(a, "Koffiekaart” is vol"));
        // Showing the list marks c103 as read through CouponController.
        assertTrue(CouponController.isCouponRead(app, "c103"));

        // Screen.row climbs from the title text to the list's direct child, so that the row's
        // other views can be reached.
        View expired = Screen.row(Screen.text(a, "Zomeractie smoothie"));
        assertEquals("Verlopen", ((android.widget.TextView) expired.findViewById(R.id.la_coupon_list_item_coupon_expiration_date)).getText());
        Screen.press(expired.findViewById(R.id.la_coupon_list_item_coupon_remove_button));
        assertTrue(Device.waitFor(() -> !Device.texts(a).contains("Zomeractie smoothie")));
        // The server records the removal by adding account A1 to the coupon's deletedBy array.
        assertTrue(coupon(server, "c104").getJSONArray("deletedBy").toString().contains("A1"));
    }

    @Test
    public void loggedOutListShowsOneLoginRowAfterEveryResume() {
        // Built without logging in, so the list is in its logged-out state.
        ActivityController<CouponActivity> c = Robolectric.buildActivity(CouponActivity.class, new Intent(app, CouponActivity.class)).setup();
        Device.settle(200);
        // Pausing and resuming reloads the list; a count of 1 afterwards shows the login row is
        // not added a second time.
        c.pause().resume();
        Device.settle(200);
        RecyclerView list = c.get().findViewById(R.id.la_coupon_list_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(Screen.text(c.get(), c.get().getString(R.string.la_coupon_list_item_login_button)));
    }

    @Test
    public void fullSaverBookStaysWhenThereAreNoUniqueCoupons() throws Exception {
        // Moving c106 to A1 takes it from A2, and setting A2's progress on sb2 to 6 rewarded
        // stamps makes that book full.
        coupon(server, "c106").put("owner", "A1");
        server.data("saverbooks").getJSONObject("progress").getJSONObject("A2").put("sb2", Server.obj("rewardedStamps", 6));
        login(PETRA, PETRA_PASSWORD);
        Activity a = openList();
        assertTrue(Screen.shows(a, a.getString(R.string.la_coupon_list_feedback_no_unique_coupons)));
        assertNotNull(Screen.text(a, "Koffiekaart” is vol"));
    }

    @Test
    public void couponsLoadWhenSaverBooksFail() throws Exception {
        // Replacing the saverbooks array with the number 1 breaks that response, and the coupons
        // must still show.
        server.data("saverbooks").put("saverbooks", 1);
        login(JAN, JAN_PASSWORD);
        assertTrue(Screen.shows(openList(), "Euro korting op kaas"));
    }

    @Test
    public void couponWithoutEndDateIsNotExpiredAndOpens() throws Exception {
        coupon(server, "c103").remove("expirationDate");
        login(JAN, JAN_PASSWORD);
        Activity a = openList();
        View row = Screen.row(Screen.text(a, "Euro korting op kaas"));
        // Without an end date, the expiration label is hidden.
        assertFalse(row.findViewById(R.id.la_coupon_list_item_coupon_expiration_date).isShown());
        Screen.press(row);
        // Pressing the row starts the detail screen; its intent is read from the app's shadow
        // queue instead of being brought up.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // The CouponModel parcelled into the "coupon" extra keeps the id, and its expiration date
        // stays null.
        assertEquals("c103", ((CouponModel) started.getParcelableExtra("coupon")).getId());
        assertNull(((CouponModel) started.getParcelableExtra("coupon")).getExpirationDate());
    }

    @Test
    public void couponPagesFollowTheCursorToTheEnd() {
        login(JAN, JAN_PASSWORD);
        CouponController controller = new CouponController(app);
        List<String> ids = new ArrayList<>();
        // The arrays let the anonymous listener write values that the loop reads.
        String[] cursor = {null};
        int pages = 0;
        do {
            boolean[] done = {false};
            controller.getCoupons(new CouponController.CouponControllerListener() {
                @Override
                public void onCompleted(ArrayList<CouponModel> list, String next) {
                    for (CouponModel m : list) ids.add(m.getId() + ":" + m.getState());
                    // A null next cursor ends the loop.
                    cursor[0] = next;
                    done[0] = true;
                }

                @Override
                public void onFailed(String message) {
                    throw new AssertionError(message);
                }
            }, "unique", 2, cursor[0]);
            // Waits for the callback before the next request reads the cursor.
            assertTrue(Device.waitFor(() -> done[0]));
            pages++;
        } while (cursor[0] != null && pages < 5);
        // Five coupons at two per page make three pages (c101 and c102, c103 and c104, then c105),
        // each id joined with its state.
        assertEquals(3, pages);
        assertEquals("[c101:available, c102:available, c103:available, c104:expired, c105:used]", ids.toString());
    }
}
