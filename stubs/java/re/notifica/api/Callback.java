// Stand-in for the Notificare SDK's HTTP request callback (the SDK is not served by any registry).
package re.notifica.api;

public interface Callback {

    void onStart();

    void onCompleted(Response response);
}
