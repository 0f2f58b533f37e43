/*
 * Checks the two switches of the settings list against their effects. The push switch changes the
 * opt-outs the server holds for the registered device, and the location switch sets the geofencing
 * flag the app stores. The device must register for push messages first, so that the server has an
 * entry to read.
 */
package com.evvorix.jobs.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.lastdlib.fcm.RegistrationIntentService;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.geofencing.GeofenceController;

import org.json.JSONObject;
import org.junit.Test;

/** The settings' push message filter and location switch. */
public class SettingsTest extends JobTest {

    /**
     * Looks only at rows currently laid out in the recycler and matches a switch by its own text.
     * When none matches, the assertion message lists the texts shown.
     */
    private static CompoundButton row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.la_settings_list_item_switch);
            if (v != null && name.equals(((TextView) v).getText().toString())) return (CompoundButton) v;
        }
        throw new AssertionError("no row " + name + " in " + Screens.texts(list));
    }

    private String optOuts() {
        JSONObject devices = server.data("pushmessages");
        // Reads the opt-outs under the first device key on the server. With no device registered,
        // keys().next() throws, which is why the test waits for registration first.
        return devices.optJSONObject(devices.keys().next()).optJSONArray("optOuts").toString();
    }

    @Test
    public void pushFilterAndLocationSwitch() {
        // The device registers for push messages as it does at start.
        app.startService(new Intent(app, RegistrationIntentService.class));
        assertTrue(Device.waitFor(() -> server.data("pushmessages").length() > 0));

        HomeActivity home = open(HomeActivity.class, null);
        drawer(home, R.id.nav_settings_fragment);
        RecyclerView list = home.findViewById(R.id.la_settings_recycler_view);
        Device.waitFor(() -> list.getChildCount() >= 3);
        // The texts are joined by new lines, so the header and both switch labels must appear in
        // exactly this order.
        assertEquals("Pushberichten\nMeldingen\nMeldingen op basis van locatie", Screens.texts(list));

        CompoundButton push = row(list, "Meldingen");
        assertTrue(push.isChecked());
        push.setChecked(false);
        // Turning notifications off must leave "notifications" as the only opt-out, and turning
        // them on again must empty the array.
        assertTrue(Device.waitFor(() -> optOuts().equals("[\"notifications\"]")));
        push.setChecked(true);
        assertTrue(Device.waitFor(() -> optOuts().equals("[]")));

        CompoundButton location = row(list, "Meldingen op basis van locatie");
        assertTrue(location.isChecked());
        location.setChecked(false);
        // The 200 ms settle gives the switch's listener time to store the flag before it is read
        // back.
        Device.settle(200);
        assertTrue(GeofenceController.getUserDisabled(app));
        location.setChecked(true);
        Device.settle(200);
        assertFalse(GeofenceController.getUserDisabled(app));
    }
}
