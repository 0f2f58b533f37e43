// Stand-in for the Plot Projects SDK's SentNotification (not served by any registry): the id and
// campaign match id of a geofence notification that was shown.
package com.plotprojects.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class SentNotification implements Parcelable {

    private final String id;
    private final String matchId;

    public SentNotification(String id, String matchId) {
        this.id = id;
        this.matchId = matchId;
    }

    public static final Parcelable.Creator<SentNotification> CREATOR = new Parcelable.Creator<SentNotification>() {
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(in.readString(), in.readString());
        }

        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(matchId);
    }
}
