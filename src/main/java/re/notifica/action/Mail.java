/*
 * Opens a mail composer addressed to the action's target through a chooser, then records the
 * target as a reply through createReply. If no app can be found, a mail-specific error is
 * reported. Otherwise the reply outcome arrives later through the caller's callback.
 */
package re.notifica.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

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

public class Mail extends NotificationAction {

    protected static final String TAG = Mail.class.getSimpleName();

    public Mail(Activity activity, NotificareNotification notification, NotificareAction action) {
        super(activity, notification, action);
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
        if (getAction().getTarget() == null || getAction().getTarget().length() <= 0) {
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // set the type to 'email'
        emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL expects a String array, so the single target becomes a one-element recipient
        // list.
        String to[] = {getAction().getTarget()};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

        // setFlags replaces rather than adds, so the inner intent carries NEW_TASK, plus
        // CLEAR_TASK only when SDK_INT is below 11.
        if (Build.VERSION.SDK_INT < 11)
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        else
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {

            if (getActivity() == null) {
                // A null title lets the chooser use its default; starting from the application
                // context needs NEW_TASK on the chooser itself.
                Intent chooser = Intent.createChooser(emailIntent, null);
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                Notificare.shared().getApplicationContext().startActivity(chooser);
            } else {
                getActivity().startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getText(
                        R.string.notificare_action_title_intent_email)));
            }

            // Inside the try, so the reply is recorded only after startActivity returned without
            // ActivityNotFoundException.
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

        } catch (ActivityNotFoundException ex) {
            // No mail app: the no-email-clients error replaces the generic one and false is
            // returned without recording a reply.
            callback.onError(new NotificareError(R.string.notificare_action_error_no_email_clients));
            return false;
        }

        // True means the chooser was shown; the reply result is still pending on the callback.
        return true;
    }
}
