/*
 * Binds a list of cashback models to a RecyclerView, showing one row per model and a single
 * placeholder row wherever the list holds a null entry. onCreateViewHolder inflates a layout
 * chosen by getItemViewType, which only tests for null, and onBindViewHolder hands each entry to
 * the holder's bindModel. Real rows style themselves from the model's state string and pass clicks
 * on available cashbacks to the listener given at construction. The adapter keeps the list by
 * reference: RenewData replaces it, clearAdapter empties it, and setEmptyPage turns it into one
 * placeholder row.
 */
package com.evvorix.loyaltyapp.cashback.controller.adapter;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashbackModel;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CashbackAdapter extends RecyclerView.Adapter<CashbackAdapter.CashBackViewItem> {


    /**
     * Entries may be null; a null entry marks the placeholder row rather than a cashback, see
     * getItemViewType.
     */
    private ArrayList<CashbackModel> mCashbackList;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_CASHBACK = 0;
    private static final int TYPE_EMPTY = 1;

    private final CashBackResponseListener mDelegate;

    /**
     * @param list     initial list of cashbacks.
     * @param delegate the cashback click delegate.
     */
    public CashbackAdapter(ArrayList<CashbackModel> list, final CashBackResponseListener delegate) {
        // The caller's list is kept as is, not copied, so later clearAdapter or setEmptyPage calls
        // change that same list object.
        mCashbackList = list;
        mDelegate = delegate;
    }

    @Override
    public CashBackViewItem onCreateViewHolder(ViewGroup parent, final int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {

            case TYPE_CASHBACK:
                View view0 = inflater.inflate(R.layout.cashback_list_fragment_item, parent, false);
                return cashBackItemFactory(view0);

            case TYPE_EMPTY:
                View view1 = inflater.inflate(R.layout.cashback_list_fragment_empty_item, parent, false);
                return cashBackEmptyFactory(view1);

            // Any unknown type falls back to the placeholder layout, so a holder is always
            // returned.
            default:
                View view2 = inflater.inflate(R.layout.cashback_list_fragment_empty_item, parent, false);
                return cashBackEmptyFactory(view2);
        }
    }

    /**
     * Protected factories let a subclass supply its own holder types for each layout while reusing
     * the inflation above.
     */
    protected CashbackItem cashBackItemFactory(View view) {
        return new CashbackItem(view);
    }

    protected CashbackNoItems cashBackEmptyFactory(View view) {
        return new CashbackNoItems(view);
    }


    @Override
    public int getItemViewType(int position) {
        // A null entry selects the placeholder; for example setEmptyPage leaves a list of one
        // null, giving one TYPE_EMPTY row at position 0.
        if (mCashbackList.get(position) != null) {
            return TYPE_CASHBACK;
        } else {
            return TYPE_EMPTY;
        }
    }


    /**
     * Clear entire cashback list
     */
    public void clearAdapter() {
        // No change notification is sent here, so the RecyclerView keeps its old rows until a
        // later notifyDataSetChanged, such as from RenewData or setEmptyPage.
        if (mCashbackList == null) {
            mCashbackList = new ArrayList<>();
        } else {
            mCashbackList.clear();
        }
    }

    /**
     * Set the adapter's data to show the empty view
     */
    public void setEmptyPage() {
        // The single null entry makes getItemCount return 1 and getItemViewType return TYPE_EMPTY
        // for that row.
        mCashbackList.clear();
        mCashbackList.add(null);
        this.notifyDataSetChanged();
    }

    /**
     * Replace the cashback list and notify the data set change
     *
     * @param updatedCashbackList new cashback list
     */
    public void RenewData(ArrayList<CashbackModel> updatedCashbackList) {
        // Only the reference is swapped, so the previous list is no longer read or changed by this
        // adapter.
        this.mCashbackList = updatedCashbackList;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CashBackViewItem holder, int position) {
        // For a placeholder row the model passed is null, which CashbackNoItems ignores.
        holder.bindModel(mCashbackList.get(position));
    }

    @Override
    public int getItemCount() {
        return mCashbackList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }



    /**
     * Base view holder for cashback list items
     */
    abstract class CashBackViewItem extends RecyclerView.ViewHolder {

        CashBackViewItem(View view) {
            super(view);
        }

        public abstract void bindModel(CashbackModel model);

        /**
         * Shared view fields, filled in by each subclass constructor from its own layout.
         */
        TextView mTitle;
        RoundedImageView mImage;
    }

    /**
     * Row for a real cashback; it keeps the layout's title and time text colors so the available
     * state can restore them after other states recolor the views.
     */
    protected class CashbackItem extends CashBackViewItem implements View.OnClickListener{

        public CashbackItem(View view) {
            super(view);

            mTitle = (TextView) view.findViewById(R.id.la_cashback_list_fragment_item_title);
            mTime = (TextView) view.findViewById(R.id.la_cashback_list_fragment_item_time);
            // Captured before any binding changes them; setState reapplies these for available
            // items on recycled holders.
            mTitleColors = mTitle.getTextColors();
            mTimeColors = mTime.getTextColors();

            mImage = (RoundedImageView) view.findViewById(R.id.la_cashback_list_fragment_item_image);
            mImageLabel = (TextView) view.findViewById(R.id.la_cashback_list_fragment_image_label);

        }



        private CashbackModel mModel;

        private final TextView mTime;
        private final TextView mImageLabel;
        private final ColorStateList mTitleColors;
        private final ColorStateList mTimeColors;

        @Override
        public void bindModel(CashbackModel model) {

            // The model is stored first because setValues, setState and onClick all read it from
            // this field.
            this.mModel = model;
            setValues();
            // Only available cashbacks are clickable; the listener is cleared otherwise because a
            // recycled holder may still carry one from an earlier available row.
            if (mModel.getState().equals(CashbackModel.StateType.STATE_AVAILABLE))
                itemView.setOnClickListener(this);
            else
                itemView.setOnClickListener(null);

        }

        @Override
        public void onClick(View v) {
            // The listener gets the bound model and its id as separate arguments.
            mDelegate.onCashBackClicked(mModel, mModel.getId());
        }

        private void setValues() {

            mTitle.setText(mModel.getTitle());

            // Day, short month name and four-digit year in the device locale; a new formatter is
            // built on every bind.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

            // The formatted offline date fills the argument of the la_cashback_list_fragment_date
            // string.
            mTime.setText(itemView.getContext()
                    .getString(R.string.la_cashback_list_fragment_date, sdf.format(mModel.getGoesOfflineDate())));

            // An empty URL clears the image, and the thumbnail URL must not be null.
            if (mModel.getThumbImage().length() != 0)
                mImage.setImageUrl(mModel.getThumbImage(), RequestManager.getImageLoader(itemView.getContext()));
            else
                mImage.setImageUrl(null, RequestManager.getImageLoader(itemView.getContext()));

            setState();

        }

        private void setState() {



            // The getColor indexes below follow this array: 0 participated label, 1 available
            // label, 2 not-available label, 3 not-available title, 4 not-available date.
            TypedArray array = itemView.getContext().obtainStyledAttributes(new int[]{
                    R.attr.la_cashback_list_fragment_label_participated_color,
                    R.attr.la_cashback_list_fragment_label_available_color,
                    R.attr.la_cashback_list_fragment_label_not_available_color,
                    R.attr.la_cashback_list_fragment_not_available_color,
                    R.attr.la_cashback_list_fragment_not_available_date_color
            });


            float radiusToRound = mImage.getCornerRadius();

            // Only the bottom corners of the label follow the image's rounding
            GradientDrawable shape = new GradientDrawable();
            // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // the four leading zeros keep the top corners square.
            shape.setCornerRadii(new float[]{0, 0, 0, 0, radiusToRound, radiusToRound, radiusToRound, radiusToRound});

            switch (mModel.getState()) {
                case CashbackModel.StateType.STATE_AVAILABLE:
                    mImageLabel.setText(R.string.la_cashback_list_fragment_state_available);
                    // Original layout colors undo any not-available colors left on a recycled
                    // holder by an earlier row.
                    mTitle.setTextColor(mTitleColors);
                    mTime.setTextColor(mTimeColors);
                    // Missing theme attributes give a transparent label here and for expired
                    // states; the other fallbacks use the platform primary_text_dark color.
                    shape.setColor(array.getColor(1, Color.TRANSPARENT));
                    break;
                case CashbackModel.StateType.STATE_PARTICIPATED:
                    mImageLabel.setText(R.string.la_cashback_list_fragment_state_participated);
                    mTitle.setTextColor(array.getColor(3, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    mTime.setTextColor(array.getColor(4, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    shape.setColor(array.getColor(0, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    break;
                // Expired and out-of-stock differ only in label text; both use the not-available
                // colors.
                case CashbackModel.StateType.STATE_EXPIRED:
                    mImageLabel.setText(R.string.la_cashback_list_fragment_state_expired);
                    mTitle.setTextColor(array.getColor(3, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    mTime.setTextColor(array.getColor(4, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    shape.setColor(array.getColor(2, Color.TRANSPARENT));
                    break;
                case CashbackModel.StateType.STATE_OUT_OF_STOCK:
                // Any other state string, including an unknown value, is drawn as out of stock.
                default:
                    mImageLabel.setText(R.string.la_cashback_list_fragment_state_out_of_stock);
                    mTitle.setTextColor(array.getColor(3, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    mTime.setTextColor(array.getColor(4, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    shape.setColor(array.getColor(2, Color.TRANSPARENT));
                    break;
            }

            // setBackground exists only from API 16; older devices use setBackgroundDrawable
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mImageLabel.setBackground(shape);
            } else {
                mImageLabel.setBackgroundDrawable(shape);
            }

            // Returns the TypedArray to the system; no color may be read from it after this.
            array.recycle();
        }



    }

    /**
     * Placeholder row showing a fixed message and image; it looks up the same view ids as a real
     * row, within its own layout.
     */
    protected class CashbackNoItems extends CashBackViewItem {

        public CashbackNoItems(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.la_cashback_list_fragment_item_title);
            mImage = (RoundedImageView) view.findViewById(R.id.la_cashback_list_fragment_item_image);
        }

        @Override
        public void bindModel(CashbackModel model) {

            // The model argument is ignored, as it is null for the placeholder entry.
            mTitle.setText(itemView.getContext().getResources().getString(R.string.la_cashback_list_fragment_no_cashbacks_available));
            mImage.setDefaultImageResId(R.drawable.ic_empty_cashback);
        }
    }



    /**
     * Delegate notified when a cashback is clicked.
     */
    public interface CashBackResponseListener {

        /**
         * The model arrives typed as Parcelable, so it can go into a Bundle or Intent without a
         * cast.
         */
        void onCashBackClicked(Parcelable model, String id);
    }
}
