/*
 * Checks the order history reached from the home drawer. A paid order holding one product and one
 * voucher is added to the server, and each line must then appear only on its own tab. The
 * voucher's PDF button must open the in-app browser on that order's voucher page. A ticked voucher
 * must still be ticked after leaving for the shop and coming back.
 */
package com.evvorix.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.jobs.info.Screens;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.AppBrowser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

/** Order history from the drawer, vouchers and products tabs, the voucher PDF, the tick. */
public class OrderHistoryTest extends JobTest {

    /** The list page of that tab (0 vouchers, 1 products) once its orders have come in. */
    private static View page(Fragment history, int tab) {
        // A lambda cannot assign a local, so the found list leaves through this one-slot array.
        // The condition waits until both tab fragments exist and the requested tab's recycler view
        // is visible.
        View[] list = new View[1];
        Device.waitFor(() -> history.getChildFragmentManager().getFragments().size() == 2
                && (list[0] = history.getChildFragmentManager().getFragments().get(tab).getView()
                .findViewById(R.id.la_shop_order_overview_list_recycler_view)).getVisibility() == View.VISIBLE);
        return list[0];
    }

    @Test
    public void orderHistoryVouchersAndProducts() throws Exception {
        login(JAN, JAN_PASSWORD);
        // Order o7 for account A1 is already paid and holds p101, the plank, and two of p301,
        // shown as Dierentuin dagkaart. Each tab must therefore hold only its own kind of line.
        server.data("shop").getJSONArray("orders").put(new JSONObject("{\"id\":\"o7\",\"account\":\"A1\",\"cart\":\"c\",\"partner\":\"pt1\","
                + "\"state\":\"paid\",\"points\":240000,\"amount\":0,\"date\":1700000000,\"deliveryAddress\":{},\"paymentKey\":\"k\","
                + "\"lines\":[{\"id\":\"l1\",\"product\":\"p101\",\"quantity\":1},{\"id\":\"l2\",\"product\":\"p301\",\"quantity\":2}]}"));
        HomeActivity home = open(HomeActivity.class, null);
        Fragment history = drawer(home, R.id.nav_order_fragment);
        String vouchers = Shop.text(page(history, 0));
        String products = Shop.text(page(history, 1));
        assertTrue(vouchers, vouchers.contains("Dierentuin dagkaart") && vouchers.contains("Voucher (PDF)") && !vouchers.contains("Snijplank"));
        assertTrue(products, products.contains("Snijplank bamboe") && products.contains("Levertijd: 3-5 werkdagen") && !products.contains("Dierentuin"));

        // The PDF button opens the order's voucher page in the in-app browser; the tick stays over a new visit.
        ((ViewGroup) page(history, 0)).getChildAt(0).findViewById(R.id.la_shop_order_overview_item_voucher_button).performClick();
        // The click only records the start; the shadow hands back the intent that was started.
        Intent browser = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AppBrowser.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra(AppBrowser.EXTRA_URL).endsWith("/order/o7/voucher"));
        CheckBox tick = ((ViewGroup) page(history, 0)).getChildAt(0).findViewById(R.id.la_shop_order_overview_item_voucher_checkbox);
        assertFalse(tick.isChecked());
        tick.performClick();
        // Going to the shop and back makes the drawer show the history again, so the tick checked
        // below is read from the fragment shown anew.
        drawer(home, R.id.nav_shop_fragment);
        Fragment again = drawer(home, R.id.nav_order_fragment);
        assertTrue(((CheckBox) ((ViewGroup) page(again, 0)).getChildAt(0).findViewById(R.id.la_shop_order_overview_item_voucher_checkbox)).isChecked());
    }
}
