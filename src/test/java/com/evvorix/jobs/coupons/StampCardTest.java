/*
 * Tests of the Yoghurt Barn stamp card against the fake server. Pressing the active stamp starts
 * the earn screen for a result; a code is entered there, and the earn screen's result is handed
 * back so the card updates. Server data is also edited directly to stand for stamps earned
 * elsewhere, after which the card is brought back or the books are reloaded through
 * SaverBookController. A code that fills the card, an unknown code and a used code are each
 * checked.
 */
package com.evvorix.jobs.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.yoghurtbarn.saverbook.SaverBookEarnActivity;
import com.evvorix.fcframework.yoghurtbarn.saverbook.SaverBookFirstRunActivity;
import com.evvorix.fcframework.yoghurtbarn.saverbook.YoghurtBarnSaverBookActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookUtils;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.LearnPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import server.Server;

/** The Yoghurt Barn stamp card. */
@Config(qualifiers = "w411dp-h2000dp")
public class StampCardTest extends JobTest {

    private FragmentActivity openCard() {
        return open(YoghurtBarnSaverBookActivity.class, new Intent(app, YoghurtBarnSaverBookActivity.class));
    }

    /** Presses the next stamp to earn and brings up the earn screen it starts. */
    private Activity earnScreen(FragmentActivity card) {
        // The active stamp view may be missing until the card has loaded, so the wait comes before
        // the press.
        assertTrue(Device.waitFor(() -> card.findViewById(R.id.saver_book_home_stamp_active_stamp_layout) != null));
        Screen.press(card.findViewById(R.id.saver_book_home_stamp_active_stamp_layout));
        // startedForResult returns null when nothing is started, and the instanceof check then
        // fails.
        Activity earn = Screen.startedForResult(card);
        assertTrue(earn instanceof SaverBookEarnActivity);
        return earn;
    }

    private static void enter(Activity earn, String code) {
        ((EditText) earn.findViewById(R.id.fc_yoghurtbarn_saverbook_earn_code)).setText(code);
        Screen.press(earn.findViewById(R.id.fc_yoghurtbarn_saverbook_earn_button));
    }

    @Test
    public void earnedStampsFillTheCardAndTheFullCardLeadsToTheCoupons() throws Exception {
        login(JAN, JAN_PASSWORD);
        FragmentActivity card = openCard();
        // Without firstRunSeen the pager opens first; skipping it records state 1.
        Activity firstRun = Device.next();
        assertTrue(firstRun instanceof SaverBookFirstRunActivity);
        Screen.press(firstRun.findViewById(com.evvorix.stdlib.R.id.std_learn_skip_button));
        assertTrue(LearnPager.isShown(app, SaverBookFirstRunActivity.NAME, 1));
        assertTrue(Screen.shows(card, "Spaar 10 stempels"));
        assertNotNull(Screen.text(card, "Lees de "));

        Activity earn = earnScreen(card);
        enter(earn, "VIJF01");
        // An accepted code finishes the earn screen, and only then is its result handed back to
        // the card.
        assertTrue(Device.waitFor(earn::isFinishing));
        Screen.returnResult(card, earn);

        // A code that completes the card makes the card screen show the completed dialog.
        CustomDialog full = dialog(card);
        assertNotNull("no full-card dialog", full);
        assertEquals(card.getString(R.string.saver_book_home_saver_book_completed_message), message(full));
        Screen.ok(full);
        // After OK the next started screen may be a coupon or a home screen; either class name
        // passes.
        Intent next = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().contains("Coupon")
                || next.getComponent().getClassName().contains("Home"));

        JSONObject progress = server.data("saverbooks").getJSONObject("progress").getJSONObject("A1").getJSONObject("sb1");
        // After the full card, A1's sb1 holds 3 rewarded stamps, and the reward coupon is first in
        // the server's coupon list.
        assertEquals(3, progress.getInt("rewardedStamps"));
        assertEquals("Gratis yoghurt (stempelkaart)", Server.list(server.data("coupons").getJSONArray("coupons")).get(0).getString("name"));
    }

    @Test
    public void unknownAndUsedCodesAreRefused() {
        Screen.firstRunSeen(app, SaverBookFirstRunActivity.NAME);
        login(JAN, JAN_PASSWORD);
        Activity earn = earnScreen(openCard());
        enter(earn, "ONBEKEND1");
        // The earn screen is cast to read its dialog; the refusal shows there.
        CustomDialog d = dialog((FragmentActivity) earn);
        assertNotNull(d);
        assertTrue(message(d), message(d).contains("bestaat niet"));
        Screen.ok(d);
        enter(earn, "STEMPEL00");
        // Polls because the second refusal replaces the first dialog; the message is read again on
        // each poll.
        assertTrue(Device.waitFor(() -> dialog((FragmentActivity) earn) != null
                && message(dialog((FragmentActivity) earn)).contains("al eerder gebruikt")));
        // Refused codes leave the earn screen open.
        assertTrue(!earn.isFinishing());
    }

    @Test
    public void newStampBadgeCountsStampsOnActiveBooks() throws Exception {
        login(JAN, JAN_PASSWORD);
        SaverBookController controller = new SaverBookController(app);
        // Each run loads the saver books once and waits for the callback, so the test can load
        // before and after a change.
        Runnable load = () -> {
            boolean[] done = {false};
            controller.getSaverBooks(new SaverBookController.SaverBookControllerListener() {
                @Override
                public void onLoadingCompleted(ArrayList<SaverBookModel> data) {
                    done[0] = true;
                }

                @Override
                public void onLoadingFailed(String errorMessage) {
                    throw new AssertionError(errorMessage);
                }
            }, null);
            assertTrue(Device.waitFor(() -> done[0]));
        };
        load.run();
        // Seen once: no new stamps; one stamp later, that one is new.
        SaverBookUtils.resetNewStampsCount(app);
        assertEquals(0, SaverBookUtils.getNewStampsCount(app));
        // Raising sb1 to 9 rewarded stamps and reloading makes one stamp new, so the count becomes
        // 1.
        server.data("saverbooks").getJSONObject("progress").getJSONObject("A1").getJSONObject("sb1").put("rewardedStamps", 9);
        load.run();
        assertEquals(1, SaverBookUtils.getNewStampsCount(app));
    }

    @Test
    public void cardShowsStampsEarnedWhileAway() throws Exception {
        Screen.firstRunSeen(app, SaverBookFirstRunActivity.NAME);
        login(JAN, JAN_PASSWORD);
        ActivityController<YoghurtBarnSaverBookActivity> c = Robolectric.buildActivity(YoghurtBarnSaverBookActivity.class,
                new Intent(app, YoghurtBarnSaverBookActivity.class)).setup();
        TextView[] next = new TextView[1];
        // The index view may not exist until the card loads; the array carries it out of the
        // lambda.
        assertTrue(Device.waitFor(() -> (next[0] = c.get().findViewById(R.id.saver_book_home_stamp_active_index_text)) != null));
        // Before the change, the next stamp to earn is number 9.
        assertEquals("9", next[0].getText().toString());
        server.data("saverbooks").getJSONObject("progress").getJSONObject("A1").getJSONObject("sb1").put("rewardedStamps", 9);
        // The full lifecycle cycle brings the card back as after leaving the app; the index is one
        // past the rewarded count, so 9 rewarded stamps show 10.
        c.pause().stop().restart().start().resume();
        assertTrue(Device.waitFor(() -> "10".equals(((TextView) c.get().findViewById(R.id.saver_book_home_stamp_active_index_text)).getText().toString())));
    }
}
