package com.evvorix.stdlib.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A StringRequest with the library RetryPolicy, so each request is tried once with a 15 s timeout.
 */
public class CustomStringRequest extends StringRequest {


    /**
     * Creates a new request.
     *
     * @param method        the HTTP method to use
     * @param url           URL to fetch the String at
     * @param listener      Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public CustomStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        // We need to set our own retry policy
        setRetryPolicy(new RetryPolicy());
    }


}
