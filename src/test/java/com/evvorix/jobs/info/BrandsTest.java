/*
 * Drives the assortment screens of the home activity: the brands reached from the drawer, and the
 * categories placed straight into the content frame. Both tests wait on the list helper until the
 * category recycler shows text. They then tap a row and check what the app starts: either a
 * browser intent carrying a server page URL, or the flavour screen with its pager and package
 * container.
 */
package com.evvorix.jobs.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.assortment.view.AssortmentCategoryFragment;
import com.evvorix.fcframework.assortment.view.AssortmentFlavorActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.AppBrowser;

import org.junit.Test;
import org.robolectric.Shadows;

/** The brands from the drawer, and the categories with their flavours and packages. */
public class BrandsTest extends JobTest {

    /**
     * Waits until the category recycler is found, has rows and shows text. The one-element array
     * lets the lambda keep the view it looked up. If the wait gives up, the last lookup is
     * returned, and that can be null.
     */
    private static RecyclerView list(HomeActivity home) {
        RecyclerView[] list = new RecyclerView[1];
        Device.waitFor(() -> (list[0] = home.findViewById(R.id.fc_assortment_recycler_categories)) != null
                && list[0].getChildCount() > 0 && Screens.texts(list[0]).length() > 0);
        return list[0];
    }

    @Test
    public void aBrandOpensItsPage() {
        HomeActivity home = open(HomeActivity.class, null);
        drawer(home, R.id.nav_assortment_fragment);
        RecyclerView list = list(home);
        String shown = Screens.texts(list);
        assertTrue(shown, shown.contains("Yoghurt van de Boerderij") && shown.contains("Hollandse Kaas"));
        assertTrue(shown, shown.contains("localhost:8765/pages/assortment"));

        // The second row is tapped, and the intent it starts must be for the in-app browser, with
        // the test server's assortment page as its URL extra.
        list.getChildAt(1).performClick();
        Intent page = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AppBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals(server.base() + "/pages/assortment", page.getStringExtra(AppBrowser.EXTRA_URL));
    }

    @Test
    public void aCategoryOpensItsFlavoursWithTheirPackages() {
        HomeActivity home = open(HomeActivity.class, null);
        // The category fragment is put into the content frame directly rather than through the
        // drawer, so the same list helper finds its recycler.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AssortmentCategoryFragment()).commit();
        RecyclerView list = list(home);
        assertEquals(2, list.getAdapter().getItemCount());

        // Tapping the first category's image starts the flavour screen. The 300 ms settle lets its
        // pager fill before the page titles and package texts are read.
        list.getChildAt(0).findViewById(R.id.assortment_category_item_image).performClick();
        Activity flavours = Device.next();
        assertTrue(flavours instanceof AssortmentFlavorActivity);
        Device.settle(300);
        ViewPager pager = flavours.findViewById(R.id.assortment_flavor_pager_viewpager);
        assertEquals("Aardbei", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Vanille", pager.getAdapter().getPageTitle(1).toString());
        ViewGroup packages = flavours.findViewById(R.id.assortment_flavor_fragment_package_container);
        assertEquals(View.VISIBLE, packages.getVisibility());
        String shown = Screens.texts(packages);
        assertTrue(shown, shown.contains("500 g") && shown.contains("1 liter"));
    }
}
