// Stand-in for the Notificare SDK's result callback (the SDK is not served by any registry).
package re.notifica;

public interface NotificareCallback<T> {

    void onSuccess(T result);

    void onError(NotificareError error);
}
