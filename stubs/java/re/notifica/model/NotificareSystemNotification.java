// Stand-in for the Notificare SDK's system notification types (the SDK is not served by any
// registry): the "systemType" values of silent pushes that ask the app to refresh its state.
package re.notifica.model;

public class NotificareSystemNotification {

    public static final String TYPE_APPLICATION_INFO = "re.notifica.notification.system.Application";
    public static final String TYPE_PASSBOOK = "re.notifica.notification.system.Passbook";
}
