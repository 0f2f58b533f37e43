/*
 * A Volley retry policy that uses the default backoff multiplier; the no-argument form gives a
 * 15-second timeout and no retries.
 */
package com.evvorix.stdlib.volley;

import com.android.volley.DefaultRetryPolicy;

public class RetryPolicy extends DefaultRetryPolicy {

    public static final int MAX_RETRIES = 0;
    public static final int TIMEOUT_MS = 15000;

    public RetryPolicy() {
        super(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    public RetryPolicy(final int timeoutMs, final int maxRetries) {
        super(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
}
