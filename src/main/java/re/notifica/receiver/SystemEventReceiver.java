/*
 * Listens for system broadcasts and reacts to two of them: a timezone change sends the new offset
 * to the Notificare API asynchronously, with either outcome only logged, and a connectivity change
 * starts Notificare when a network is connected but no application info is loaded yet. Other
 * actions are ignored.
 */
package re.notifica.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.util.Log;

public class SystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = SystemEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Log.i(TAG, "Received a timezone change");

            // Update the timezone offset in the Notificare API
            Notificare.shared().updateTimeZoneOffset(new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.d(TAG, "Successfully updated time zone");
                }

                @Override
                public void onError(NotificareError e) {
                    Log.e(TAG, "Error updating time zone", e);
                }
            });
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.i(TAG, "Received a connectivity change");

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Log.w(TAG, "No ConnectivityManager available");
                return;
            }

            // getActiveNetworkInfo can throw at runtime, for example a SecurityException without
            // the network state permission; any RuntimeException is logged and the broadcast is
            // otherwise ignored.
            try {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null) {
                    Log.w(TAG, "No NetworkInfo available");
                    return;
                }

                // start() is called only when connected and getApplicationInfo() is still null;
                // once that info is present, later connectivity changes do nothing.
                if (activeNetworkInfo.isConnected() && Notificare.shared().getApplicationInfo() == null) {
                    Notificare.shared().start();
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Error retrieving NetworkInfo: " + e.getMessage());
            }
        }
    }
}
