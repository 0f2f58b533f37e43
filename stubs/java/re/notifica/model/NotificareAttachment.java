// Stand-in for the Notificare SDK's notification attachment model (the SDK is not served by any
// registry): the URI of an attached image.
package re.notifica.model;

import org.json.JSONObject;

public class NotificareAttachment {

    private final String uri;

    public NotificareAttachment(JSONObject json) {
        uri = json.optString("uri", null);
    }

    public String getUri() {
        return uri;
    }
}
