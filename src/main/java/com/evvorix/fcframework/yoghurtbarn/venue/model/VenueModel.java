package com.evvorix.fcframework.yoghurtbarn.venue.model;

/**
 * One Yoghurt Barn venue as VenueController parses it from FC/yoghurtbarn/venue. The list shows
 * the name, and picking a row hands the id back to the caller.
 */
public class VenueModel {
    private final String mId;
    private final String mName;

    public VenueModel(String id, String name, String address, double latitude, double longitude,
                      boolean temporarilyUnavailable, int distance, int geoRegionRadius, boolean isDemo) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
