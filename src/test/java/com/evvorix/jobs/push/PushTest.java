/*
 * Covers the app's FCM path. A data message handed to FcmListenerService becomes a system
 * notification whose tap intent opens FcmActivity, which starts the news detail or home and then
 * finishes. A new token is registered with the backend, registered again with the account after
 * login, given filters and removed. NotificareTest reuses deliver and shown. The backend's state
 * is read from the test server's pushmessages data, keyed by token.
 */
package com.evvorix.jobs.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evvorix.host.Device;
import com.evvorix.host.ShadowInstanceId;
import com.evvorix.jobs.JobTest;
import com.evvorix.jobs.news.Screens;
import com.evvorix.lastdlib.fcm.FcmActivity;
import com.evvorix.lastdlib.fcm.FcmHelper;
import com.evvorix.lastdlib.fcm.FcmListenerService;
import com.evvorix.six.person.controller.PersonController;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.List;

/** An FCM message becomes a notification whose tap opens its link; the token and filters reach the backend. */
public class PushTest extends JobTest {

    /** Hands the service a message as the device's Firebase does. */
    static FcmListenerService deliver(String... keysAndValues) {
        // Every value goes in as a string, as FCM data does. keysAndValues must come in pairs:
        // with an odd count, reading the last value throws ArrayIndexOutOfBoundsException.
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Builds a new service instance for each message, run through create as the system would.
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        return service;
    }

    static List<Notification> shown(Context app) {
        // Returns every notification still posted on the shadow manager, including ones from
        // earlier deliveries that were not cleared.
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification: the activity its intent names comes up. */
    private static Intent tap(Notification n) {
        // Returns the intent the PendingIntent wraps without sending it, so the test brings the
        // activity up itself.
        return Shadows.shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aMessageIsShownAndItsTapOpensTheLink() {
        // With ilt news.detail and il N2, the router is expected to start NewsDetailActivity with
        // N2 as newsItemIdTag.
        deliver("title", "Nieuws", "message", "Lees het laatste nieuws.", "ilt", "news.detail", "il", "N2");
        List<Notification> shown = shown(app);
        assertEquals(1, shown.size());
        assertEquals("Nieuws", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lees het laatste nieuws.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tapped = tap(shown.get(0));
        assertEquals(FcmActivity.class.getName(), tapped.getComponent().getClassName());
        FcmActivity router = Screens.bringUp(FcmActivity.class, tapped);
        assertTrue(router.isFinishing());
        Intent detail = Screens.started("com.evvorix.fcframework.news.NewsDetailActivity");
        assertNotNull(detail);
        assertEquals("N2", detail.getStringExtra("newsItemIdTag"));
    }

    @Test
    public void aMessageWithoutALinkOpensHome() {
        deliver("title", "Hallo", "message", "Tot ziens in de winkel.");
        FcmActivity router = Screens.bringUp(FcmActivity.class, tap(shown(app).get(0)));
        assertTrue(router.isFinishing());
        assertNotNull(Screens.started("com.evvorix.fcframework.HomeActivity"));
    }

    @Test
    public void aNewTokenIsRegisteredFilteredAndRemoved() throws Exception {
        String token = ShadowInstanceId.TOKEN;
        // Calling deliver with no pairs only builds a service to call onNewToken on.
        deliver().onNewToken(token);
        JSONObject devices = server.data("pushmessages");
        assertTrue(Device.waitFor(() -> devices.has(token)));
        // Before login the device entry has no account: the id is either null or an empty string.
        assertTrue(devices.getJSONObject(token).isNull("accountId") || devices.getJSONObject(token).optString("accountId").isEmpty());

        // After a login the same token registers again, now with the account.
        login(JAN, JAN_PASSWORD);
        deliver().onNewToken(token);
        assertTrue(Device.waitFor(() -> "A1".equals(devices.optJSONObject(token).optString("accountId"))));

        FcmHelper.addPushFilter(app, "news");
        FcmHelper.addPushFilter(app, "shop");
        // Adding shop and then removing it leaves only news, which must arrive as the single entry
        // in optOuts.
        FcmHelper.removePushFilter(app, "shop");
        FcmHelper.getInstance(app).updateFilters(new Done());
        assertTrue(Device.waitFor(() -> devices.optJSONObject(token).optJSONArray("optOuts").length() == 1));
        assertEquals("news", devices.getJSONObject(token).getJSONArray("optOuts").getString(0));

        Done removed = new Done();
        FcmHelper.getInstance(app).disablePushMessages(removed);
        assertTrue(Device.waitFor(() -> removed.done));
        // Disabling push messages deletes the token's entry on the server.
        assertTrue(!devices.has(token));
        // The user switched push messages off: a new token is kept, not registered.
        deliver().onNewToken("again");
        // Waits a fixed time, because there is no event to wait for when registration must not
        // happen.
        Device.settle(500);
        assertTrue(!devices.has(token));
    }

    /**
     * Listener for both controller calls. A failure also sets done, so the wait ends either way
     * and the next assertion decides the result.
     */
    private static class Done implements PersonController.PutPushMessageControllerListener, PersonController.RemovePushMessageControllerListener {
        /**
         * Volatile, because the callbacks may set it on another thread while the test polls it.
         */
        volatile boolean done;

        @Override
        public void onCompleted() {
            done = true;
        }

        @Override
        public void onFailed(String text) {
            done = true;
        }
    }
}
