/*
 * Holds one content item of a notification: a type string plus a payload kept as either a
 * JSONObject or a plain string. It is built from JSON or from a Parcel and can be written back to
 * both forms. The Parcel form always flattens the payload to text, and reading it back restores a
 * JSONObject whenever that text parses as one.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareContent implements Parcelable {
    private static String TYPE_KEY = "type";
    private static String DATA_KEY = "data";

    /**
     * Known type identifiers; nothing in this class checks type against them, so any string from
     * the JSON is accepted.
     */
    public static final String CONTENT_TYPE_HTML = "re.notifica.content.HTML";

    public static final String CONTENT_TYPE_GIF = "re.notifica.content.GIF";

    public static final String CONTENT_TYPE_JPEG = "re.notifica.content.JPEG";

    public static final String CONTENT_TYPE_PNG = "re.notifica.content.PNG";

    public static final String CONTENT_TYPE_URL = "re.notifica.content.URL";

    public static final String CONTENT_TYPE_MP4 = "re.notifica.content.MP4";

    public static final String CONTENT_TYPE_HTML5_VIDEO = "re.notifica.content.HTML5Video";

    public static final String CONTENT_TYPE_VIMEO = "re.notifica.content.Vimeo";

    public static final String CONTENT_TYPE_YOU_TUBE = "re.notifica.content.YouTube";

    public static final String CONTENT_TYPE_MARKER = "re.notifica.content.Marker";

    public static final String CONTENT_TYPE_GOOGLE_PLAY_DETAILS = "re.notifica.content.GooglePlayDetails";

    public static final String CONTENT_TYPE_GOOGLE_PLAY_DEVELOPER = "re.notifica.content.GooglePlayDeveloper";

    public static final String CONTENT_TYPE_GOOGLE_PLAY_SEARCH = "re.notifica.content.GooglePlaySearch";

    public static final String CONTENT_TYPE_GOOGLE_PLAY_COLLECTION = "re.notifica.content.GooglePlayCollection";

    public static final String CONTENT_TYPE_TEXT = "re.notifica.content.Text";

    public static final String CONTENT_TYPE_SWITCH = "re.notifica.content.Switch";

    public static final String CONTENT_TYPE_SLIDER = "re.notifica.content.Slider";

    public static final String CONTENT_TYPE_PICKER = "re.notifica.content.Picker";

    public static final String CONTENT_TYPE_STEPPER = "re.notifica.content.Stepper";

    public static final String CONTENT_TYPE_DATE_PICKER = "re.notifica.content.DatePicker";

    public static final String CONTENT_TYPE_TEXT_FIELD = "re.notifica.content.TextField";

    public static final String CONTENT_TYPE_TEXT_VIEW = "re.notifica.content.TextView";

    private String type;
    /**
     * Either a JSONObject or a String, so callers of getData must check which one they received.
     */
    private Object data;

    public NotificareContent(JSONObject json) throws JSONException {
        if (json.isNull("type")) {
            throw new JSONException("invalid content json value");
        }

        type = json.getString("type");
        // An object payload stays a JSONObject; any other value, including a number or an array,
        // is kept as its string form.
        data = json.optJSONObject("data");
        if (data == null) { data = json.optString("data"); }
    }

    public NotificareContent(Parcel in) {
        Bundle data = in.readBundle(NotificareContent.class.getClassLoader());
        type = data.getString(TYPE_KEY);
        // data is parcelled as a string; restore it as JSON when it parses
        try {
            // A string payload that is itself valid object text therefore comes back as a
            // JSONObject and not as the original String.
            this.data = new JSONObject(data.getString(DATA_KEY));
        } catch (JSONException e) {
            this.data = data.getString(DATA_KEY);
        }
    }

    public static Parcelable.Creator<NotificareContent> CREATOR = new Parcelable.Creator<NotificareContent>() {
        public NotificareContent[] newArray(int size) {
            return new NotificareContent[size];
        }

        public NotificareContent createFromParcel(Parcel in) {
            return new NotificareContent(in);
        }
    };

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getType());
        // Writes the payload as it is held, either as a nested object or as a string.
        json.put("data", getData());
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        data.putString(TYPE_KEY, getType());
        // toString turns a JSONObject into its JSON text, which the Parcel constructor parses back
        // into an object.
        data.putString(DATA_KEY, getData().toString());
        dest.writeBundle(data);
    }
}
