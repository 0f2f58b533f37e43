// Stand-in for the Notificare SDK's HTTP response (the SDK is not served by any registry): status
// code, body text and, for a failed request, the error.
package re.notifica.api;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

public class Response {

    private final int responseCode;
    private final String responseString;
    private final NotificareError error;

    Response(int responseCode, String responseString, NotificareError error) {
        this.responseCode = responseCode;
        this.responseString = responseString;
        this.error = error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public NotificareError getError() {
        return error;
    }

    public String getResponseString() {
        return responseString;
    }

    public JSONObject getResponseData() throws JSONException {
        return new JSONObject(responseString);
    }
}
