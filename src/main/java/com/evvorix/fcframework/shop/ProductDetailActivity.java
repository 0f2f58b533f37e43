/*
 * Customizes the product detail screen in two places: the special-deal countdown and the price
 * area. The countdown reuses the handler and runnable fields inherited from the base activity and
 * reposts itself every second until the deal date has passed. The price binding chooses between a
 * from/actual price pair and a flagged actual price, shows the maximum points price, and loads a
 * discount image from the product's "discount" label.
 */
package com.evvorix.fcframework.shop;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.PriceLayout;
import com.evvorix.loyaltyapp.shop.ProductModel;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.Date;

public class ProductDetailActivity extends com.evvorix.loyaltyapp.shop.ProductDetailActivity {

    @Override
    protected void bindSpecialDealLayout(Date specialDealInDate) {
        // A null date means there is no deal, and the layout's visibility is left as it was.
        if (specialDealInDate != null) {
            mSpecialDealLayout.setVisibility(View.VISIBLE);
            final TextView specialDealLabel = (TextView) mSpecialDealLayout.findViewById(R.id.shop_product_special_deal_label);
            // Kept in the inherited field so that the same runnable instance is the one posted on
            // mCountDownHandler.
            mCountDownRunnable = new Runnable() {
                @Override
                public void run() {
                    // The label is always written first, so on the tick that reaches the deadline
                    // it is immediately overwritten with zeros below.
                    String daysLeft = String.format("%02d", DateUtils.daysFromNow(specialDealInDate));
                    specialDealLabel.setText(getResources().getString(R.string.shop_product_detail_special_deal_time_left, daysLeft, DateUtils.timeFromNow(specialDealInDate)));
                    // Once the deadline has passed, the label is pinned to all zeros and nothing
                    // is reposted, which ends the loop.
                    if (specialDealInDate.getTime() <= System.currentTimeMillis()) {
                        specialDealLabel.setText(getResources().getString(R.string.shop_product_detail_special_deal_time_left, "00", "00:00:00"));
                    } else {
                        mCountDownHandler.postDelayed(this, 1000);
                    }
                }
            };
            // The first update comes after one second, so until then the label keeps the text from
            // its layout.
            mCountDownHandler.postDelayed(mCountDownRunnable, 1000);
        }
    }

    @Override
    protected void bindPriceLayout(ProductModel product) {
        PriceLayout priceLayout = (PriceLayout) findViewById(R.id.fc_shop_product_detail_price_layout);
        NetworkImageView discount = (NetworkImageView) findViewById(R.id.fc_shop_product_detail_discount_image_view);
        // When equalsMaxEuroPriceToMinEuroPrice is true, the MSRP is shown as a from-price;
        // otherwise only the minimum euro price is set, with the extra true argument.
        if (product.equalsMaxEuroPriceToMinEuroPrice()) {
            priceLayout.setFromPrice(product.getMsrp());
            priceLayout.setActualPrice(product.getMinPriceEuro());
        } else {
            priceLayout.setActualPrice(product.getMinPriceEuro(), true);
        }
        priceLayout.setPointsPrice(product.getMaxPricePoints());
        // The image is loaded only when the label exists and its URL is non-empty; in every other
        // case the discount view is left untouched.
        if (product.hasLabelByKey("discount")) {
            String imageUrl = product.getLabelByKey("discount");
            if (!TextUtils.isEmpty(imageUrl)) {
                discount.setImageUrl(imageUrl, RequestManager.getImageLoader(this));
            }
        }
    }
}
