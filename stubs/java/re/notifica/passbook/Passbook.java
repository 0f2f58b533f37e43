// Stand-in for the Notificare SDK's pass model (the SDK is not served by any registry): a pass
// with its serial number, the places and beacons it is relevant at, and a web address to show it.
// Parcelled as its JSON.
package re.notifica.passbook;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Passbook implements Parcelable {

    private final JSONObject json;
    private final String serialNumber;

    public Passbook(JSONObject json) throws JSONException {
        this.json = json;
        serialNumber = json.getString("serial");
    }

    public static final Parcelable.Creator<Passbook> CREATOR = new Parcelable.Creator<Passbook>() {
        public Passbook createFromParcel(Parcel in) {
            try {
                return new Passbook(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        public Passbook[] newArray(int size) {
            return new Passbook[size];
        }
    };

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    /**
     * True when the location lies within "maxDistance" metres (100 when absent) of one of the
     * pass's "locations" ({latitude, longitude}).
     */
    public boolean isRelevantAt(Location location) {
        JSONArray locations = json.optJSONArray("locations");
        double maxDistance = json.optDouble("maxDistance", 100);
        float[] result = new float[1];
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject place = locations.optJSONObject(i);
            Location.distanceBetween(place.optDouble("latitude"), place.optDouble("longitude"), location.getLatitude(), location.getLongitude(), result);
            if (result[0] <= maxDistance) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when one of the pass's "beacons" ({major, minor}) has the given major and minor.
     */
    public boolean isRelevantFor(int major, int minor) {
        JSONArray beacons = json.optJSONArray("beacons");
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject beacon = beacons.optJSONObject(i);
            if (beacon.optInt("major", -1) == major && beacon.optInt("minor", -1) == minor) {
                return true;
            }
        }
        return false;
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
