// Stand-in for the Plot Projects SDK's FilterableNotification (not served by any registry): a
// geofence notification before it is shown: its id, the id of the campaign match, the message,
// the campaign's data string and the small icon to show it with.
package com.plotprojects.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterableNotification implements Parcelable {

    private final String id;
    private final String matchId;
    private final String message;
    private final String data;
    private int smallIcon;

    public FilterableNotification(String id, String matchId, String message, String data) {
        this.id = id;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
    }

    private FilterableNotification(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
        smallIcon = in.readInt();
    }

    public static final Parcelable.Creator<FilterableNotification> CREATOR = new Parcelable.Creator<FilterableNotification>() {
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public int getNotificationSmallIcon() {
        return smallIcon;
    }

    public void setNotificationSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(matchId);
        dest.writeString(message);
        dest.writeString(data);
        dest.writeInt(smallIcon);
    }
}
