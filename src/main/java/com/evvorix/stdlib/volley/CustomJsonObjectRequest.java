package com.evvorix.stdlib.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JsonObjectRequest using the library RetryPolicy: a 15 s timeout and no retries. A failure
 * reaches errorListener after a single attempt.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {

    /**
     * Creates a new request.
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param jsonRequest A {@link JSONObject} to post with the request. Null is allowed and
     *   indicates no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        // We need to set our own retry policy
        setRetryPolicy(new RetryPolicy());
    }

}
