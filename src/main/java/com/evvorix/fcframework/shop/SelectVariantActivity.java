/*
 * Customizes the variant picker rows: the name, the discount image and a points-affordability
 * check. bindPrice converts the points balance and the variant's minimum points price by the same
 * 0.01 factor and passes both to the custom view holder. For a logged-in account, the holder
 * disables the row and shows a warning when the balance is below the price. createNewViewHolder
 * supplies that holder type, which bindPrice's cast relies on.
 */
package com.evvorix.fcframework.shop;

import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.shop.ProductModel;
import com.evvorix.stdlib.volley.RequestManager;

public class SelectVariantActivity extends com.evvorix.loyaltyapp.shop.SelectVariantActivity {

    @Override
    protected void bindVariantViewHolder(ViewHolder holder, int position) {
        super.bindVariantViewHolder(holder, position);
        // The name comes from the next list entry, so the last position has no entry to read; for
        // example, with size 3 and position 2, 3 >= 3 and the base binding stays as it is.
        if (position + 1 >= mProductList.size()) {
            return;
        }
        ProductModel productModel = mProductList.get(position + 1);
        holder.mNameTextView.setText(String.format("%s", productModel.getName()));
    }

    @Override
    protected void bindLabels(ViewHolder holder, ProductModel product) {
        super.bindLabels(holder, product);
        // Unlike the product screens, the URL is passed to the image view without an emptiness
        // check.
        if (product.hasLabelByKey("discount")) {
            NetworkImageView discount = (NetworkImageView) holder.itemView.findViewById(R.id.fc_shop_select_variant_item_image_view);
            discount.setImageUrl(product.getLabelByKey("discount"), RequestManager.getImageLoader(this));
        }

    }

    @Override
    protected void bindPrice(ViewHolder holder, ProductModel product) {
        super.bindPrice(holder, product);
        // Both values are scaled by the same factor, so the comparison gives the same result as
        // comparing the raw counts.
        float sum = MenuCountItemHelper.getCount(this, MenuCountItemHelper.POINTS) * 0.01f;
        float price = product.getMinPricePoints() * 0.01f;
        // This cast holds because createNewViewHolder below creates only FCVariantViewHolder
        // instances.
        FCVariantViewHolder fcVariantViewHolder = (FCVariantViewHolder) holder;
        fcVariantViewHolder.checkForInvalidPointsMessage(price, sum);
    }

    @Override
    protected ViewHolder createNewViewHolder(View view) {
        return new FCVariantViewHolder(view);
    }

    protected class FCVariantViewHolder extends com.evvorix.loyaltyapp.shop.SelectVariantActivity.ViewHolder {

        TextView mFCInvalidPointsMessage;

        FCVariantViewHolder(View itemView) {
            super(itemView);
            mFCInvalidPointsMessage = (TextView) itemView.findViewById(R.id.fc_shop_select_variant_item_price_points_invalid);
        }

        void checkForInvalidPointsMessage(float itemPrice, float accountSum) {
            // For example, a balance of 500 and a price of 700 give 5.0 - 7.0 = -2.0, so the row
            // is disabled and the message is shown.
            float sum = accountSum - itemPrice;
            // When no one is logged in, neither clickability nor the message is touched, so a
            // recycled row keeps its previous state.
            if (Account.isLoggedIn(SelectVariantActivity.this)) {
                // A balance that covers the price exactly still allows the variant.
                if (sum < 0) {
                    itemView.setClickable(false);
                    mFCInvalidPointsMessage.setVisibility(View.VISIBLE);
                } else {
                    itemView.setClickable(true);
                    mFCInvalidPointsMessage.setVisibility(View.GONE);
                }
            }
        }
    }
}
