/*
 * Holds one banner as parsed from the server: its id, image URL, internal link and link type, its
 * type and a map of extra string values. It travels between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must keep the same field order, with the misc
 * map written last as a count followed by key/value pairs. The setters are private, so values come
 * in through the constructors, although the fields are public.
 */
package com.evvorix.loyaltyapp.banners;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class BannerModel implements Parcelable {

    /**
     * Required by Parcelable, and delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<BannerModel> CREATOR = new Parcelable.Creator<BannerModel>() {

        @Override
        public BannerModel createFromParcel(Parcel in) {
            return new BannerModel(in);
        }

        @Override
        public BannerModel[] newArray(int size) {
            return new BannerModel[size];
        }
    };
    public String id;
    public String imageUrl;
    public String internalLinkType;
    public String internalLink;
    public String type;
    /**
     * Extra values keyed by name. Nested JSON objects arrive here as their JSON text.
     */
    public HashMap<String, String> misc;

    public BannerModel() {
        super();
    }

    public BannerModel(String id, String imgUrl, String internalLinkType, String internalLink, String type, HashMap<String, String> misc) {
        super();

        setId(id);
        setImageUrl(imgUrl);
        setInternalLinkType(internalLinkType);
        setInternalLink(internalLink);
        setType(type);

        setMisc(misc);
    }

    /**
     * Reads in exactly the order writeToParcel writes. The five strings use readValue, so a null
     * written as a value comes back as null, and the misc map is read last.
     */
    private BannerModel(Parcel in) {
        this.id = (String) in.readValue(String.class.getClassLoader());
        this.imageUrl = (String) in.readValue(String.class.getClassLoader());
        this.internalLinkType = (String) in.readValue(String.class.getClassLoader());
        this.internalLink = (String)  in.readValue(String.class.getClassLoader());
        this.type = (String)  in.readValue(String.class.getClassLoader());
        this.misc = readMap(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(imageUrl);
        dest.writeValue(internalLinkType);
        dest.writeValue(internalLink);
        dest.writeValue(type);
        // Must stay last, matching readMap in the Parcel constructor.
        writeMap(dest, misc);
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getInternalLinkType() {
        return internalLinkType;
    }

    private void setInternalLinkType(String internalLinkType) {
        this.internalLinkType = internalLinkType;
    }

    public String getInternalLink() {
        return internalLink;
    }

    private void setInternalLink(String internalLink) {
        this.internalLink = internalLink;
    }

    public String getType() {
        return type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public HashMap<String, String> getMisc() {
        return misc;
    }

    /**
     * Checks only for the key; its value is not read.
     */
    public boolean hasSpecialDealOffline(){
        return getMisc().containsKey("specialDealOffline");
    }

    private void setMisc(HashMap<String, String> misc) {
        this.misc = misc;
    }

    /**
     * Writes the entry count and then each key and value. A null map is written as count 0, so
     * after a round trip misc is an empty map rather than null. Values go through writeValue,
     * which keeps null values.
     */
    public void writeMap(Parcel dest, HashMap<String, String> map) {
        if(map == null) dest.writeInt(0);
        else {
            dest.writeInt(map.size());
            for(Map.Entry<String, String> entry : map.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeValue(entry.getValue());
            }
        }
    }

    private HashMap<String, String> readMap(Parcel src) {
        int mapSize = src.readInt();
        // The count read first doubles as the initial capacity.
        HashMap<String, String> map = new HashMap<>(mapSize);
        for(int i = 0; i < mapSize; i++) {
            String key = src.readString();
            String val = (String) src.readValue(String.class.getClassLoader());
            map.put(key, val);
        }
        return map;
    }

    /**
     * String values for a banner's type. SOURCE retention means the annotation is dropped at
     * compile time, and only the constants remain usable.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IBannerType {
        String APPBANNER = "AppBanner";
        String SMARTBANNERCTA = "cta";
        String SMARTBANNERPRODUCT = "SmartBannerProduct";
        String SMARTBANNERSAVERBOOK = "SmartBannerSaverBook";
    }
}
