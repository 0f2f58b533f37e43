/*
 * Shows a list of saver books in a RecyclerView, picking one of four row kinds for each position.
 * getItemViewType maps a non-null model to an expired or normal row by isExpired. A null entry
 * becomes a login prompt when the needs-login flag is set, or an empty-state row otherwise.
 * onCreateViewHolder inflates the matching layout, and the protected create methods build the
 * holder, so subclasses can supply their own. Each holder's bind method fills its views from the
 * model and wires taps back to the delegate for open, claim, remove and login, while updateList
 * swaps the backing list and flag and redraws every row.
 */
package com.evvorix.loyaltyapp.saverbook.controller;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SaverBookAdapter extends RecyclerView.Adapter<SaverBookAdapter.SaverBookHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to be distinct from each other.
     */
    protected static final int TYPE_EXPIRED = 0;
    protected static final int TYPE_NORMAL = 1;
    protected static final int TYPE_LOGIN = 2;
    protected static final int TYPE_EMPTY = 3;

    /**
     * Position-indexed rows; a null entry is bound to a login or empty holder, and those holders
     * ignore the model.
     */
    private ArrayList<SaverBookModel> mSaverBookList;
    /**
     * Consulted only for null entries, to choose between the login prompt and the empty state; the
     * one-argument updateList resets it to false.
     */
    private boolean mNeedLogin = false;
    private final ISaverBookAdapterDelegate mDelegate;
    /**
     * Opacity applied to the title, count, image and stamp marks of an expired book that cannot be
     * claimed.
     */
    protected float mExpiredAlpha;
    /**
     * Resource handed to every StampAdapter this adapter creates.
     */
    protected int mStampRewardedResource;

    /**
     * Callbacks the holders fire on user taps; each saver-book callback receives the model bound
     * to the tapped row at that moment.
     */
    public interface ISaverBookAdapterDelegate {
        void onSaverBookClaimedClicked(SaverBookModel saverBook);

        void onSaverBookClicked(SaverBookModel saverBook);

        void onSaverBookRemoveClicked(SaverBookModel saverBook);

        void onLoginClicked();
    }

    public SaverBookAdapter(ArrayList<SaverBookModel> saverBookList, ISaverBookAdapterDelegate delegate, int stampRewardedResource, float expiredAlpha) {
        this.mDelegate = delegate;
        this.mSaverBookList = saverBookList;
        this.mExpiredAlpha = expiredAlpha;
        this.mStampRewardedResource = stampRewardedResource;
    }

    @Override
    public SaverBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Expired and normal rows share this layout and differ only in holder class; the login and
        // empty cases replace the view with their own layouts.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saverbook_item, parent, false);
        switch (viewType) {
            case TYPE_EXPIRED:
                return createExpiredHolder(view);

            case TYPE_NORMAL:
                return createSaverBookHolder(view);

            case TYPE_LOGIN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saverbook_item_login, parent, false);
                return createSaverBookLoginHolder(view);

            case TYPE_EMPTY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saverbook_item_empty, parent, false);
                return createSaverBookEmptyHolder(view);

            // Any unknown view type falls back to a normal row.
            default:

                return createSaverBookHolder(view);
        }
    }
    /**
     * Factory hooks: overriding one lets a subclass supply a different holder without changing the
     * type dispatch.
     */
    protected SaverBookExpiredHolder createExpiredHolder(View view) {
        return new SaverBookExpiredHolder(view);
    }

    protected SaverBookNormalHolder createSaverBookHolder(View view) {
        return new SaverBookNormalHolder(view);
    }

    protected SaverBookLoginHolder createSaverBookLoginHolder(View view) {
        return new SaverBookLoginHolder(view);
    }

    protected SaverBookEmptyHolder createSaverBookEmptyHolder(View view) {
        return new SaverBookEmptyHolder(view);
    }

    /**
     * Clears the previously held list in place before switching to data, so a caller still holding
     * the old list finds it emptied, and passing that same list object as data leaves nothing to
     * show. It also drops the login flag, so null entries become empty rows.
     */
    public void updateList(ArrayList<SaverBookModel> data) {
        mSaverBookList.clear();
        mNeedLogin = false;
        mSaverBookList = data;

        this.notifyDataSetChanged();
    }

    /**
     * Same as the method above, but when needsLogin is true any null entry is shown as the login
     * prompt.
     */
    public void updateList(ArrayList<SaverBookModel> data, boolean needsLogin) {
        mSaverBookList.clear();
        mNeedLogin = needsLogin;
        mSaverBookList = data;
        this.notifyDataSetChanged();
    }

    /**
     * Hands the model, possibly null, to whichever holder type was created for this position; the
     * login and empty holders do not read it.
     */
    @Override
    public void onBindViewHolder(SaverBookHolder holder, int position) {
        SaverBookModel saverBook = mSaverBookList.get(position);
        holder.bindSaverBookToHolder(saverBook);
    }

    /**
     * Example: a list holding one null entry with needsLogin true yields TYPE_LOGIN, and the same
     * list after updateList(data) yields TYPE_EMPTY.
     */
    @Override
    public int getItemViewType(int position) {
        SaverBookModel item = mSaverBookList.get(position);
        if (item != null) {
            return item.isExpired() ? TYPE_EXPIRED : TYPE_NORMAL;
        } else {
            // A null entry is a placeholder for the login prompt or the empty state
            if (mNeedLogin) {
                return TYPE_LOGIN;
            }
        }

        return TYPE_EMPTY;
    }

    @Override
    public int getItemCount() {
        return mSaverBookList.size();
    }

    /**
     * Exposes the private delegate to subclasses.
     */
    protected ISaverBookAdapterDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Common base for all four row kinds, so onBindViewHolder can bind without knowing which kind
     * it holds.
     */
    public abstract class SaverBookHolder extends RecyclerView.ViewHolder {
        public SaverBookHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindSaverBookToHolder(SaverBookModel saverBook);
    }


    /**
     * Row for an unexpired saver book; a tap anywhere on the item opens the book through the
     * delegate.
     */
    public class SaverBookNormalHolder extends SaverBookHolder implements View.OnClickListener {
        protected RelativeLayout mExpiration;
        protected TextView mExpirationText;
        protected NetworkImageView mImage;
        protected TextView mTitle;
        protected RecyclerView mMarksrecycler;
        protected TextView mStampsText;
        protected Button mClaim;
        /**
         * Model bound last; the click listeners read it at tap time, so a recycled holder always
         * reports its current book.
         */
        protected SaverBookModel mSaverBook;
        protected StampAdapter mAdapter;
        protected RelativeLayout mDaysLeft;
        protected TextView mDaysLeftText;

        public SaverBookNormalHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mExpiration = (RelativeLayout) itemView.findViewById(R.id.la_saverbook_item_expiration_view);
            mExpirationText = (TextView) itemView.findViewById(R.id.la_saverbook_item_expiration);
            mImage = (NetworkImageView) itemView.findViewById(R.id.la_saverbook_item_image);
            mTitle = (TextView) itemView.findViewById(R.id.la_saverbook_item_title);
            mMarksrecycler = (RecyclerView) itemView.findViewById(R.id.saverbook_item_marks);
            mStampsText = (TextView) itemView.findViewById(R.id.la_saverbook_item_stamps_count);
            mClaim = (Button) itemView.findViewById(R.id.la_saverbook_item_claim);

            mDaysLeft = (RelativeLayout) itemView.findViewById(R.id.la_saverbook_item_days_left_view);
            mDaysLeftText = (TextView) itemView.findViewById(R.id.la_saverbook_item_days_left);
        }

        @Override
        public void onClick(View v) {
            mDelegate.onSaverBookClicked(mSaverBook);
        }

        /**
         * Formats, for example, 3 rewarded of 10 needed as 3/10, then hides the view, so the count
         * does not appear in this row.
         */
        private void bindStampsCountTextView(int rewarded, int needed) {
            mStampsText.setText(String.format("%s/%s", rewarded, needed));
            mStampsText.setVisibility(View.GONE);
        }

        /**
         * Builds a fresh horizontal StampAdapter for the current model on each bind, so it must
         * run only after mSaverBook has been set.
         */
        protected void bindStampsView() {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            mMarksrecycler.setLayoutManager(linearLayoutManager);
            mAdapter = new StampAdapter(mSaverBook, mStampRewardedResource);
            mMarksrecycler.setAdapter(mAdapter);

            // Scrolls so the last rewarded stamp is visible: with 4 rewarded, position 3 is shown,
            // and with 0 the strip stays at its start.
            if (mSaverBook.getRewardedStamps() >= 1)
                mMarksrecycler.scrollToPosition(mSaverBook.getRewardedStamps() - 1);

            mMarksrecycler.setNestedScrollingEnabled(false);
            // Returning true consumes every touch, so the stamp strip cannot be dragged, and
            // lifting the finger triggers the same open-book callback as tapping the row.
            mMarksrecycler.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mDelegate.onSaverBookClicked(mSaverBook);
                    }
                    return true;
                }
            });
        }

        @Override
        public void bindSaverBookToHolder(SaverBookModel saverBook) {
            // Stored first because bindStampsView, bindCanClaim and the click listeners all read
            // this field.
            mSaverBook = saverBook;
            mImage.setImageUrl(saverBook.getThumbImageUrl(), RequestManager.getImageLoader(itemView.getContext()));
            mTitle.setText(saverBook.getTitle());
            bindStampsCountTextView(saverBook.getRewardedStamps(), saverBook.getStampsNeeded());

            boolean canClaim = saverBook.isClaimable();

            bindStampsView();
            bindCanClaim(canClaim);

        }

        /**
         * A claimable book shows the claim button and hides the days-left label; otherwise the
         * button is hidden and the validity date is shown. When the expiration is null, the
         * days-left view keeps whatever visibility it already had.
         */
        protected void bindCanClaim(boolean canClaim) {
            if (canClaim) {
                mClaim.setVisibility(View.VISIBLE);
                mClaim.setOnClickListener(new OnClaim());
                mDaysLeft.setVisibility(View.GONE);
            } else {
                mClaim.setVisibility(View.GONE);
                bindDaysLeftView(mSaverBook.getExpiration());
            }
        }

        /**
         * Day, full month name and four-digit year in the device's default locale; protected so
         * subclasses can change the pattern.
         */
        protected SimpleDateFormat getDateFormat() {
            return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        }

        protected void bindDaysLeftView(Date expiration) {
            if (expiration == null) {
                return;
            }

            SimpleDateFormat dateFormat = getDateFormat();

            mDaysLeft.setVisibility(View.VISIBLE);

            mDaysLeftText.setText(itemView.getContext().getString(R.string.la_saver_book_valid_till, dateFormat.format(expiration)));
        }

        protected class OnClaim implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                mDelegate.onSaverBookClaimedClicked(mSaverBook);
            }
        }
    }

    /**
     * Row for an expired book, reusing the normal row's views and adding a remove button; a
     * claimable expired book still renders at full opacity with the claim button.
     */
    public class SaverBookExpiredHolder extends SaverBookNormalHolder {
        protected Button mRemove;

        public SaverBookExpiredHolder(View view) {
            super(view);
            mRemove = (Button) view.findViewById(R.id.la_saverbook_item_remove);
        }

        @Override
        protected void bindCanClaim(boolean canClaim) {
            // Opacities are reset to 1 on this path because holders are recycled and may still
            // carry the faded state of an earlier book.
            if (canClaim) {
                mClaim.setVisibility(View.VISIBLE);
                mClaim.setOnClickListener(new OnClaim());
                mRemove.setVisibility(View.GONE);
                mTitle.setAlpha(1f);
                mStampsText.setAlpha(1f);
                mImage.setAlpha(1f);
            } else {
                // Not claimable: the claim button gives way to remove, the title, count and image
                // fade to mExpiredAlpha, and the expired-on label is filled in. The days-left view
                // is left untouched here.
                mClaim.setVisibility(View.GONE);
                mRemove.setVisibility(View.VISIBLE);
                mRemove.setOnClickListener(new OnRemove());
                mTitle.setAlpha(mExpiredAlpha);
                mStampsText.setAlpha(mExpiredAlpha);
                mImage.setAlpha(mExpiredAlpha);
                bindExpiredView(mExpiration, mExpirationText, mSaverBook.getExpiration());

            }
        }

        @Override
        protected void bindStampsView() {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            mMarksrecycler.setLayoutManager(linearLayoutManager);
            // Passes the expired alpha so the stamp marks fade like the rest of the row.
            mAdapter = new StampAdapter(mSaverBook, mStampRewardedResource, mExpiredAlpha);
            mMarksrecycler.setAdapter(mAdapter);

            if (mSaverBook.getRewardedStamps() >= 1) {
                mMarksrecycler.scrollToPosition(mSaverBook.getRewardedStamps() - 1);
                mMarksrecycler.setNestedScrollingEnabled(false);
            }
            mMarksrecycler.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mDelegate.onSaverBookClicked(mSaverBook);
                    }
                    return true;
                }
            });
        }

        /**
         * Uses a numeric day-month-year pattern; with no expiration the text is cleared and the
         * layout's visibility is left as it was.
         */
        protected void bindExpiredView(RelativeLayout layout, TextView view, Date expiration) {
            String text = "";
            if(expiration!=null) {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                text = String.format(itemView.getContext().getString(R.string.la_saver_book_expired_on), format.format(expiration));
                layout.setVisibility(View.VISIBLE);
            }
            view.setText(text);
        }

        public class OnRemove implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                mDelegate.onSaverBookRemoveClicked(mSaverBook);
            }
        }

    }

    /**
     * Prompt row shown for a null entry while login is needed; it ignores the model and forwards
     * its button tap to onLoginClicked.
     */
    public class SaverBookLoginHolder extends SaverBookHolder {
        private Button mLogin;

        public SaverBookLoginHolder(View view) {
            super(view);
            mLogin = (Button) view.findViewById(R.id.la_saverbook_login_button);
        }

        @Override
        public void bindSaverBookToHolder(SaverBookModel saverBook) {
            mLogin.setOnClickListener(new OnLoginClickedListener());
        }

        private class OnLoginClickedListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                mDelegate.onLoginClicked();
            }
        }
    }

    /**
     * Placeholder row for a null entry when no login is needed; binding does nothing.
     */
    public class SaverBookEmptyHolder extends SaverBookHolder {

        public SaverBookEmptyHolder(View view) {
            super(view);
        }

        @Override
        public void bindSaverBookToHolder(SaverBookModel saverBook) {
        }
    }
}
