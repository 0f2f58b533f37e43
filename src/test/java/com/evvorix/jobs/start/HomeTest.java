/*
 * Tests the home screen, its drawer and its dashboard. Helpers open home and let it settle, read
 * the fragment in the content frame, select drawer items and drain the activities started so far.
 * One test visits every listed drawer item, the back behaviour, and both extra forms that open
 * home on a given item. The other two compare the logged-in header, badges and dashboard buttons
 * with the server's seed, and check the logged-out join offer and banners.
 */
package com.evvorix.jobs.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** The home drawer and the home dashboard. */
public class HomeTest extends JobTest {

    /**
     * The home screen the helpers act on, set by openHome.
     */
    private HomeActivity home;

    private void openHome(Intent intent) {
        home = open(HomeActivity.class, intent);
        // A fixed wait lets home's loads finish, because the checks then read views directly
        // without waiting.
        Device.settle(1500);
    }

    private Fragment shown() {
        // The fragment the drawer last put into the content frame.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private MenuItem item(int id) {
        return ((NavigationView) home.findViewById(R.id.std_navigation_view)).getMenu().findItem(id);
    }

    private void select(int id) {
        ((NavigationView) home.findViewById(R.id.std_navigation_view)).getMenu().performIdentifierAction(id, 0);
        // A short settle lets the fragment change run before shown() is read.
        Device.settle(300);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The activities started since the last call, the top one first. */
    private static List<String> started() {
        List<String> out = new ArrayList<>();
        Intent i;
        // Each call removes one intent, newest first, so the loop empties the queue.
        while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // The greedy pattern strips everything up to the last dot, so a.b.ShopActivity becomes
            // ShopActivity; " showSignUp" is appended when that flag is true.
            out.add(i.getComponent().getClassName().replaceAll(".*\\.", "") + (i.getBooleanExtra("showSignUp", false) ? " showSignUp" : ""));
        }
        return out;
    }

    @Test
    public void drawerItemsOpenTheirFragmentsAndBackLeadsHomeThenOut() {
        openHome(new Intent(app, HomeActivity.class));
        // Expected names are matched as suffixes of the fragment's class name, so a package part
        // in a name narrows the match.
        Object[][] items = {
                {R.id.nav_earn_fragment, "eurosparen.EarnFragment"}, {R.id.nav_shop_fragment, "ShopFragment"},
                {R.id.nav_coupon_fragment, "CouponListFragment"}, {R.id.nav_saver_book_fragment, "SaverBookFragment"},
                {R.id.nav_cashback_fragment, "CashbackListFragment"}, {R.id.nav_image_recognition_fragment, "ImageRecognitionFragment"},
                {R.id.nav_news_fragment, "NewsListFragment"}, {R.id.nav_assortment_fragment, "eurosparen.assortment.view.AssortmentCategoryFragment"},
                {R.id.nav_faq_fragment, "FaqListFragment"}, {R.id.nav_contact_fragment, "ContactFragment"},
                {R.id.nav_about_fragment, "AboutFragment"}, {R.id.nav_settings_fragment, "fcframework.settings.SettingsFragment"}};
        for (Object[] i : items) {
            select((Integer) i[0]);
            // Each item must show its own fragment and have it resumed, not merely added.
            assertTrue(i[1] + " " + shown(), shown().getClass().getName().endsWith((String) i[1]) && shown().isResumed());
        }
        // The toolbar title follows the last item selected, settings.
        assertEquals(item(R.id.nav_settings_fragment).getTitle().toString(), home.getSupportActionBar().getTitle().toString());

        // The first back returns from any drawer item to the home fragment; only a second back
        // finishes home.
        home.onBackPressed();
        Device.settle(300);
        assertTrue(shown() instanceof com.evvorix.fcframework.HomeFragment);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // The cashback intro's questions button opens home on the FAQ (an int extra).
        openHome(new Intent(app, HomeActivity.class).putExtra(HomeActivity.KEY_FRAGMENT_ID, R.id.nav_faq_fragment));
        // KEY_FRAGMENT_ID is accepted here as an int and below as the id's string form.
        assertTrue(shown() instanceof com.evvorix.loyaltyapp.faq.FaqListFragment);
        // A menu id given as text opens home on that item.
        openHome(new Intent(app, HomeActivity.class).putExtra(HomeActivity.KEY_FRAGMENT_ID, String.valueOf(R.id.nav_news_fragment)));
        assertTrue(shown() instanceof com.evvorix.loyaltyapp.news.NewsListFragment);
    }

