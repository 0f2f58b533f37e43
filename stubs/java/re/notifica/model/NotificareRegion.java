// Stand-in for the Notificare SDK's region model (the SDK is not served by any registry): a region
// with id, name, beacon major, a centre point with radius ("geometry", "distance" in metres) and
// optionally an exact polygon ("advancedGeometry", GeoJSON Polygon). Parcelled as its JSON.
package re.notifica.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRegion implements Parcelable {

    private final JSONObject json;
    private final String regionId;
    private final String name;
    private final int major;
    private final NotificarePoint center;
    private final double distance;
    private final JSONArray polygon;

    public NotificareRegion(JSONObject json) throws JSONException {
        this.json = json;
        regionId = json.getString("_id");
        name = json.optString("name");
        major = json.optInt("major", -1);
        center = json.has("geometry") ? new NotificarePoint(json.getJSONObject("geometry")) : null;
        distance = json.optDouble("distance", 0);
        JSONObject advanced = json.optJSONObject("advancedGeometry");
        polygon = advanced != null ? advanced.getJSONArray("coordinates").getJSONArray(0) : null;
    }

    public static final Parcelable.Creator<NotificareRegion> CREATOR = new Parcelable.Creator<NotificareRegion>() {
        public NotificareRegion createFromParcel(Parcel in) {
            try {
                return new NotificareRegion(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        public NotificareRegion[] newArray(int size) {
            return new NotificareRegion[size];
        }
    };

    public String getRegionId() {
        return regionId;
    }

    public String getName() {
        return name;
    }

    public int getMajor() {
        return major;
    }

    public NotificarePoint getCenter() {
        return center;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isPolygonRegion() {
        return polygon != null;
    }

    /**
     * Inside the polygon (even-odd rule over the outer ring) for a polygon region, else within the
     * radius of the centre.
     */
    public boolean contains(Location location) {
        if (polygon != null) {
            boolean inside = false;
            double x = location.getLongitude();
            double y = location.getLatitude();
            for (int i = 0, j = polygon.length() - 1; i < polygon.length(); j = i++) {
                JSONArray pi = polygon.optJSONArray(i);
                JSONArray pj = polygon.optJSONArray(j);
                double xi = pi.optDouble(0), yi = pi.optDouble(1), xj = pj.optDouble(0), yj = pj.optDouble(1);
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
            return inside;
        }
        if (center == null) {
            return false;
        }
        float[] result = new float[1];
        Location.distanceBetween(center.getLatitude(), center.getLongitude(), location.getLatitude(), location.getLongitude(), result);
        return result[0] <= distance;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject(json.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }
}
