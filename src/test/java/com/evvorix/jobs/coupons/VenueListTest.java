/*
 * Checks the venue picker: after a login it lists the venues, and pressing one finishes the screen
 * with RESULT_OK and that venue's id in the result intent.
 */
package com.evvorix.jobs.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evvorix.fcframework.yoghurtbarn.venue.VenueListActivity;
import com.evvorix.jobs.JobTest;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The venue list hands back the venue picked. */
@Config(qualifiers = "w411dp-h2000dp")
public class VenueListTest extends JobTest {

    @Test
    public void listsTheVenuesAndReturnsThePickedOne() {
        login(JAN, JAN_PASSWORD);
        VenueListActivity a = open(VenueListActivity.class, new Intent(app, VenueListActivity.class));
        assertTrue(Screen.shows(a, "Yoghurt Barn Utrecht Oudegracht"));
        assertTrue(Screen.shows(a, "Yoghurt Barn Rotterdam Meent"));
        // The row is found by its shown title, so the test data must give "Demo winkel" the id v5
        // that the last assertion expects.
        Screen.press(Screen.text(a, "Demo winkel"));
        // Picking a venue must finish the screen itself; the caller reads the pick from the
        // result, not from a screen left open.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        assertEquals("v5", Shadows.shadowOf(a).getResultIntent().getStringExtra(VenueListActivity.VENUE_ID));
    }
}
