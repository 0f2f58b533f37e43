/*
 * Handles Firebase Instance ID token refreshes by fetching a fresh FCM token for the configured
 * sender and broadcasting it to the app's Notificare intent receiver as a registration-finished
 * intent. Nothing is fetched or sent unless Notificare is set up, notifications are enabled and a
 * receiver class is registered.
 */
package re.notifica.push.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import re.notifica.Notificare;
import re.notifica.util.Log;

public class InstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = InstanceIDService.class.getSimpleName();

    /**
     * Called when the InstanceID token is updated. Sends the new token to the intent receiver.
     */
    @Override
    public void onTokenRefresh() {
        Log.i(TAG, "token refresh");
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        if (Notificare.shared().isSetup() && Notificare.shared().isNotificationsEnabled() && Notificare.shared().getIntentReceiver() != null) {
            // Get updated InstanceID token.
            try {
                // getToken makes a blocking request scoped to the "gcmSender" property; if it
                // throws IOException, the broadcast is skipped and the error is only logged.
                String token = instanceId.getToken(Notificare.shared().getProperties().getProperty("gcmSender"), "FCM");
                Log.d(TAG, "FCM Registration Token: " + token);
                Intent registrationIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                registrationIntent.setAction("re.notifica.intent.action.RegistrationFinished");
                registrationIntent.putExtra("re.notifica.intent.extra.DeviceId", token);
                // Because the intent names the receiver class directly, only that component gets
                // the token.
                sendBroadcast(registrationIntent);
            } catch (IOException e) {
                Log.e(TAG, "Failed to complete FCM token registration", e);
            }

        } else {
            Log.w(TAG, "notifications are not enabled in app, not sending registration intent");
        }
    }
}
