package com.evvorix.six;

import android.content.Context;

/**
 * Turns an error description from the server (or null for an unknown error) into a text for the
 * user.
 */
public interface ErrorLocalizer {
    String localizeError(Context context, String description);
}
