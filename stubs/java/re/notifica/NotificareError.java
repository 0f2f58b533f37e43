// Stand-in for the Notificare SDK's error type (the SDK is not served by any registry): a message
// given as text or as a string resource of the app.
package re.notifica;

import android.content.Context;

public class NotificareError extends Exception {

    public NotificareError(String message) {
        super(message);
    }

    public NotificareError(int stringResId) {
        super(resolve(stringResId));
    }

    private static String resolve(int stringResId) {
        Context context = Notificare.shared().getApplicationContext();
        return context != null ? context.getString(stringResId) : "error " + stringResId;
    }
}
