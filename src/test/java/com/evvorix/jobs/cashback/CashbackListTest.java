/*
 * Covers the cashback list as reached from HomeActivity's drawer and from CashbackActivity. The
 * drawer's first use opens the CashbackFirstRun intro, after which the list shows the public
 * cashbacks with their state; a later CashbackActivity does not start the intro, but its info menu
 * item does. A logged-in user also sees the personal cashback, and only available rows open
 * CashbackDetailActivity. A reload that fails while the server is in maintenance leaves the list
 * empty. The tall screen from @Config keeps every row laid out, which
 * findViewHolderForAdapterPosition and the text checks need.
 */
package com.evvorix.jobs.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.cashback.CashbackFirstRun;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.CashbackActivity;
import com.evvorix.loyaltyapp.cashback.CashbackDetailActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The cashback list, from the drawer and from CashbackActivity, with fcframework's intro and info. */
@Config(qualifiers = "w400dp-h1600dp")
public class CashbackListTest extends JobTest {

    @Test
    public void drawerOpensIntroOnceThenListShowsCashbacksWithTheirState() {
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        NavigationView nav = home.findViewById(R.id.std_navigation_view);
        // Runs the drawer's cashback item as if the user picked it.
        nav.getMenu().performIdentifierAction(R.id.nav_cashback_fragment, 0);

        CashbackFirstRun intro = Screens.waitForScreen(CashbackFirstRun.class);
        Screens.assertShows(intro, app.getString(R.string.fc_cashback_first_run_text));
        // The exit item of the intro's menu finishes it.
        intro.onOptionsItemSelected(new RoboMenuItem(R.id.fc_cashback_run_exit));
        assertTrue(intro.isFinishing());

        Screens.waitForText(home, "Vifit drinkyoghurt: geld terug");
        Screens.assertShows(home, "Kaasplankje: tot 5 euro terug");
        Screens.assertShows(home, "Zomerijs: geld terug");
        // One row shows the expired state label.
        Screens.assertShows(home, app.getString(R.string.la_cashback_list_fragment_state_expired));
        // the personal cashback is listed only for its person
        assertFalse(Screens.shows(home, "Proefpakket: geld terug"));

        // From CashbackActivity the intro stays closed; the info item opens it again.
        CashbackActivity list = open(CashbackActivity.class, new Intent(app, CashbackActivity.class));
        Screens.waitForText(list, "Vifit drinkyoghurt: geld terug");
        assertEquals(0, Screens.started(CashbackFirstRun.class));
        // The list fragment is found by its tag, and the info item is handed to it directly.
        list.getSupportFragmentManager().findFragmentByTag("cashbackFragmentTag")
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_assortment_info));
        Screens.waitForScreen(CashbackFirstRun.class);
    }

    @Test
    public void onlyAvailableRowsOpenTheDetailAndPersonalOnesShowForTheirPerson() {
        // Logged in, so the personal cashback row is listed too.
        login(JAN, JAN_PASSWORD);
        CashbackActivity list = open(CashbackActivity.class, new Intent(app, CashbackActivity.class));
        Screens.waitForText(list, "Proefpakket: geld terug");
        RecyclerView rows = list.findViewById(R.id.la_cashback_list_fragment_list);
        Screens.started(CashbackFirstRun.class);
        // seed order: Vifit, Kaas, Zomerijs (expired), Proefpakket
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Tapping the expired row starts no detail screen.
        assertEquals(0, Screens.started(CashbackDetailActivity.class));
        // The first row is available and opens its detail.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        CashbackDetailActivity detail = Screens.waitForScreen(CashbackDetailActivity.class);
        Screens.waitForText(detail, "Koop een fles Vifit drinkyoghurt en krijg 1,89 euro terug op je rekening.");
    }

    @Test
    public void failedReloadLeavesNoStaleRows() {
        ActivityController<CashbackActivity> c = Robolectric.buildActivity(CashbackActivity.class,
                new Intent(app, CashbackActivity.class)).setup();
        CashbackActivity list = c.get();
        Screens.waitForText(list, "Vifit drinkyoghurt: geld terug");
        // Makes the server fail the next load.
        server.set("maintenance", true);
        // Pausing and resuming makes the list load again, and this time the load fails.
        c.pause().resume();
        assertTrue(Device.waitFor(() -> !Screens.shows(list, "Vifit drinkyoghurt: geld terug")));
        RecyclerView rows = list.findViewById(R.id.la_cashback_list_fragment_list);
        // Both the adapter and the RecyclerView are empty, so no old rows stay on screen.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(0, rows.getChildCount());
    }
}
