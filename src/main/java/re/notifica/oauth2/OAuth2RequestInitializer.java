/*
 * Sets the User-Agent header on each HTTP request built by the Google API client, using the app
 * name and version, the Notificare SDK version and the Android release from the shared Notificare
 * instance.
 */
package re.notifica.oauth2;

import android.os.Build;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

import re.notifica.Notificare;

public class OAuth2RequestInitializer implements HttpRequestInitializer {

    @Override
    public void initialize(HttpRequest request) throws IOException {
        request.setSuppressUserAgentSuffix(true); // drop the client library suffix from the user agent
        HttpHeaders headers = new HttpHeaders();
        Notificare notificare = Notificare.shared();
        headers.setUserAgent(notificare.getApplicationName() + "/" + notificare.getAppVersionName() + " Notificare/" + notificare.getSDKVersionName() + " Android/" + Build.VERSION.RELEASE);
        // The request's header object is replaced, so headers set on it earlier are not kept.
        request.setHeaders(headers);
    }
}
