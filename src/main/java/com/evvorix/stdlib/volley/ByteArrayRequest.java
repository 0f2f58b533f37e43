/*
 * A Volley request that hands the raw response body bytes to its listener unchanged. It uses the
 * package RetryPolicy, with a 15-second timeout and no retries.
 */
package com.evvorix.stdlib.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class ByteArrayRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = responseListener;

        // We need to set our own retry policy
        setRetryPolicy(new RetryPolicy());
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Cache metadata is parsed from the response headers, so Volley's cache can follow them
        // for these bytes.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
