/*
 * Holds one process-wide Volley RequestQueue and one ImageLoader, both created on first use. Every
 * request goes through an HurlStack that appends the stored locale as a "_locale" query parameter
 * when i18nFactory reports any available locales. It also sends a fixed User-Agent followed by the
 * system http.agent value. The image loader shares the queue and caches bitmaps in a
 * BitmapLruImageCache.
 */
package com.evvorix.stdlib.volley;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.evvorix.stdlib.i18n.i18nFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestManager {

    private static RequestQueue msRequestQueue;
    private static ImageLoader msImageLoader;

    public static RequestQueue getRequestQueue(final Context context) {
        if (msRequestQueue == null) {
            // Class to add the locale onto the URLs
            final Context appContext = context.getApplicationContext();
            HurlStack.UrlRewriter rewriter = new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    if (i18nFactory.getAvailableLocales(appContext).size() > 0) {
                        Uri uri = Uri.parse(url);
                        Uri.Builder builder = uri.buildUpon();
                        // A URL ending in "?x=1" with the stored locale "de_DE" becomes one ending
                        // in "?x=1&_locale=de_DE".
                        builder.appendQueryParameter("_locale", i18nFactory.getCurrentStringLocale(appContext));
                        url = builder.toString();
                    }
                    return url;
                }
            };

            HurlStack stack = new HurlStack(rewriter) {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.addRequestProperty("User-Agent", "ExampleClient/1.0  " + System.getProperty("http.agent"));

                    return conn;
                }
            };
            // Once the queue exists, contexts passed in later calls are ignored.
            msRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
        }
        return msRequestQueue;
    }

    public static ImageLoader getImageLoader(final Context context) {
        if (msImageLoader == null) {
            msImageLoader = new ImageLoader(getRequestQueue(context), new BitmapLruImageCache(context));
        }

        return msImageLoader;
    }
}
