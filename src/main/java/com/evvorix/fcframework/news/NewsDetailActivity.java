/*
 * Overrides the news detail link button. Items without an internal link type hide it, and the
 * others get a view label and a click handler. A click records a UI interaction with the item
 * title, opens the internal link through NavigationHelper, and then sends an in-store measurement
 * tagged with the news item id through GeofenceMeasurementController.
 */
package com.evvorix.fcframework.news;

import android.text.TextUtils;
import android.view.View;

import com.evvorix.fcframework.geofencemeasurement.GeofenceMeasurementController;
import com.evvorix.fcframework.geofencemeasurement.GeofenceMeasurementModel;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.news.NewsModel;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;

public class NewsDetailActivity extends com.evvorix.loyaltyapp.news.NewsDetailActivity {
    @Override
    protected void initLinkButton(final NewsModel newsItem) {
        // TextUtils.isEmpty is true for both null and empty, so a link without a type is never
        // offered.
        if (TextUtils.isEmpty(newsItem.getInternalLinkType())) {
            mLinkButton.setVisibility(View.GONE);
        } else {
            mLinkButton.setText(R.string.la_news_detail_view);
            mLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MeasureFactory.uiInteraction(NewsDetailActivity.this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_news_view___button, newsItem.getTitle());

                    // Navigation is requested before the measurement is built, so the link is
                    // opened even if building or sending the measurement goes wrong.
                    NavigationHelper.openInternalLink(NewsDetailActivity.this, newsItem.getInternalLinkType(),
                            newsItem.getInternalLink());

					GeofenceMeasurementController geofenceMeasurementController = new GeofenceMeasurementController(com.evvorix.fcframework.news.NewsDetailActivity.this);

                    HashMap<String, String> meta = new HashMap<String, String>();
                    // The id comes from the parent activity's mNewsItemId, not from newsItem, and
                    // it is the only meta entry.
                    meta.put("newsItemId", mNewsItemId);

                    GeofenceMeasurementModel measurementModel = new GeofenceMeasurementModel();
                    measurementModel.event = "newsItemCTAClick";
                    measurementModel.meta = meta;
                    // The timestamp is the click time in milliseconds since the epoch.
                    measurementModel.timestamp = System.currentTimeMillis();

                    // Both listener callbacks are empty, so the user never sees whether the
                    // measurement succeeded or failed.
                    geofenceMeasurementController.instoreMeasurement(measurementModel,
                            new GeofenceMeasurementController.InstoreMeasurementListener() {
                                @Override
                                public void onCompleted() {}

                                @Override
                                public void onFailed(String errorMessage) {}
                            });

                }
            });
        }
    }
}