    @Test
    public void loggedInHomeShowsHeaderCountsAndDashboard() {
        login(JAN, JAN_PASSWORD);
        openHome(new Intent(app, HomeActivity.class));
        assertTrue(item(R.id.nav_group_account).isVisible());
        assertEquals("Jan Jansen", text(R.id.menu_header_title));
        // 1.250 uses the Dutch thousands dot, matching the 1.250,00 on the dashboard.
        assertTrue(text(R.id.menu_header_subtitle), text(R.id.menu_header_subtitle).startsWith("1.250"));
        // The badges count what home loaded: Jan's 4 cashbacks, 3 news items, 4 unread
        // notifications and 6 coupons (5 generic and his own one) in the server's seed.
        assertEquals("4", ((TextView) item(R.id.nav_cashback_fragment).getActionView()).getText().toString());
        assertEquals("3", ((TextView) item(R.id.nav_news_fragment).getActionView()).getText().toString());
        assertEquals("4", ((TextView) item(R.id.nav_notification_fragment).getActionView()).getText().toString());
        assertEquals("6", ((TextView) item(R.id.nav_coupon_fragment).getActionView()).getText().toString());

        assertEquals("Welkom Jan", text(R.id.home_dashboard_welcome_text_view));
        assertTrue(text(R.id.home_dashboard_points_text_view).endsWith("1.250,00"));
        assertEquals("Meldingen (4)", text(R.id.home_dashboard_notifications_button));
        // Empties the queue, so only the three clicks below are counted.
        started();
        home.findViewById(R.id.home_dashboard_notifications_button).performClick();
        home.findViewById(R.id.home_dashboard_shop_button).performClick();
        home.findViewById(R.id.home_fab).performClick();
        // The last click comes back first: the floating button opened EarnActivity, the shop
        // button ShopActivity and the notifications button NotificationActivity.
        assertEquals(List.of("EarnActivity", "ShopActivity", "NotificationActivity"), started());
    }

    @Test
    public void loggedOutHomeOffersJoiningAndBannersOpenTheirLinks() {
        openHome(new Intent(app, HomeActivity.class));
        assertFalse(item(R.id.nav_group_account).isVisible());
        assertTrue(Device.texts(home).toString(), Device.texts(home).contains("Word lid"));
        // Logged out, the dashboard layout is hidden and the join pitch shows instead.
        assertFalse(home.findViewById(R.id.home_dashboard_layout).isShown());
        started();
        home.findViewById(R.id.home_pitch_join_button).performClick();
        assertEquals(List.of("RegisterActivity showSignUp"), started());

        // The banners the server serves to a logged-out user, each opening its link above home.
        RecyclerView banners = home.findViewById(R.id.home_recycler_view);
        // The seed serves five banners to a logged-out user.
        assertEquals(5, banners.getAdapter().getItemCount());
        banners.getChildAt(0).performClick();
        // A banner starts its target with home beneath it, so the target, being newest, comes
        // first.
        assertEquals(List.of("ShopActivity", "HomeActivity"), started());
        banners.getChildAt(1).performClick();
        // The news banner opens the article above the news list, which sits above home.
        assertEquals(List.of("NewsDetailActivity", "NewsActivity", "HomeActivity"), started());
    }
}
