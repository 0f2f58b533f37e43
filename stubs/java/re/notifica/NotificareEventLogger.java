// Stand-in for the Notificare SDK's event logger (the SDK is not served by any registry): builds
// the analytics events (sessions, notifications received and opened, replies, triggers, region and
// beacon sessions) the SDK would send to the push server; that server is not rebuilt, so each
// event goes to the device log.
package re.notifica;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.model.NotificareBeaconSession;
import re.notifica.util.Log;

public class NotificareEventLogger {

    private static final String TAG = NotificareEventLogger.class.getSimpleName();

    private long sessionStart;

    public void logStartSession() {
        sessionStart = System.currentTimeMillis();
        log("re.notifica.event.application.Open", null, null);
    }

    public void logEndSession() {
        JSONObject data = new JSONObject();
        try {
            data.put("length", (System.currentTimeMillis() - sessionStart) / 1000.0);
        } catch (JSONException e) {
            Log.w(TAG, "could not log session length");
        }
        log("re.notifica.event.application.Close", null, data);
    }

    public void logReceiveNotification(String notificationId) {
        log("re.notifica.event.notification.Receive", notificationId, null);
    }

    public void logOpenNotification(String notificationId) {
        log("re.notifica.event.notification.Open", notificationId, null);
    }

    public void logOpenNotificationInfluenced(String notificationId) {
        log("re.notifica.event.notification.Influenced", notificationId, null);
    }

    public void logBeaconSession(NotificareBeaconSession session) {
        log("re.notifica.event.beacon.Session", null, session.toJSON());
    }

    /**
     * Records one event of the given type, for a notification or region id, with its data.
     */
    public void log(String type, String id, JSONObject data) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("id", id);
            event.put("data", data);
            event.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.w(TAG, "could not log event " + type);
            return;
        }
        Log.d(TAG, "event " + event);
    }
}
