package com.evvorix.jobs.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvorix.host.Device;
import com.evvorix.host.ShadowInstanceId;
import com.evvorix.jobs.JobTest;
import com.evvorix.jobs.news.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.List;

import re.notifica.Notificare;
import re.notifica.model.NotificareNotification;
import re.notifica.push.gcm.TaskService;
import re.notifica.receiver.SystemEventReceiver;
import re.notifica.ui.NotificationActivity;
import re.notifica.ui.UserPreferencesActivity;

/** Job 45: Notificare's registration, pushes into the inbox and opened, actions, preferences and system events. */
public class NotificareTest extends JobTest {

    private static String saved(String key) {
        return Notificare.shared().getSavedState().getString(key, null);
    }

    @Test
    public void registersAnonymouslyThenWithTheAccount() {
        // Launched with the app: ready, notifications on, the token registered without a user.
        assertTrue(Device.waitFor(() -> ShadowInstanceId.TOKEN.equals(Notificare.shared().getDeviceId())));
        assertNull(saved("userId"));

        // A system notice of new application info restarts the SDK; now the user's account is registered.
        login(JAN, JAN_PASSWORD);
        PushTest.deliver("system", "true", "systemType", "re.notifica.notification.system.Application", "notification_id", "s1");
        assertTrue(Device.waitFor(() -> "A1".equals(saved("userId"))));
        assertEquals(ShadowInstanceId.TOKEN, Notificare.shared().getDeviceId());
        assertTrue(PushTest.shown(app).isEmpty());
    }

    @Test
    public void aPushIsShownAndClearedWhenOpened() throws Exception {
        Device.waitFor(() -> Notificare.shared().getDeviceId() != null);
        // The full notification the push server handed the device earlier.
        JSONObject full = new JSONObject().put("_id", "n7").put("type", NotificareNotification.TYPE_URL_SCHEME)
                .put("title", "Shop").put("message", "Nieuw in de shop")
                .put("content", new JSONArray().put(new JSONObject().put("type", "re.notifica.content.URL").put("data", "eurosparen://shop")));
        Notificare.shared().getInboxManager().addItem(new re.notifica.model.NotificareInboxItem("6", new NotificareNotification(full), false));

        PushTest.deliver("id", "n7", "notification_id", "n7", "alert", "Nieuw in de shop", "notify", "1", "inbox_item_id", "7");
        assertTrue(Device.waitFor(() -> PushTest.shown(app).size() == 1));
        Notification shown = PushTest.shown(app).get(0);
        assertEquals("Nieuw in de shop", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping it hands NotificationOpened to the app's receiver, which clears it.
        shown.contentIntent.send();
        assertTrue(Device.waitFor(() -> PushTest.shown(app).isEmpty()));
    }

    @Test
    public void theNotificationScreenRunsItsActions() throws Exception {
        JSONArray actions = new JSONArray();
        String[][] kinds = {{"App", "eurosparen://shop"}, {"Browser", "http://localhost:8765/pages/assortment"},
                {"Telephone", "tel:0201234567"}, {"Custom", "eurosparen://custom"}, {"Callback", null}};
        for (String[] kind : kinds) {
            JSONObject a = new JSONObject().put("type", "re.notifica.action." + kind[0]).put("label", kind[0]);
            if (kind[1] != null) {
                a.put("target", kind[1]);
            }
            if (kind[0].equals("Callback")) {
                a.put("keyboard", true);
            }
            actions.put(a);
        }
        NotificareNotification n = new NotificareNotification(new JSONObject().put("_id", "n8").put("type", NotificareNotification.TYPE_ALERT)
                .put("message", "Kies").put("actions", actions));
        Intent intent = new Intent(app, NotificationActivity.class).putExtra("re.notifica.intent.extra.Notification", n);
        ViewGroup buttons = Screens.bringUp(NotificationActivity.class, intent).findViewById(re.notifica.R.id.notificare_actions);
        assertEquals(5, buttons.getChildCount());

        buttons.getChildAt(0).performClick();
        assertEquals(Uri.parse("eurosparen://shop"), Shadows.shadowOf(app).getNextStartedActivity().getData());

        NotificationActivity screen = Screens.bringUp(NotificationActivity.class, intent);
        ViewGroup again = screen.findViewById(re.notifica.R.id.notificare_actions);
        again.getChildAt(4).performClick();
        View reply = screen.findViewById(re.notifica.R.id.notificare_reply);
        assertEquals(View.VISIBLE, reply.getVisibility());
        ((android.widget.EditText) reply).setText("Graag");
        screen.findViewById(re.notifica.R.id.notificare_send).performClick();
        assertTrue(Device.waitFor(screen::isFinishing));
    }

    @Test
    public void preferencesShowAndSwitchLocationUpdates() {
        Notificare.shared().getSavedState().edit().putBoolean("locationUpdatesEnabled", true).apply();
        UserPreferencesActivity prefs = Screens.bringUp(UserPreferencesActivity.class, new Intent(app, UserPreferencesActivity.class));
        @SuppressWarnings("deprecation")
        CheckBoxPreference location = (CheckBoxPreference) prefs.findPreference("pref_key_location_updates");
        assertTrue(location.isChecked());
        location.setChecked(false);
        assertFalse(Notificare.shared().isLocationUpdatesEnabled());
    }

    @Test
    public void systemEventsAndThePassbookTaskReachTheSdk() {
        new SystemEventReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertTrue(Device.waitFor(() -> Notificare.shared().getSavedState().contains("timeZoneOffset")));

        TaskService tasks = Robolectric.buildService(TaskService.class).create().get();
        assertEquals(com.google.android.gms.gcm.GcmNetworkManager.RESULT_SUCCESS,
                tasks.onRunTask(new com.google.android.gms.gcm.TaskParams("re.notifica.task.passbook.RelevanceUpdate", new Bundle())));
        assertEquals(com.google.android.gms.gcm.GcmNetworkManager.RESULT_FAILURE,
                tasks.onRunTask(new com.google.android.gms.gcm.TaskParams("other", new Bundle())));
    }
}
