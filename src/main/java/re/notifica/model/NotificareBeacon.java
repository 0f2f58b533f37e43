/*
 * Models a beacon as a Parcelable value built from a JSON object or a Parcel, and writes it back
 * out as JSON or into a Parcel. The linked notification and region are each held either as a full
 * object or only as an id, and populateNotification and populateRegion attach the object later
 * once its id matches. Live scan readings come in through setBeaconData and feed
 * getCurrentDistance, getCurrentRssi and getCurrentProximity, which sorts the distance into
 * buckets using two thresholds. Equality and hashing use only the beacon id.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

public class NotificareBeacon implements Parcelable {

    /**
     * Integer codes returned by getCurrentProximity; they are separate from the proximity string
     * field, which keeps the text value read from JSON.
     */
    public static int PROXIMITY_UNKNOWN = 0;
    public static int PROXIMITY_IMMEDIATE = 1;
    public static int PROXIMITY_NEAR = 2;
    public static int PROXIMITY_FAR = 3;
    /**
     * Distance bounds used by getCurrentProximity: below 0.2 is immediate, below 2.0 is near, and
     * anything further is far.
     */
    private static double PROXIMITY_NEAR_DISTANCE = 0.2;
    private static double PROXIMITY_FAR_DISTANCE = 2.0;
    /**
     * Bundle keys, used only by writeToParcel and the Parcel constructor; the JSON form uses its
     * own literal keys, for example batteryLevel instead of battery_level.
     */
    private static String BEACON_ID_KEY = "beacon_id";
    private static String NAME_KEY = "name";
    private static String NOTIFICATION_KEY = "notification";
    private static String REGION_KEY = "region_id";
    private static String MAJOR_KEY = "major";
    private static String MINOR_KEY = "minor";
    private static String PROXIMITY_KEY = "proximity";
    private static String TIMEZONE_KEY = "timezone";
    private static String TRIGGERS_KEY = "triggers";
    private static String BATTERY_LEVEL_KEY = "battery_level";
    private static String PURPOSE_KEY = "purpose";
    private static String LOCATION_KEY = "location";
    private static String BEACON_DATA_KEY = "beacon_data";

    private String beaconId;
    private String name;
    /**
     * Filled by both constructors, from the embedded notification when there is one or else from a
     * bare id; notification itself may stay null until populateNotification supplies it.
     */
    private String notificationId;
    private NotificareNotification notification;
    private String regionId;
    private NotificareRegion region;
    private int major;
    private int minor;
    private String proximity;
    private String timezone;
    private Boolean triggers;
    /**
     * NaN when the JSON had no usable batteryLevel, and toJSONObject then leaves the key out.
     */
    private double batteryLevel;
    private String purpose;
    private NotificarePoint location;
    /**
     * Latest scan reading; it is parcelled but never written to JSON.
     */
    private Beacon beaconData;

    public NotificareBeacon(JSONObject json) throws JSONException {
        // isNull is true for a missing key and for an explicit JSON null alike, so either case
        // aborts construction.
        if (json.isNull("_id") || json.isNull("name")) {
            throw new JSONException("invalid beacon json value");
        }

        beaconId = json.getString("_id");
        name = json.getString("name");

        // The notification can arrive embedded as an object or as a plain id; optJSONObject
        // returns null in the id case, which falls through to reading the string.
        JSONObject notificationJSON = json.optJSONObject("notification");
        if (notificationJSON != null) {
            notification = new NotificareNotification(notificationJSON);
            notificationId = notification.getNotificationId();
        } else {
            notificationId = json.optString("notification");
        }

        JSONObject regionJSON = json.optJSONObject("region");
        if (regionJSON != null) {
            region = new NotificareRegion(regionJSON);
            regionId = region.getRegionId();
        } else {
            regionId = json.optString("region");
        }

        major = json.getInt("major");
        minor = json.getInt("minor");
        // A missing or null proximity defaults to immediate, and a missing or null timezone
        // defaults to UTC.
        if (!json.isNull("proximity")) {
            proximity = json.optString("proximity", "immediate");
        } else {
            proximity = "immediate";
        }
        if (!json.isNull("timezone")) {
            timezone = json.optString("timezone", "UTC");
        } else {
            timezone = "UTC";
        }

        triggers = json.optBoolean("triggers", false);
        // optDouble yields NaN when the key is absent or not numeric.
        batteryLevel = json.optDouble("batteryLevel");
        if (!json.isNull("purpose")) {
            purpose = json.optString("purpose");
        }

        // A malformed location is dropped and leaves location null, so it does not fail the whole
        // beacon.
        JSONObject locationJSON = json.optJSONObject("location");
        if (locationJSON != null) {
            try {
                location = new NotificarePoint(locationJSON);
            } catch (JSONException e) {
                location = null;
            }
        }
    }

    /**
     * Reverses writeToParcel. Notification and region each share one key that holds either a
     * Parcelable or a String, so the typed Bundle getter returns null for the other type and the
     * code then reads the id string instead.
     */
    public NotificareBeacon(Parcel in) {
        Bundle data = in.readBundle(NotificareBeacon.class.getClassLoader());
        beaconId = data.getString(BEACON_ID_KEY);
        name = data.getString(NAME_KEY);
        notification = data.getParcelable(NOTIFICATION_KEY);
        if (notification == null) {
            notificationId = data.getString(NOTIFICATION_KEY);
        } else {
            notificationId = notification.getNotificationId();
        }
        region = data.getParcelable(REGION_KEY);
        if (region == null) {
            regionId = data.getString(REGION_KEY);
        } else {
            regionId = region.getRegionId();
        }
        major = data.getInt(MAJOR_KEY);
        minor = data.getInt(MINOR_KEY);
        proximity = data.getString(PROXIMITY_KEY);
        timezone = data.getString(TIMEZONE_KEY);
        triggers = data.getBoolean(TRIGGERS_KEY);
        batteryLevel = data.getDouble(BATTERY_LEVEL_KEY);
        purpose = data.getString(PURPOSE_KEY);

        location = data.getParcelable(LOCATION_KEY);

        beaconData = data.getParcelable(BEACON_DATA_KEY);
    }

    public static Parcelable.Creator<NotificareBeacon> CREATOR = new Parcelable.Creator<NotificareBeacon>() {
        public NotificareBeacon[] newArray(int size) {
            return new NotificareBeacon[size];
        }

        public NotificareBeacon createFromParcel(Parcel in) {
            return new NotificareBeacon(in);
        }
    };

    public String getBeaconId() {
        return beaconId;
    }

    public String getName() {
        return name;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public NotificareNotification getNotification() {
        return notification;
    }

    public String getRegionId() {
        return regionId;
    }

    public NotificareRegion getRegion() {
        return region;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getProximity() {
        return proximity;
    }

    public String getTimezone() {
        return timezone;
    }

    public Boolean getTriggers() {
        return triggers;
    }

    public double getBatteryLevel() {
        return batteryLevel;
    }

    public String getPurpose() {
        return purpose;
    }

    public NotificarePoint getLocation() {
        return location;
    }
    
    /**
     * Attaches a fetched notification only when its id equals the stored notificationId; a
     * mismatch, or a null stored id, throws and keeps the current value.
     */
    public void populateNotification(NotificareNotification notification) throws NotificareError {
        if (notification.getNotificationId().equals(notificationId)) {
            this.notification = notification;
        } else {
            throw new NotificareError("incorrect notificationId");
        }
    }

    public void populateRegion(NotificareRegion region) throws NotificareError {
        if (region.getRegionId().equals(regionId)) {
            this.region = region;
        } else {
            throw new NotificareError("incorrect regionId");
        }
    }

    public Beacon getBeaconData() {
        return beaconData;
    }

    public void setBeaconData(Beacon beaconData) {
        this.beaconData = beaconData;
    }
    
    /**
     * Returns -1 when no scan reading has been set, which getCurrentProximity treats as unknown.
     */
    public double getCurrentDistance() {
        if(getBeaconData() != null) {
            return getBeaconData().getDistance();
        }
        return -1;
    }
    
    public double getCurrentAccuracy() {
        if(getBeaconData() != null) {
            return getBeaconData().getDistance();
        }
        return -1;
    }

    public int getCurrentRssi() {
        if(getBeaconData() != null) {
            return getBeaconData().getRssi();
        }
        return 0;
    }

    /**
     * Sorts the current distance into a bucket: 1.0 is at least 0.2 but below 2.0, giving
     * PROXIMITY_NEAR; 2.5 gives PROXIMITY_FAR; -1 or 0 gives PROXIMITY_UNKNOWN.
     */
    public int getCurrentProximity() {
        if (getCurrentDistance() > 0) {
            
            if (getCurrentDistance() < PROXIMITY_NEAR_DISTANCE) {
                return PROXIMITY_IMMEDIATE;
            } else if (getCurrentDistance() < PROXIMITY_FAR_DISTANCE) {
                return PROXIMITY_NEAR;
            } else {
                return PROXIMITY_FAR;
            }
        } else {
            return PROXIMITY_UNKNOWN;
        }
    }
    
    /**
     * Produces the same shape the JSON constructor reads: notification and region are written as
     * nested objects when resolved and as their ids otherwise.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", getBeaconId());
        json.put("name", getName());

        if (getNotification() != null) {
            json.put("notification", getNotification().toJSONObject());
        } else {
            json.put("notification", getNotificationId());
        }

        if (getRegion() != null) {
            json.put("region", getRegion().toJSONObject());
        } else {
            json.put("region", getRegionId());
        }

        json.put("major", getMajor());
        json.put("minor", getMinor());
        json.put("proximity", getProximity());
        json.put("timezone", getTimezone());
        json.put("triggers", getTriggers());
        // Leaves the field out when it was never supplied, because the constructor stored NaN for
        // that case.
        if (!Double.isNaN(getBatteryLevel())) {
            json.put("batteryLevel", getBatteryLevel());
        }
        // JSONObject.put with a null value removes the key, so a beacon without a purpose writes
        // no purpose entry.
        json.put("purpose", getPurpose());

        if (getLocation() != null) {
            json.put("location", getLocation().toJSONObject());
        }

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        data.putString(BEACON_ID_KEY, getBeaconId());
        data.putString(NAME_KEY, getName());
        
        if (getNotification() != null) {
            data.putParcelable(NOTIFICATION_KEY, getNotification());
        } else {
            data.putString(NOTIFICATION_KEY, getNotificationId());
        }
            
        if (getRegion() != null) {
            data.putParcelable(REGION_KEY, getRegion());
        } else {
            data.putString(REGION_KEY, getRegionId());
        }
        
        data.putInt(MAJOR_KEY, getMajor());
        data.putInt(MINOR_KEY, getMinor());
        data.putString(PROXIMITY_KEY, getProximity());
        data.putString(TIMEZONE_KEY, getTimezone());
        data.putBoolean(TRIGGERS_KEY, getTriggers());
        data.putDouble(BATTERY_LEVEL_KEY, getBatteryLevel());
        data.putString(PURPOSE_KEY, getPurpose());
        data.putParcelable(LOCATION_KEY, getLocation());
        data.putParcelable(BEACON_DATA_KEY, beaconData);
        dest.writeBundle(data);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof NotificareBeacon) {
            NotificareBeacon beacon = (NotificareBeacon)o;

            return this.beaconId.equals(beacon.beaconId);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return beaconId.hashCode();
    }
}
