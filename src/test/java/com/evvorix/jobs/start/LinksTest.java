/*
 * Tests how links are routed to screens and the onboarding and media screens around them. Each
 * test opens something through NavigationHelper, Start.launch, open or a button click. It then
 * checks the result with started(), which drains Robolectric's queue of started activity intents
 * into short "Class key=value" strings. Because each read empties the queue, every assertion sees
 * only the activities started since the previous read. The server, app and login come from
 * JobTest.
 */
package com.evvorix.jobs.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.OnboardingActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.FullScreenVideoActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Onboarding and the tutorial, link routing, the in-app browser and full-screen video. */
public class LinksTest extends JobTest {

    /** The activities started since the last call, the top one first: "Class key=value". */
    private static List<String> started() {
        List<String> out = new ArrayList<>();
        Intent i;
        // getNextStartedActivity removes each intent it returns, so the loop stops once the queue
        // is empty and the next call starts fresh.
        while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            String extras = "";
            if (i.getExtras() != null) {
                // Each extra adds " key=value" in the Bundle's key order, so a NewsDetailActivity
                // intent with newsItemIdTag N1 becomes "NewsDetailActivity newsItemIdTag=N1".
                for (String k : i.getExtras().keySet()) extras += " " + k + "=" + i.getExtras().get(k);
            }
            // The greedy ".*\\." removes everything up to the last dot, so a fully qualified class
            // name keeps only its simple name.
            out.add(i.getComponent().getClassName().replaceAll(".*\\.", "") + extras);
        }
        return out;
    }

    @Test
    public void deepLinkFromTheLauncherOpensItsScreenAboveHome() {
        Start.launch("eurosparen://news/N2");
        List<String> screens = new ArrayList<>();
        // The screens can arrive over several polls, so screens collects them across polls. addAll
        // returns false when a poll finds nothing new, so the size is only checked after new
        // screens arrive.
        Device.waitFor(() -> screens.addAll(started()) && screens.size() == 3);
        // The detail screen comes first, then its list screen, then home beneath it.
        assertEquals(List.of("NewsDetailActivity newsItemIdTag=N2", "NewsActivity", "HomeActivity"), screens);
    }

    @Test
    public void eachLinkTypeOpensItsScreen() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row holds a link type, its id or null, and then the screens expected above home.
        String[][] links = {
                {"home", null, "HomeActivity"},
                {"login", null, "RegisterActivity"},
                {"earn", null, "EarnActivity"},
                {"earn.page", "x", "EarnActivity"},
                {"shop", null, "ShopActivity"},
                {"shop.product", "P1", "ProductDetailActivity productId=P1", "ShopActivity"},
                {"shop.category", "C1", "ShopActivity categoryId=C1"},
                {"payment", null, "OrderActivity continuePayment=true"},
                {"saverbook", null, "YoghurtBarnSaverBookActivity"},
                {"saverbook.detail", "S1", "YoghurtBarnSaverBookActivity"},
                {"coupons", null, "CouponActivity"},
                {"coupon", "K1", "CouponDetailActivity couponId=K1"},
                {"cashback", null, "CashbackActivity"},
                {"cashback", "CB1", "CashbackDetailActivity cashbackId=CB1"},
                {"imagereco", null, "ImageRecognitionActivity"},
                {"notification", null, "NotificationActivity"},
                {"notification.detail", "M1", "NotificationDetailActivity notificationId=M1"},
                {"news", null, "NewsActivity"},
                {"news.detail", "N1", "NewsDetailActivity newsItemIdTag=N1", "NewsActivity"},
                {"faq", null, "FaqRootActivity"},
        };
        for (String[] link : links) {
            assertTrue(link[0], NavigationHelper.openInternalLink(from, link[0], link[1]));
            // subList(2, length) keeps only the expected screens. For example, the shop.product
            // row gives ProductDetailActivity with productId=P1 and then ShopActivity.
            List<String> expected = new ArrayList<>(java.util.Arrays.asList(link).subList(2, link.length));
            // Every link opens home below its screen except "home" itself, which is already the
            // bottom.
            if (!link[0].equals("home")) expected.add("HomeActivity");
            // The link type is the failure message, which names the row that broke, and started()
            // empties the queue before the next row runs.
            assertEquals(link[0], expected, started());
        }
        // Without back stack only the screen itself opens.
        assertTrue(NavigationHelper.openInternalLink(from, "news.detail", "N1", false));
        assertEquals(List.of("NewsDetailActivity newsItemIdTag=N1"), started());
        // A detail without its id, an unknown type or none open nothing.
        assertFalse(NavigationHelper.openInternalLink(from, "coupon", null));
        assertFalse(NavigationHelper.openInternalLink(from, "external.link", ""));
        assertFalse(NavigationHelper.openInternalLink(from, "lottery"));
        assertFalse(NavigationHelper.openInternalLink(from, null));
        // An empty result confirms that none of the four rejected calls started anything.
        assertEquals(List.of(), started());

        // The app's own links: hosts with their path shapes; other schemes and shapes are not the app's.
        assertTrue(NavigationHelper.openUri(from, Uri.parse("eurosparen://shop/category/C2")));
        assertEquals(List.of("ShopActivity categoryId=C2", "HomeActivity"), started());
        assertTrue(NavigationHelper.openUri(from, Uri.parse("eurosparen://notification/detail/M2")));
        assertEquals(List.of("NotificationDetailActivity notificationId=M2", "HomeActivity"), started());
        // A product path without an id, the bare faq host and an https scheme all return false, so
        // openUri accepts fewer shapes than openInternalLink.
        assertFalse(NavigationHelper.openUri(from, Uri.parse("eurosparen://shop/product")));
        assertFalse(NavigationHelper.openUri(from, Uri.parse("eurosparen://faq")));
        assertFalse(NavigationHelper.openUri(from, Uri.parse("https://shop/product/P1")));
        assertEquals(List.of(), started());
    }

    @Test
    public void externalLinkOpensTheBrowserWithTheUsersToken() {
        // Logging in first gives the account a token for the browser to send.
        login(JAN, JAN_PASSWORD);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        String page = server.base() + "/pages/assortment";
        assertTrue(NavigationHelper.openInternalLink(from, "external.link", page, false));
        Activity browser = Device.next();
        assertTrue(browser instanceof AppBrowser);
        android.webkit.WebView web = browser.findViewById(R.id.std_app_browser_webview);
        // The shadow WebView records the last URL it loaded and the headers sent with it.
        assertEquals(page, Shadows.shadowOf(web).getLastLoadedUrl());
        // The token is sent in the Auth-Token header.
        assertEquals(Account.getAuthToken(app), Shadows.shadowOf(web).getLastAdditionalHttpHeaders().get("Auth-Token"));

        // Logged out the page is asked for without a token.
        Account.logout(app);
        // The return value is not checked here; only the header of the new page load matters.
        NavigationHelper.openInternalLink(from, "external.link", page, false);
        web = Device.next().findViewById(R.id.std_app_browser_webview);
        assertFalse(Shadows.shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Auth-Token"));
    }

    @Test
    public void fullScreenVideoPlaysItsUrlAndClosesWithoutOne() {
        String video = server.base() + "/media/video.mp4";
        FullScreenVideoActivity screen = open(FullScreenVideoActivity.class,
                new Intent(app, FullScreenVideoActivity.class).putExtra("url", video));
        VideoView view = screen.findViewById(R.id.videoView);
        assertEquals(video, Shadows.shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());
        assertFalse(screen.isFinishing());

        // With no "url" extra the screen finishes at once.
        assertTrue(open(FullScreenVideoActivity.class, new Intent(app, FullScreenVideoActivity.class)).isFinishing());
    }

    @Test
    public void onboardingComesOnTheFirstHomeViewUntilSkippedAndAgainFromAbout() {
        open(HomeActivity.class, new Intent(app, HomeActivity.class));
        // The first home view starts onboarding on top of itself.
        Activity onboarding = Device.next();
        assertTrue(onboarding instanceof OnboardingActivity);
        assertTrue(Device.texts(onboarding).toString(), Device.texts(onboarding).contains("Welkom bij Eurosparen"));
        onboarding.findViewById(R.id.std_learn_skip_button).performClick();
        // The settle gives the skip click time to finish the onboarding screen.
        Device.settle(200);
        assertTrue(onboarding.isFinishing());

        // The next home view goes without it; About's tutorial button shows it again.
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        // An empty list shows onboarding is not started again, and the read also clears the queue
        // for the check at the end.
        assertEquals(List.of(), started());
        ((NavigationView) home.findViewById(R.id.std_navigation_view)).getMenu().performIdentifierAction(R.id.nav_about_fragment, 0);
        Device.settle(300);
        home.findViewById(R.id.fc_about_show_tutorial_button).performClick();
        assertEquals(List.of("OnboardingActivity"), started());
    }
}
