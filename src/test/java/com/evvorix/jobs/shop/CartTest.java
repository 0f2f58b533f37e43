/*
 * Drives the cart screen end to end against the test server. After logging in and loading the
 * balance, it puts two products from two partners into the cart and reads each partner row,
 * building it fresh from the list adapter. It then changes a quantity through the spinner's
 * listener and removes a line. Each change is checked twice: once on the row text and once on the
 * cart lines the server now stores.
 */
package com.evvorix.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.shop.CartActivity;

import org.json.JSONArray;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The cart, its lines per partner, quantity, removal and totals. */
public class CartTest extends JobTest {

    @Test
    public void linesPerPartnerQuantityRemoveAndTotals() throws Exception {
        login(JAN, JAN_PASSWORD);
        // The cart reads the balance and person that loadBalance fetches, so this runs before any
        // cart step.
        Shop.loadBalance(app);
        Shop.addToCart(app, "p101");
        Shop.addToCart(app, "p201r");
        CartActivity cart = open(CartActivity.class, new Intent(app, CartActivity.class));
        ListView list = cart.findViewById(R.id.la_shop_cart_list_listview);
        // Two lines from two partners give two rows, one per partner; the wait covers the adapter
        // being set only after the cart has loaded.
        assertTrue(Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // Huis & Keuken: 7,99 plus 4,95 shipping below 25 euro; Buitenleven's costs are paid there.
        String keuken = Shop.text(list.getAdapter().getView(0, null, list));
        assertTrue(keuken, keuken.contains("Snijplank bamboe") && keuken.contains("Nog te betalen | € 12,94"));
        String buiten = Shop.text(list.getAdapter().getView(1, null, list));
        assertTrue(buiten, buiten.contains("Picknickkleed rood") && buiten.contains("Nog te betalen | € 9,99"));
        // The info icon beside the partner-paid costs shows on the white row, and differs from the search and cart icons.
        ImageView info = list.getAdapter().getView(1, null, list).findViewById(R.id.la_shop_cart_item_summary_external_icon);
        // The icon's fill must differ from white, or it would vanish on the white row.
        assertNotEquals(Color.WHITE, ((GradientDrawable) info.getDrawable()).getColor().getDefaultColor());
        Set<String> looks = new HashSet<>();
        for (int icon : new int[] {R.drawable.la_ic_shop_info, R.drawable.la_ic_shop_search, R.drawable.la_ic_shop_cart}) {
            GradientDrawable d = (GradientDrawable) app.getDrawable(icon);
            // Shape and fill colour together make each icon's look; the set drops duplicates, so a
            // size of 3 proves all three looks differ.
            looks.add(d.getShape() + "/" + d.getColor().getDefaultColor());
        }
        assertEquals(3, looks.size());

        // Quantity 3 of the plank: 23,97 plus shipping.
        Spinner quantity = list.getAdapter().getView(0, null, list).findViewById(R.id.la_shop_cart_item_product_quantity_quantity_spinner);
        // Spinner position 2 is the third entry, quantity 3: 3 × 7,99 = 23,97, plus 4,95 shipping
        // gives the 28,92 checked two lines down.
        quantity.getOnItemSelectedListener().onItemSelected(quantity, new View(app), 2, 2);
        // The line stored on the server must change too, not only the row text.
        assertTrue(Device.waitFor(() -> lines().toString().contains("\"quantity\":3")));
        assertTrue(Device.waitFor(() -> Shop.text(list.getAdapter().getView(0, null, list)).contains("Nog te betalen | € 28,92")));

        // Removing the blanket leaves one partner.
        View buitenRow = list.getAdapter().getView(1, null, list);
        // Row 1 is the Buitenleven partner holding the blanket; its remove button deletes that
        // line.
        buitenRow.findViewById(R.id.la_shop_cart_item_product_remove_button).performClick();
        assertTrue(Device.waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals(1, lines().length());
        assertTrue(Shop.text(list.getAdapter().getView(0, null, list)).contains("Snijplank bamboe"));
    }

    /**
     * Reads the first cart's lines from the server's shop data. It wraps any JSON error in an
     * unchecked exception, so callers such as the wait conditions need no try block.
     */
    private JSONArray lines() {
        try {
            return server.data("shop").getJSONArray("carts").getJSONObject(0).getJSONArray("lines");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
