/*
 * Overrides the pending-order item binding so that each row's PriceLayout shows the MSRP as the
 * from-price, the minimum euro price as the actual price and the maximum points price, with no
 * init call before the setters.
 */
package com.evvorix.fcframework.shop;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.PriceLayout;
import com.evvorix.loyaltyapp.shop.ProductModel;

public class PendingOrderFragment extends com.evvorix.loyaltyapp.shop.PendingOrderFragment {

    @Override
    protected void bindPriceLayout(com.evvorix.loyaltyapp.shop.PendingOrderFragment.ViewHolder holder, ProductModel product) {
        PriceLayout priceLayout = (PriceLayout) holder.getView().findViewById(R.id.la_shop_order_pending_item_price_layout);
        // The row view comes from holder.getView() and not from itemView as in the order overview
        // list.
        priceLayout.setFromPrice(product.getMsrp());
        priceLayout.setActualPrice(product.getMinPriceEuro());
        priceLayout.setPointsPrice(product.getMaxPricePoints());
    }
}
