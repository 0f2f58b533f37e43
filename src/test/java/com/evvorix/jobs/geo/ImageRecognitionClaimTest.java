/*
 * Checks the scan screen without a camera: tests call the fragment's onScanResult with a target
 * name and check the screen, dialog or server change that follows. openScanScreen builds the
 * activity and waits until it has asked for the camera, which shows the campaign data has loaded;
 * backToScan stands in for the user returning from whatever the result opened. The intro is marked
 * as seen before each test so the scan screen opens straight. Claims depend on the login state and
 * on targets claimed before, both kept by the test server.
 */
package com.evvorix.jobs.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.imagerecognition.ImageRecognitionActivity;
import com.evvorix.loyaltyapp.imagerecognition.ImageRecognitionFragment;
import com.evvorix.loyaltyapp.notifications.NotificationActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules of the scan screen: each claim result type, the reward of a scan's notification (once),
 * the login a claim needs, a target claimed before, and what stops the screen before the camera (no
 * campaign, camera refused).
 */
public class ImageRecognitionClaimTest extends JobTest {

    /**
     * Reassigned by each openScanScreen call, as is scan; backToScan works on the latest screen.
     */
    private ActivityController<ImageRecognitionActivity> screen;
    private ImageRecognitionFragment scan;

    /**
     * Marks the first-run intro as done so every test starts on the scan screen itself.
     */
    @Before
    public void introSeen() {
        SplashHelper.writeImageRecognitionFirstRunDoneSharedPref(app);
    }

    @Test
    public void eachResultTypeOpensItsScreen() {
        login(JAN, JAN_PASSWORD);
        openScanScreen();

        // A shop result opens the shop screen.
        scan.onScanResult("pak_vanille");
        assertTrue(Screens.started(com.evvorix.loyaltyapp.shop.ShopActivity.class));

        // Return first; a result on a screen that was left behind could open nothing.
        backToScan();
        scan.onScanResult("pak_kaas");
        // A video result opens a notification detail, whose content arrives after the wait.
        Activity video = Device.waitForNext();
        assertTrue(video instanceof NotificationDetailActivity);
        Device.settle(500);
        assertTrue(Device.texts(video).contains("Videoboodschap"));

        backToScan();
        // A voucher result also opens a notification detail, showing the voucher.
        scan.onScanResult("pak_melk");
        Activity voucher = Device.waitForNext();
        assertTrue(voucher instanceof NotificationDetailActivity);
        Device.settle(500);
        assertTrue(Device.texts(voucher).contains("Waardebon"));
    }

