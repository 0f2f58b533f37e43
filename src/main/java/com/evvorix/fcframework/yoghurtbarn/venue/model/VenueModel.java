package com.evvorix.fcframework.yoghurtbarn.venue.model;

/**
 * One Yoghurt Barn venue as VenueController parses it from FC/yoghurtbarn/venue. The list shows
 * the name, and picking a row hands the id back to the caller.
 */
public class VenueModel {
    private final String mId;
    private final String mName;
    private final String mAddress;
    private final double mLatitude;
    private final double mLongitude;
    private final boolean mTemporarilyUnavailable;
    private final int mDistance;
    private final int mGeoRegionRadius;
    private final boolean mIsDemo;

    public VenueModel(String id, String name, String address, double latitude, double longitude,
                      boolean temporarilyUnavailable, int distance, int geoRegionRadius, boolean isDemo) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatitude = latitude;
        mLongitude = longitude;
        mTemporarilyUnavailable = temporarilyUnavailable;
        mDistance = distance;
        mGeoRegionRadius = geoRegionRadius;
        mIsDemo = isDemo;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
