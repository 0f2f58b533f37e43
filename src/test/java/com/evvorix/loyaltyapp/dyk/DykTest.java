/*
 * Tests the did-you-know flow by calling DykController.getDyk with a listener. On success the
 * listener shows a DykDialogFragment on home's fragment manager under the tag "dyk". On failure it
 * stores the message. Id "2" must produce a dialog with the served text, and id "99" must produce
 * a non-empty failure message.
 */
package com.evvorix.loyaltyapp.dyk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.jobs.info.Screens;

import org.junit.Test;

/** Did-you-know (its listener is package-private, so the test lives in the package). */
public class DykTest extends JobTest {

    @Test
    public void didYouKnowShowsTheServedItem() {
        HomeActivity home = open(HomeActivity.class, null);
        // A one-element array lets the anonymous listener write the failure message the test reads
        // later.
        String[] failed = new String[1];
        DykController.GetDykListener show = new DykController.GetDykListener() {
            @Override
            public void onSuccess(DykModel model) {
                DykDialogFragment dialog = new DykDialogFragment();
                dialog.setDyk(model);
                // The tag "dyk" is the one Screens.dialog looks the fragment up by.
                dialog.show(home.getSupportFragmentManager(), "dyk");
            }

            @Override
            public void onFailed(String message) {
                failed[0] = message;
            }
        };
        new DykController(home).getDyk(show, "2");
        DialogFragment dyk = Screens.dialog(home, "dyk");
        assertNotNull(dyk);
        String shown = Screens.texts(dyk.getView());
        assertTrue(shown, shown.contains("Wist je dat?") && shown.contains("Je punten twee jaar geldig blijven."));

        new DykController(home).getDyk(show, "99");
        // Waits until onFailed has run.
        assertTrue(Device.waitFor(() -> failed[0] != null));
        assertTrue(failed[0].length() > 0);
    }
}
