/*
 * Reads ISO 8601 date-times without milliseconds from JSON objects into Joda DateTime values.
 * optIsoDateTime returns null for a missing, JSON-null or empty value. getIsoDateTime requires the
 * key. Both turn any parse failure into a JSONException naming the value or the key.
 */
package com.evvorix.stdlib.json;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static DateTime optIsoDateTime(JSONObject json, String key) throws JSONException {
        if(json.isNull(key)) {
            return null;
        }
        String value = json.optString(key);
        if(TextUtils.isEmpty(value)) {
            return null;
        }

        try {
            return ISODateTimeFormat.dateTimeNoMillis().parseDateTime(value);
        }
        catch (Exception e) {
            throw new JSONException("Failed to parse dateTime with value: "+value);
        }
    }

    public static DateTime getIsoDateTime(JSONObject json, String key) throws JSONException {
        try {
            return ISODateTimeFormat.dateTimeNoMillis().parseDateTime(json.getString(key));
        }
        catch (Exception e) {
            throw new JSONException("Failed to parse dateTime key: "+key);
        }
    }
}
