/*
 * Collects the beacon sightings made during one stay in a region or geofence, identified by its
 * id, from construction until end(). addBeacon turns each sighting into a BeaconLocation that
 * records the beacon's proximity bucket, the device location and the time, and filters out repeats
 * according to alwaysLogBeacons. toJSON then serialises the fence id, the start and end times, the
 * duration and the list of sightings.
 */
package re.notifica.model;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.Log;

public class NotificareBeaconSession {

    private static final String TAG = "BeaconSession";
    /**
     * Timestamps in ISO style with milliseconds and a numeric zone offset; this one formatter
     * instance is shared by every session and every sighting.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private Date start;
    private Date end;

    /**
     * Chooses which repeat filter addBeacon applies.
     */
    private boolean alwaysLogBeacons = false;

    private String regionId;
    private List<BeaconLocation> beaconLocations;

    public NotificareBeaconSession(String fenceId, boolean alwaysLogBeacons) {
        this.regionId = fenceId;
        this.start = new Date();
        this.beaconLocations = new ArrayList<>();
        this.alwaysLogBeacons = alwaysLogBeacons;
    }

    public NotificareBeaconSession(NotificareRegion region, boolean alwaysLogBeacons) {
        this(region.getRegionId(), alwaysLogBeacons);
    }

    public NotificareBeaconSession(Geofence geofence, boolean alwaysLogBeacons) {
        this(geofence.getRequestId(), alwaysLogBeacons);
    }

    public void end() {
        end = new Date();
    }

    /**
     * Repeats are judged by major, minor and proximity only. With alwaysLogBeacons, the sequence
     * near, near, far, near for one beacon records three entries; without it, any combination
     * already in the list is dropped, which leaves two.
     */
    public void addBeacon(NotificareBeacon beacon, Location location) {
        BeaconLocation beaconLocation = new BeaconLocation(beacon, location);

        if(alwaysLogBeacons) {
            // only skip a sighting identical to the most recent one
            if (!beaconLocations.isEmpty() && beaconLocations.get(beaconLocations.size() - 1).equals(beaconLocation)) {
                return;
            }

            beaconLocations.add(new BeaconLocation(beacon, location));
        } else {
            if (!beaconLocations.contains(beaconLocation)) {
                beaconLocations.add(new BeaconLocation(beacon, location));
            }
        }
    }

    public JSONObject toJSON() {
        // Closes a session that is still open when it is first serialised, so later calls report
        // the same end time.
        if (end == null) {
            end = new Date();
        }

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            for(BeaconLocation beaconLocation : beaconLocations){
                array.put(beaconLocation.toJSON());
            }

            json.put("fence", regionId);
            json.put("start", dateFormatter.format(start));
            json.put("end", dateFormatter.format(end));
            // Duration in seconds; for example, 90500 ms gives 90.5.
            double length = (end.getTime() - start.getTime()) / 1000.0;
            json.put("length", length);
            json.put("beacons", array);
        } catch (JSONException e) {
            Log.e(TAG, "unable to convert location to JSON");
        }

        return json;
    }

    private class BeaconLocation {
        private NotificareBeacon beacon;
        private Location location;
        private int proximity;
        private Date timestamp;

        public BeaconLocation(NotificareBeacon beacon, Location location){
            this.beacon = beacon;
            // Proximity is fixed at construction from the beacon's reading at that moment, so
            // later scans do not change sightings already recorded.
            this.proximity = beacon.getCurrentProximity();
            this.location = location;
            this.timestamp = new Date();
        }

        /**
         * Ignores location and timestamp so that addBeacon treats sightings of the same beacon at
         * the same proximity as duplicates.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o.getClass() == getClass()) {
                BeaconLocation beaconLocation = (BeaconLocation) o;
                result = beaconLocation.beacon != null && beacon != null
                        && beaconLocation.proximity == proximity
                        && beaconLocation.beacon.getMajor() == beacon.getMajor()
                        && beaconLocation.beacon.getMinor() == beacon.getMinor();
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Combines the same three values that equals compares: proximity 2, major 1 and minor
            // 3 give 37*2+1 = 75, then 37*75+3 = 2778.
            int result = proximity;
            if (beacon != null) {
                result = 37 * result + beacon.getMajor();
                result = 37 * result + beacon.getMinor();
            }
            return result;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            JSONObject point = new JSONObject();

            json.put("major", beacon.getMajor());
            json.put("minor", beacon.getMinor());
            json.put("proximity", proximity);
            if (location != null) {
                point.put("latitude", location.getLatitude());
                point.put("longitude", location.getLongitude());
                json.put("location", point);
            }

            json.put("timestamp", dateFormatter.format(timestamp));

            return json;
        }
    }
}
