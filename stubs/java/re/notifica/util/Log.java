// Stand-in for the Notificare SDK's re.notifica.util.Log (the SDK is not served by any registry):
// writes to the Android log under a "Notificare" prefixed tag.
package re.notifica.util;

public class Log {

    private static String tag(String tag) {
        return "Notificare." + tag;
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag(tag), message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag(tag), message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag(tag), message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag(tag), message);
    }

    public static void e(String tag, String message, Throwable t) {
        android.util.Log.e(tag(tag), message, t);
    }
}
