/*
 * Walks the shop without logging in. The category tabs and first page must list the plank with its
 * two euro prices and its points. Typing in the toolbar search must offer three suggestions, the
 * third of which opens that product's detail screen with its id.
 */
package com.evvorix.jobs.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.shop.ProductDetailActivity;
import com.evvorix.loyaltyapp.shop.ShopActivity;

import org.junit.Test;

/** The shop's category pages, their product list and the search. */
public class ShopTest extends JobTest {

    @Test
    public void categoriesListAndSearchOpenTheProduct() {
        ShopActivity shop = open(ShopActivity.class, new Intent(app, ShopActivity.class));
        // Tabs per category; the first page lists its products with euro and points prices.
        assertTrue(Shop.text(shop), Device.waitFor(() -> Shop.text(shop).contains(
                "Keuken | Vrije tijd | Vouchers | Nieuw | Kookgemak | Snijplank bamboe | € 12,99 | € 7,99 | 400,00 punten")));

        Toolbar toolbar = shop.findViewById(R.id.std_toolbar_actionbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("mes", false);
        // "mes" must match three products; the wait covers the suggestions adapter arriving after
        // the query.
        assertTrue(Device.waitFor(() -> search.getSuggestionsAdapter() != null && search.getSuggestionsAdapter().getCount() == 3));
        AutoCompleteTextView text = search.findViewById(R.id.search_src_text);
        // Item 2, the third suggestion, is p110, so the detail screen opens with that product id.
        text.getOnItemClickListener().onItemClick(null, null, 2, 2);
        Activity detail = Device.next();
        assertTrue(detail instanceof ProductDetailActivity);
        assertEquals("p110", detail.getIntent().getStringExtra("productId"));
        assertTrue(Device.waitFor(() -> Device.texts(detail).contains("Schilmesjes 3 stuks")));
    }
}
