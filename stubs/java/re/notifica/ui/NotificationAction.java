// Stand-in for the Notificare SDK's action handler base (the SDK is not served by any registry):
// the activity, notification and action a handler in re.notifica.action works on.
package re.notifica.ui;

import android.app.Activity;

import re.notifica.NotificareCallback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;

public abstract class NotificationAction {

    private final Activity activity;
    private final NotificareNotification notification;
    private final NotificareAction action;

    public NotificationAction(Activity activity, NotificareNotification notification, NotificareAction action) {
        this.activity = activity;
        this.notification = notification;
        this.action = action;
    }

    public Activity getActivity() {
        return activity;
    }

    public NotificareNotification getNotification() {
        return notification;
    }

    public NotificareAction getAction() {
        return action;
    }

    /**
     * Runs the action; false when it could not be started.
     */
    public abstract Boolean handleAction(NotificareCallback<NotificarePendingResult> callback);
}
