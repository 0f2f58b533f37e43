/*
 * Opens an action's target URI with a VIEW intent, from the current activity if there is one or
 * from the application context otherwise. It then records the target as a reply through
 * createReply. The caller's callback carries the outcome: an immediate error for a blank target or
 * an unhandled URI, or the reply result once createReply answers.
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

public class Browser extends NotificationAction {

    protected static final String TAG = Browser.class.getSimpleName();

    public Browser(Activity activity, NotificareNotification notification, NotificareAction action) {
        super(activity, notification, action);
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
        // Blank targets are rejected before Uri.parse, so an intent with an empty URI is never
        // launched; the callback gets the generic failure and false is returned.
        if (getAction().getTarget() == null || getAction().getTarget().length() <= 0) {
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }

        Uri uri = Uri.parse(getAction().getTarget());
        Intent launch = new Intent("android.intent.action.VIEW", uri);

        try {
            if (getActivity() == null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // An ActivityNotFoundException fails through the callback before any reply is
                // logged.
                Notificare.shared().getApplicationContext().startActivity(launch);
            } else {
                getActivity().startActivity(launch);
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity found for target", e);
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }

        // Only reached after startActivity returned; the payload carries the raw target string,
        // not the parsed Uri.
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("target", getAction().getTarget());
        Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), payload, new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean booleans) {
                Log.d(TAG, "Reply logged");
                // Success reports a pending result with code 0 for this notification and action.
                callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
            }

            @Override
            public void onError(NotificareError notificareError) {
                Log.e(TAG, "Error logging reply", notificareError);
                callback.onError(new NotificareError(R.string.notificare_action_failed));
            }
        });

        // Returning true only says the browser was started; success or failure of the reply is
        // delivered later through the callback.
        return true;
    }
}
