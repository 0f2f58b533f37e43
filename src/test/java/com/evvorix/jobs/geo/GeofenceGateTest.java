/*
 * Checks the gate that decides whether Plot geofencing runs. At each app start the gate reads the
 * server's geofence switch, the location permission and a stored user refusal, asking in a dialog
 * when needed; the settings switch drives the same choice later. start() tears down the previous
 * launch and clears its recorded intents, so each start is checked on its own. askDialog() waits
 * for the gate's AlertDialog and checks its message.
 */
package com.evvorix.jobs.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evvorix.eurosparen.LoadingActivity;
import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.geofencing.GeofenceController;
import com.plotprojects.retail.android.Plot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The geofence gate: at start-up (server switch, location permission, the user's refusal) and
 * from the settings switch.
 */
public class GeofenceGateTest extends JobTest {

    @Test
    public void startUpGateFollowsServerAndRefusal() throws Exception {
        // Refused in the dialog: remembered, start-up goes on, Plot stays off and is not asked again.
        start();
        // Declining the gate's dialog stores the refusal and lets start-up go on to home with Plot
        // off.
        askDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Device.waitFor(() -> GeofenceController.getUserDisabled(app)));
        assertTrue(Screens.started(HomeActivity.class));
        assertFalse(Plot.isEnabled());
        // Clears the last recorded dialog so that a null further down proves the second start
        // asked nothing.
        ShadowDialog.reset();
        start();
        assertTrue(Screens.started(HomeActivity.class));
        // The stored refusal keeps the gate from asking again.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Allowed (permission held): enabled; then the server switches geofencing off: disabled.
        GeofenceController.setUserDisabled(app, false);
        // With the refusal cleared and the permission already held, the gate enables Plot without
        // a dialog or permission request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        assertTrue(Screens.started(HomeActivity.class));
        assertTrue(Plot.isEnabled());
        // Changes the server's geo data, which the next start reads.
        server.data("geo").put("geofenceActive", false);
        start();
        assertTrue(Screens.started(HomeActivity.class));
        assertFalse(Plot.isEnabled());
    }

    @Test
    public void settingsSwitchAsksPermissionAndEnablesPlot() {
        // A stored refusal makes the settings switch start unchecked.
        GeofenceController.setUserDisabled(app, true);
        HomeActivity home = open(HomeActivity.class, null);
        Fragment settings = drawer(home, R.id.nav_settings_fragment);
        CompoundButton location = Screens.find(settings.getView(), CompoundButton.class, home.getString(R.string.la_settings_location_item));
        assertFalse(location.isChecked());

        // Switching on shows the gate's dialog; accepting it leads to the location permission
        // request.
        location.performClick();
        askDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the request a moment to be recorded before it is read.
        Device.settle(50);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, Shadows.shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric answers no permission request, so the grant is fed back to home by hand with
        // the recorded request code.
        home.onRequestPermissionsResult(Shadows.shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(GeofenceController.getUserDisabled(app));
        assertTrue(Plot.isEnabled());

        // Switching off again disables Plot and stores the refusal once more.
        location.performClick();
        assertTrue(Device.waitFor(() -> !Plot.isEnabled()));
        assertTrue(GeofenceController.getUserDisabled(app));
    }

    /**
     * The controller of the last launch, kept so the next start can tear it down.
     */
    private ActivityController<LoadingActivity> launched;

    /** The launcher starts the app anew (the last start's screen is closed first). */
    private LoadingActivity start() {
        // Pausing, stopping and destroying the previous launch first keeps two start-ups from
        // running at once.
        if (launched != null) {
            launched.pause().stop().destroy();
        }
        // Empties the queue of started intents so that Screens.started afterwards sees only this
        // start's screens.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // passed over: screens of the last start
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher intent through setup() runs create, start and resume, as a tap on the app
        // icon would.
        launched = Robolectric.buildActivity(LoadingActivity.class, launch).setup();
        return launched.get();
    }

    private AlertDialog askDialog() {
        // The dialog may appear after background work, so this waits until the latest dialog is a
        // showing AlertDialog.
        assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message makes sure this is the gate's dialog and not some other alert.
        assertTrue(Screens.texts(ask).contains(app.getString(R.string.la_plot_project_controller_dialog_message)));
        return ask;
    }
}
