package com.evvorix.loyaltyapp.imagerecognition;

/**
 * An image recognition campaign: its id and where its Vuforia data set (the .xml and .dat files)
 * can be downloaded.
 */
public class CampaignModel {
    private final String mId;
    private final String mDataSetXmlUrl;
    private final String mDataSetDatUrl;

    public CampaignModel(String id, String dataSetName, String dataSetXmlUrl, String dataSetDatUrl, String subject, String message) {
        mId = id;
        mDataSetXmlUrl = dataSetXmlUrl;
        mDataSetDatUrl = dataSetDatUrl;
    }

    public String getId() {
        return mId;
    }

    public String getDataSetXmlUrl() {
        return mDataSetXmlUrl;
    }

    public String getDataSetDatUrl() {
        return mDataSetDatUrl;
    }
}
