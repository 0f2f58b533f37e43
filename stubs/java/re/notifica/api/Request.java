// Stand-in for the Notificare SDK's HTTP request (the SDK is not served by any registry): sends
// one request on a background thread with HttpURLConnection (form-encoded parameters for POST and
// PUT) and hands the Response to the callback on the main thread.
package re.notifica.api;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import re.notifica.Notificare;
import re.notifica.NotificareError;

public class Request {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final URL url;
    private final String method;
    private final boolean userAgent;
    private final Map<String, Object> params;
    private final Map<String, String> headers;
    private final Callback callback;

    /**
     * @param userAgent whether to send the SDK's user agent
     * @param params    form parameters of a POST or PUT, or null
     * @param headers   extra request headers, or null
     */
    public Request(URL url, String method, boolean userAgent, Map<String, Object> params, Map<String, String> headers, Callback callback) {
        this.url = url;
        this.method = method;
        this.userAgent = userAgent;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
    }

    public void call() {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = execute();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        });
    }

    private Response execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (userAgent) {
                Notificare notificare = Notificare.shared();
                connection.setRequestProperty("User-Agent", notificare.getApplicationName() + "/" + notificare.getAppVersionName() + " Notificare/" + notificare.getSDKVersionName() + " Android/" + Build.VERSION.RELEASE);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in != null ? read(in) : null;
            return new Response(code, text, code < 400 ? null : new NotificareError("request failed with status " + code));
        } catch (IOException e) {
            return new Response(0, null, new NotificareError(e.getMessage() != null ? e.getMessage() : "connection error"));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
