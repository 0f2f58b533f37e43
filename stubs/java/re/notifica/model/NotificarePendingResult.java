// Stand-in for the Notificare SDK's pending action result (the SDK is not served by any registry):
// the notification and action an action handler worked on, with the request code of the activity
// result it still waits for (0 when it waits for none).
package re.notifica.model;

public class NotificarePendingResult {

    private final NotificareNotification notification;
    private final int requestCode;
    private final NotificareAction action;

    public NotificarePendingResult(NotificareNotification notification, int requestCode, NotificareAction action) {
        this.notification = notification;
        this.requestCode = requestCode;
        this.action = action;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
