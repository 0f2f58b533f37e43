// Stand-in for the Notificare SDK's point model (the SDK is not served by any registry): a GeoJSON
// point {"type":"Point","coordinates":[longitude, latitude]}.
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificarePoint implements Parcelable {

    private final double latitude;
    private final double longitude;

    public NotificarePoint(JSONObject json) throws JSONException {
        JSONArray coordinates = json.getJSONArray("coordinates");
        longitude = coordinates.getDouble(0);
        latitude = coordinates.getDouble(1);
    }

    public static final Parcelable.Creator<NotificarePoint> CREATOR = new Parcelable.Creator<NotificarePoint>() {
        public NotificarePoint createFromParcel(Parcel in) {
            try {
                return new NotificarePoint(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        public NotificarePoint[] newArray(int size) {
            return new NotificarePoint[size];
        }
    };

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "Point");
        json.put("coordinates", new JSONArray().put(longitude).put(latitude));
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJSONObject().toString());
        } catch (JSONException e) {
            dest.writeString("{}");
        }
    }
}
