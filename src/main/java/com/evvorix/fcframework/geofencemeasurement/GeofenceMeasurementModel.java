/*
 * Carries one measurement event's name, string metadata and timestamp for posting.
 */
package com.evvorix.fcframework.geofencemeasurement;

import java.util.Map;

public class GeofenceMeasurementModel {
    public String event;
    public Map<String, String> meta;
    public long timestamp;
}
