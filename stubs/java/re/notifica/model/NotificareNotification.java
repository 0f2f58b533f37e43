// Stand-in for the Notificare SDK's notification model (the SDK is not served by any registry):
// parses the notification JSON (id, type, texts, content, actions, attachments) and parcels it
// as that JSON.
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificareNotification implements Parcelable {

    public static final String TYPE_NONE = "re.notifica.notification.None";
    public static final String TYPE_ALERT = "re.notifica.notification.Alert";
    public static final String TYPE_URL = "re.notifica.notification.URL";
    public static final String TYPE_URL_SCHEME = "re.notifica.notification.URLScheme";
    public static final String TYPE_WEB_VIEW = "re.notifica.notification.WebView";
    public static final String TYPE_IMAGE = "re.notifica.notification.Image";
    public static final String TYPE_PASSBOOK = "re.notifica.notification.Passbook";

    private static final List<String> KNOWN_TYPES = Arrays.asList(TYPE_NONE, TYPE_ALERT, TYPE_URL,
            TYPE_URL_SCHEME, TYPE_WEB_VIEW, TYPE_IMAGE, TYPE_PASSBOOK);

    private final JSONObject json;
    private final String notificationId;
    private final String type;
    private final String title;
    private final String message;
    private final List<NotificareContent> content = new ArrayList<>();
    private final List<NotificareAction> actions = new ArrayList<>();
    private final List<NotificareAttachment> attachments = new ArrayList<>();

    public NotificareNotification(JSONObject json) throws JSONException {
        this.json = json;
        notificationId = json.isNull("_id") ? null : json.getString("_id");
        type = json.optString("type", TYPE_NONE);
        title = json.isNull("title") ? null : json.optString("title");
        message = json.optString("message", "");
        JSONArray contentJSON = json.optJSONArray("content");
        for (int i = 0; contentJSON != null && i < contentJSON.length(); i++) {
            content.add(new NotificareContent(contentJSON.getJSONObject(i)));
        }
        JSONArray actionsJSON = json.optJSONArray("actions");
        for (int i = 0; actionsJSON != null && i < actionsJSON.length(); i++) {
            actions.add(new NotificareAction(actionsJSON.getJSONObject(i)));
        }
        JSONArray attachmentsJSON = json.optJSONArray("attachments");
        for (int i = 0; attachmentsJSON != null && i < attachmentsJSON.length(); i++) {
            attachments.add(new NotificareAttachment(attachmentsJSON.getJSONObject(i)));
        }
    }

    public static final Parcelable.Creator<NotificareNotification> CREATOR = new Parcelable.Creator<NotificareNotification>() {
        public NotificareNotification createFromParcel(Parcel in) {
            try {
                return new NotificareNotification(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        public NotificareNotification[] newArray(int size) {
            return new NotificareNotification[size];
        }
    };

    public String getNotificationId() {
        return notificationId;
    }

    public String getType() {
        return type;
    }

    public boolean hasKnownType() {
        return KNOWN_TYPES.contains(type);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public List<NotificareContent> getContent() {
        return content;
    }

    public List<NotificareContent> getContent(String contentType) {
        List<NotificareContent> result = new ArrayList<>();
        for (NotificareContent item : content) {
            if (contentType.equals(item.getType())) {
                result.add(item);
            }
        }
        return result;
    }

    public List<NotificareAction> getActions() {
        return actions;
    }

    public List<NotificareAttachment> getAttachments() {
        return attachments;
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
