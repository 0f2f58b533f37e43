package re.notifica.push.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import re.notifica.Notificare;
import re.notifica.model.NotificareNotification;
import re.notifica.util.Log;

/**
 * Activities extending this report foreground state and session start and end, and show service
 * error dialogs while resumed.
 */
public class BaseActivity extends Activity implements Notificare.OnServiceErrorListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Called when an openNotification notification is tapped. It shows the notification to the user.
     * @param intent Intent to handle.
     */
    protected void handleNotificationOpenedIntent(Intent intent) {
        Log.d(TAG, "activity started with " + "openNotificationIntent");
        // The notification opens only for the NotificationOpened action with a Notification
        // parcelable extra. Any other intent is ignored.
        if(intent != null && intent.getAction() != null && intent.getAction().equals("re.notifica.intent.action.NotificationOpened") && (NotificareNotification) intent.getParcelableExtra("re.notifica.intent.extra.Notification") != null) {
            Notificare.shared().openNotification(this, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "activity created with intent action " + getIntent().getAction() + " and data " + getIntent().getDataString());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "activity started");
        super.onResume();
        // This is registered here and removed in onPause, so error dialogs are raised only while
        // this activity is in the foreground. Keep the two calls paired.
        Notificare.shared().addServiceErrorListener(this);

        //Register the application running.
        Notificare.shared().setForeground(true);

        //Add session log
        Notificare.shared().getEventLogger().logStartSession();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "activity stopped");
        // Every onResume is matched by an end-of-session log here, so each visible period of an
        // activity logs one session.
        super.onPause();
        Notificare.shared().removeServiceErrorListener(this);

        //Register the application is not running anymore.
        Notificare.shared().setForeground(false);

        //Add session log
        Notificare.shared().getEventLogger().logEndSession();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9000 and 9100 are the service error resolution request codes
        if (requestCode != 9000 && requestCode != 9100) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Results for those two codes go to Notificare instead of the activity's own handling.
            Notificare.shared().handleServiceErrorResolution(requestCode, resultCode, data);
        }
    }

    @Override
    public void onServiceError(int errorCode, int requestCode) {
        // check if we can recover
        if (Notificare.isUserRecoverableError(errorCode)) {
            Notificare.getErrorDialog(errorCode, this, requestCode).show();
        }
    }
}
