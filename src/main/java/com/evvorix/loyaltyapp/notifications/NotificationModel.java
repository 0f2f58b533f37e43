/*
 * Holds a notification: a message from MessageModel plus a media type, four detail strings and a
 * label value, passed between components as a Parcel. writeToParcel and the Parcel constructor
 * must agree on the field order. That order is the seven base values, the type, the four detail
 * strings, the media URL list with -1 marking null, the claims left, and the label value. A type
 * read from a Parcel is reduced to NONE, IMAGE, VIDEO or REWARD, while the public constructor
 * stores whatever it is given.
 */
package com.evvorix.loyaltyapp.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;

public class NotificationModel extends MessageModel implements Parcelable {
  public static final int NONE = 0;
  public static final int IMAGE = 1;
  public static final int VIDEO = 2;
  public static final int REWARD = 3;
  /**
   * Values grouped by the GeofenceType and ImageRecognitionType annotations below.
   */
  public static final String GEOFENCE_CLAIMED = "geofenceClaimed";
  public static final String GEOFENCE_UNCLAIMED = "geofenceUnclaimed";
  public static final String IMAGERECOGNITION_CLAIMED = "imageRecognitionClaimed";
  public static final String IMAGERECOGNITION_UNCLAIMED = "imageRecognitionUnclaimed";
  public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
    @Override
    public NotificationModel createFromParcel(Parcel source) {
      return new NotificationModel(source);
    }

    @Override
    public NotificationModel[] newArray(int size) {
      return new NotificationModel[size];
    }
  };
  private static final String TAG = NotificationModel.class.getSimpleName();
  private int mType;
  private String mDetailMessage;
  private String mDetailTitle;
  private String mDetailInternalLinkType;
  private String mDetailInternalLink;

  public NotificationModel(String id, String title, String thumbUrl, Date dateTime, String internalLink, String internalLinkType, String message, int type, String detailMessage, String detailTitle, String detailInternalLinkType, String detailInternalLink, ArrayList<String> mediaUrls, int claimsLeft, String labelvalue) {
    // The base constructor takes message, link type and link before the date, an order that
    // differs from this constructor's parameters.
    super(id, title, thumbUrl, message, internalLinkType, internalLink, dateTime, mediaUrls, claimsLeft);
    mType = type;
    mDetailMessage = detailMessage;
    mDetailTitle = detailTitle;
    mDetailInternalLinkType = detailInternalLinkType;
    mDetailInternalLink = detailInternalLink;
    setLabelValue(labelvalue);
  }

  /**
   * The base constructor has to read the seven leading values: id, title, thumb URL, date, link,
   * link type and message. Next come the type, the four detail strings, the media list, the
   * claims left and the label value.
   */
  public NotificationModel(Parcel in) {
    super(in);
    // Goes through setType, so any value other than IMAGE, VIDEO or REWARD comes back as NONE.
    setType(in.readInt());
    mDetailMessage = (String) in.readValue(String.class.getClassLoader());
    mDetailTitle = (String) in.readValue(String.class.getClassLoader());
    mDetailInternalLinkType = (String) in.readValue(String.class.getClassLoader());
    mDetailInternalLink = (String) in.readValue(String.class.getClassLoader());
    // Size -1 leaves the media list as the base class set it, 0 gives an empty list, and 2 reads
    // two strings.
    int mediaUrlSize = in.readInt();
    if (mediaUrlSize != -1) {
      setMediaUrlList(new ArrayList<>(mediaUrlSize));
      for (int i = 0; i < mediaUrlSize; i++) {
        getMediaUrlList().add((String) in.readValue(String.class.getClassLoader()));
      }
    }
    setClaimsLeft(in.readInt());
    setLabelValue((String) in.readValue(String.class.getClassLoader()));
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue is used for the strings so that null values round-trip through the Parcel.
    dest.writeValue(getId());
    dest.writeValue(getTitle());
    dest.writeValue(getThumbUrl());
    // Stored as epoch milliseconds; a null date throws here.
    dest.writeLong(getDateTime().getTime());
    dest.writeValue(getInternalLink());
    dest.writeValue(getInternalLinkType());
    dest.writeValue(getMessage());
    dest.writeInt(mType);
    dest.writeValue(mDetailMessage);
    dest.writeValue(mDetailTitle);
    dest.writeValue(mDetailInternalLinkType);
    dest.writeValue(mDetailInternalLink);
    if (getMediaUrlList() == null) {
      // Written as -1 so the reader can tell a null list from an empty one.
      dest.writeInt(-1);
    } else {
      dest.writeInt(getMediaUrlList().size());
      for (String url : getMediaUrlList()) {
        dest.writeValue(url);
      }
    }
    dest.writeInt(getClaimsLeft());
    dest.writeValue(getLabelValue());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public int getType() {
    return mType;
  }

  /**
   * Any unknown value falls to NONE, so a bad parcel value cannot produce a type outside the
   * MediaType set.
   */
  private void setType(int type) {
    switch (type) {
      case IMAGE:
        mType = IMAGE;
        break;
      case VIDEO:
        mType = VIDEO;
        break;
      case REWARD:
        mType = REWARD;
        break;
      case NONE:
      default: {
        mType = NONE;
      }
      break;
    }
  }

  public String getDetailMessage() {
    return mDetailMessage;
  }

  public String getDetailTitle() {
    return mDetailTitle;
  }

  public String getDetailInternalLinkType() {
    return mDetailInternalLinkType;
  }

  public String getDetailInternalLink() {
    return mDetailInternalLink;
  }

  /**
   * Source-retention annotations exist only for compile-time checks of constant use; nothing is
   * kept at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  @StringDef({GEOFENCE_CLAIMED, GEOFENCE_UNCLAIMED})
  public @interface GeofenceType {
  }

  @Retention(RetentionPolicy.SOURCE)
  @StringDef({IMAGERECOGNITION_CLAIMED, IMAGERECOGNITION_UNCLAIMED})
  public @interface ImageRecognitionType {
  }

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({NONE, IMAGE, VIDEO, REWARD})
  public @interface MediaType {
  }
}
