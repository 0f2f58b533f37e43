/*
 * Handles an action whose target is a URI. It opens the URI with a VIEW intent and then asks
 * createReply to record the target against the notification. handleAction reports through the
 * callback. It fails at once on a missing target or when no app can handle the URI. Otherwise it
 * succeeds or fails only once createReply answers.
 */
package re.notifica.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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

public class App extends NotificationAction {

    protected static final String TAG = App.class.getSimpleName();

    public App(Activity activity, NotificareNotification notification, NotificareAction action) {
        super(activity, notification, action);
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
        // A null or empty target fails synchronously: the callback gets the generic action-failed
        // error and false is returned, so no intent is built and no reply is recorded.
        if (getAction().getTarget() == null || getAction().getTarget().length() <= 0) {
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }

        Uri uri = Uri.parse(getAction().getTarget());
        Intent launch = new Intent("android.intent.action.VIEW", uri);

        try {
            // With no activity the launch goes through the application context, which Android
            // allows only with FLAG_ACTIVITY_NEW_TASK; the other two flags keep the opened screen
            // out of recents and clear activities above it in its task.
            if (getActivity() == null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                Notificare.shared().getApplicationContext().startActivity(launch);
            } else {
                getActivity().startActivity(launch);
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity found to handle action");
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }
        HashMap<String, Object> payload = new HashMap<String, Object>();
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

        // True means the intent was started; the final outcome still arrives later through the
        // callback.
        return true;
    }
}
