/*
 * Turns each incoming FCM data message into a Bundle of Notificare intent extras and broadcasts it
 * to the registered intent receiver as a notification-received intent. Known payload keys are
 * renamed to their re.notifica extra names, the lights timings and the system flag are converted
 * to int and boolean, and any other key is copied under its own name. When no receiver class is
 * set, the message is logged as an error and dropped.
 */
package re.notifica.push.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import re.notifica.Notificare;
import re.notifica.util.Log;

public class PushService extends FirebaseMessagingService {
    private static final String TAG = PushService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The sender is read and discarded; the rest of the method does not depend on it.
        remoteMessage.getFrom();

        //Extract data and fire an intent.
        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "onMessage: " + data.toString());

        Bundle notification = new Bundle();
        // The raw Iterator is why each key needs the String cast below.
        Iterator iterator = data.keySet().iterator();

        while(iterator.hasNext()) {
            String k = (String) iterator.next();

            switch (k) {
                case "alert":
                    notification.putString("re.notifica.intent.extra.Alert", data.get(k));
                    break;
                case "alert_title":
                    notification.putString("re.notifica.intent.extra.AlertTitle", data.get(k));
                    break;
                case "alert_subtitle":
                    notification.putString("re.notifica.intent.extra.AlertSubtitle", data.get(k));
                    break;
                case "sound":
                    notification.putString("re.notifica.intent.extra.Sound", data.get(k));
                    break;
                case "lights_color":
                    notification.putString("re.notifica.intent.extra.LightsColor", data.get(k));
                    break;
                case "lights_on":
                    // A non-numeric value such as "abc" throws NumberFormatException, which is
                    // swallowed, so the LightsOn extra is left out instead of failing the whole
                    // message; "500" becomes the int 500.
                    try {
                        notification.putInt("re.notifica.intent.extra.LightsOn", Integer.parseInt(data.get(k)));
                    } catch (NumberFormatException e) {}
                    break;
                case "lights_off":
                    try {
                        // Same rule as lights_on: an unparsable value leaves LightsOff unset.
                        notification.putInt("re.notifica.intent.extra.LightsOff", Integer.parseInt(data.get(k)));
                    } catch (NumberFormatException e) {}
                    break;
                case "action_category":
                    notification.putString("re.notifica.intent.extra.ActionCategory", data.get(k));
                    break;
                case "attachment":
                    notification.putString("re.notifica.intent.extra.Attachment", data.get(k));
                    break;
                case "id":
                    notification.putString("re.notifica.intent.extra.NotificationId", data.get(k));
                    break;
                case "inbox_item_id":
                    notification.putString("re.notifica.intent.extra.InboxItemId", data.get(k));
                    break;
                case "system":
                    // parseBoolean gives true only for "true" in any letter case; "1", "yes" or
                    // null all give false.
                    notification.putBoolean("re.notifica.intent.extra.System", Boolean.parseBoolean(data.get(k)));
                    break;
                case "systemType":
                    notification.putString("re.notifica.intent.extra.SystemType", data.get(k));
                    break;
                case "notify":
                    notification.putString("re.notifica.intent.extra.Notify", data.get(k));
                    break;
                // The payload's notification_id goes to OriginalId, while its id goes to
                // NotificationId above.
                case "notification_id":
                    notification.putString("re.notifica.intent.extra.OriginalId", data.get(k));
                    break;
                case "notification_channel":
                    notification.putString("re.notifica.intent.extra.NotificationChannel", data.get(k));
                    break;

                default:
                    // Unknown keys keep their raw name, so custom payload fields reach the
                    // receiver unchanged as strings.
                    notification.putString(k, data.get(k));
            }
        }

        // send intent if intent receiver exists
        if (Notificare.shared().getIntentReceiver() != null) {
            // Addressing the receiver class directly means the broadcast reaches only that
            // component.
            Intent intent = new Intent(getApplicationContext(), Notificare.shared().getIntentReceiver());
            intent.setAction("re.notifica.intent.action.NotificationReceived");
            intent.putExtras(notification);
            sendBroadcast(intent);
        } else {
            Log.e(TAG, "push service can not send intents if no intent receiver set, was Notificare launched in application subclass?");
        }
    }
}
