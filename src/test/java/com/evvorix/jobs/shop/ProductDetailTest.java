/*
 * Checks the product detail screen against the test server. On a product with variants, the
 * floating button opens the variant chooser; the first entry goes into the cart and opens it, and
 * the partner terms load into a web view. The warnings for a sold-out product, a product ordered
 * its maximum number of times and a balance too small are checked in turn. A variant costing
 * exactly the balance must stay selectable, while one costing a single point more must not.
 */
package com.evvorix.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.fcframework.shop.ProductDetailActivity;
import com.evvorix.fcframework.shop.SelectVariantActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.shop.CartActivity;
import com.evvorix.loyaltyapp.shop.PartnerTermsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

/** Product detail, its warnings, choosing a variant and the partner's terms. */
public class ProductDetailTest extends JobTest {

    private ProductDetailActivity detail(String productId) {
        return open(ProductDetailActivity.class, new Intent(app, ProductDetailActivity.class).putExtra("productId", productId));
    }

    @Test
    public void chooseVariantAddsItToTheCart() throws Exception {
        login(JAN, JAN_PASSWORD);
        Shop.loadBalance(app);
        ProductDetailActivity d = detail("p201");
        assertTrue(Shop.text(d), Device.waitFor(() -> Shop.text(d).contains("Kies uit 3 varianten")));
        // Lets the screen settle after its text shows, before the floating button is clicked.
        Device.settle(700);
        d.findViewById(R.id.la_shop_product_detail_fab).performClick();
        Activity choose = Device.next();
        assertTrue(choose instanceof SelectVariantActivity);
        assertTrue(Device.texts(choose).contains("Picknickkleed rood"));
        RecyclerView list = choose.findViewById(R.id.la_shop_select_variant_recycler_view);
        // Choosing position 0, the red blanket, adds variant p201r to the cart and opens the cart
        // screen.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(Device.waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(CartActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        JSONObject cart = server.data("shop").getJSONArray("carts").getJSONObject(0);
        assertEquals("p201r", cart.getJSONArray("lines").getJSONObject(0).getString("product"));

        // The terms of the product's partner.
        d.findViewById(R.id.la_shop_product_detail_partner_terms_button).performClick();
        // The terms button on the still-open detail screen leads to the partner terms screen.
        Activity terms = Device.next();
        assertTrue(terms instanceof PartnerTermsActivity);
        // The terms arrive as HTML passed to loadDataWithBaseURL on the screen's web view, which
        // is found by walking the window's views.
        assertTrue(Device.waitFor(() -> Shadows.shadowOf(findWebView(terms.getWindow().getDecorView())).getLastLoadDataWithBaseURL() != null
                && Shadows.shadowOf(findWebView(terms.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("telefoonnummer")));
    }

    @Test
    public void warningsSoldOutMaxOrdersAndTooFewPoints() throws Exception {
        // The sold-out warning shows even before anyone logs in.
        ProductDetailActivity soldOut = detail("p108");
        assertTrue(Device.waitFor(() -> Device.texts(soldOut).contains(app.getString(R.string.la_shop_product_detail_sold_out))));

        login(JAN, JAN_PASSWORD);
        Shop.loadBalance(app);
        // A paid order of one p102 reaches that product's limit of one, so its detail screen shows
        // the maximum-orders warning.
        server.data("shop").getJSONArray("orders").put(new JSONObject("{\"id\":\"o1\",\"account\":\"A1\",\"cart\":\"c\",\"partner\":\"pt1\","
                + "\"state\":\"paid\",\"points\":90000,\"amount\":0,\"date\":1,\"deliveryAddress\":{},\"paymentKey\":\"k\","
                + "\"lines\":[{\"id\":\"l1\",\"product\":\"p102\",\"quantity\":1}]}"));
        ProductDetailActivity maxed = detail("p102");
        assertTrue(Device.waitFor(() -> Shop.text(maxed).contains("je hebt Koksmes 20 cm al het maximale aantal van 1 keer besteld.")));

        ProductDetailActivity fine = detail("p101");
        Device.settle(1000);
        // Logged in with enough points, the plank shows no warning and keeps its order button.
        assertFalse(fine.findViewById(R.id.la_shop_product_detail_warning).isShown());
        assertEquals(View.VISIBLE, fine.findViewById(R.id.la_shop_product_detail_fab).getVisibility());

        Account.logout(app);
        login(PETRA, PETRA_PASSWORD);
        Shop.loadBalance(app);
        ProductDetailActivity poor = detail("p101");
        assertTrue(Device.waitFor(() -> poor.findViewById(R.id.la_shop_product_detail_warning).isShown()));
        // Petra holds 4000, or 40,00 points, as the variant test below relies on. The plank costs
        // 400,00, so she is 360 short, the amount the message formats.
        assertTrue(Shop.text(poor), Device.texts(poor).contains(app.getString(R.string.la_shop_product_detail_insufficient_funds, com.evvorix.lastdlib.Utils.getPointsFormatter().format(360.0))));
    }

    @Test
    public void variantCostingTheWholeBalanceCanBeChosen() throws Exception {
        login(PETRA, PETRA_PASSWORD);
        Shop.loadBalance(app);
        // The product at index 12 of the seed is the one p201 shows. Variant 0 now costs exactly
        // Petra's 4000 and variant 2 one more.
        server.data("shop").getJSONArray("products").getJSONObject(12).getJSONArray("variants").getJSONObject(0).put("pricePoints", 4000);
        server.data("shop").getJSONArray("products").getJSONObject(12).getJSONArray("variants").getJSONObject(2).put("pricePoints", 4001);
        ProductDetailActivity d = detail("p201");
        Device.settle(1500);
        d.findViewById(R.id.la_shop_product_detail_fab).performClick();
        Activity choose = Device.next();
        RecyclerView list = choose.findViewById(R.id.la_shop_select_variant_recycler_view);
        // Only rows the balance covers are clickable: the 4000 row is and the 4001 row is not.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isClickable());
        assertFalse(list.findViewHolderForAdapterPosition(2).itemView.isClickable());
    }

    /**
     * Depth-first search of the view tree for the first WebView; it returns null when there is
     * none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
