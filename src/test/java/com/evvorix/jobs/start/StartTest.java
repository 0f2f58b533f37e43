package com.evvorix.jobs.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.evvorix.eurosparen.LoadingActivity;
import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.MaintenanceActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The start from the launcher to home, maintenance, the version-check dialogs. */
public class StartTest extends JobTest {

    @Test
    public void startReachesHomeRegistersThePushTokenAndGreetsOnlyTheLoggedInUser() throws Exception {
        login(JAN, JAN_PASSWORD);
        LoadingActivity loading = Start.launch(null);
        HomeActivity home = Start.next(HomeActivity.class);
        assertNotNull("home reached", home);
        assertTrue(loading.isFinishing());
        // The push token was registered for Jan before home opened.
        JSONObject devices = server.data("pushmessages");
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(devices.keys().next());
        assertEquals(server.accounts().getJSONObject(0).getString("id"), device.getString("accountId"));
        // Home's dashboard stored Jan's first name: the next start greets him.
        assertTrue(Device.waitFor(() -> Device.texts(home).contains("Welkom Jan")));
        String greeting = ((TextView) Start.launch(null).findViewById(R.id.la_loading_text)).getText().toString();
        assertTrue(greeting, greeting.endsWith(" Jan"));

        // After logout the start greets no one by name.
        Account.logout(app);
        greeting = ((TextView) Start.launch(null).findViewById(R.id.la_loading_text)).getText().toString();
        assertFalse(greeting, greeting.contains("Jan"));
    }

    @Test
    public void offlineFlagAndAnyServiceUnavailableShowMaintenance() {
        server.set("offline", true);
        Start.launch(null);
        MaintenanceActivity screen = Start.next(MaintenanceActivity.class);
        assertTrue(Device.texts(screen).contains("Onderhoud"));
        assertTrue(Device.texts(screen).toString(), Device.texts(screen).contains(String.valueOf(server.setting("offlineMessage"))));

        // A 503 on the offline check gives the maintenance screen too.
        server.set("offline", false).set("maintenance", true);
        Start.launch(null);
        assertNotNull(Start.next(MaintenanceActivity.class));
    }

    @Test
    public void mandatoryUpdateOffersOnlyTheStoreOrClosing() {
        // The app's 2.23.6 is below the minimum 2.23.10, number by number.
        server.set("minimumVersion", "2.23.10").set("latestVersion", "2.23.10");
        LoadingActivity loading = Start.launch(null);
        AlertDialog dialog = Start.dialog();
        assertEquals(app.getString(R.string.la_loading_message_required), Start.message(dialog).toString());
        Start.press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = Shadows.shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains("nl.eurosparen"));
        assertTrue(loading.isFinishing());

        // "No" closes the app without going home.
        loading = Start.launch(null);
        Start.press(Start.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(loading.isFinishing());
        Device.settle(500);
        assertNull(Shadows.shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void versionsAndMessageDecideWhetherStartupGoesOn() {
        // Below the latest version an update is offered; it can be declined: the start goes on to home.
        server.set("latestVersion", "2.24");
        Start.launch(null);
        AlertDialog update = Start.dialog();
        assertEquals(app.getString(R.string.la_loading_update_message), Start.message(update).toString());
        Start.press(update, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Start.next(HomeActivity.class));

        // At the latest version a show-once message is shown on the first start only.
        String message = "Nieuw: spaar ook met je kassabon.";
        server.set("latestVersion", "2.23.6").set("versionMessage", message).set("versionMessageType", "showOnce");
        Start.launch(null);
        AlertDialog once = Start.dialog();
        assertEquals(message, Start.message(once).toString());
        Start.press(once, DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(Start.next(HomeActivity.class));
        Start.launch(null);
        assertNotNull(Start.next(HomeActivity.class));
        assertTrue(ShadowDialog.getLatestDialog() == once);

        // A show-always message comes every time.
        server.set("versionMessageType", "showAlways");
        Start.launch(null);
        assertEquals(message, Start.message(Start.dialog()).toString());
        Start.launch(null);
        assertEquals(message, Start.message(Start.dialog()).toString());
    }
}
