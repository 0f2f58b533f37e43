/*
 * Customizes the shop product list rows: price binding, a per-row special-deal countdown, and the
 * label stack over the product image. setLabels first binds the discount image, then clears the
 * label container, keeping the special-deal label on special-deal rows, and finally rebuilds one
 * coloured TextView per recognised label key. Each new label is anchored above the special-deal
 * label or above the label added before it, so the labels stack upwards. Countdown runnables are
 * stored on the view holder and posted on the fragment's shared mCountDownHandler.
 */
package com.evvorix.fcframework.shop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.PriceLayout;
import com.evvorix.loyaltyapp.shop.ProductModel;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProductListFragment extends com.evvorix.loyaltyapp.shop.ProductListFragment {

    @Override
    public void bindProductPrice(ProductViewHolder holder, ProductModel product) {
        // The layout is looked up and init is called on every bind, because the same row view is
        // reused for different products.
        PriceLayout priceLayout = (PriceLayout) holder.getItemView().findViewById(R.id.fc_shop_product_list_price_layout);
        priceLayout.init();
        // When equalsMaxEuroPriceToMinEuroPrice is true, the MSRP is shown as a from-price;
        // otherwise only the minimum euro price is set, with the extra true flag.
        if (product.equalsMaxEuroPriceToMinEuroPrice()) {
            priceLayout.setFromPrice(product.getMsrp());
            priceLayout.setActualPrice(product.getMinPriceEuro());
        } else {
            priceLayout.setActualPrice(product.getMinPriceEuro(), true);
        }
        // Unlike the product detail screen, the list shows the minimum points price rather than
        // the maximum.
        priceLayout.setPointsPrice(product.getMinPricePoints());
    }

    @Override
    public void setSpecialDealLabel(ProductViewHolder holder, final Date date) {
        // A null date schedules nothing, so any text already in the countdown view stays as it is.
        if (date != null) {
            final TextView countDownTextView = (TextView) holder.getLabelView().findViewById(R.id.label_special_deal_label);
            // The runnable is stored on the holder, which ties each countdown to its row.
            holder.runnable = new Runnable() {
                @Override
                public void run() {
                    String daysLeft = String.format(new Locale("NL-nl"), "%02d", DateUtils.daysFromNow(date));
                    String hoursLeft = String.format(new Locale("NL-nl"), "%02d", DateUtils.hoursFromNow(date));
                    String minutesLeft = String.format(new Locale("NL-nl"), "%02d", DateUtils.minutesFromNow(date));
                    String secondsLeft = String.format(new Locale("NL-nl"), "%02d", DateUtils.secondsFromNow(date));
                    // For example, days 3, hours 5, minutes 7 and seconds 9 render as "03 <days
                    // text> 05:07:09", with each part padded to two digits by %02d.
                    countDownTextView.setText(String.format("%s %s %s:%s:%s", daysLeft, getString(R.string.la_shop_product_special_deal_days_left), hoursLeft, minutesLeft, secondsLeft));
                    // After the deadline, all fields read zero and the runnable is not reposted,
                    // so the once-per-second loop stops.
                    if (date.getTime() <= System.currentTimeMillis()) {
                        countDownTextView.setText(String.format("%s %s %s:%s:%s", "00", getResources().getString(R.string.la_shop_product_special_deal_days_left), "00", "00", "00"));
                    } else {
                        mCountDownHandler.postDelayed(this, 1000);
                    }
                }
            };
            // The first tick runs one second after binding, not immediately.
            mCountDownHandler.postDelayed(holder.runnable, 1000);
        }
    }

    @Override
    public void setLabels(Map<String, String> labels, ProductViewHolder holder) {
        // The discount image is looked up in the holder's image container, while the text labels
        // go into the nested label layout found below.
        ViewGroup labelLayout = holder.getImageViewHolderView();
        bindDiscountLabels(labelLayout, labels);
        ViewGroup actualLabelLayout = (ViewGroup) labelLayout.findViewById(R.id.fc_product_list_label_layout);
        // Special deal items keep their special deal label; all other labels are rebuilt
        if (holder.getItemViewType() == VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW) {
            // The views to remove are collected first, because removing children while iterating
            // by index would shift later children and skip some of them.
            List<View> views = new ArrayList<>();
            for (int counter = 0; counter < actualLabelLayout.getChildCount(); counter++) {
                View currentView = actualLabelLayout.getChildAt(counter);
                if (currentView.getId() != R.id.label_special_deal) {
                    views.add(currentView);
                }
            }
            for (View view : views) {
                actualLabelLayout.removeView(view);
            }
        } else {
            // Other rows have no special-deal label to keep, so the container is emptied
            // completely.
            actualLabelLayout.removeAllViews();
        }
        // Runs after the cleanup, so bindLabels can tell from the presence of the special-deal
        // view whether to anchor above it.
        bindLabels(actualLabelLayout, labels);
    }

    /**
     * If the key is missing, the image is cleared; if it is present with an empty URL, the
     * previous image is left in place.
     */
    protected void bindDiscountLabels(ViewGroup labelLayout, Map<String, String> labels) {
        NetworkImageView discountImage = (NetworkImageView) labelLayout.findViewById(R.id.fc_product_list_label_discount);
        if (labels.containsKey("discount")) {
            String url = labels.get("discount");
            if (!TextUtils.isEmpty(url)) {
                discountImage.setImageUrl(url, RequestManager.getImageLoader(getActivity()));
            }
        } else {
            discountImage.setImageDrawable(null);
        }
    }

    /**
     * Labels are added in the map's iteration order, and that order decides which label ends up
     * lowest in the stack.
     */
    protected void bindLabels(ViewGroup labelLayout, Map<String, String> labels) {
        // -1 marks that no label has been added yet in this call.
        int recentViewId = -1;
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            TextView tv;
            int textColor;
            int bgColor;
            // The key is lower-cased, so "New" and "NEW" both match the "new" case.
            String key = entry.getKey().toLowerCase();
            String value = entry.getValue();
            Context context = labelLayout.getContext();
            // The attributes are obtained once per entry and recycled on every path, including the
            // skip path for unknown keys.
            TypedArray styledAttributes = context.obtainStyledAttributes(R.style.Fc_Shop_Product_List_LabelLayoutStyle, R.styleable.ProductListFragment);
            switch (key) {
                case "new":
                    bgColor = styledAttributes.getColor(R.styleable.ProductListFragment_new_bg_color, 0);
                    textColor = styledAttributes.getColor(R.styleable.ProductListFragment_new_font_color, 0);
                    break;
                case "temporary":
                    bgColor = styledAttributes.getColor(R.styleable.ProductListFragment_temporary_bg_color, 0);
                    textColor = styledAttributes.getColor(R.styleable.ProductListFragment_temporary_font_color, 0);
                    break;
                case "stock":
                    bgColor = styledAttributes.getColor(R.styleable.ProductListFragment_stock_bg_color, 0);
                    textColor = styledAttributes.getColor(R.styleable.ProductListFragment_stock_font_color, 0);
                    break;
                case "soldout":
                    bgColor = styledAttributes.getColor(R.styleable.ProductListFragment_soldout_bg_color, 0);
                    textColor = styledAttributes.getColor(R.styleable.ProductListFragment_soldout_font_color, 0);
                    break;
                case "tempsoldout":
                    bgColor = styledAttributes.getColor(R.styleable.ProductListFragment_tempsoldout_bg_color, 0);
                    textColor = styledAttributes.getColor(R.styleable.ProductListFragment_tempsoldout_font_color, 0);
                    break;
                // Keys such as "discount" that are not listed here produce no TextView; they are
                // skipped after recycling.
                default:
                    styledAttributes.recycle();
                    continue;
            }
            styledAttributes.recycle();

            // The label style comes from the ContextThemeWrapper, while the colours read above are
            // applied directly to the view.
            tv = new TextView(new ContextThemeWrapper(getContext(), R.style.Fc_Shop_Product_List_LabelStyle), null, 0);
            tv.setText(value);
            tv.setTextColor(textColor);
            tv.setBackgroundDrawable(new ColorDrawable(bgColor));

            // Stack each label above the special deal label or the previously added label
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // While a special deal label is present, the first label is anchored directly above it
            // and each later label above the previous label.
            boolean specialDealAdded = labelLayout.findViewById(R.id.label_special_deal) != null;
            // The first label with no special-deal view present sits at the bottom of the
            // container.
            if (recentViewId == -1 && !specialDealAdded) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                if (recentViewId == -1) {
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.label_special_deal);
                } else {
                    layoutParams.addRule(RelativeLayout.ABOVE, recentViewId);
                }
            }
            // A fresh id is generated for each label so that the next label can anchor itself
            // ABOVE this one.
            recentViewId = Utils.generateViewId();
            tv.setId(recentViewId);
            labelLayout.addView(tv, layoutParams);
        }
    }

}
