/*
 * Shows an assortment list in a RecyclerView, with a plain image row for ordinary entries and a
 * row with name and link for brand entries. The adapter picks the row type from the model class at
 * each position. onBindViewHolder only stores the model in the holder, and the image and text are
 * applied later in loadImage when the row is attached to the window. Taps go through the holder's
 * shared listener to the AssortmentClickListener given at construction, and loadNewdata swaps in a
 * whole new list.
 */
package com.evvorix.fcframework.assortment.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.model.AssortmentBrandModel;
import com.evvorix.fcframework.assortment.model.AssortmentList;
import com.evvorix.fcframework.assortment.model.AssortmentModel;
import com.evvorix.stdlib.volley.RequestManager;

public class AssortmentCategoryAdapter extends RecyclerView.Adapter<AssortmentCategoryAdapter.AssortmentCategoryItem> {

    /**
     * Holds one row's model; T lets the brand subclass read its model as AssortmentBrandModel
     * through getModel.
     */
    protected class AssortmentCategoryItem<T extends AssortmentModel> extends RecyclerView.ViewHolder {

        /**
         * Shared by the image and, depending on the row, the whole row view; it reports the model
         * the holder holds at click time, so it stays correct after the holder is rebound.
         */
        protected View.OnClickListener itemListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClick(mModel);
            }
        };

        private NetworkImageView mImage;
        private T mModel;

        public AssortmentCategoryItem(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.assortment_category_item_image);
            // The image is always clickable; loadImage decides whether the rest of the row is too.
            mImage.setOnClickListener(itemListener);
        }

        protected T getModel() {
            return mModel;
        }

        public void setData(T model) {
            mModel = model;
        }

        public void loadImage() {
            ImageLoader loader = RequestManager.getImageLoader(itemView.getContext());
            // With a URL, clicks come only from the image; with an empty URL the image is cleared
            // and the whole row takes the click instead, so a row without a picture can still be
            // tapped.
            if (!mModel.getmImageUrl().equals("")) {
                mImage.setImageUrl(mModel.getmImageUrl(), loader);
                itemView.setOnClickListener(null);
            } else {
                mImage.setImageUrl(null, loader);
                itemView.setOnClickListener(itemListener);
            }
        }
    }

    protected class AssortmentBrandHolder extends AssortmentCategoryItem<AssortmentBrandModel> {
        private TextView mTitle, mLink;

        public AssortmentBrandHolder(View view) {
            super(view);
            view.setOnClickListener(itemListener);
            mTitle = view.findViewById(R.id.assortment_category_item_name);
            mLink = view.findViewById(R.id.assortment_category_item_link);
        }

        @Override
        public void loadImage() {
            super.loadImage();
            // Brand rows stay clickable as a whole, even when the base call has just removed the
            // row listener because an image URL was set.
            itemView.setOnClickListener(itemListener);
            mTitle.setText(getModel().getName());
            // String.replace removes every occurrence, not only a leading one, so the link is
            // shown without its scheme.
            String replacedString = getModel().getBrandUrl().replace("http://", "");
            replacedString = replacedString.replace("https://", "");
            mLink.setText(replacedString);
        }
    }

    public interface AssortmentClickListener {
        public void onClick(AssortmentModel assortment);
    }

    private AssortmentClickListener mListener;

    private AssortmentList mAssortmentList;

    public AssortmentCategoryAdapter(AssortmentList model, AssortmentClickListener listener) {
        mAssortmentList = model;
        mListener = listener;
    }

    public AssortmentCategoryAdapter(AssortmentClickListener listener) {
        mAssortmentList = new AssortmentList();
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks brand entries and 0 every other entry; onCreateViewHolder must use the same
        // numbers.
        return mAssortmentList.getCategoryById(position) instanceof AssortmentBrandModel ? 1 : 0;
    }

    @Override
    public AssortmentCategoryItem onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.assortment_category_item, parent, false);
            return new AssortmentCategoryItem(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.assortment_brand_item, parent, false);
            return new AssortmentBrandHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(AssortmentCategoryItem holder, int position) {
        // Only stores the model; drawing happens in onViewAttachedToWindow through loadImage.
        holder.setData(mAssortmentList.getCategoryById(position));
    }

    @Override
    public void onViewDetachedFromWindow(final AssortmentCategoryItem holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(final AssortmentCategoryItem holder) {
        super.onViewAttachedToWindow(holder);
        // Image and text are applied each time a row comes on screen, using the model stored at
        // bind time.
        holder.loadImage();
    }

    @Override
    public int getItemCount() {
        return mAssortmentList.getSize();
    }

    public void loadNewdata(AssortmentList newData) {
        mAssortmentList = newData;
        // Replaces the list reference rather than merging, so every row is rebound.
        notifyDataSetChanged();
    }
}
