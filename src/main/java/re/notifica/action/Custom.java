/*
 * Turns an action into a broadcast to the app's registered intent receiver, with the target as the
 * intent's data. It then records the target as a reply through createReply.
 */
package re.notifica.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;
import re.notifica.util.Log;

public class Custom extends NotificationAction {

    protected static final String TAG = Custom.class.getSimpleName();

    public Custom(Activity activity, NotificareNotification notification, NotificareAction action) {
        super(activity, notification, action);
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
        // A blank target fails synchronously with the generic error and false, before any
        // broadcast is sent.
        if (getAction().getTarget() == null || getAction().getTarget().length() <= 0) {
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }

        // setClass makes the broadcast explicit, so only the class from getIntentReceiver receives
        // it, under the custom action string.
        Intent i = new Intent().setAction("re.notifica.intent.action.CustomAction")
                .setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver())
                .setData(Uri.parse(getAction().getTarget()));

        // The application context sends the broadcast, so no activity is needed here.
        Notificare.shared().getApplicationContext().sendBroadcast(i);

        // No failure check follows the broadcast, because sendBroadcast returns without waiting
        // for the receiver; the reply is recorded either way.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("target", getAction().getTarget());
        Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), payload, new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean booleans) {
                Log.d(TAG, "Reply logged");
                callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
            }

            @Override
            public void onError(NotificareError notificareError) {
                Log.e(TAG, "Error logging reply", notificareError);
                callback.onError(new NotificareError(R.string.notificare_action_failed));
            }
        });

        // True once the broadcast is sent; the reply result reaches the caller through the
        // callback.
        return true;
    }
}
