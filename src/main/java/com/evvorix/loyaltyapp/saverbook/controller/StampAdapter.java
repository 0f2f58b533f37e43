package com.evvorix.loyaltyapp.saverbook.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.Random;

/**
 * This adapter converts a SaverBookModel object to an adapter that a 
 * RecyclerView uses to create the Saverbook
 *
 */
public class StampAdapter extends RecyclerView.Adapter<StampAdapter.StampHolder> {

    /**
     * View types from getItemViewType. onCreateViewHolder maps VIEW_ITEM_TYPE_REWARDED to a
     * StampClaimHolder and every other value to a plain StampHolder.
     */
    private final static int VIEW_ITEM_TYPE_REWARDED = 0;
    private final static int VIEW_TYPE_TYPE_NEED     = 1;

    private int mStampRewardedResource;

    private SaverBookModel mSaverBook;
    private float mAlpha;

    /**
     *
     * @param saverBookModel saverbook model
     * @param stampRewardedResource image resourceid for the default stamp image
     */
    public StampAdapter(SaverBookModel saverBookModel, int stampRewardedResource) {
        mStampRewardedResource = stampRewardedResource;
        mSaverBook             = saverBookModel;

        // Create Alpha
        mAlpha = 1;
    }

    /**
     *
     * @param saverBookModel saverbook model
     * @param stampRewardedResource image resourceid for the default stamp image
     * @param background_alpha base alpha; the stamps use this value plus 0.2
     */
    public StampAdapter(SaverBookModel saverBookModel, int stampRewardedResource, float background_alpha) {
        // Stamps are drawn 0.2 more opaque than the background, e.g. a background alpha of 0.5
        // gives 0.7. The sum is not capped here.
        mStampRewardedResource = stampRewardedResource;
        mSaverBook             = saverBookModel;

        // Create Alpha
        mAlpha = background_alpha + 0.2f;
    }



    /**
     *
     * @param alpha alpha / transparency for the stamp view
     */
    public void setAlpha(float alpha) {
        // Only stores the value. Holders that are already bound keep the old alpha until they are
        // bound again.
        mAlpha = alpha;
    }

    /**
     * Create the view to be displayed
     *
     * @param parent parent view
     * @param viewType view type
     * @return view holder object
     */
    @Override
    public StampHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.saverbook_item_stamp, parent, false);

        StampHolder holder;
        switch (viewType) {
            case VIEW_ITEM_TYPE_REWARDED:
                holder = new StampClaimHolder(view);
                break;
            case VIEW_TYPE_TYPE_NEED:
                holder = new StampHolder(view);
                break;
            default:
                holder = new StampHolder(view);
                break;
        }

        return holder;
    }

    /**
     * Callback to bind data to a stamp view
     *
     * @param holder view holder
     * @param position stamp position
     */
    @Override
    public void onBindViewHolder(StampHolder holder, int position) {
        holder.bindHolder(position);
    }

    /**
     * Get the number of items for this Saverbook
     *
     * @return number of stamps needed for this saverbook
     */
    @Override
    public int getItemCount() {
        // One cell per stamp needed, so 0 gives an empty list. Rewarded stamps beyond this count
        // get no cell.
        return mSaverBook.getStampsNeeded();
    }

    /**
     * Get the type of the item in the saverbook
     * This will be a noramal stamp or rewarded
     *
     * @param position position of the stamp
     * @return item type UNREWARDED / REWARDED
     */
    @Override
    public int getItemViewType(int position) {

        // The first getRewardedStamps() positions are rewarded. With 10 needed and 3 rewarded,
        // positions 0 to 2 use StampClaimHolder and positions 3 to 9 show their number.
        if (position < mSaverBook.getRewardedStamps()) {
            return VIEW_ITEM_TYPE_REWARDED;
        }
        else {
            return VIEW_TYPE_TYPE_NEED;
        }
    }

    /**
     * View holder for a rewarded / claimable stamp
     */
    protected class StampClaimHolder extends StampHolder {

        private NetworkImageView mImage;

        /**
         * Create the holder
         *
         * @param view stamp view
         */
        StampClaimHolder(View view) {
            super(view);

            mImage = (NetworkImageView) view.findViewById(R.id.la_saverbook_item_stamp_stamp);
        }

        /**
         * Bind data to a rewarded stamp view
         *
         * @param position stamp position
         */
        public void bindHolder(int position) {

            super.bindHolder(position);

            // The base bind has just set the number text. It is hidden because a rewarded stamp
            // shows an image instead.
            mNumber.setVisibility(View.GONE);

            //Check if we have an url.
            if (mSaverBook.getStampImageUrl().length() != 0) {
                // Both stamp image URLs must be non-null, since length() is called on them. An
                // empty string means the default stamp resource is used.
                mImage.setImageUrl(mSaverBook.getStampImageUrl(), RequestManager.getImageLoader(itemView.getContext()));
            }
            else {
                mImage.setDefaultImageResId(mStampRewardedResource);
                mImage.setImageUrl(null, RequestManager.getImageLoader(itemView.getContext()));
            }

            //Apply final stamp url if set.
            if ( position == (mSaverBook.getStampsNeeded() - 1) &&
                    mSaverBook.getFinalStampImageUrl().length() != 0 ) {
                // Replaces the stamp image on the last cell only, e.g. position 9 when 10 are
                // needed. That cell is a StampClaimHolder only when every stamp is rewarded.
                mImage.setImageUrl(mSaverBook.getFinalStampImageUrl(), RequestManager.getImageLoader(itemView.getContext()));
            }

            //Create a random rotation to the stamp.
            int rotation = new Random().nextInt(60) - 30;
            // nextInt(60) - 30 gives -30 to 29 degrees. It is drawn anew on every bind, so a
            // stamp's tilt changes whenever it is rebound.
            mImage.setRotation(rotation);

            // Bind Alpha
            bindAlpha();
        }

        /**
         * Bind alpha to the stamp and it's content
         */
        @Override
        public void bindAlpha() {
            // Also applies the alpha to the stamp image, which the base holder does not have.
            itemView.setAlpha(mAlpha);
            mImage.setAlpha(mAlpha);
            mNumber.setAlpha(mAlpha);
        }
    }

    /**
     * View holder for a stamp
     */
    protected class StampHolder extends RecyclerView.ViewHolder {

        protected TextView mNumber;

        /**
         * Create the holder
         *
         * @param view stamp view
         */
        StampHolder(View view) {
            super(view);

            mNumber = (TextView) view.findViewById(R.id.la_saverbook_item_stamp_number);
        }

        /**
         * Bind data to a normal stamp by converting the position to a human readable start position
         * Wher the first stamp starts at 1 and not at 0
         *
         * @param position stampposition
         */
        public void bindHolder(int position) {
            // Positions are 0-based, so position 0 shows "1".
            mNumber.setText(Integer.toString(position + 1));

            // Bind alpha
            bindAlpha();
        }

        /**
         * Bind alpha to the stamp and it's content
         */
        public void bindAlpha() {
            // Children are drawn inside their parent's alpha, so the number ends up near mAlpha
            // squared, e.g. 0.7 gives about 0.49.
            itemView.setAlpha(mAlpha);
            mNumber.setAlpha(mAlpha);
        }
    }
}
