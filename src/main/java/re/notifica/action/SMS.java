/*
 * Opens an SMS composer for the action's target through a chooser, then records the target as a
 * reply through createReply. A blank target gives the generic error and no SMS app gives the
 * no-sms-clients error, both with false returned. Otherwise true is returned and the reply result
 * comes later through the callback.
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

public class SMS extends NotificationAction {

    protected static final String TAG = SMS.class.getSimpleName();

    public SMS(Activity activity, NotificareNotification notification, NotificareAction action) {
        super(activity, notification, action);
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
        if (getAction().getTarget() == null || getAction().getTarget().length() <= 0) {
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }

        // Uri.fromParts encodes the target as the scheme-specific part of an sms: URI, so the
        // target is a bare number rather than a full URI, and its characters are escaped instead
        // of being read as URI syntax.
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("sms", getAction().getTarget(), null));

        try {
            // Without an activity the chooser must carry NEW_TASK to start from the application
            // context, and it gets the default title.
            if (getActivity() == null) {
                Intent chooser = Intent.createChooser(intent, null);
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                Notificare.shared().getApplicationContext().startActivity(chooser);
            } else {
                getActivity().startActivity(Intent.createChooser(intent, getActivity().getResources().getText(R.string.notificare_action_title_intent_sms)));
            }

            // The reply is recorded only once the chooser started; an ActivityNotFoundException
            // skips straight to the catch.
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

            return true;
        } catch (ActivityNotFoundException ex) {
            callback.onError(new NotificareError(R.string.notificare_action_error_no_sms_clients));
            return false;
        }
    }
}
