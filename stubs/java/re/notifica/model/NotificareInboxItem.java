// Stand-in for the Notificare SDK's inbox item (the SDK is not served by any registry): a
// notification under its inbox item id, with its opened state.
package re.notifica.model;

public class NotificareInboxItem {

    private final String itemId;
    private final NotificareNotification notification;
    private final boolean opened;

    public NotificareInboxItem(String itemId, NotificareNotification notification, boolean opened) {
        this.itemId = itemId;
        this.notification = notification;
        this.opened = opened;
    }

    public String getItemId() {
        return itemId;
    }

    public NotificareNotification getNotification() {
        return notification;
    }

    public boolean getOpened() {
        return opened;
    }
}