    @Test
    public void theScannedNotificationClaimsItsRewardOnce() throws Exception {
        login(JAN, JAN_PASSWORD);
        openScanScreen();
        scan.onScanResult("pak_kaas");
        assertTrue(Screens.started(NotificationDetailActivity.class));

        // The newest row of the notification list, opened twice.
        NotificationActivity list = open(NotificationActivity.class, new Intent(app, NotificationActivity.class));
        RecyclerView rows = com.evvorix.jobs.news.Screens.list(list.getWindow().getDecorView());
        assertTrue(Device.waitFor(() -> rows.getAdapter().getItemCount() > 0));
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        // Tapping the same row twice opens two detail screens for the one notification.
        row.performClick();
        NotificationDetailActivity detail = Screens.bringUp(NotificationDetailActivity.class);
        row.performClick();
        NotificationDetailActivity again = Screens.bringUp(NotificationDetailActivity.class);
        View claim = detail.findViewById(R.id.la_notification_detail_claim_button);
        View claimAgain = again.findViewById(R.id.la_notification_detail_claim_button);
        // Both claim buttons show before either screen claims.
        assertTrue(Device.waitFor(() -> claim.getVisibility() == View.VISIBLE && claimAgain.getVisibility() == View.VISIBLE));
        assertTrue(Device.texts(detail).contains("Videoboodschap"));

        // The first claim hides its button, shows the claimed toast and labels the server's first
        // notification of account A1 as claimed by scan.
        claim.performClick();
        assertTrue(Device.waitFor(() -> claim.getVisibility() == View.GONE));
        assertEquals(app.getString(R.string.la_notification_detail_claimed), ShadowToast.getTextOfLatestToast());
        JSONObject own = server.account("A1").getJSONArray("notifications").getJSONObject(0);
        assertEquals(NotificationModel.IMAGERECOGNITION_CLAIMED, own.getString("label"));

        // The second screen's claim is refused.
        claimAgain.performClick();
        assertTrue(Device.waitFor(() -> ErrorLocalization.localize(app, "Notification not found").equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(claimAgain.isEnabled());
    }

    @Test
    public void claimNeedsLoginOnceThenTargetIsClaimedBefore() throws Exception {
        // Starts logged out; the balance is read first to measure the reward.
        openScanScreen();
        int before = server.balance(server.account("A1"));
        // Logged out: the claim asks for a login; back without one, nothing is sent again.
        scan.onScanResult("pak_aardbei");
        assertTrue(Screens.started(RegisterActivity.class));
        backToScan();
        // Coming back without a login sends nothing again and starts no screen.
        Device.settle(500);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // Logged in on the way: back on the scan screen the target is claimed, once.
        scan.onScanResult("pak_aardbei");
        assertTrue(Screens.started(RegisterActivity.class));
        // Logging in while away means the claim is sent on return to the scan screen.
        login(JAN, JAN_PASSWORD);
        backToScan();
        assertTrue(Device.waitFor(() -> Screens.dialog(scan) != null));
        // The reward of 500 is added once.
        assertEquals(before + 500, server.balance(server.account("A1")));
        // Dismissed so the next wait sees the claimed-before dialog and not this one.
        Screens.dialog(scan).dismiss();

        // The same target again: claimed before.
        backToScan();
        scan.onScanResult("pak_aardbei");
        assertTrue(Device.waitFor(() -> Screens.dialog(scan) != null));
        assertTrue(Screens.texts(Screens.dialog(scan).getDialog()).contains(app.getString(R.string.la_image_recognition_claimed_before_title)));
        // Claimed before: the balance stays at before + 500.
        assertEquals(before + 500, server.balance(server.account("A1")));
    }

    @Test
    public void noCampaignOrRefusedCameraStopsBeforeTheEngine() throws Exception {
        // Removes the campaign from the server's data, keeping it to put back.
        Object campaign = server.data("geo").getJSONObject("imageRecognition").remove("campaign");
        screen = Robolectric.buildActivity(ImageRecognitionActivity.class).setup();
        // Without a campaign the screen shows the localized "Fatal Error" toast.
        assertTrue(Device.waitFor(() -> ErrorLocalization.localize(app, "Fatal Error").equals(ShadowToast.getTextOfLatestToast())));
        // No camera request: the screen stopped before the camera.
        assertNull(Shadows.shadowOf(screen.get()).getLastRequestedPermission());
        // This screen is torn down before openScanScreen builds the next one.
        screen.pause().stop().destroy();

        server.data("geo").getJSONObject("imageRecognition").put("campaign", campaign);
        openScanScreen();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen.get()).getLastRequestedPermission();
        // Denies the camera with the request's own code and permissions.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(refused).contains(app.getString(R.string.la_image_recognition_permission_denied_message)));
        // Declining in the refusal dialog closes the scan screen.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle(50);
        assertTrue(screen.get().isFinishing());
    }

    /** Opens the scan screen and waits until the campaign's data set is in and the camera is asked for. */
    private void openScanScreen() {
        // setup() runs create, start and resume.
        screen = Robolectric.buildActivity(ImageRecognitionActivity.class).setup();
        // The fragment is found by its tag; the tests call its onScanResult directly.
        scan = (ImageRecognitionFragment) screen.get().getSupportFragmentManager().findFragmentByTag("imageRecognitionFragmentTag");
        // The camera is asked for once the campaign data has loaded, so the wait ends on that
        // request; the next line checks it is the camera.
        assertTrue(Device.waitFor(() -> Shadows.shadowOf(screen.get()).getLastRequestedPermission() != null));
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The user comes back to the scan screen from the screen a result opened. */
    private void backToScan() {
        // Empties the queue of started intents so later checks see only what the next result
        // starts.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // passed over
        }
        // Pausing and resuming stands in for coming back from the screen a result opened; resume
        // is where pending claims are sent.
        screen.pause().resume();
        // Gives the work started on resume time to run.
        Device.settle(100);
    }
}
