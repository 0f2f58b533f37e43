/*
 * Customizes the shared order overview list for this app by replacing the item price binding and
 * adjusting the feedback banners. Each item's PriceLayout is initialized and then filled with the
 * MSRP as the from-price, the minimum euro price as the actual price and the maximum points price.
 * The voucher and product banners keep the base binding and then swap in larger icons.
 */
package com.evvorix.fcframework.shop;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.PriceLayout;

public class OrderOverviewListFragment extends com.evvorix.loyaltyapp.shop.OrderOverviewListFragment {

    @Override
    protected void bindPriceLayout(com.evvorix.loyaltyapp.shop.OrderOverviewListFragment.ViewHolder holder, com.evvorix.loyaltyapp.shop.OrderOverviewListFragment.OrderProduct product) {
        PriceLayout priceLayout = (PriceLayout) holder.itemView.findViewById(R.id.la_shop_order_overview_item_price_layout);
        // init runs before any setter here, whereas the pending-order binding fills its layout
        // without calling it.
        priceLayout.init();
        priceLayout.setFromPrice(product.product.getMsrp());
        priceLayout.setActualPrice(product.product.getMinPriceEuro());
        priceLayout.setPointsPrice(product.product.getMaxPricePoints());
    }

    @Override
    protected void bindVoucherFeedback(TextView feedbackTextView, ImageView feedbackImageView, View backgroundShape) {
        // The base binding runs first so that the image set on the next line replaces any image it
        // assigned.
        super.bindVoucherFeedback(feedbackTextView, feedbackImageView, backgroundShape);
        feedbackImageView.setImageResource(R.drawable.ic_voucher_big);
    }

    @Override
    protected void bindProductFeedbaack(TextView feedbackTextView, ImageView feedbackImageView, View backgroundShape) {
        // Same order as the voucher banner: the base binding runs first and the shop icon
        // overrides its image afterwards.
        super.bindProductFeedbaack(feedbackTextView, feedbackImageView, backgroundShape);
        feedbackImageView.setImageResource(R.drawable.ic_shop_big);
    }

}
