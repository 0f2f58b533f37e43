// Stand-in for the Notificare SDK's notification action model (the SDK is not served by any
// registry): label, type (the handler class in re.notifica.action), target and the camera and
// keyboard flags of one action of a notification.
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareAction implements Parcelable {

    public static final String ACTION_TYPE_CALLBACK = "re.notifica.action.Callback";

    private final String label;
    private final String type;
    private final String target;
    private final boolean camera;
    private final boolean keyboard;

    public NotificareAction(JSONObject json) throws JSONException {
        label = json.getString("label");
        type = json.getString("type");
        target = json.isNull("target") ? null : json.optString("target");
        camera = json.optBoolean("camera", false);
        keyboard = json.optBoolean("keyboard", false);
    }

    private NotificareAction(Parcel in) {
        label = in.readString();
        type = in.readString();
        target = in.readString();
        camera = in.readInt() == 1;
        keyboard = in.readInt() == 1;
    }

    public static final Parcelable.Creator<NotificareAction> CREATOR = new Parcelable.Creator<NotificareAction>() {
        public NotificareAction createFromParcel(Parcel in) {
            return new NotificareAction(in);
        }

        public NotificareAction[] newArray(int size) {
            return new NotificareAction[size];
        }
    };

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public boolean getCamera() {
        return camera;
    }

    public boolean getKeyboard() {
        return keyboard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(type);
        dest.writeString(target);
        dest.writeInt(camera ? 1 : 0);
        dest.writeInt(keyboard ? 1 : 0);
    }
}
